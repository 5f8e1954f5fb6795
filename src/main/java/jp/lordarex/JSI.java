/*
 * Exposes native Android functions to JavaScript running in a WebView, with each annotated method
 * callable from page script. The WebView invokes these methods on a background thread. So anything
 * touching the view is posted to the UI thread as a task that evaluates script or loads a URL in
 * the fragment. Most methods cast the held host to WebViewFragment and then start activities, show
 * dialogs or post such tasks through it. Persistent values such as the token, uuid, user data and
 * consent flags are kept in AppPreferences. Asynchronous results reach the page later through a
 * callback name the page supplies. requestLoading syncs offline content against a server version
 * file, then starts a one-second polling timer on the fragment.
 */
package jp.lordarex;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.util.PlatformVersion;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.api.ApiRequestHandler;
import app.api.OfflineCacheManager;
import app.api.ResultCallback;
import app.types.PermissionType;
import app.model.DeviceRegistration;
import app.core.model.UserData;
import app.core.callbacks.FragmentHost;
import app.ui.CallJsTwoArgs;
import app.ui.ExitConfirmDialog;
import app.ui.JavascriptCaller;
import app.ui.LocationPollTask;
import app.ui.PushConfirmDialog;
import app.ui.UrlLoadTask;
import app.ui.WebViewFragment;
import e.a.util.AppPreferences;
import e.a.util.LocationJson;

import io.realm.Realm;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;

import jp.lordarex.entity.Geolocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScriptインターフェース
 */
public class JSI {

    public static final String TAG = "JSI";
    /**
     * Host the page belongs to. Every method that touches UI casts it to WebViewFragment, so a
     * host of any other type makes those calls throw ClassCastException.
     */
    public FragmentHost webviewFragment;

    public JSI(FragmentHost webviewFragment) {
        this.webviewFragment = webviewFragment;
    }

