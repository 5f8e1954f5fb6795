package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.co.seltazo.html5app.common.SystemController;
import jp.common.util.AppUtil;
import jp.lordarex.AppTestRunner;
import jp.lordarex.WebShell;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.EchoWebSocketServer;
import standin.LocalServers;
import standin.PlayBilling;

/**
 * The applican-api bridge and the commands it reaches.
 */
@RunWith(AppTestRunner.class)
public class WebActivityTest {
    /**
     * Shared by every test in the class and raised before use, so the first call carries id 1. It
     * is never reset, so tests read it after their own send rather than assuming a value.
     */
    static int callbackId;

    /** The page navigates to applican-api://api?… (callback id and params). */
    public static void send(Html5Shell shell, String api, String params) {
        // All calls go through tab 0's WebView, whichever tab is showing.
        WebActivity tab = shell.tab(0);
        // Blanking first lets callers detect the answer as any URL other than about:blank.
        tab.webView.loadUrl("about:blank");
        String url = "applican-api://" + api + "?callbackId=" + (++callbackId)
                + (params == null ? "" : "&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8));
        // The client must claim the URL by returning true, or the WebView would try to load the
        // custom scheme itself.
        assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, url));
        // Runs what the bridge posted to the main looper. Answers from background work can still
        // come later, which is why call waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the call and returns the JS the page got back, once it came. */
    static String call(Html5Shell shell, String api, String params) {
        send(shell, api, params);
        // WebShell.await polls until the tab shows a URL other than about:blank, which is the
        // app's answer.
        WebShell.await(() -> !"about:blank".equals(shell.url(0)));
        return shell.url(0);
    }

    /** Sends the call and checks that the page got the success callback with the result. */
    static void ok(Html5Shell shell, String api, String params, String result) {
        String js = call(shell, api, params);
        // With a null result the expected text is javascript:applican._successCallback(5). With
        // result "0" it is javascript:applican._successCallback(5,0).
        assertEquals("javascript:applican._successCallback(" + callbackId + (result == null ? "" : "," + result) + ")", js);
    }

    /** The page's last answer, once it came. */
    static String answer(Html5Shell shell) {
        // For flows where the request went out earlier and something else, such as an activity
        // result or a sound pool load, releases the answer.
        WebShell.await(() -> !"about:blank".equals(shell.url(0)));
        return shell.url(0);
    }

