package jp.co.seltazo.html5app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import jp.co.seltazo.html5app.applican.api.APCPopinfo;
import jp.co.seltazo.html5app.applican.api.AppsFlyer;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.Whitelist;
import jp.common.util.AppUtil;
import jp.dorrinia.jguidest.NotificationReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of MainActivity: a WebView on the installed contents (files/contents/web).
 *
 * The page calls the app by loading
 * {@code applican-api://<module>/<method>?callbackId=<n>&params=<URL-encoded JSON object>},
 * for example {@code applican-api://popinfo/getId?callbackId=3&params=%7B%7D}; the module is the
 * name after "applican." of the page's API object. The answer comes back as a javascript: call:
 * {@code applican._successCallback(<n>[,<result>])} or {@code applican._failCallback(<n>,{code,message})},
 * or the module's own callbacks (applican.purchase._…, applican.nttrwifi._…). Events the page did
 * not ask for come as {@code applican.<module>._on<Event>(…)}.
 */
public class WebActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult matches on them to pick which
     * stored callback id gets the answer.
     */
    static final int REQUEST_BARCODE = 10;
    static final int REQUEST_CAPTURE = 11;
    static final int REQUEST_LIST = 12;

    /**
     * _self is set to this in onCreate; _sys is the shared SystemController, which carries the
     * main activity, the console lines, the list options and the deep link scheme.
     */
    protected Activity _self;
    protected SystemController _sys;
    /**
     * Turns true only at the end of onCreate.
     */
    public boolean isCreate;
    /**
     * Replaced by each initView and nulled by closeView; the methods that touch it after creation
     * check for null first, so calls after closeView do nothing.
     */
    WebView webView;
    /**
     * Comes from the tab_index extra (default 0); it indexes Conf.tabUrl in tab mode, and only tab
     * 0 takes a start URL.
     */
    int tabIndex;
    /**
     * Set by onPageFinished; reset to false by closeView and openUrl, and read through isLoad.
     */
    boolean loaded;
    /** A notification's url or a deep link that started the app, which tab 0 shows first. */
    String startUrl;
    /** The page shown, against which the page's relative paths resolve. */
    String pageUrl;
    /**
     * Callback ids parked while another activity or a permission prompt runs; each holds only the
     * latest request of its kind, so a second barcode call before the first returns overwrites the
     * first id.
     */
    int barcodeCallbackId;
    int captureCallbackId;
    int listCallbackId;
    int albumCallbackId;
    /**
     * The camera/getPicture params, kept so that startGetPictureDetail can read them, even when it
     * runs later than dispatch.
     */
    JSONObject captureOptions = new JSONObject();
    /**
     * At most one socket per tab; websocket/open closes the previous one before replacing it.
     */
    MyWebSocketClient webSocket;
    /**
     * Non-null only between a successful startRecord and the matching stopRecord.
     */
    MediaRecorder recorder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _self = this;
        _sys = SystemController.getInstance();
        // The tab index is read before the start URL because only tab 0 may consume one;
        // startUrl() clears _sys.scheme, so other tabs must not call it.
        tabIndex = getIntent().getIntExtra("tab_index", 0);
        startUrl = tabIndex == 0 ? startUrl() : null;
        // A subclass such as CaptureOverlay brings its own view.
        if (getClass() == WebActivity.class) {
            initView();
        }
        isCreate = true;
    }

    /** Builds this tab's WebView and shows the page it should start on, once contents exist. */
    public void initView() {
        // Destroys any previous WebView first, so repeated calls leave a single view and reset
        // loaded.
        closeView();
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION);
        if (Conf.WEBVIEW_USER_AGENT != null) {
            settings.setUserAgentString(Conf.WEBVIEW_USER_AGENT);
        }
        // Each navigation is routed: bridge calls go to dispatch and are cancelled, URLs the
        // Whitelist refuses open in an outside app through ACTION_VIEW, and allowed URLs load in
        // this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("applican-api://")) {
                    dispatch(Uri.parse(url));
                    return true;
                }
                if (!Whitelist.getSharedInstance().isAllowedUrl(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Tracks the URL actually loading, redirects included, so relative track paths in
                // gamesound calls resolve against the real page.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Each console line goes to the shared consoleArray with its source and line
                // number; returning true tells WebView the message is handled.
                _sys.consoleArray.add(message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
                return true;
            }
        });
        setContentView(webView);
        // A start URL wins; without one the top page loads only when the contents folder exists,
        // otherwise the view stays blank. startUrl is not cleared here, so the next loadTop opens
        // it once more and then clears it.
        if (startUrl != null) {
            openUrl(startUrl);
        } else if (contentsInstalled()) {
            loadTop();
        }
    }

    private boolean contentsInstalled() {
        // Installed contents are judged only by the contents/web directory existing, not by any
        // file in it.
        return new File(getFilesDir(), "contents/web").isDirectory();
    }

    /** A notification's url or a deep link that started the app, for tab 0; taken once. */
    private String startUrl() {
        // Two sources, in order: a notification tap recorded on MainActivity's intent, then a deep
        // link left in _sys.scheme.
        Intent start = _sys.main == null ? null : _sys.main.getIntent();
        if (start != null && "FromNotification".equals(start.getStringExtra("start_param"))) {
            String url = start.getStringExtra("url");
            if (url != null && url.length() > 5 && !url.startsWith("update://")
                    && Whitelist.getSharedInstance().isAllowedUrl(url)) {
                return url;
            }
        }
        String scheme = _sys.scheme;
        if (scheme != null && scheme.contains("url=")) {
            // The scheme is cleared before parsing, so a deep link is used once even when parsing
            // fails.
            _sys.scheme = null;
            try {
                String target = URLDecoder.decode(scheme.substring(scheme.indexOf("url=") + 4).split("&")[0], "UTF-8");
                if (target.startsWith("local://")) {
                    return "file://" + getFilesDir() + "/contents/web/" + target.substring(8);
                }
                return Whitelist.getSharedInstance().isAllowedUrl(target) ? target : null;
            } catch (Exception e) {
                // Any decoding failure simply means no start URL.
                return null;
            }
        }
        return null;
    }

    public void closeView() {
        if (webView != null) {
            // Loading is stopped before destroy so the view frees its resources; loaded is reset
            // even when there was no view.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        loaded = false;
    }

    /**
     * This tab's top page: its configured URL, else index.html, else the default URL; the first
     * time, a start URL in their place.
     */
    public void loadTop() {
        // The start URL is consumed here, so later calls go to the configured page.
        if (startUrl != null) {
            openUrl(startUrl);
            startUrl = null;
            return;
        }
        String base = "file://" + getFilesDir() + "/contents/web/";
        String page = Conf.APP_MODE.equals("tab") ? Conf.tabUrl[tabIndex] : null;
        if (page == null || page.isEmpty()) {
            // A missing or empty tab URL falls back to index.html when it exists, else to
            // Conf.tabDefaultUrl; if that is null nothing loads.
            page = new File(getFilesDir(), "contents/web/index.html").exists() ? "index.html" : Conf.tabDefaultUrl;
        }
        if (page != null) {
            // Entries containing :// are used as they are; all others are relative to the contents
            // folder.
            openUrl(page.contains("://") ? page : base + page);
        }
    }

    public boolean isLoad() {
        return loaded;
    }

    public void openUrl(final String url) {
        // Posted to the UI thread so any thread may call it; pageUrl is set before loading starts
        // so relative paths resolve at once.
        runOnUiThread(() -> {
            if (webView != null) {
                loaded = false;
                pageUrl = url;
                webView.loadUrl(url);
            }
        });
    }

    public void clearWebView() {
        if (webView != null) {
            // true also clears the disk cache files, not only memory.
            webView.clearCache(true);
            webView.clearHistory();
        }
    }

    /** Gives the page a javascript: URL, on the UI thread whatever thread calls. */
    public void sendResponse(final String jsUrl) {
        runOnUiThread(() -> {
            // Once the view is closed, the call is dropped without an error.
            if (webView != null) {
                webView.loadUrl(jsUrl);
            }
        });
    }

    /** Text for a single-quoted JS literal. */
    public static String esc(String text) {
        // Null becomes an empty literal. Backslashes are escaped first so later escapes are not
        // doubled, and CRLF turns into one \n before lone CR and LF are handled; e.g. it's plus a
        // newline becomes it\'s\n.
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r\n", "\\n")
                .replace("\r", "\\n").replace("\n", "\\n");
    }

    private void event(String module, String event, String args) {
        // The handler is called only if the page defined it, so pages without it see no error;
        // args is inserted as JS source and must already be quoted and escaped.
        sendResponse("javascript:applican." + module + "._on" + event + " && applican." + module + "._on" + event + "(" + args + ")");
    }

    public void sendPause() {
        event("app", "Pause", "");
    }

    public void sendResume() {
        event("app", "Resume", "");
    }

    public void receivedPopinfoId(String popinfoId) {
        event("popinfo", "GotPopinfoId", "'" + esc(popinfoId) + "'");
    }

    private void success(int callbackId, String result) {
        // result is raw JS source (a number, a quoted string or an object) placed after the id;
        // null gives applican._successCallback(id) with no second argument.
        sendResponse("javascript:applican._successCallback(" + callbackId + (result == null ? "" : "," + result) + ")");
    }

    private void fail(int callbackId, int code, String message) {
        // The error goes out as an object literal, e.g.
        // applican._failCallback(4,{"code":1,"message":"cancelled"}); in this class code 1 marks
        // cancellation or denied permission and 0 any other failure.
        JSONObject error = new JSONObject();
        try {
            error.put("code", code).put("message", message);
        } catch (JSONException e) {
            // keys and values are plain
        }
        sendResponse("javascript:applican._failCallback(" + callbackId + "," + error + ")");
    }

    private boolean ask(String[] permissions, int requestCode) {
        // Returns true only when every permission is already granted; otherwise it asks
        // MainActivity for the whole set under requestCode and returns false, so the caller stops
        // with its callback id and params already stored.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                _sys.main.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /** Runs one applican-api:// call of the page. */
    void dispatch(Uri call) {
        String module = call.getHost();
        String method = call.getPathSegments().isEmpty() ? "" : call.getPathSegments().get(0);
        int id;
        JSONObject params;
        try {
            // A missing callbackId lands in the catch too, since parseInt(null) throws
            // NumberFormatException.
            id = Integer.parseInt(call.getQueryParameter("callbackId"));
        } catch (NumberFormatException e) {
            // Without a callback id there is no one to answer.
            return;
        }
        try {
            String json = call.getQueryParameter("params");
            // Missing params count as an empty object.
            params = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            fail(id, 0, "params are not a JSON object");
            return;
        }
        MainActivity main = _sys.main;
        // Records this tab on MainActivity as the caller before routing.
        main.web = this;
        try {
            // Routes on module/method; an exception in any branch, such as a missing key, a bad
            // URL or a send before open, ends in fail with code 0 and its message.
            switch (module + "/" + method) {
                case "popinfo/" + "getId":
                case "popinfo/init":
                case "popinfo/showPopinfoList":
                case "popinfo/showPopinfoSettings":
                case "popinfo/showSegmentSettings":
                    // These branches pass the id on and call neither success nor fail here, so the
                    // answer is left to the called code.
                    new APCPopinfo(this, this).execute(method, params, id);
                    break;
                case "appsflyer/trackEventDeepLink":
                    AppsFlyer.exec(this, method, params, id);
                    break;
                case "advertising/getAdvertisingId":
                    IDFAManager.getInstance().getAdvertisingId(this, id);
                    break;
                case "purchase/getProducts":
                case "purchase/makePurchase":
                case "purchase/finishPurchase":
                case "purchase/restorePurchase":
                    main.purchaseExec(method, params, id, this);
                    break;
                case "nttrwifi/sendLog":
                    // No callback id is passed for sendLog.
                    main.nttrWifiSendLog(this);
                    break;
                case "gamesound/loadBGM":
                    // The loadBGM result is sent in its string form; track paths resolve against
                    // pageUrl, and a null or malformed pageUrl throws into fail.
                    success(id, String.valueOf(main.loadBGM(params.getJSONArray("tracks"), new URL(pageUrl))));
                    break;
                case "gamesound/loadSE":
                    // Tracks and page URL are read on this thread so parse errors still reach
                    // fail; loading runs on a new thread, and success posts back through
                    // sendResponse.
                    final JSONArray tracks = params.getJSONArray("tracks");
                    final URL page = new URL(pageUrl);
                    new Thread(() -> success(id, String.valueOf(main.loadSE(tracks, page)))).start();
                    break;
                case "gamesound/playBGM":
                case "gamesound/stopBGM":
                case "gamesound/pauseBGM":
                case "gamesound/setBGMVolume":
                case "gamesound/stopAllBGM":
                case "gamesound/releaseAllBGM":
                case "gamesound/playSE":
                case "gamesound/stopSE":
                case "gamesound/setSEVolume":
                case "gamesound/stopAllSE":
                case "gamesound/releaseAllSE":
                    // These controls answer success with no result as soon as gameSoundFunc
                    // returns.
                    main.gameSoundFunc(method, params);
                    success(id, null);
                    break;
                case "tab/setBadge":
                    main.setBadge(params.getInt("index"), params.getInt("badge"));
                    success(id, null);
                    break;
                case "tab/changeTabImage":
                    main.changeTabImage(params.getString("folder"));
                    success(id, null);
                    break;
                case "tab/select":
                    main.tabSelect(params.getInt("index"));
                    success(id, null);
                    break;
                case "tab/open":
                    // force is false when absent.
                    main.openTab(params.getInt("index"), params.getString("url"), params.optBoolean("force"));
                    success(id, null);
                    break;
                case "splash/show":
                    // The image path is relative to the contents folder; a file that does not
                    // decode hands a null bitmap to showPfSplash.
                    Bitmap image = BitmapFactory.decodeFile(new File(getFilesDir(), "contents/web/" + params.getString("image")).getPath());
                    main.showPfSplash(image);
                    success(id, null);
                    break;
                case "splash/hide":
                    main.hidePfSplash();
                    success(id, null);
                    break;
                case "dialog/showError":
                    main.showErrorDialog(params.optString("title"), params.optString("message"));
                    success(id, null);
                    break;
                case "barcode/capture":
                    // The id is stored before asking, because the scan runs in ZXingActivity and
                    // the answer comes through onActivityResult.
                    barcodeCallbackId = id;
                    if (ask(new String[]{Manifest.permission.CAMERA}, 1001)) {
                        launchBarcodeCamera();
                    }
                    break;
                case "camera/getPicture":
                    captureCallbackId = id;
                    captureOptions = params;
                    // Both camera and storage permission are needed; if either is missing, the
                    // pair is asked for together.
                    if (ask(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000)) {
                        startGetPictureDetail();
                    }
                    break;
                case "camera/saveToPhotoAlbum":
                    albumCallbackId = id;
                    // The image is handed to MainActivity before the permission check, so it is
                    // there whether the save goes on now or after the prompt.
                    main.setTempParams(params.getString("image"));
                    if (ask(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003)) {
                        main.cameraSaveToPhotoAlbumPermissionResult();
                    }
                    break;
                case "audio/startRecord":
                    // Options and id are parked on MainActivity before the check, in the same way
                    // as for saveToPhotoAlbum.
                    main.setTempOptions(params);
                    main.setTempCallbackId(id);
                    if (ask(new String[]{Manifest.permission.RECORD_AUDIO}, 1002)) {
                        startRecord(params, id);
                    }
                    break;
                case "audio/stopRecord":
                    stopRecord(id);
                    break;
                case "list/show":
                    listCallbackId = id;
                    // List options travel through SystemController fields, not the intent; type
                    // defaults to 1, and image width and height keep their previous values when
                    // absent.
                    _sys.listTitle = params.optString("title");
                    _sys.listType = params.optInt("type", 1);
                    _sys.listData = params.optJSONArray("data");
                    _sys.listImgW = params.optInt("imgW", _sys.listImgW);
                    _sys.listImgH = params.optInt("imgH", _sys.listImgH);
                    startActivityForResult(new Intent(this, MyListActivity.class), REQUEST_LIST);
                    break;
                case "localNotification/schedule":
                    scheduleNotification(params);
                    success(id, null);
                    break;
                case "console/show":
                    startActivity(new Intent(this, ConsoleActivity.class));
                    success(id, null);
                    break;
                case "websocket/open":
                    if (webSocket != null) {
                        webSocket.close();
                    }
                    // success is sent right after connect() is called; the socket reports what
                    // happens next through wsOnOpen, wsOnError and the others.
                    webSocket = new MyWebSocketClient(new URI(params.getString("url")));
                    webSocket.setWebActivity(this);
                    webSocket.connect();
                    success(id, null);
                    break;
                case "websocket/send":
                    webSocket.send(params.getString("message"));
                    success(id, null);
                    break;
                case "websocket/close":
                    webSocket.close();
                    success(id, null);
                    break;
                default:
                    // E.g. tab/foo answers fail with unknown method tab.foo.
                    fail(id, 0, "unknown method " + module + "." + method);
            }
        } catch (Exception e) {
            fail(id, 0, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Keeps the notification {alertId, fireDate (epoch seconds), alertBody, uri, repeatInterval}
     * in the localNotification list, in place of one with the same id, and sets its alarm;
     * NotificationReceiver shows it.
     */
    private void scheduleNotification(JSONObject notification) throws JSONException {
        int alertId = notification.getInt("alertId");
        // fireDate is read as an int of epoch seconds; multiplying by 1000L below makes a long, so
        // the millisecond time cannot overflow int.
        JSONObject entry = new JSONObject().put("alertId", alertId).put("fireDate", notification.getInt("fireDate"))
                .put("alertBody", notification.optString("alertBody")).put("uri", notification.optString("uri"))
                .put("repeatInterval", notification.optString("repeatInterval"));
        String saved = AppUtil.getPref(this, "localNotification");
        JSONArray list = new JSONArray();
        // A missing preference reads as an empty string and starts an empty list.
        JSONArray old = saved.isEmpty() ? new JSONArray() : new JSONArray(saved);
        // Every stored entry except one with the same alertId is copied, then the new one is
        // appended, so rescheduling an id replaces it and moves it to the end.
        for (int i = 0; i < old.length(); i++) {
            if (old.getJSONObject(i).getInt("alertId") != alertId) {
                list.put(old.getJSONObject(i));
            }
        }
        AppUtil.setPref(this, "localNotification", list.put(entry).toString());
        // The PendingIntent uses alertId as request code and FLAG_UPDATE_CURRENT, so a new
        // schedule for the same id replaces the earlier alarm's extras and time.
        Intent alarm = new Intent(this, NotificationReceiver.class).putExtra("alertId", alertId)
                .putExtra("alertBody", entry.getString("alertBody")).putExtra("uri", entry.getString("uri"));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, entry.getInt("fireDate") * 1000L,
                PendingIntent.getBroadcast(this, alertId, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void launchBarcodeCamera() {
        // The result comes back through onActivityResult under REQUEST_BARCODE.
        startActivityForResult(new Intent(this, ZXingActivity.class), REQUEST_BARCODE);
    }

    /** Takes a photo with the overlay the page gave (options overlay, fill, keepAspectRatio, mode). */
    public void startGetPictureDetail() {
        JSONObject options = captureOptions;
        // Booleans go as strings; fill defaults to false, keepAspectRatio to true and mode to
        // album.
        Intent capture = new Intent(this, CaptureOverlay.class)
                .putExtra("OverlayImage", new File(getFilesDir(), "contents/web/" + options.optString("overlay")).getPath())
                .putExtra("FillOverlay", String.valueOf(options.optBoolean("fill")))
                .putExtra("KeepAspectRatio", String.valueOf(options.optBoolean("keepAspectRatio", true)))
                .putExtra("CaptureMode", options.optString("mode", "album"));
        startActivityForResult(capture, REQUEST_CAPTURE);
    }

    /** Records from the microphone into the file named by option fileName, in the app's files. */
    public void startRecord(JSONObject options, int callbackId) {
        // Denied permission answers fail with code 1 before any recorder is made.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            fail(callbackId, 1, "permission denied");
            return;
        }
        try {
            // The file name is relative to the app's files folder, default record.3gp; source,
            // format, encoder and output must be set in this order before prepare and start, as
            // MediaRecorder requires.
            File file = new File(getFilesDir(), options.optString("fileName", "record.3gp"));
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            // Answers with the file path as a quoted JS string.
            success(callbackId, JSONObject.quote(file.getPath()));
        } catch (Exception e) {
            // Leaves recorder null so a later stopRecord answers not recording.
            recorder = null;
            fail(callbackId, 0, String.valueOf(e.getMessage()));
        }
    }

    private void stopRecord(int callbackId) {
        // stop comes before release; recorder is then nulled so a second stop answers fail.
        if (recorder == null) {
            fail(callbackId, 0, "not recording");
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        success(callbackId, null);
    }

    /** Saves a picture (a data URL, or a file of the contents) to the photo album. */
    public void saveToPhotoAlbum(String image) {
        // Answers the id stored by camera/saveToPhotoAlbum.
        int callbackId = albumCallbackId;
        Bitmap bitmap;
        if (image.startsWith("data:")) {
            // Everything after the first comma is the Base64 payload, e.g.
            // data:image/png;base64,<payload>.
            byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            bitmap = BitmapFactory.decodeFile(new File(getFilesDir(), "contents/web/" + image).getPath());
        }
        // insertImage gives the new item's URI string or null; a failed decode and a failed insert
        // both answer cannot save.
        String saved = bitmap == null ? null
                : MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "applican", null);
        if (saved == null) {
            fail(callbackId, 0, "cannot save");
        } else {
            success(callbackId, JSONObject.quote(saved));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only with RESULT_OK and a returned intent; anything else is treated as
        // cancelled.
        boolean ok = resultCode == RESULT_OK && data != null;
        if (requestCode == REQUEST_BARCODE) {
            if (ok) {
                success(barcodeCallbackId, JSONObject.quote(data.getStringExtra("barcode_result")));
            } else {
                fail(barcodeCallbackId, 1, "cancelled");
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            // A CaptureMethod of 0, or none, counts as cancelled; otherwise the answer is
            // {"method":<n>,"result":<CaptureJSON as a quoted string>}.
            int method = ok ? data.getIntExtra("CaptureMethod", 0) : 0;
            if (method == 0) {
                fail(captureCallbackId, 1, "cancelled");
            } else {
                success(captureCallbackId, "{\"method\":" + method + ",\"result\":"
                        + JSONObject.quote(data.getStringExtra("CaptureJSON")) + "}");
            }
        } else if (requestCode == REQUEST_LIST) {
            if (ok) {
                success(listCallbackId, JSONObject.quote(data.getStringExtra("value")));
            } else {
                fail(listCallbackId, 1, "cancelled");
            }
        }
    }

    public void wsOnOpen() {
        // MyWebSocketClient's callbacks become page events; e.g. wsOnClose(1000, null, false)
        // sends applican.websocket._onClose(1000,'',false).
        event("websocket", "Open", "");
    }

    public void wsOnMessage(String message) {
        event("websocket", "Message", "'" + esc(message) + "'");
    }

    public void wsOnClose(int code, String reason, boolean remote) {
        event("websocket", "Close", code + ",'" + esc(reason) + "'," + remote);
    }

    public void wsOnError(Exception error) {
        event("websocket", "Error", "'" + esc(String.valueOf(error.getMessage())) + "'");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards this activity's lifecycle to the WebView.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Socket events arriving after closeView find webView null and are dropped by
        // sendResponse.
        if (webSocket != null) {
            webSocket.close();
        }
        closeView();
    }
}
