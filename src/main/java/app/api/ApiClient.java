package app.api;

import c.c.c.k;

import com.google.gson.Gson;

import f.c0;
import f.y;

import h.f0;
import h.g0;
import h.h0;
import h.l;
import h.m;

import app.model.AuthResponse;
import app.model.PushTokenBody;
import e.a.util.AppPreferences;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ApiService proxy that the whole app shares.
 */
public class ApiClient {

	public ApiService mService;

	public static ApiClient instance;

	/**
	 * Builds the client and its service on the first call only; later calls return the same
	 * instance.
	 */
	public static ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();

			// ロギング
			f.q0.a_2 logging = new f.q0.a_2();
			logging.b = f.q0.a_2.a_3.BASIC;

			// ヘッダ付加処理
			c0.b_2 builder = new c0.b_2();
			builder.e.add(logging);
			AuthHeaderInterceptor addInterceptor = new AuthHeaderInterceptor();
			builder.e.add(addInterceptor);

			// Retrofitインスタンス生成
			h.c0 platform = h.c0.b;
			ArrayList converterFactories = new ArrayList<>();
			ArrayList callAdapterFactories = new ArrayList<>();
			Objects.requireNonNull("https://api.service.example", "baseUrl == null");
			y baseUrl = y.j("https://api.service.example");
			Objects.requireNonNull(baseUrl, "baseUrl == null");
			List<String> pathSegments = baseUrl.f_4;
			// The last path segment must be empty, meaning the base URL ends in "/". Relative
			// paths such as "api/token" then resolve under it instead of replacing its last
			// segment.
			if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
				throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
			}
			f.j.a_2 callFactory = Objects.requireNonNull((f.j.a_2) Objects.requireNonNull(new c0(builder), "client == null"),
					"factory == null");
			Gson gson = new Gson();
			converterFactories.add((l.a_2) Objects.requireNonNull(new h.m0.a.a_2(gson), "factory == null"));
			f.j.a_2 resolvedCallFactory = callFactory == null ? new c0() : callFactory;
			Executor callbackExecutor = platform.a();
			ArrayList adapterFactories = new ArrayList<>(callAdapterFactories);
			m defaultAdapterFactory = new m(callbackExecutor);
			adapterFactories.addAll(platform.a ? Arrays.asList(new h.e_2.a_2[]{h.i.a, defaultAdapterFactory}) : Collections.singletonList(defaultAdapterFactory));
			ArrayList allConverterFactories = new ArrayList<>(converterFactories.size() + 1 + (platform.a ? 1 : 0));
			// Converter factories are consulted in list order, so this one is asked before the
			// Gson converter.
			allConverterFactories.add(new h.c_2());
			allConverterFactories.addAll(converterFactories);
			allConverterFactories.addAll(platform.a ? Collections.singletonList(h.y.a) : Collections.emptyList());
			h0 retrofit = new h0(resolvedCallFactory, baseUrl, Collections.unmodifiableList(allConverterFactories),
					Collections.unmodifiableList(adapterFactories), callbackExecutor, false);
			ApiClient client = instance;

			// APIインターフェースの検証
			if (!ApiService.class.isInterface()) {
				throw new IllegalArgumentException("API declarations must be interfaces.");
			}
			// Checks ApiService and every interface it extends, breadth first. A type parameter on
			// any of them stops creation with IllegalArgumentException.
			ArrayDeque deque = new ArrayDeque<>(1);
			deque.add(ApiService.class);
			while (!deque.isEmpty()) {
				Class candidate = (Class) deque.removeFirst();
				if (candidate.getTypeParameters().length != 0) {
					StringBuilder message = new StringBuilder("Type parameters are unsupported on ");
					message.append(candidate.getName());
					if (candidate != ApiService.class) {
						message.append(" which is an interface of ");
						message.append(ApiService.class.getName());
					}
					throw new IllegalArgumentException(message.toString());
				}
				Collections.addAll(deque, candidate.getInterfaces());
			}
			if (retrofit.f) {
				h.c0 currentPlatform = h.c0.b;
				// Static methods are skipped. Default methods are also skipped when
				// currentPlatform.a is set.
				for (Method method : ApiService.class.getDeclaredMethods()) {
					if ((currentPlatform.a && method.isDefault() ? 1 : 0) == 0 && !Modifier.isStatic(method.getModifiers())) {
						retrofit.b(method);
					}
				}
			}
			// Every ApiService call goes through this proxy, which is backed by the retrofit
			// instance built above.
			client.mService = (ApiService) Proxy.newProxyInstance(ApiService.class.getClassLoader(), new Class[]{ApiService.class},
					new g0(retrofit, ApiService.class));
		}
		return instance;
	}

	public interface ApiService {
		@h.n0.l("api/social_login/google")
		h.d_2<PushTokenBody> loginWithGoogle(@h.n0.a_2 k body);

		@h.n0.l("api/init_for_migration")
		h.d_2<AuthResponse> initForMigration(@h.n0.a_2 k body);

		@h.n0.l("api/toretans/migration")
		h.d_2<Void> migrateToretans(@h.n0.a_2 k body);

		@h.n0.l("api/token")
		h.d_2<Void> requestToken(@h.n0.a_2 k body);
	}

	/**
	 * Sends the stored registration token only when a "jwt" is stored. A missing registration
	 * token is sent as an empty string.
	 */
	public void sendToken() {
		String firebaseToken = AppPreferences.getString("registrationToken");
		if (AppPreferences.getString("jwt") == null) {
			// トークンがなければ送らない
			return;
		}
        if (firebaseToken == null) {
			firebaseToken = "";
		}
		k json = new k();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("token", firebaseToken);
			// If building the JSON fails, json keeps its initial new k() value and is sent as is.
			json = (k) new c.c.c.l().b(jsonObject.toString());
		} catch (JSONException e) {
			final String message = e.getMessage();
		}
		mService.requestToken(json).P(new h.f_2<Void>() {
			@Override
			public void a(h.d_2<Void> call, Throwable t) {
				final String message = t.getMessage();
			}
			@Override
			public void b(h.d_2<Void> call, f0<Void> response) {
				final String logMessage = new StringBuilder().append("response code is ").append(response.a.d).append(" sendToken success ").append(response.b).append(" response message is ").append(response.a.e).toString();
				// The flag is cleared without looking at the response code. Only the failure
				// callback a leaves it set.
				AppPreferences.putValue("shouldSendToken", Boolean.FALSE);
			}
		});
	}
}
