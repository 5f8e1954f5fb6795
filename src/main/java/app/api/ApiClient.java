/*
 * Builds one shared Retrofit client on first use and uses it to post JSON bodies to four service
 * endpoints, through an OkHttp client that logs each call at basic level and also passes each
 * request through AuthHeaderInterceptor. The service is assigned only inside getInstance, so
 * callers must go through it before using mService. sendToken reads the stored registration token
 * and jwt from AppPreferences, posts the token, and clears the shouldSendToken flag once a
 * response arrives.
 */
package app.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import app.model.AuthResponse;
import e.a.util.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	public ApiService mService;

	public static ApiClient instance;

	public static ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();

			// ロギング
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

			// ヘッダ付加処理
			OkHttpClient client = new OkHttpClient.Builder()
					.addInterceptor(logging)
					.addInterceptor(new AuthHeaderInterceptor())
					.build();

			// Retrofitインスタンス生成
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("https://api.service.example/")
					.client(client)
					.addConverterFactory(GsonConverterFactory.create(new Gson()))
					.build();

			// mService is set only on this first call; later calls return the same instance
			// without rebuilding the client.
			instance.mService = retrofit.create(ApiService.class);
		}
		return instance;
	}

	/**
	 * Each method posts its JSON body to a path relative to the base URL; the Void calls discard
	 * any response body.
	 */
	public interface ApiService {
		@POST("api/social_login/google")
		Call<AuthResponse> loginWithGoogle(@Body JsonObject body);

		@POST("api/init_for_migration")
		Call<AuthResponse> initForMigration(@Body JsonObject body);

		@POST("api/toretans/migration")
		Call<Void> migrateToretans(@Body JsonObject body);

		@POST("api/token")
		Call<Void> requestToken(@Body JsonObject body);
	}

	public void sendToken() {
		String firebaseToken = AppPreferences.getString("registrationToken");
		// Without a stored jwt nothing is sent and shouldSendToken keeps its current value.
		if (AppPreferences.getString("jwt") == null) {
			// トークンがなければ送らない
			return;
		}
        // A missing registration token is still sent, as an empty "token" value.
        if (firebaseToken == null) {
			firebaseToken = "";
		}
		JsonObject json = new JsonObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("token", firebaseToken);
			// If building the JSON fails, json keeps its initial empty value and is sent as is.
			json = (JsonObject) new JsonParser().parse(jsonObject.toString());
		} catch (JSONException e) {
		}
		// The request runs asynchronously, so sendToken returns before the flag is updated.
		mService.requestToken(json).enqueue(new Callback<Void>() {
			@Override
			public void onFailure(Call<Void> call, Throwable t) {
			}
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				// The flag is cleared without looking at the response code. Only onFailure
				// leaves it set.
				AppPreferences.putBoolean("shouldSendToken", Boolean.FALSE);
			}
		});
	}
}
