/*
 * Hosts the app's WebView and bridges it to native features. It configures the view, exposes a JSI
 * object to page scripts, picks the start page and calls page JavaScript with native results.
 * Startup runs through loadInitialPage, which on first run may call a migration API before loading
 * the terms or boot page. On later runs it picks, in order, a push URL, the top page after an
 * error, the location terms page, or an online or offline start page, and loadUrlAfterMigration
 * runs a one-time migrateToretans call before the boot page. onActivityResult turns sign-in, image
 * and photo-frame results into JavaScript callbacks posted to the UI thread. Receivers registered
 * in onResume are unregistered in onPause, and AppPreferences flags such as isFirstTime and
 * isSendUpdateLocation carry state across launches.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.web.GuideWebViewClient;
import app.callbacks.ExitConfirmListener;
import app.callbacks.LoginListener;
import app.callbacks.Marker;
import app.callbacks.NavigationListener;
import app.callbacks.OfflineListener;
import app.callbacks.PermissionListener;
import app.callbacks.PushConfirmListener;
import app.callbacks.Refreshable;
import app.core.callbacks.FragmentHost;
import app.core.callbacks.NetworkListener;
import app.host.WebViewHost;
import app.api.ApiClient;
import app.api.CacheDatabase;
import app.api.OfflineCacheManager;
import app.model.AuthResponse;
import app.token.TokenRegistrar;
import app.types.SyncTrigger;
import e.a.util.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import jp.dorrinia.jguidest.R;
import jp.lordarex.App;
import jp.lordarex.JSI;
import jp.lordarex.entity.Geolocation;
import jp.lordarex.receiver.NetworkStateReceiver;
import jp.lordarex.receiver.UpdateLocationReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialogs, receivers and the JSI bridge call back into this one fragment through these interfaces;
 * most of those callbacks touch webView, which is set only from onViewCreated onward and is
 * destroyed in onDestroyView.
 */
