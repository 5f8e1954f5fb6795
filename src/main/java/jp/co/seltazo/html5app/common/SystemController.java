/*
 * Holds app-wide state in one eagerly created instance shared through getInstance: screen metrics,
 * login and list data, and the Google Analytics and crypto handles. The main field must be
 * assigned before any method that reads resources, preferences or analytics runs.
 * initDisplayMetrics fixes DW and DH against a 320-unit virtual width, and the v2r/r2v pair and
 * the createParam helpers convert layout sizes through those values. initApplican copies string
 * resources into Conf, savePw/loadPw keep encrypted preference values, and sendDeviceToken reports
 * the stored push token on a background thread.
 */
package jp.co.seltazo.html5app.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.security.Key;
import java.util.ArrayList;
import java.util.UUID;

import jp.common.util.AppUtil;
import jp.common.util.CryptoUtil;
import jp.co.seltazo.html5app.MainActivity;
import jp.co.seltazo.html5app.WebActivity;
import jp.dorrinia.jguidest.R;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class SystemController {
	
	// インスタンス
	private static SystemController instance = new SystemController();
	
	// デバッグ
	private boolean _isDebugLog = false;

	// 基準サイズ
	public float baseW = 320;
	/**
	 * Virtual height; initDisplayMetrics overwrites it when a status bar height is known, so it is
	 * only 480 in full-screen mode.
	 */
	public float baseH = 480;

	// 端末サイズ
	public float density;
	public float densityDpi;
	public float scaledDensity;
	public float widthPixels;
	public float heightPixels;
	public float xDpi;
	public float yDpi;
	public int DW;
	public int DH;
	public int centerX;
	public int centerY;
	
	// システム
	public float statusBarHSave = -1;
	/**
	 * A negative value means no status bar height was given, and initDisplayMetrics then takes the
	 * full-screen branch; it must be set before that call to take effect.
	 */
	public float statusBarH = -1;
	public float tabBarH = -1;
	public int osVer = 1;
	public boolean isLowmemory = false;
	/**
	 * Built once in the constructor; savePw and loadPw share it, so values saved with it can be
	 * read back only through this same instance.
	 */
	private Key key = null;
	public MainActivity main = null;
	private BitmapFactory.Options _bmfOptions;

	// ステータス
	public boolean isLogin = false;
	public boolean isShowKeybord;
	public String email = null;
	public String passwd = null;
	public String uuid = null;
	public WebActivity parentWebView = null;

	// 共通データ
	public ArrayList<String> consoleArray = new ArrayList<String>();
	public String scheme = null;

	// リスト表示用データ
	public int listType = 1;
	public JSONArray listData = null;
	public String listTitle = "";
	public int listImgW = 50;
	public int listImgH = 50;

	// 定数定義
	public final int FP = -1;
	/**
	 * FP and WC hold the same numbers as Android's MATCH_PARENT (-1) and WRAP_CONTENT (-2) layout
	 * constants.
	 */
	public final int WC = -2;

	// ============================================================================================
	// ● Google Analytics用変数
	// ============================================================================================
	private String _gaId = "";
	private int _dispatchPeriod = 60;
	private Tracker _gaTracker = null;

	// ============================================================================================
	// ● イニシャライザ
	// ============================================================================================
	private SystemController() {
		key = CryptoUtil.createKey("KEY_PLACEHOLDER".getBytes());
	}

	// ============================================================================================
	// ● インスタンスゲッター
	// ============================================================================================
	public static SystemController getInstance() {
		return instance;
	}

	// ============================================================================================
	// ● アプリ設定値読み込み
	// ============================================================================================
	public void initApplican() {
		// Each setting below is first reset to its default, so a missing or unreadable resource
		// leaves that default in place instead of a stale value.
		Resources res = main.getResources();
		try {
			Conf.GCM_SENDER_ID = res.getString(R.string.GCM_SENDER_ID);
		} catch (Exception e) {
		}
		// These three share one try, so if ZIP_URL fails, REG_URL and APP_KEY are not assigned,
		// and the alert is shown instead.
		try {
			Conf.ZIP_URL = res.getString(R.string.ZIP_URL);
			Conf.REG_URL = res.getString(R.string.REG_URL);
			Conf.APP_KEY = "APP_KEY_PREFIX" + res.getString(R.string.APP_KEY);
		} catch (Exception e) {
			AppUtil.showAlert(main, "\u521d\u671f\u5316\u30a8\u30e9\u30fc",
					"\u30a2\u30d7\u30ea\u57fa\u672c\u8a2d\u5b9a\u5024\u304c\u8aad\u307f\u53d6\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
		}
		Conf.REMOTE_PUSH = false;
		try {
			Conf.REMOTE_PUSH = res.getString(R.string.REMOTE_PUSH).equals("true");
		} catch (Exception e) {
		}
		Conf.LOAD_LOCAL = false;
		Conf.LOCAL_VERSION = "1";
		try {
			// LOAD_LOCAL is assigned before LOCAL_VERSION is read, so a missing LOCAL_VERSION
			// still keeps the LOAD_LOCAL value and the default version "1".
			Conf.LOAD_LOCAL = res.getString(R.string.LOAD_LOCAL).equals("true");
			Conf.LOCAL_VERSION = res.getString(R.string.LOCAL_VERSION);
		} catch (Exception e) {
		}
		Conf.AUTO_UPDATE = true;
		try {
			// Any value other than the exact text "false" keeps auto update on.
			Conf.AUTO_UPDATE = !res.getString(R.string.AUTO_UPDATE).equals("false");
		} catch (Exception e) {
		}
		Conf.POPINFO = false;
		try {
			Conf.POPINFO = res.getString(R.string.POPINFO).equals("true");
		} catch (Exception e) {
		}
		Conf.POPINFO_APPLICATION_ID = "";
		try {
			Conf.POPINFO_APPLICATION_ID = res.getString(R.string.POPINFO_APPLICATION_ID);
		} catch (Exception e) {
		}
		Conf.LOADING_SPLASH_WAIT = 1000;
		try {
			// A value that is not a whole number makes parseInt throw, keeping the 1000 default.
			Conf.LOADING_SPLASH_WAIT = Integer.parseInt(res.getString(R.string.LOADING_SPLASH_WAIT));
		} catch (Exception e) {
		}
		Conf.ARPL = false;
		try {
			Conf.ARPL = res.getString(R.string.ARPL).equals("true");
		} catch (Exception e) {
		}
		Conf.ARPL_KEY = "";
		try {
			Conf.ARPL_KEY = res.getString(R.string.ARPL_KEY);
		} catch (Exception e) {
		}
	}

	// ============================================================================================
	// ● Google Analytics - Trackerセットアップ
	// ============================================================================================
	public void initGA(String gaId, int dispatchPeriod) {
		// Storing the id first lets gaStop/gaStart rebuild the tracker later with the same id and
		// period.
		_gaId = gaId;
		_dispatchPeriod = dispatchPeriod;
		gaStart();
	}

	public void clearGA() {
		_gaId = "";
		gaStop();
	}

	public void gaStart() {
		// With no id the tracker is left as it was; clearGA is what nulls it.
		if (TextUtils.isEmpty(_gaId)) {
			return;
		}

		// Needs main to be set, since the GoogleAnalytics instance is obtained from it.
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(main);
		gaInstance.setLocalDispatchPeriod(_dispatchPeriod);
		_gaTracker = gaInstance.newTracker(_gaId);
	}

	public void gaStop() {
		_gaTracker = null;
	}

	// ============================================================================================
	// ● Google Analytics - イベント送信
	// ============================================================================================
	public void trackEvent(String category, String action, String label,
			Long value) {
		// Hits are silently dropped until initGA has built a tracker, or when any of the three
		// text fields is empty.
		if (_gaTracker == null || TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || TextUtils.isEmpty(label)) {
			return;
		}
		_gaTracker
				.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)
						.build());
	}

	// ============================================================================================
	// ● Google Analytics - 画面送信
	// ============================================================================================
	public void trackView(String screenName) {
		if (_gaTracker == null || TextUtils.isEmpty(screenName)) {
			return;
		}
		// The screen name stays on the tracker, so later hits sent through it carry it as well.
		_gaTracker.setScreenName(screenName);
		_gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// ============================================================================================
	// ● バージョン別セット
	// ============================================================================================
	public int textSize(int size) {
		return size;
	}

	// ============================================================================================
	// ● DisplayMetrics初期設定
	// ============================================================================================
	public void initDisplayMetrics(DisplayMetrics dm) {

		// データ
		this.density = dm.density;
		this.densityDpi = dm.densityDpi;
		this.scaledDensity = dm.scaledDensity;
		this.widthPixels = dm.widthPixels;
		this.heightPixels = dm.heightPixels;
		this.xDpi = dm.xdpi;
		this.yDpi = dm.ydpi;

		// 解像度
		DW = (int) widthPixels;
		// Full-screen mode keeps the 320x480 aspect: with widthPixels 1080, DH = 480 * 1080 / 320
		// = 1620, whatever the real height is.
		if (statusBarH < 0) { // フルモードの場合
			DH = (int) (baseH * widthPixels / baseW);
		} else {
			// With heightPixels 1920 and statusBarH 63, DH = 1857 and baseH becomes (int)(1857 *
			// 320 / 1080) = 550, so the virtual height follows the real usable area.
			DH = (int) ((float) heightPixels - statusBarH);
			baseH = (int) ((float) DH * baseW / (float) DW);
		}
		centerX = DW / 2;
		centerY = DH / 2;

		// OSバージョン
		osVer = Build.VERSION.SDK_INT;
	}

	// ============================================================================================
	// ● 基準値から実値へ変換
	// ============================================================================================
	public float v2r(float virtualValue) {
		// Scales a virtual unit to pixels by DW / baseW; with DW 1080, 160 becomes 540. DW is 0
		// until initDisplayMetrics runs.
		return (virtualValue * (float) DW) / baseW;
	}

	// ============================================================================================
	// ● 実値から基準値へ変換
	// ============================================================================================
	public float r2v(float realValue) {
		// Inverse of v2r, clamped to 0..baseW: with DW 1080, 540 pixels gives 160, and 2000 pixels
		// gives 320 instead of 592.6.
		float v = (realValue * baseW) / (float) DW;
		if (v < 0)
			v = 0;
		if (v > baseW)
			v = baseW;
		return v;
	}

	// ============================================================================================
	// ● 基準値から実値へ変換
	// ============================================================================================
	public int v2r(int virtualValue) {
		return (int) ((virtualValue * (float) DW) / baseW);
	}

	// ============================================================================================
	// ● 実値から基準値へ変換
	// ============================================================================================
	public int r2v(int realValue) {
		// Same as the float version, but the product is truncated to int before clamping.
		int v = (int) ((realValue * baseW) / (float) DW);
		if (v < 0)
			v = 0;
		if (v > baseW)
			v = (int) baseW;
		return v;
	}

	// ============================================================================================
	// ● 基準値からdpi値へ変換
	// ============================================================================================
	public float dp2v(float dpValue) {
		// Turns a scaled-dp value into pixels and then into virtual units: 10 at scaledDensity 3.0
		// is 30 pixels, which is 8.89 units on a 1080-pixel-wide screen.
		return r2v(dpValue * this.scaledDensity);
	}

	// ============================================================================================
	// ● ステータス保存
	// ============================================================================================
	public void savePw(String kye, String text) {
		try {
			// The encrypted bytes are stored Base64-encoded (flag 0, default) under the given
			// preference key; any failure is only passed to log.
			byte[] encryptedKey = CryptoUtil.encrypt(text.getBytes(), key);
			AppUtil.setPref(main, kye,
					Base64.encodeToString(encryptedKey, 0));
		} catch (Exception e) {
			log(e.toString());
		}
	}

	// ============================================================================================
	// ● ステータス読み込み
	// ============================================================================================
	public String loadPw(String key) {
		try {
			// Reverses savePw; any exception, including an unreadable or missing preference,
			// yields an empty string.
			byte[] dnStr = CryptoUtil.decrypt(
					Base64.decode(AppUtil.getPref(main, key), 0), this.key);
			return new String(dnStr);
		} catch (Exception e) {
			log(e.toString());
			return "";
		}
	}

	// ============================================================================================
	// ● ログ出力
	// ============================================================================================
	public void log(String msg) {
		// Output is produced only while _isDebugLog is true, and it starts as false.
		if (!_isDebugLog)
			return;
		if (msg == null) {
			Log.i("[Trace]", "null");
			return;
		}
		Log.i("[Trace]", msg);

	}

	// ============================================================================================
	// ● ステータスバー高さ取得
	// ============================================================================================
	public float getStatusBarHeight(Window w) {
		Rect frame = new Rect();
		w.getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	// ============================================================================================
	// ● UUID読み込み
	// ============================================================================================
	public void initUUID() {

		String sUID = "";
		try {
			sUID = AppUtil.getPref(main, "uuid");
		} catch (Exception e) {
		}
		// The id is made once, uppercased, and saved, so later launches reuse the same value from
		// preferences.
		if (sUID == null || sUID.length() < 1) {
			sUID = UUID.randomUUID().toString().toUpperCase();
			AppUtil.setPref(main, "uuid", sUID);
		}
		this.uuid = sUID;
	}

	// ============================================================================================
	// ● generate Param  LinearLayout
	// ============================================================================================
	public LinearLayout.LayoutParams createParam(float w, float h) {
		// The float overload truncates after scaling, so v2r(10.5f) with DW 1080 gives (int)35.4 =
		// 35 pixels.
		return new LinearLayout.LayoutParams((int) v2r(w), (int) v2r(h));
	}

	public LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(v2r(w), v2r(h));
	}

	// ============================================================================================
	// ● generate Param  RelativeLayout
	// ============================================================================================
	public RelativeLayout.LayoutParams createParam(float x, float y, float w,
			float h) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				(int) v2r(w), (int) v2r(h));
		param.setMargins((int) v2r(x), (int) v2r(y), 0, 0);
		return param;
	}

	public RelativeLayout.LayoutParams createParam(int x, int y, int w, int h) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				v2r(w), v2r(h));
		param.setMargins(v2r(x), v2r(y), 0, 0);
		return param;
	}

	// ============================================================================================
	// ● TextView Param作成
	// ============================================================================================
	public LinearLayout.LayoutParams createTextParam(int spaceH) {
		// Full width and content height, with left and right margins of spaceH virtual units
		// scaled to pixels.
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textParam
				.setMargins(v2r(spaceH), 0, v2r(spaceH), 0);
		return textParam;
	}

	// ============================================================================================
	// ● generate Param  ViewGroup
	// ============================================================================================
	public ViewGroup.LayoutParams createViewGroupParam(int w, int h) {
		return new ViewGroup.LayoutParams(v2r(w), v2r(h));
	}

	// ============================================================================================
	// ● ビットマップ生成(軽量化タイプ)
	// ============================================================================================
	public Bitmap makeLightBitmap(Resources res, int id) {
		// The options are built lazily once main exists and then reused for every decode;
		// ARGB_4444 uses two bytes per pixel.
		if (_bmfOptions == null && main != null) {
			_bmfOptions = new BitmapFactory.Options();
			_bmfOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
			_bmfOptions.inPurgeable = true;
			DisplayMetrics metrics = main.getResources().getDisplayMetrics();
			_bmfOptions.inDensity = metrics.densityDpi;
		}

		// Returns null when main was never set, because no options could be built.
		if (_bmfOptions == null)
			return null;
		else
			return BitmapFactory.decodeResource(res, id, _bmfOptions);
	}

	// ============================================================================================
	// ● デバイストークン送信
	// ============================================================================================
	public void sendDeviceToken() {

		// Sends only when a sender id is configured and a push token is already stored under
		// "gcm_id".
		if (Conf.GCM_SENDER_ID.length() > 0) {
			String token = AppUtil.getPref(main, "gcm_id");
			if (token == null || token.length() <= 0)
				return;

			// The network request runs on its own thread, so this method returns before the send
			// finishes.
			SendDeviceToken sdf =  new SendDeviceToken(main.getString(R.string.app_name), token, true);
			sdf.start();
		}
	}

	// ============================================================================================
	// ● プッシュ受信登録サーバーに向けてデバイストークン送信
	// ============================================================================================
	class SendDeviceToken extends Thread {

		String _user_id;
		String _deviceToken;
		boolean _flg;

		public SendDeviceToken(String user_id, String deviceToken, boolean flg) {
			this._user_id = user_id;
			this._deviceToken = deviceToken;
			this._flg = flg;
		}

		@Override
		public void run() {
			try {

				String targetURL = "";

				// URL組み立て
				targetURL = Conf.REG_URL;
				if (Conf.REG_URL.indexOf("?") > 0) {
					targetURL += "&user_id=" + "dummy";
					targetURL += "&device_token=" + this._deviceToken;
					targetURL += "&target=android";
					// Reads the outer uuid field, which stays null unless initUUID ran first.
					targetURL += "&uuid=" + uuid;
				} else {
					targetURL += "?user_id=" + "dummy";
					targetURL += "&device_token=" + this._deviceToken;
					targetURL += "&target=android";
					targetURL += "&uuid=" + uuid;
				}

				if (Conf.APP_MODE.equals("demo")) {
					// デモ時
				}

				// ログ出力
				log(targetURL);

				// 接続
				byte[] ret = AppUtil.fetchBytes(targetURL);

				// 変換
				String retStr = new String(ret);

				log(retStr);

				// Only a reply starting with "OK" records the send in preferences; any failure
				// along the way ends in the empty catch, so nothing is recorded.
				if (retStr != null && retStr.startsWith("OK")) {
					AppUtil.setPref(main, "send_device_token", _flg ? "YES" : "NO");
				}

			} catch (Exception e) {
			}
		}
	}

}