    static void grant(String... permissions) {
        // Grants on the shadow application, so the app's later permission checks pass without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void dispatcherAnswersWhatItCannotRun() {
        Html5Shell shell = Html5Shell.start(null);
        // An unknown api path fails with an object argument. Params that are not JSON fail with a
        // message naming the problem.
        assertTrue(call(shell, "nosuch/thing", "{}").startsWith("javascript:applican._failCallback(" + callbackId + ",{"));
        assertTrue(call(shell, "tab/select", "{not json").contains("params are not a JSON object"));
        // Without a callback id nothing can be answered.
        WebActivity tab = shell.tab(0);
        tab.webView.loadUrl("about:blank");
        // The URL has params but no callbackId, so the tab must stay at about:blank.
        shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "applican-api://tab/select?params=%7B%7D");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shell.url(0));
        // Other links follow the whitelist.
        assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "https://www.example.org/"));
        // The link is claimed, not loaded in the tab, and the main activity hands it on as an
        // ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf((Activity) shell.main).getNextStartedActivity().getAction());
    }

    @Test
    public void tabsBadgesSplashAndErrorDialog() {
        Html5Shell shell = Html5Shell.start(null);
        // The page's index is 1-based: index 2 updates element 1 of the badge list. A count of 120
        // is shown as "99".
        ok(shell, "tab/setBadge", "{\"index\":2,\"badge\":120}", null);
        @SuppressWarnings("unchecked")
        TextView badge = ((ArrayList<TextView>) shell.main._tabBadgeNumArr).get(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("99", badge.getText().toString());
        // tab/open with index 2 switches to tab 1 and loads the url there.
        call(shell, "tab/open", "{\"index\":2,\"url\":\"https://app-host.example/ja/top/\"}");
        assertEquals(1, shell.main.getTabHost().getCurrentTab());
        assertEquals("https://app-host.example/ja/top/", shell.url(1));
        // Returns to tab 0, the tab the helpers send through and read answers from.
        shell.main.tabSelect(0);

        // The image path is relative to the web contents. Show sets _imgPfSplash and hide clears
        // it to null.
        call(shell, "splash/show", "{\"image\":\"tab/tab_btn_1_on.png\"}");
        assertTrue(shell.main._imgPfSplash != null);
        call(shell, "splash/hide", "{}");
        assertNull(shell.main._imgPfSplash);

        call(shell, "dialog/showError", "{\"title\":\"Oops\",\"message\":\"Try later\"}");
        // One more idle, since the dialog can be posted after the answer arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oops", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void popinfoCommands() {
        Html5Shell shell = Html5Shell.start(null);
        // init answers through a page handler, not a callback. The "handler && handler(...)" form
        // only calls it when the page defines it.
        String got = call(shell, "popinfo/init", "{}");
        assertEquals("javascript:applican.popinfo._onGotPopinfoId && applican.popinfo._onGotPopinfoId('"
                + Popinfo.getPopinfoId(shell.main) + "')", got);
        // The id comes back as a single-quoted JavaScript string.
        ok(shell, "popinfo/getId", "{}", "'" + Popinfo.getPopinfoId(shell.main) + "'");
        shell.tab(0).webView.loadUrl("about:blank");
        // These three commands only start activities and send no answer, so the test claims the
        // URLs directly with a fixed callback id instead of awaiting.
        shadowOf(shell.tab(0).webView).getWebViewClient().shouldOverrideUrlLoading(shell.tab(0).webView,
                "applican-api://popinfo/showPopinfoList?callbackId=1");
        assertEquals(PopinfoCustomMessageView.class.getName(),
                shadowOf(shell.tab(0)).getNextStartedActivity().getComponent().getClassName());
        shadowOf(shell.tab(0).webView).getWebViewClient().shouldOverrideUrlLoading(shell.tab(0).webView,
                "applican-api://popinfo/showPopinfoSettings?callbackId=1");
        assertEquals(PopinfoSettingsActivity.class.getName(),
                shadowOf(shell.tab(0)).getNextStartedActivity().getComponent().getClassName());
        // Segment settings opens the same settings activity as showPopinfoSettings.
        shadowOf(shell.tab(0).webView).getWebViewClient().shouldOverrideUrlLoading(shell.tab(0).webView,
                "applican-api://popinfo/showSegmentSettings?callbackId=1");
        assertEquals(PopinfoSettingsActivity.class.getName(),
                shadowOf(shell.tab(0)).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchasesAnswerUnpaidUnlessPaid() {
        PlayBilling billing = new PlayBilling(RuntimeEnvironment.getApplication());
        // Makes the billing bind intent, aimed at the com.android.vending package, connect to
        // PlayBilling, so the app's billing client talks to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        Html5Shell shell = Html5Shell.start(null);
        // Products come back as a JSON list passed to _getProductsSuccess.
        String products = call(shell, "purchase/getProducts", "{\"productIds\":[\"coins_100\"],\"productType\":\"inapp\"}");
        assertTrue(products, products.startsWith("javascript:applican.purchase._getProductsSuccess([{\"productId\":\"coins_100\",\"price\":\"¥120\""));

        send(shell, "purchase/makePurchase", "{\"productId\":\"coins_100\",\"productType\":\"inapp\"}");
        // The purchase screen is started only after the billing work runs, so the test waits for
        // it.
        WebShell.await(() -> shadowOf((Activity) shell.main).peekNextStartedActivityForResult() != null);
        // Taken off the queue so that the second purchase's await sees a new start.
        shadowOf((Activity) shell.main).getNextStartedActivityForResult();
        // Request code 5 is the one the app's result handler expects for purchases.
        shadowOf((Activity) shell.main).callOnActivityResult(5, Activity.RESULT_OK, billing.purchaseScreenResult("coins_100"));
        // The product is not yet paid, so the result turns into _makePurchaseError with
        // RESPONSE_CODE:1.
        assertEquals("javascript:applican.purchase._makePurchaseError({code:0,message:'RESPONSE_CODE:1'});", answer(shell));

        // After pay the same flow must end in _makePurchaseSuccess.
        billing.pay("coins_100");
        send(shell, "purchase/makePurchase", "{\"productId\":\"coins_100\",\"productType\":\"inapp\"}");
        WebShell.await(() -> shadowOf((Activity) shell.main).peekNextStartedActivityForResult() != null);
        shadowOf((Activity) shell.main).getNextStartedActivityForResult();
        shadowOf((Activity) shell.main).callOnActivityResult(5, Activity.RESULT_OK, billing.purchaseScreenResult("coins_100"));
        assertTrue(answer(shell).startsWith("javascript:applican.purchase._makePurchaseSuccess({\"productId\":\"coins_100\""));
        String restored = call(shell, "purchase/restorePurchase", "{\"productType\":\"inapp\"}");
        assertTrue(restored.startsWith("javascript:applican.purchase._restorePurchaseSuccess([{\"productId\":\"coins_100\""));
        // The greedy regex keeps the last purchaseId value in the answer. With one purchase that
        // is the coins_100 purchase.
        String purchaseId = restored.replaceAll(".*\"purchaseId\":\"([^\"]+)\".*", "$1");
        assertEquals("javascript:applican.purchase._finishPurchaseSuccess('" + purchaseId + "');",
                call(shell, "purchase/finishPurchase", "{\"purchaseId\":\"" + purchaseId + "\"}"));
        // Finishing the same purchase a second time fails with code 6.
        assertTrue(call(shell, "purchase/finishPurchase", "{\"purchaseId\":\"" + purchaseId + "\"}")
                .startsWith("javascript:applican.purchase._finishPurchaseError({code:6"));
    }

    @Test
    public void gameSoundLoadsAndPlays() throws Exception {
        // The device's decoder takes any file as one second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Html5Shell shell = Html5Shell.start(null);
        // Sound src paths in the params are resolved under files/contents/web. The file bytes
        // themselves do not matter to the player set up above.
        File sounds = new File(shell.main.getFilesDir(), "contents/web/sound");
        sounds.mkdirs();
        Files.write(new File(sounds, "bgm.mp3").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(sounds, "se.wav").toPath(), new byte[]{1, 2, 3});

        // Each load answers one number: track 0 with an existing file gives 0, track 7 gives 2,
        // and a missing file gives 1.
        ok(shell, "gamesound/loadBGM", "{\"tracks\":[{\"track\":0,\"src\":\"sound/bgm.mp3\"}]}", "0");
        ok(shell, "gamesound/loadBGM", "{\"tracks\":[{\"track\":7,\"src\":\"sound/bgm.mp3\"}]}", "2");
        ok(shell, "gamesound/loadBGM", "{\"tracks\":[{\"track\":1,\"src\":\"sound/none.mp3\"}]}", "1");
        ok(shell, "gamesound/playBGM", "{\"track\":0,\"loop\":true}", null);
        // Loaded tracks are kept in _bgmTrack under "track" plus the track number.
        assertTrue(shell.main._bgmTrack.get("track0").isPlaying());
        ok(shell, "gamesound/stopBGM", "{\"track\":0}", null);
        assertFalse(shell.main._bgmTrack.get("track0").isPlaying());

        send(shell, "gamesound/loadSE", "{\"tracks\":[{\"track\":3,\"src\":\"sound/se.wav\"}]}");
        // loadSE answers only after the SoundPool reports the load, so the test waits until the
        // pool and the track3 entry exist.
        WebShell.await(() -> shell.main._seTrack != null && shell.main._seTrack.containsKey("track3") && shell.main._seSoundPool != null);
        // Reporting success for that path is what releases the success callback with 0.
        shadowOf(shell.main._seSoundPool).notifyPathLoaded(new File(sounds, "se.wav").getPath(), true);
        assertEquals("javascript:applican._successCallback(" + callbackId + ",0)", answer(shell));
    }

    @Test
    public void wifiLogIsSentAndDeletedOnOk() {
        // A send that the system killed left its flag set; the next start of the app clears it.
        AppUtil.saveString(RuntimeEnvironment.getApplication(), "isSendLog", "YES");
        // Running Application.onCreate again plays the part of a new start of the app.
        RuntimeEnvironment.getApplication().onCreate();
        Html5Shell shell = Html5Shell.start(null);
        // With an empty log table, sendLog still answers success.
        assertEquals("javascript:applican.nttrwifi._sendLogSuccess();", call(shell, "nttrwifi/sendLog", "{}"));
        // The count of rows the local server has already received, so only this send's rows are
        // counted.
        int before = LocalServers.WIFI.rows.size();
        // Opens the database the app logs to, named nttrwifi at version 1, so the rows below are
        // the ones the app will send.
        android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(shell.main, "nttrwifi", 1).getWritableDatabase();
        db.execSQL("INSERT INTO log (ssid, event, created) VALUES ('DoSpot', 'connect', '2026-12-16 07:00:00')");
        db.execSQL("INSERT INTO log (ssid, event, created) VALUES ('DoSpot', 'disconnect', '2026-12-16 07:10:00')");
        assertEquals("javascript:applican.nttrwifi._sendLogSuccess();", call(shell, "nttrwifi/sendLog", "{}"));
        // One posted row per log row, in insertion order: the second one is the disconnect.
        assertEquals(before + 2, LocalServers.WIFI.rows.size());
        assertTrue(LocalServers.WIFI.rows.get(before + 1).contains("\"event\":\"disconnect\""));
        // After a successful send the log table must be empty.
        try (android.database.Cursor rows = db.rawQuery("SELECT * FROM log", null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void barcodeAsksForTheCameraThenScans() {
        Html5Shell shell = Html5Shell.start(null);
        send(shell, "barcode/capture", "{}");
        // The camera permission is requested with code 1001. The scan does not start until the
        // result arrives.
        assertEquals(1001, shadowOf((Activity) shell.main).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.CAMERA);
        // A grant result of 0 is PERMISSION_GRANTED. Only after it does the tab start the scanner
        // for result.
        shell.main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        ShadowActivity.IntentForResult scan = shadowOf(shell.tab(0)).getNextStartedActivityForResult();
        assertEquals(ZXingActivity.class.getName(), scan.intent.getComponent().getClassName());
        shell.tab(0).webView.loadUrl("about:blank");
        // The scanner returns its text in "barcode_result", and the page gets it as a JSON string.
        shadowOf(shell.tab(0)).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode_result", "JG-0001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:applican._successCallback(" + callbackId + ",\"JG-0001\")", shell.url(0));
    }

    @Test
    public void pictureWithOverlayComesBack() {
        Html5Shell shell = Html5Shell.start(null);
        // Granted beforehand, so getPicture starts the capture screen at once without asking.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shell.tab(0).webView.loadUrl("about:blank");
        // A fixed callbackId of 77 is used here instead of the shared counter.
        shadowOf(shell.tab(0).webView).getWebViewClient().shouldOverrideUrlLoading(shell.tab(0).webView,
                "applican-api://camera/getPicture?callbackId=77&params=" + URLEncoder.encode(
                        "{\"overlay\":\"tab/tab_btn_1_on.png\",\"mode\":\"base64\"}", StandardCharsets.UTF_8));
        ShadowActivity.IntentForResult capture = shadowOf(shell.tab(0)).getNextStartedActivityForResult();
        assertEquals(CaptureOverlay.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals("base64", capture.intent.getStringExtra("CaptureMode"));
        // The overlay path is resolved to an absolute path under files/contents/web.
        assertTrue(capture.intent.getStringExtra("OverlayImage").endsWith("contents/web/tab/tab_btn_1_on.png"));
        // CaptureMethod and CaptureJSON from the capture screen become method and result in the
        // answer object.
        shadowOf(shell.tab(0)).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("CaptureMethod", 3).putExtra("CaptureJSON", "QUJD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:applican._successCallback(77,{\"method\":3,\"result\":\"QUJD\"})", shell.url(0));
    }

    /** The page's call of the camera screen, with a tab image as its overlay. */
    static Intent captureScreen(Html5Shell shell) {
        // Mirrors the extras getPicture puts on the capture intent. The flags are passed as the
        // strings "false" and "true".
        return new Intent(shell.main, CaptureOverlay.class)
                .putExtra("OverlayImage", new File(shell.main.getFilesDir(), "contents/web/tab/tab_btn_1_on.png").getPath())
                .putExtra("FillOverlay", "false").putExtra("KeepAspectRatio", "true").putExtra("CaptureMode", "base64");
    }

    @Test
    public void captureOverlayReturnsThePhotoItTook() throws Exception {
        Intent start = captureScreen(Html5Shell.start(null));
        CaptureOverlay overlay = org.robolectric.Robolectric.buildActivity(CaptureOverlay.class, start).setup().get();
        // The camera delivers a 40x30 photo.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Feeds the photo straight into the picture callback, as if the shutter had fired.
        overlay.photoCallback.onPictureTaken(jpeg.toByteArray(), null);
        // The result is set from background work, so the test waits for both the result and
        // finish.
        WebShell.await(() -> shadowOf(overlay).getResultIntent() != null && overlay.isFinishing());
        Intent result = shadowOf(overlay).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(overlay).getResultCode());
        assertEquals(3, result.getIntExtra("CaptureMethod", 0));
        // In base64 mode the JPEG comes back base64-encoded. Decoded it is 30 wide and 40 high,
        // the 40x30 shot turned a quarter into portrait.
        byte[] photo = android.util.Base64.decode(result.getStringExtra("CaptureJSON"), android.util.Base64.DEFAULT);
        android.graphics.Bitmap turned = android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(30, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // In url mode a photo that cannot be written to the album folder is not returned.
        File album = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
        // A plain file named Camera takes the place of the album folder, so writing the photo into
        // it fails.
        album.getParentFile().mkdirs();
        assertTrue(album.createNewFile());
        CaptureOverlay url = org.robolectric.Robolectric.buildActivity(CaptureOverlay.class,
                new Intent(start).putExtra("CaptureMode", "url")).setup().get();
        url.photoCallback.onPictureTaken(jpeg.toByteArray(), null);
        WebShell.await(() -> url.isFinishing());
        // In url mode the failed write ends the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(url).getResultCode());
    }

    @Test
    public void cameraScreenHandlesItsCameraSurfaceAndShutter() {
        org.robolectric.android.controller.ActivityController<CaptureOverlay> controller =
                org.robolectric.Robolectric.buildActivity(CaptureOverlay.class, captureScreen(Html5Shell.start(null))).setup();
        CaptureOverlay overlay = controller.get();
        // Left before its surface came: the camera is given back.
        android.hardware.Camera first = ReflectionHelpers.getField(overlay, "camera");
        // Pausing before any surface exists must release the camera. Resume opens a new one, which
        // is why the field is read again below.
        controller.pause().resume();
        assertTrue(shadowOf(first).isReleased());

        // No picture size has the preview's aspect ratio.
        android.hardware.Camera camera = ReflectionHelpers.getField(overlay, "camera");
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        // Only 16:9 picture sizes are offered.
        parameters.set("picture-size-values", "1280x720,1920x1080");
        camera.setParameters(parameters);
        android.view.SurfaceHolder holder = ((android.view.SurfaceView) overlay.findViewById(
                jp.dorrinia.jguidest.R.id.surface)).getHolder();
        overlay.surfaceCallback.surfaceCreated(holder);
        // A 1x1 surface has a square ratio that matches no picture size. The test expects the
        // 1280-wide size to be picked then.
        overlay.surfaceCallback.surfaceChanged(holder, 0, 1, 1);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(1280, camera.getParameters().getPictureSize().width);

        // A dialog covers the screen for a moment; the surface stays and the preview runs again.
        controller.pause().resume();
        assertTrue(shadowOf((android.hardware.Camera) ReflectionHelpers.getField(overlay, "camera")).isPreviewing());

        // A second tap while the picture is taken takes no second one.
        int[] taken = {0};
        // Replacing the callback with a counter shows how many pictures were actually taken.
        overlay.photoCallback = (data, cam) -> taken[0]++;
        View shutter = overlay.findViewById(jp.dorrinia.jguidest.R.id.imageShutter);
        shutter.performClick();
        shutter.performClick();
        assertEquals(1, taken[0]);
    }

    @Test
    public void recordingAndAlbumFollowTheirPermissionResults() {
        // The device's photo album keeps what is saved to it.
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Writes to this media URI land in the album stream, so the saved bytes can be checked.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);
        Html5Shell shell = Html5Shell.start(null);
        send(shell, "audio/startRecord", "{\"fileName\":\"memo.3gp\"}");
        // Recording asks for its permission with code 1002.
        assertEquals(1002, shadowOf((Activity) shell.main).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.RECORD_AUDIO);
        shell.tab(0).webView.loadUrl("about:blank");
        shell.main.onRequestPermissionsResult(1002, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        // Once granted, recording starts and the answer ends with the file name.
        assertTrue(shell.url(0), shell.url(0).endsWith("memo.3gp\")"));
        ok(shell, "audio/stopRecord", "{}", null);

        send(shell, "camera/saveToPhotoAlbum", "{\"image\":\"tab/tab_btn_2_on.png\"}");
        // Saving to the album asks with code 1003.
        assertEquals(1003, shadowOf((Activity) shell.main).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shell.tab(0).webView.loadUrl("about:blank");
        shell.main.onRequestPermissionsResult(1003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        // The returned content URI has its slashes escaped, as in the JSON string the app writes.
        assertEquals("javascript:applican._successCallback(" + callbackId + ",\"content:\\/\\/media\\/external\\/images\\/media\\/1\")", shell.url(0));
        assertTrue(album.size() > 0);
    }

    @Test
    public void listPickerGivesBackTheChosenValue() {
        Html5Shell shell = Html5Shell.start(null);
        // A type 1 list with two rows, each with a title and a value.
        send(shell, "list/show", "{\"title\":\"Area\",\"type\":1,\"data\":[{\"title\":\"Hakata\",\"value\":\"hakata\"},"
                + "{\"title\":\"Tenjin\",\"value\":\"tenjin\"}]}");
        ShadowActivity.IntentForResult list = shadowOf(shell.tab(0)).peekNextStartedActivityForResult();
        assertEquals(MyListActivity.class.getName(), list.intent.getComponent().getClassName());
        MyListActivity picker = org.robolectric.Robolectric.buildActivity(MyListActivity.class, list.intent).setup().get();
        assertEquals("Area", ((TextView) picker.findViewById(jp.dorrinia.jguidest.R.id.txt_title_bar)).getText().toString());
        // Position 1 selects the second row, so the picker returns "tenjin".
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals("tenjin", shadowOf(picker).getResultIntent().getStringExtra("value"));
        shell.tab(0).webView.loadUrl("about:blank");
        // Hands the picker's result to the tab, as the system does when a started activity ends.
        shadowOf(shell.tab(0)).receiveResult(list.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:applican._successCallback(" + callbackId + ",\"tenjin\")", shell.url(0));

        // In a picture list, a row without a picture shows no waiting indicator.
        send(shell, "list/show", "{\"title\":\"Spots\",\"type\":5,\"data\":[{\"title\":\"Hakata\",\"value\":\"hakata\"}]}");
        MyListActivity pictures = org.robolectric.Robolectric.buildActivity(MyListActivity.class,
                shadowOf(shell.tab(0)).getNextStartedActivityForResult().intent).setup().get();
        View row = pictures.getListAdapter().getView(0, null, pictures.getListView());
        assertEquals(View.GONE, row.findViewById(jp.dorrinia.jguidest.R.id.cell_wait_bar).getVisibility());
    }

    @Test
    public void consoleListsAndClearsThePageLog() {
        Html5Shell shell = Html5Shell.start(null);
        // The log lives in a singleton that outlives a test, so it is emptied first.
        SystemController.getInstance().consoleArray.clear();
        // A console message from the page is added to that log through the chrome client.
        shadowOf(shell.tab(0).webView).getWebChromeClient().onConsoleMessage(new android.webkit.ConsoleMessage(
                "hello from the page", "index.html", 3, android.webkit.ConsoleMessage.MessageLevel.LOG));
        call(shell, "console/show", "{}");
        Intent console = shadowOf(shell.tab(0)).getNextStartedActivity();
        ConsoleActivity screen = org.robolectric.Robolectric.buildActivity(ConsoleActivity.class, console).setup().get();
        assertEquals(1, screen._list.getAdapter().getCount());
        assertTrue((((ConsoleActivity.CellItem) screen._list.getAdapter().getItem(0)).log).startsWith("hello from the page"));
        // The delete button asks first, then clears the log and the list.
        ((android.view.ViewGroup) screen._list.getParent()).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the positive button of the confirmation dialog clears anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SystemController.getInstance().consoleArray.size());
        assertEquals(0, screen._list.getAdapter().getCount());
    }

    @Test
    public void versionScreenFromTheOptionsMenu() {
        Html5Shell shell = Html5Shell.start(null);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(shell.main);
        shell.main.onCreateOptionsMenu(menu);
        // The first menu item opens the version screen.
        shell.main.onOptionsItemSelected(menu.getItem(0));
        Intent version = shadowOf((Activity) shell.main).getNextStartedActivity();
        assertEquals(VersionActivity.class.getName(), version.getComponent().getClassName());
        VersionActivity screen = org.robolectric.Robolectric.buildActivity(VersionActivity.class, version).setup().get();
        assertTrue(((TextView) screen.findViewById(jp.dorrinia.jguidest.R.id.copyright_text)).getText().toString().contains("Copyright"));
    }

    @Test
    public void webSocketEventsReachThePage() throws Exception {
        // Port 0 lets the system pick a free port, and the test waits for the server to start.
        EchoWebSocketServer server = new EchoWebSocketServer(0);
        server.start();
        server.started.await(10, java.util.concurrent.TimeUnit.SECONDS);
        try {
            Html5Shell shell = Html5Shell.start(null);
            call(shell, "websocket/open", "{\"url\":\"ws://127.0.0.1:" + server.getPort() + "/\"}");
            // Open, message and close events reach the page through guarded handler calls, not
            // through callbacks.
            WebShell.await(() -> "javascript:applican.websocket._onOpen && applican.websocket._onOpen()".equals(shell.url(0)));
            call(shell, "websocket/send", "{\"message\":\"it's here\"}");
            WebShell.await(() -> shell.url(0).equals(
                    "javascript:applican.websocket._onMessage && applican.websocket._onMessage('it\\'s here')"));
            call(shell, "websocket/close", "{}");
            // 1000 is the WebSocket code for a normal close.
            WebShell.await(() -> shell.url(0).startsWith("javascript:applican.websocket._onClose && applican.websocket._onClose(1000,"));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void appsFlyerDeepLinkAndAdvertisingId() {
        Html5Shell shell = Html5Shell.start(null);
        String linked = call(shell, "appsflyer/trackEventDeepLink", "{}");
        // This success answer ends with a semicolon, so it is checked directly rather than with
        // ok.
        assertEquals("javascript:applican._successCallback(" + callbackId + ");", linked);
        assertEquals(shell.tab(0), AppsFlyerLib.getInstance().lastDeepLinkActivity);
        String id = call(shell, "advertising/getAdvertisingId", "{}");
        // In the test environment the advertising id call fails with code 1.
        assertEquals("javascript:applican._failCallback(" + callbackId + ", {code:1});", id);
    }
}