public class WebViewFragment extends Fragment implements PushConfirmListener,
        PermissionListener, ExitConfirmListener, NavigationListener, Marker, LoginListener, OfflineListener,
        FragmentHost, NetworkListener, WebViewHost {
    public static final String TAG = WebViewFragment.class.getSimpleName();
    public WebView webView;
    public ImageView loadingView;
    public NetworkStateReceiver networkReceiver;
    /**
     * Request code for the sign-in intent; onActivityResult also matches the literal codes 100
     * (image result) and 200 (photo-frame save).
     */
    public static int SIGN_IN_REQUEST_CODE = 9001;
    public Refreshable webViewCallbacks;
    public UpdateLocationReceiver locationReceiver;
    public Timer refreshTimer;
    public int retryCount;
    public boolean couponSyncNeeded = false;
    public boolean couponSyncStarted = false;
    public boolean couponSyncDone = false;
    public boolean networkConnected = false;
    /**
     * Image source for a request-100 result whose intent is null.
     */
    public Uri cameraImageUri;
    /**
     * Name of the page function that receives the request-100 outcome as ('CANCEL' | 'ERROR' |
     * 'OK', Base64 payload); it must be set before that result arrives.
     */
    public String pendingCallback = "";
    /**
     * Bitmap written to the URI returned by request 200; if it is null when that result arrives,
     * compress throws inside the try and the page gets ERROR.
     */
    public Bitmap photoFrameBitmap;
    public String permissionCallback = "";

    /**
     * Its token refresh runs only from onConfirm, after push permission is granted.
     */
    public TokenRegistrar notificationHelper;

    /**
     * getActivity() returns null once the fragment is detached, so this must be called only while
     * attached.
     */
    public static void postToUiThread(WebViewFragment fragment, String functionName) {
        fragment.getActivity().runOnUiThread(new CallJsNoArgs(fragment, functionName));
    }

    /**
     * Stores the start URL and the error-return flag under keys read from string resources;
     * onViewCreated reads them back with the same keys and passes them to loadInitialPage.
     */
    public static WebViewFragment newInstance(String url, boolean errorReturn) {
        final WebViewFragment webViewFragment = new WebViewFragment();
        final Bundle args = new Bundle();
        args.putString(App.appContext.getResources()
                .getString(R.string.notification_url), url);
        args.putBoolean(App.appContext.getResources()
                .getString(R.string.web_view_error_return), errorReturn);
        webViewFragment.setArguments(args);
        return webViewFragment;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each outcome (no result, failed status, success without an account, success) is folded
        // into a Task so that one getResult call below handles them all.
        if (requestCode == SIGN_IN_REQUEST_CODE) {
            GoogleSignInResult googleSignInResult =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            Task<GoogleSignInAccount> googleSignInAccountTask;
            // A missing sign-in result is treated as an internal-error failure.
            if (googleSignInResult == null) {
                googleSignInAccountTask = Tasks.forException(ApiExceptionUtil.fromStatus(Status.RESULT_INTERNAL_ERROR));
            } else {
                Status status = googleSignInResult.getStatus();
                if (status.isSuccess()) {
                    GoogleSignInAccount accountResult =
                            googleSignInResult.getSignInAccount();
                    if (accountResult != null) {
                        googleSignInAccountTask = Tasks.forResult(accountResult);
                    } else {
                        googleSignInAccountTask = Tasks.forException(ApiExceptionUtil.fromStatus(status));
                    }
                } else {
                    googleSignInAccountTask = Tasks.forException(ApiExceptionUtil.fromStatus(status));
                }
            }

            try {
                // getResult rethrows the stored ApiException, so every failure built above ends in
                // the catch and shows the error dialog.
                final GoogleSignInAccount googleSignInAcct = googleSignInAccountTask.getResult(ApiException.class);
                if (googleSignInAcct == null) {
                    showErrorDialog();
                    return;
                }

                final String idToken = googleSignInAcct.getIdToken();
                // The ID token is passed to SocialLoginTask, which runs on its own thread rather
                // than on the thread that delivers activity results.
                Thread loginTask = new Thread(new SocialLoginTask(this, idToken));
                loginTask.start();
            } catch (ApiException e) {
                showErrorDialog();
                return;
            }
        }

        // Image result: answers pendingCallback with CANCEL for any non-OK result, ERROR when no
        // image can be read, and otherwise OK plus a Base64 JPEG.
        if (requestCode == 100) {
            if (resultCode != Activity.RESULT_OK) {
                getActivity().runOnUiThread(new CallJsTwoArgs(this, pendingCallback, "CANCEL", ""));
                return;
            }

            // Intent data takes priority; a null intent falls back to cameraImageUri.
            final Uri imageUri = data != null ? data.getData() : cameraImageUri;

            if (imageUri == null) {
                getActivity().runOnUiThread(new CallJsTwoArgs(this, pendingCallback, "ERROR", ""));
                return;
            }

            // ギャラリーに画像を保存
            MediaScannerConnection.scanFile(getContext(), new String[]{imageUri.getPath()}, new String[]{"image/jpeg"}, null);

            // 正方形にリサイズし、Base64エンコードした文字列を結果通知する。
            Bitmap bitmap = null;
            try {
                // An IOException is only logged; bitmap stays null and the check below reports
                // ERROR.
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                getActivity().runOnUiThread(new CallJsTwoArgs(this, pendingCallback, "ERROR", ""));
                return;
            }

            // The image is cropped to a centred square on its shorter side, and that side is
            // scaled to 960 px. For example, a 4000x3000 image is landscape, so scale = 960/3000 =
            // 0.32 and left = 500, and the 3000x3000 region from x=500 comes out as 960x960.
            final boolean isLandscape = bitmap.getWidth() > bitmap.getHeight();
            final float scale = 960F / (isLandscape ? bitmap.getHeight() : bitmap.getWidth());
            final Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            Bitmap processedBitmap;
            if (isLandscape) {
                final int left = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                processedBitmap = Bitmap.createBitmap(bitmap, left, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
            } else {
                final int top = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                processedBitmap = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] bytes;
            // Encoded as quality-100 JPEG; NO_WRAP keeps the Base64 text on one line without
            // newline characters.
            processedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            bytes = baos.toByteArray();
            String base64Image = Base64.encodeToString(bytes, Base64.NO_WRAP);

            getActivity().runOnUiThread(new CallJsTwoArgs(this, pendingCallback, "OK", base64Image));
        }

        // Photo-frame save: the chosen URI is opened for writing, photoFrameBitmap is written
        // there as quality-80 JPEG, and the page is told the outcome through
        // savePhotoFrameImageCallback.
        if (requestCode == 200) {
            if (resultCode != Activity.RESULT_OK) {
                getActivity().runOnUiThread(new CallJsOneArg(this, "savePhotoFrameImageCallback", "CANCEL"));
                return;
            }

            // When an OK result carries no URI, nothing is written and no callback reaches the
            // page.
            if (data.getData() != null) {
                Uri uri = data.getData();

                // try-with-resources closes the stream; any failure while opening or writing,
                // including a null bitmap, reports ERROR and skips the OK callback.
                try (OutputStream outStream = getContext().getContentResolver().openOutputStream(uri)) {
                    photoFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                } catch (Exception e) {
                    getActivity().runOnUiThread(new CallJsOneArg(this, "savePhotoFrameImageCallback", "ERROR"));
                    return;
                }

                getActivity().runOnUiThread(new CallJsOneArg(this, "savePhotoFrameImageCallback", "OK"));
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // webViewCallbacks is set only when the host context implements Refreshable and stays null
        // otherwise.
        if (context instanceof Refreshable) {
            webViewCallbacks = (Refreshable) context;
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are created once per fragment instance but are registered in onResume and
        // unregistered in onPause.
        locationReceiver = new UpdateLocationReceiver(this);
        networkReceiver = new NetworkStateReceiver(this);
        notificationHelper = new TokenRegistrar();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.show_webview_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loading is stopped before destroy; the webView field still refers to the destroyed view
        // afterwards, so it must not be used until a new view is created.
        webView.stopLoading();
        webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one; onResume resumes them.
        webView.pauseTimers();
        webView.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onResume having registered both.
        getActivity().unregisterReceiver(locationReceiver);
        getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.lordarex.UPDATE_LOCATION_ACTION");
        // Only senders holding the named broadcast permission can deliver the location update
        // action to this receiver.
        getActivity().registerReceiver(locationReceiver, intentFilter, "jp.lordarex.permission.LOCAL_BROADCAST", null);
        final IntentFilter intentFilter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, intentFilter2);

        // 位置情報の更新
        final Geolocation geolocation = getRecentGeolocation();
        // Only a fix under ten minutes old is sent to the page on resume; getRecentGeolocation
        // returns null for older or missing fixes.
        if (null != geolocation) {
            sendGeolocationUpdate(String.valueOf(geolocation.getLatitude()), String.valueOf(geolocation.getLongitude()), SyncTrigger.RESUME.label);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webview);
        loadingView = view.findViewById(R.id.loading);

        WebSettings webSettings = webView.getSettings();
        // Page scripts and the JSI bridge need JavaScript and DOM storage; multiple-window support
        // makes the WebView call onCreateWindow below for new-window requests.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // ローカルキャッシュの削除(保存期間は10日)
        CacheDatabase cacheDatabase = CacheDatabase.getInstance();
        // 864000000 ms is 10 days (10 x 24 x 3600 x 1000); cache rows created before that instant
        // are deleted.
        Date now = new Date();
        Date expiredDate = new Date(now.getTime() - 864000000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The SQL compares timestamp strings, so this deletes the right rows only when
        // created_datetime is stored as UTC text in the same yyyy-MM-dd HH:mm:ss form.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiredDatetime = dateFormat.format(expiredDate);
        cacheDatabase.database.execSQL("DELETE FROM t_api_cache WHERE created_datetime<?", new Object[]{expiredDatetime});

        webView.setWebViewClient(new GuideWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                boolean res = super.onConsoleMessage(consoleMessage);

                return res;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit-test extra holds the URL of the tapped link; that URL is handed to
                // ACTION_VIEW for another app to open instead of opening a new WebView window.
                String url = view.getHitTestResult().getExtra();
                if (url == null) {
                    // タップしたリンクがなければ開く先が分からないので、新しいウィンドウは開かない
                    return false;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(i);
                return true;
            }
        });
        // Page scripts reach native code through this JSI object, registered under a name taken
        // from resources.
        final JSI jsi = new JSI(this);
        webView.addJavascriptInterface(jsi, getResources()
                .getString(R.string.javascript_interface_name));
        final Bundle args = getArguments();
        final String url = args.getString(App.appContext.getResources()
                .getString(R.string.notification_url));
        final boolean errorReturn = args.getBoolean(App.appContext.getResources()
                .getString(R.string.web_view_error_return));
        loadInitialPage(url, errorReturn);
    }

    /**
     * Tells the page that push permission was declined and stores the choice under
     * notificationIsGranted, the same key the first-run migration writes.
     */
    @Override
    public void onDecline() {
        // push通知がdeclineの場合
        webView.loadUrl("javascript:receivePushNotificationPermission(false)");
        AppPreferences.putBoolean("notificationIsGranted", false);
    }

    @Override
    public void onConfirm() {
        // push通知がconfirmの場合
        webView.loadUrl("javascript:receivePushNotificationPermission(true)");
        AppPreferences.putBoolean("notificationIsGranted", true);
        // Only the grant path refreshes the push token.
        notificationHelper.refreshToken(false);
    }

    @Override
    public void confirm() {
        // The exit confirmation closes the hosting activity.
        getActivity().finish();
    }

    // オフラインでのアクセス時にリトライ処理を行う
    @Override
    public void retry() {
        // With an empty URL and no error return, loadInitialPage takes its first-run branch or its
        // normal-startup branch.
        loadInitialPage("", false);
    }

    /**
     * While isFirstTimeToretans is unset or true and a popinfo_id is stored, migrateToretans runs
     * before url loads. The flag is cleared only on a successful response, and without a
     * popinfo_id it is cleared at once.
     */
    public final void loadUrlAfterMigration(String url) {
        if (AppPreferences.getBoolean("isFirstTimeToretans", true)) {
            // 以前のPOPINFO IDがある場合はAPIに飛ぶ
            String popinfoId = AppPreferences.getString("popinfo_id");
            if(null != popinfoId && !popinfoId.isEmpty()){
                // トレほげを自動的に移行
                ApiClient apiClient = ApiClient.getInstance();
                // Retrofit delivers enqueued callbacks on the Android main thread, so webView can
                // be used directly here.
                Callback<Void> callback = new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // 移行できなかった場合は次回の起動でやり直す
                        if (response.isSuccessful()) {
                            AppPreferences.putBoolean("isFirstTimeToretans", false);
                        }
                        // url loads even after an unsuccessful HTTP response; only a transport
                        // failure goes to the error page.
                        webView.loadUrl(url);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        webView.loadUrl("https://app-host.example/error");
                    }
                };
                // The migration request body is an empty JSON object.
                JsonObject requestJson = new JsonObject();
                apiClient.mService.migrateToretans(requestJson).enqueue(callback);
            }else{
                // POPINFO IDがない場合は、APIをコールしない
                AppPreferences.putBoolean("isFirstTimeToretans", false);
                webView.loadUrl(url);
            }
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Clears every WebView cookie, then signs out a sign-in client built with the same ID-token
     * options; the Task returned by signOut is not awaited.
     */
    public void signOut() {
        // Webの本体側もログアウトする
        CookieManager.getInstance().removeAllCookies(null);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build();
        final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(getContext(), gso);
        googleSignInClient.signOut();
    }

    /**
     * Example: a fix acquired 9 minutes ago is returned, while one 10 minutes (600000 ms) old or
     * older gives null.
     */
    public final Geolocation getRecentGeolocation() {
        final Geolocation geolocation = AppPreferences.getGeolocation();
        if (null == geolocation) {
            return null;
        }

        final long acquiredTime = geolocation.getAcquiredDatetime().getTime();
        final long threshold = 10 * 60 * 1000;

        return System.currentTimeMillis() - acquiredTime < threshold ? geolocation : null;
    }

    /**
     * Returns false when there is no active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnected();
    }

    /**
     * Backslash-escapes backslash, both quote characters, \n, \r and \t, so s can sit inside a
     * quoted JavaScript string literal; for example, It's becomes It\'s. Other characters pass
     * through unchanged, and s must not be null.
     */
    public final String escapeJs(String s) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(s.charAt(i));
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * First run (isFirstTime unset or true) goes through migration or the terms page. Later runs
     * prefer url, then errorReturn, then the pending location terms page, then a boot that depends
     * on connectivity.
     */
    public void loadInitialPage(String url, boolean errorReturn) {
        if (AppPreferences.getBoolean("isFirstTime", true)) {
            // Writing false here means a later start without url or error return loads the
            // location terms page, because the check further down treats a missing key as true.
            AppPreferences.putBoolean("isLocationTermsSelected", false);

            String popinfoId = AppPreferences.getString("popinfo_id");
            if(null != popinfoId && !popinfoId.isEmpty()){

                boolean agreeLocation = AppPreferences.getBoolean("popinfo_agreement_location");
                boolean agreePush = AppPreferences.getBoolean("popinfo_agreement_push");

                ApiClient apiClient = ApiClient.getInstance();
                // POPINFO IDが存在する場合のみ、API をコールする
                Callback<AuthResponse> callback = new Callback<AuthResponse>() {
                    @Override
                    public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                        // Only HTTP 200 stores the returned jwt and uuid; any other code, like a
                        // transport failure, goes to the error page.
                        if (response.code() == 200) {
                            AuthResponse auth = response.body();
                            AppPreferences.putString("jwt", auth.jwt);
                            AppPreferences.putString("uuid", auth.uuid);

                            // 自動マイグレーションが成功した場合 即boot.htmlにリダイレクト
                            if (auth.migration) {
                                AppPreferences.putBoolean("isFirstTime", false);
                                // 利用規約に同意済みとしてローカルを更新
                                AppPreferences.putBoolean("termsIsGranted", true);
                                // The consents saved with the old popinfo data become the new
                                // location and notification grant flags.
                                AppPreferences.putBoolean("locationIsGranted", agreeLocation);
                                AppPreferences.putBoolean("notificationIsGranted", agreePush);
                                loadUrlAfterMigration("https://app-host.example/boot.html");
                            } else {
                                webView.loadUrl("https://app-host.example/ja/entry_terms/");
                            }
                        } else {
                            webView.loadUrl("https://app-host.example/error");
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthResponse> call, Throwable t) {
                        webView.loadUrl("https://app-host.example/error");
                    }
                };

                JsonObject requestJson = new JsonObject();
                try {
                    JSONObject json = new JSONObject();
                    json.put("old_popinfo_id", popinfoId);
                    json.put("geolocation", agreeLocation);
                    json.put("push", agreePush);

                    // The body is built with org.json and reparsed by Gson because the service
                    // takes a Gson JsonObject.
                    requestJson = (JsonObject) new JsonParser().parse(json.toString());
                } catch (JSONException e) {
                    // 変換に失敗した場合は空のリクエストで送信する
                }

                apiClient.mService.initForMigration(requestJson).enqueue(callback);
            }else {
                // マイグレーションしない場合は、単純に利用規約ページへ
                webView.loadUrl("https://app-host.example/ja/entry_terms/");
            }
        }
        else if (!TextUtils.isEmpty(url)) {
            // push通知の情報があった場合
            webView.loadUrl(url);
            // Setting isSendUpdateLocation lets sendGeolocationUpdate forward non-BOOT updates
            // from now on.
            AppPreferences.putBoolean("isSendUpdateLocation", true);
        } else if (errorReturn) {
            // エラーからの復帰の場合
            webView.loadUrl("https://app-host.example/ja/top/");
            AppPreferences.putBoolean("isSendUpdateLocation", true);
        } else {
            // The default of true means this branch fires only after a first-run pass has written
            // false.
            if (!AppPreferences.getBoolean("isLocationTermsSelected", true)) {
                // 利用規約から復帰時
                webView.loadUrl("https://stg.app-host.example/ja/location_terms/");
                return;
            }

            // 通常起動
            networkConnected = isNetworkAvailable();
            if (!networkConnected) {
                // オフライン時のTOPページを読み込む
                String offlineUrl = OfflineCacheManager.getInstance().getTopPageUrl();

                // The offline top page loads through UrlLoadTask on the UI thread; if the fragment
                // is detached, nothing loads.
                Activity activity = getActivity();
                if (null != activity) {
                    activity.runOnUiThread(new UrlLoadTask(this, offlineUrl));
                }
            } else {
                loadUrlAfterMigration("https://app-host.example/boot.html");
            }
        }
    }


    /**
     * Does nothing while the loading image is GONE; the crop is applied only when the root layout
     * is wider than 16:9.
     */
    public void resizeLoadingImage() {

        // リサイズの処理無し
        if (loadingView.getVisibility() == View.GONE) {
            return;
        }

        ConstraintLayout rootLayout = getActivity().findViewById(R.id.root);
        double displayWidth = rootLayout.getWidth();
        double displayHeight = rootLayout.getHeight();

        // 画面比率
        double rateDisplay = displayHeight / displayWidth;
        // 16:9の比率
        double rate16to9 = (double) 16 / (double) 9;

        // height/width below 16/9 means the root is wider than 16:9. For example, a 1080x1920 root
        // gives exactly 16/9 and is left alone, while 1080x1800 gives about 1.67 and keeps the
        // bottom 1800 rows of the bitmap.
        if (rateDisplay < rate16to9) { // リサイズ必要

            BitmapDrawable bd = (BitmapDrawable) loadingView.getDrawable();
            Bitmap bmp = bd.getBitmap();

            try {
                // If the bitmap is shorter than the layout, the y offset is negative, createBitmap
                // throws, and the original bitmap is set back.
                bmp = Bitmap.createBitmap(bmp, 0, bmp.getHeight() - rootLayout.getHeight(), bmp.getWidth(), rootLayout.getHeight());
            } catch (Exception e) {
                // 切り出しに失敗した場合は元の画像のまま
            }
            loadingView.setImageBitmap(bmp);
        }
    }

    /**
     * Non-BOOT triggers are dropped until isSendUpdateLocation is true; a BOOT trigger sets it and
     * always goes ahead.
     */
    public void sendGeolocationUpdate(String latitude, String longitude, String trigger) {

        if (!SyncTrigger.BOOT.label.equals(trigger)) {
            if (!AppPreferences.getBoolean("isSendUpdateLocation")) {
                return;
            }
        } else {
            // BOOTからのAPIアクセスの場合は、実行をキャッシュしておく
            AppPreferences.putBoolean("isSendUpdateLocation", true);
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Latitude and longitude are inserted unquoted as numbers and trigger inside
                    // double quotes, for example __updateGeolocation(35.6,139.7,"x"). The
                    // in-window check makes this a no-op on pages without that function, and any
                    // exception is swallowed.
                    webView.loadUrl("javascript:'__updateGeolocation' in window && __updateGeolocation(" + latitude + "," + longitude + ",\"" + trigger + "\")");
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Posted to the UI thread because it is reached from the sign-in result handling; the dialog
     * targets this fragment with request code 0.
     */
    public final void showErrorDialog(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleLoginErrorDialog dialog = new GoogleLoginErrorDialog();
                dialog.setTargetFragment(WebViewFragment.this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), GoogleLoginErrorDialog.class.getSimpleName());
            }
        });
    }

    /**
     * Both branches post to the UI thread, so this may be called from any thread. Showing hides
     * the WebView at once and fades the image in; hiding shows the WebView at once and sets the
     * image GONE only when the fade-out ends.
     */
    public final void setLoadingVisible(boolean isVisible) {
        if (isVisible) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_fadein);
                    loadingView.startAnimation(anim);
                    loadingView.setVisibility(View.VISIBLE);
                    // The resize runs after the image becomes VISIBLE, because resizeLoadingImage
                    // returns early while it is GONE.
                    resizeLoadingImage();
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_fadeout);
                    loadingView.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // GONE is set only at the end so that the fade-out stays visible while
                            // it runs.
                            loadingView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            });
        }
    }

}