    /**
     * Expects JSON such as {"options":{"sourceType":1},"callbackStr":"cb"}. Malformed JSON, or a
     * missing options object or sourceType, returns without any effect. Source type 1 opens the
     * camera, and any other value opens the JPEG document picker. Both use request code 100, so
     * the fragment's result handler can tell them apart only by the fields set here.
     */
    @JavascriptInterface
    public void cameraGetPicture(String options) {
        WebViewFragment f = (WebViewFragment)webviewFragment;
        int sourceType;
        String callbackStr;
        try {
            JSONObject json = new JSONObject(options);
            sourceType = json.getJSONObject("options").getInt("sourceType");
            callbackStr = json.optString("callbackStr");
        } catch (JSONException e) {
            return;
        }
        // Stored before launching so the activity result handler can find the page callback.
        f.pendingCallback = callbackStr;
        // A millisecond count plus .jpg, unique per call unless two calls land in the same
        // millisecond.
        String fileName = System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A MediaStore entry is inserted for both source types, but only the capture intent is
        // pointed at it as its output.
        f.cameraImageUri = f.getActivity().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // カメラで撮影する場合
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, f.cameraImageUri);
        // 端末内の画像を選択する場合
        Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openIntent.setType("image/jpeg");
        if (sourceType == 1) {
            f.startActivityForResult(captureIntent, 100);
        } else {
            f.startActivityForResult(openIntent, 100);
        }
    }

    /**
     * The user's answer arrives in the activity's permission result, identified by
     * PermissionType.LOCATION.code.
     */
    @JavascriptInterface
    public void displayGeolocationPermission() {
        ActivityCompat.requestPermissions(((WebViewFragment)webviewFragment).getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PermissionType.LOCATION.code);
    }

    /**
     * The dialog is targeted at the fragment so it can reach that fragment through its target when
     * the user chooses.
     */
    @JavascriptInterface
    public void displayPushNotificationPermission() {
        Fragment f = (WebViewFragment)webviewFragment;
        PushConfirmDialog dialog = new PushConfirmDialog();
        dialog.setTargetFragment(f, 0);
        dialog.show(f.getActivity().getSupportFragmentManager(), PushConfirmDialog.class.getSimpleName());
    }

    @JavascriptInterface
    public void endLoading() {
        WebViewFragment f = (WebViewFragment)webviewFragment;
        f.setLoadingVisible(false);

    }

    /**
     * Uses the same target-fragment pattern as the push dialog, so the confirmation is handled by
     * the fragment.
     */
    @JavascriptInterface
    public void exit() {
        Fragment f = (WebViewFragment)webviewFragment;
        ExitConfirmDialog dialog = new ExitConfirmDialog();
        dialog.setTargetFragment(f, 0);
        dialog.show(f.getActivity().getSupportFragmentManager(), ExitConfirmDialog.class.getSimpleName());
    }

    /**
     * Returns null if the package lookup fails, since the exception is swallowed.
     */
    @JavascriptInterface
    public String getAppVersion() {
        String versionName = null;
        try {
            PackageManager pm = App.appContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(App.appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Returns null below Android O, when no location is stored, or when the stored fix is 10
     * minutes old or more. 600000 ms is 10 × 60 × 1000. A fix 540000 ms old is returned, but one
     * exactly 600000 ms old is not, because the comparison is strict.
     */
    @JavascriptInterface
    public String getLocation() {
        if (!PlatformVersion.isAtLeastO()) {
            return null;
        }
        Geolocation location = AppPreferences.getGeolocation();



        if (location != null) {
            long acquiredTime = location.getAcquiredDatetime().getTime();
            // 取得から10分以内の位置情報のみ返す
            if (System.currentTimeMillis() - acquiredTime < 600000L) {
                return LocationJson.toJson(location);
            }
        }
        return null;
    }

    @JavascriptInterface
    public String getToken() {
        return AppPreferences.getString("jwt");
    }

    @JavascriptInterface
    public String getUserData() {
        return AppPreferences.getString("userData");
    }

    /**
     * Params use snake_case keys, matched to fields through LOWER_CASE_WITH_UNDERSCORES. Storing
     * the uuid and token before refreshing means the push token refresh sees the new credentials.
     */
    @JavascriptInterface
    public void login(String params) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        DeviceRegistration dr = gson.fromJson(params, DeviceRegistration.class);
        AppPreferences.putString("uuid", dr.uuid);
        AppPreferences.putString("jwt", dr.token);
        ((WebViewFragment)webviewFragment).notificationHelper.refreshToken(true);
    }

    @JavascriptInterface
    public void logout() {
        ((WebViewFragment)webviewFragment).signOut();
    }

    /**
     * The shared handler is created lazily on first use. Network state is read once and passed in.
     * Both outcomes post a JavascriptCaller to the UI thread with status "OK" or "ERROR" and the
     * callback name the handler gives back.
     */
    @JavascriptInterface
    public void requestApi(String request) {
        WebViewFragment f = (WebViewFragment)webviewFragment;
        boolean isNetworkAvailable = f.isNetworkAvailable();
        if (ApiRequestHandler.instance == null) {
            ApiRequestHandler.instance = new ApiRequestHandler();
        }
        ApiRequestHandler.instance.handleRequest(isNetworkAvailable, request, new ResultCallback() {
            @Override
            public void onSuccess(String result, String callbackStr) {
                WebViewFragment f = (WebViewFragment)webviewFragment;
                f.getActivity().runOnUiThread(new JavascriptCaller(f, callbackStr, "OK", result));
            }

            @Override
            public void onError(String message, String callbackStr) {
                WebViewFragment f = (WebViewFragment)webviewFragment;
                f.getActivity().runOnUiThread(new JavascriptCaller(f, callbackStr, "ERROR", message));
            }
        });
    }

    /**
     * Only "google" does anything, and any other type is ignored. The sign-in result comes back to
     * the fragment under SIGN_IN_REQUEST_CODE.
     */
    @JavascriptInterface
    public void requestAuth(String type) {
        if ("google".equals(type)) {
            WebViewFragment f = (WebViewFragment)webviewFragment;
            // IDトークンを要求するサインインオプションを作成する
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").build();
            // サインイン用のインテントを作成して起動する
            Intent intent = GoogleSignIn.getClient(f.getContext(), options).getSignInIntent();
            f.startActivityForResult(intent, WebViewFragment.SIGN_IN_REQUEST_CODE);
        }
    }

    /**
     * Malformed JSON returns silently, while a missing callbackStr key yields an empty string
     * through optString. Only the write permission is checked. If it is already granted, the page
     * is called back at once with "OK" and "1". Otherwise the answer comes later through the
     * fragment's permission result, which reads permissionCallback.
     */
    @JavascriptInterface
    public void requestCameraPermission(String params) {
        WebViewFragment f = (WebViewFragment)webviewFragment;
        String callbackName;
        try {
            JSONObject json = new JSONObject(params);
            callbackName = json.optString("callbackStr");
        } catch (JSONException e) {
            return;
        }

        f.permissionCallback = callbackName;


        // ストレージへの書き込み許可状態を確認する
        boolean isWriteExternalPermission = ContextCompat.checkSelfPermission(App.appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!isWriteExternalPermission) {
            // ストレージへの書き込みのパーミッション許可を求める
            String[] keys;
            int requestCode;
            keys = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            requestCode = PermissionType.STORAGE.code;
            ActivityCompat.requestPermissions(f.getActivity(), keys, requestCode);
        } else {
            // js側のコールバック関数を呼び出す
            String callbackString = f.permissionCallback;
            // Posted to the UI thread because this method runs on the WebView's bridge thread.
            f.getActivity().runOnUiThread(new CallJsTwoArgs(f, callbackString, "OK", "1"));
        }
    }

    /**
     * The boolean is concatenated as the literal true or false, for example
     * javascript:receiveGeolocationPermission(false).
     */
    @JavascriptInterface
    public void requestGeolocationPermission(boolean allow) {
        AppPreferences.putBoolean("locationIsGranted", allow);
        WebViewFragment f = (WebViewFragment)webviewFragment;
        String jsCallback = "javascript:receiveGeolocationPermission(" + allow + ")";
        f.getActivity().runOnUiThread(new UrlLoadTask(f, jsCallback));
    }

    /**
     * 1)　ネットワーク接続済みの場合
     *     サーバーのバージョン情報と保存済みのバージョン情報に差分があった場合はオフラインコンテンツを取得し直す
     * 2)　ネットワーク未接続の場合
     *     キャッシュからトップページを表示する
     */
    @JavascriptInterface
    public void requestLoading() {
        WebViewFragment f = (WebViewFragment)webviewFragment;
        boolean isNetworkAvailable = f.isNetworkAvailable();
        if (isNetworkAvailable) {
            OfflineCacheManager manager = OfflineCacheManager.getInstance();
            Context context = App.appContext;
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
            UserData userData = gson.fromJson(AppPreferences.getString("userData"), UserData.class);
            // userData がまだ保存されていなければ、アプリのページと同じ日本語のコンテンツを取得する
            manager.basePath = userData != null && userData.language != null ? userData.language : "ja";
            // For example, language "en" gives offline-en.zip, and no stored language gives
            // offline-ja.zip.
            String zipName = "offline-" + manager.basePath + ".zip";
            String offlineDirPath = context.getFilesDir().getPath() + "/offline";
            // Extracted content lives in offline/offline under the app files directory, next to
            // the zip and the version files.
            File contentsDir = new File(offlineDirPath + "/" + "offline");
            File zipFile = new File(offlineDirPath + "/" + zipName);
            File versionFile = new File(offlineDirPath + "/" + "offline_version.txt");
            File savedVersionFile = new File(offlineDirPath + "/" + "offline_version_save.txt");
            // If the directory cannot be made or the version file fails to download, nothing is
            // refreshed and the existing content stays in use.
            if (manager.ensureExists(new File(offlineDirPath))
                    && manager.downloadFile("https://contents.example/offline_version.txt", versionFile, "text/plain")) {
                // 取得したバージョンと保存済みのバージョンを比較する
                boolean isSameVersion;
                // Only the first lines are compared. A missing saved version file throws
                // FileNotFoundException, which counts as a version mismatch and forces a full
                // refresh.
                try (BufferedReader versionReader = new BufferedReader(new FileReader(versionFile));
                     BufferedReader savedVersionReader = new BufferedReader(new FileReader(savedVersionFile))) {
                    String version = versionReader.readLine();
                    String savedVersion = savedVersionReader.readLine();
                    isSameVersion = version != null && version.equals(savedVersion);
                } catch (IOException e) {
                    isSameVersion = false;
                }
                // Content is reused only when the version matches, the last load finished, and it
                // was loaded for the same language.
                if (isSameVersion && AppPreferences.getBoolean("isOfflineContentsLoaded")
                        && AppPreferences.getString("offlineLanguage").equals(manager.basePath)) {
                    manager.updateImageCache(contentsDir.getPath());
                } else {
                    // Cleared first so that a refresh interrupted partway is redone on the next
                    // call.
                    AppPreferences.putBoolean("isOfflineContentsLoaded", Boolean.FALSE);
                    savedVersionFile.delete();
                    // The downloaded version becomes the saved one before the zip is fetched. If
                    // the zip then fails, the next call sees the same version but the loaded flag
                    // is still false, so it retries.
                    versionFile.renameTo(savedVersionFile);
                    zipFile.delete();
                    manager.deleteRecursively(contentsDir);
                    // 画像も消えたので、次の同期ですべて取り直す
                    manager.database.saveStringSet(new HashSet<String>(), "couponImageList");
                    manager.database.saveStringSet(new HashSet<String>(), "contentsImageList");
                    // 同梱のフォントを展開する
                    InputStream fontStream = App.appContext.getResources().openRawResource(jp.dorrinia.jguidest.R.raw.fonts);
                    File fontZip = new File(offlineDirPath + "/font.zip");
                    File fontsDir = new File(offlineDirPath + "/offline/fonts");
                    manager.ensureExists(fontsDir);
                    if (fontZip.exists()) {
                        fontZip.delete();
                    }
                    try {
                        DataOutputStream out = new DataOutputStream(
                                new BufferedOutputStream(new FileOutputStream(fontZip)));
                        byte[] buffer = new byte[16384];
                        while (true) {
                            int read = fontStream.read(buffer);
                            if (-1 == read) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                        fontStream.close();
                        out.close();
                        manager.unzip(fontsDir.getPath(), fontZip);
                    } catch (IOException e) {
                    }
                    // オフラインコンテンツを取得して展開する
                    if (manager.downloadFile("https://contents.example/" + zipName, zipFile, "application/zip")
                            && manager.unzip(contentsDir.getPath(), zipFile)) {
                        manager.updateImageCache(contentsDir.getPath());
                        AppPreferences.putString("offlineLanguage", manager.basePath);
                        AppPreferences.putBoolean("isOfflineContentsLoaded", Boolean.TRUE);
                    }
                }
            }
        } else {
            // When offline, the cached top page is loaded on the UI thread, but only while the
            // fragment is still attached to an activity.
            String topPageUrl = OfflineCacheManager.getInstance().getTopPageUrl();
            Activity activity = f.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new UrlLoadTask(f, topPageUrl));
            }
        }

        // 以後の処理の初期化
        if (f.isNetworkAvailable()) {
            f.couponSyncNeeded = true;
            f.couponSyncStarted = false;
            f.couponSyncDone = false;
        } else {
            f.couponSyncNeeded = false;
            f.couponSyncStarted = true;
            f.couponSyncDone = true;
        }
        f.retryCount = 0;

        // 1秒ごとのポーリングを開始する
        f.refreshTimer = new Timer();
        // LocationPollTask first runs after one second and then every second on the Timer's own
        // thread.
        f.refreshTimer.schedule(new LocationPollTask(f), 1000L, 1000L);
    }

    /**
     * Works like the geolocation answer, and also refreshes the push token so that it reflects the
     * new choice.
     */
    @JavascriptInterface
    public void requestPushNotificationPermission(boolean allow) {
        AppPreferences.putBoolean("notificationIsGranted", allow);
        WebViewFragment f = (WebViewFragment)webviewFragment;
        String jsCallback = "javascript:receivePushNotificationPermission(" + allow + ")";
        f.getActivity().runOnUiThread(new UrlLoadTask(f, jsCallback));
        ((WebViewFragment)webviewFragment).notificationHelper.refreshToken(true);
    }

    /**
     * The first-run flag is cleared whatever the user chose.
     */
    @JavascriptInterface
    public void saveEntryTerms(boolean allow) {
        AppPreferences.putBoolean("termsIsGranted", allow);
        AppPreferences.putBoolean("isFirstTime", false);
    }

    /**
     * Records that a choice was made, independent of whether it was accepted.
     */
    @JavascriptInterface
    public void saveLocationTerms(boolean allow) {
        AppPreferences.putBoolean("locationTermsIsGranted", allow);
        AppPreferences.putBoolean("isLocationTermsSelected", true);
    }

    /**
     * Expects a data URL such as "data:image/jpeg;base64,...", and the segment after the first
     * comma is decoded. The bitmap is kept on the fragment until the user picks a save location,
     * which returns under request code 200. The file name carries a yyyyMMddHHmmss timestamp.
     */
    @JavascriptInterface
    public void savePhotoFrameImage(String imageStr) {
        WebViewFragment f = (WebViewFragment)webviewFragment;
        // data URL のカンマ以降をデコードする
        byte[] bytes = Base64.decode(imageStr.split(",")[1], Base64.DEFAULT);
        f.photoFrameBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        String fileName = "toretans_photo" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        f.startActivityForResult(intent, 200);
    }

    @JavascriptInterface
    public void setToken(String token) {
        AppPreferences.putString("jwt", token);
    }

    @JavascriptInterface
    public void setUUID(String uuid) {
        AppPreferences.putString("uuid", uuid);
    }

    @JavascriptInterface
    public void setUserData(String userData) {
        AppPreferences.putString("userData", userData);
    }

    @JavascriptInterface
    public void startLoading() {
        WebViewFragment f = (WebViewFragment)webviewFragment;
        f.setLoadingVisible(true);
    }

    /**
     * Sign-out comes first. All preferences are then cleared with commit, which writes
     * synchronously, so the refresh sees empty state. Every stored Geolocation row is deleted in
     * one Realm transaction, and the instance is closed before the page refreshes.
     */
    @JavascriptInterface
    public void withdraw() {
        ((WebViewFragment)webviewFragment).signOut();
        WebViewFragment f = (WebViewFragment)webviewFragment;
        // 保存データと位置情報の履歴を削除する
        AppPreferences.getPreferences().edit().clear().commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Geolocation.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        f.webViewCallbacks.refresh();
    }

     /**
      * Returns a fixed JSON object the page can read to decide which features to enable.
      */
     @JavascriptInterface
     public String getFeatures() {
         return "{" +
                 "\"switchTopArea\": true" +
                 "}";
     }

}
