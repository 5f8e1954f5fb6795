/*
 * Hosts the app's tabbed container of WebActivity pages, keeps the web content under the app's
 * files directory up to date, and exposes native services (in-app billing, game sound, tab badges,
 * log upload) to those pages. Startup runs onCreate, then a splash fade or a short timer, then
 * initView, which builds the overlays and calls loadConfig, initMain and initLoad in that order.
 * loadConfig copies applican-config.xml into the static Conf fields, and initMain rebuilds the
 * tabs from them. initLoad then starts a DownloadDemoBackGround thread that authenticates,
 * compares versions and either unpacks a bundled zip or hands off to DownloadTask, whose
 * downloadEnd reruns loadConfig and initMain on the new files. State is shared through Conf, the
 * SystemController singleton _sys and values saved with AppUtil, chiefly contents_version. Results
 * go back to pages as javascript: URLs passed to WebActivity.sendResponse.
 */
package jp.co.seltazo.html5app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.common.util.AppUtil;
import jp.common.util.ImageButton;
import jp.common.util.ProgressOverlay;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.Whitelist;
import jp.dorrinia.jguidest.BackgroundService;
import jp.dorrinia.jguidest.R;
import jp.dorrinia.jguidest.TabIndicator;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends TabActivity {

	/**
	 * Parent frame for every overlay this class adds (splash, progress, download error, badges,
	 * full-screen image), so their bringToFront calls decide what covers what.
	 */
	FrameLayout _rootLayout;
	LinearLayout _downloadErrorBase;
	RelativeLayout _progressBase;
	RelativeLayout _badgeBase;
	RelativeLayout _backProjectsBase;
	ProgressBar _progressBar;
	protected TextView _progressText;
	/**
	 * Each button exists twice, one per screen side; updateBackProjects shows one of each pair
	 * according to _isBtnBackProjectsLeft.
	 */
	ImageButton _btnBackProjects, _btnBackProjects2;
	ImageButton _btnBackProjectsMoveLeft, _btnBackProjectsMoveRight;
	ImageButton _btnLog, _btnLog2;
	boolean _isBtnBackProjectsLeft;
	/**
	 * Filled from the debug project picker's result in onActivityResult.
	 */
	private String _debugSelectId, _debugSelectName ;
	
	RelativeLayout _baseLayout;
	ImageView _imgSplash, _imgPfSplash;

	/**
	 * Obtained and set up once in initMain; later initMain calls reuse it and only clear its tabs.
	 */
	TabHost _tabHost;

	/**
	 * Parallel lists with one entry per tab; setBadge reads them with a 1-based tab index.
	 */
	ArrayList<ImageView> _tabBadgeBgArr;
	ArrayList<TextView> _tabBadgeNumArr;
	ArrayList<TabIndicator> _tabArr;
	/**
	 * Tag of the selected tab ("0", "1", ...); the tab touch handler compares it with the touched
	 * tab's tag to tell a repeat tap from a tab switch.
	 */
	String _currentTab;

	SystemController _sys;
	Activity _self;
	/**
	 * Used by the permission callbacks to resume camera, barcode, recording or album-save work;
	 * this class only reads it.
	 */
	WebActivity web;
	/**
	 * Created with the activity on the UI thread, so Runnables posted by the download and purchase
	 * threads run on the UI thread.
	 */
	Handler _handler = new Handler();
	boolean _isInit = false;

	/**
	 * Request codes matched in onActivityResult; REQUEST_CODE_PURCHASE is also passed to
	 * startIntentSenderForResult by PurchaseThread.
	 */
	int REQUEST_CODE_WEB_VIEW = 1;
	int REQUEST_CODE_DEBUG = 2;
	int REQUEST_CODE_CONSOLE = 3;
	int REQUEST_CODE_AR = 4;
	int REQUEST_CODE_PURCHASE = 5;
	
	/**
	 * Vertical offset kept for the back-projects button layer.
	 */
	int POS_Y_BACK_PROJECTS = 150;

	/**
	 * Session token from the Auth request; cleared at the start of each download run and accepted
	 * only when 2 to 100 characters long.
	 */
	String session_id = null;
	/**
	 * Recreated for every Info request and shut down in that request's finally block.
	 */
	private DefaultHttpClient objHttp;
	
	/**
	 * Background music players keyed "track0" to "track3"; _bgmPaused records which of those four
	 * were playing when onPause ran so onResume restarts only them.
	 */
	HashMap<String, MediaPlayer> _bgmTrack;
	boolean[] _bgmPaused = new boolean[4];
	
	/**
	 * Sound effects share one SoundPool of 12 streams; _seTrack maps "trackN" to a sample id, and
	 * _seVolume and _seStreamId are indexed by track 0 to 11.
	 */
	SoundPool _seSoundPool;
	HashMap<String, Integer> _seTrack;
	float[] _seVolume = new float[12];
	int[] _seStreamId = new int[12];
	/**
	 * Outstanding sample loads, set to the track count by loadSE and decremented by the load
	 * listener; _seLoadError counts loads reported with a non-zero status.
	 */
	private int _seLoadCount;
	private int _seLoadError;
	
	private boolean _isShowAppC = false;
	
	/**
	 * Values saved just before a runtime permission request and read back in
	 * onRequestPermissionsResult, since the request returns asynchronously.
	 */
	private String tempParams = null;
	private JSONObject tempOptions = null;
	private int tempCallbackId;
	
	/**
	 * Item id of the single options-menu entry, kept clear of Menu.FIRST.
	 */
	private static final int MENU_ID_MENU1 = Menu.FIRST+1;
	
	/** In App Billing service interface */
	IInAppBillingService mService;
	/** Service connection */
	ServiceConnection mServiceConn = new ServiceConnection() {
		/**
		 * サービスへの接続完了時実行されます。
		 */
		@Override
		public void onServiceConnected( final ComponentName name, final IBinder service ) {
			// IBinder を課金サービスのインターフェースに変換します。
			mService = IInAppBillingService.Stub.asInterface(service);
		}
		
		/**
		 * サービスの切断完了時実行されます。
		 */
		@Override
		public void onServiceDisconnected( final ComponentName name ) {
			// With mService null, any PurchaseThread call on it throws, and the thread's catch
			// reports it to the page as an error callback.
			mService = null;
		}
	};
	
	/**
	 * True between onResume and onPause; a download thread that starts while this is false returns
	 * at once, and the next onResume starts a fresh one.
	 */
	private boolean _isMainActive = false;
	/**
	 * Reset to false before DownloadTask runs and checked right after the Info request returns,
	 * ending the run when set.
	 */
	private boolean _isHttpCancel = false;
	/**
	 * Content version being installed: the server's Version value, or Conf.LOCAL_VERSION for the
	 * bundled zip; downloadEnd saves it as contents_version.
	 */
	String _version = null;
	String _zipFile = null;
	/**
	 * Keeps a second download thread from running while one is active; set at the start of a run
	 * and cleared by stopProgress or the auto-update exit.
	 */
	boolean _isDownload = false;
	/**
	 * Holds further error dialogs back until the open one's OK button is pressed.
	 */
	boolean _isShowError = false;
	/**
	 * True when no contents_version is stored, meaning nothing is installed yet; only then do
	 * failures show the retry panel and the full progress overlay.
	 */
	boolean _downloadDemoFirst;
	/**
	 * Page that launched the purchase UI; onActivityResult sends it the result and then clears it,
	 * so each purchase is answered once.
	 */
	WebActivity _purchaseCallWeb = null;
	/**
	 * Maps order id to purchase token, filled by successful and restored purchases and consumed by
	 * finishPurchase.
	 */
	HashMap<String, String> _purchaseTokenMap = new HashMap<String, String>();
	
	/**
	 * Reads one property from applican-config.xml without touching Conf, so onCreate can use it
	 * before loadConfig has run. Each tag's first attribute value, trimmed and uppercased, is the
	 * key, and text inside a property tag is trimmed and lowercased, so the caller passes an
	 * uppercase key and compares against lowercase values. For example, a property with first
	 * attribute status_bar_overlay and text TRUE returns "true" for the key STATUS_BAR_OVERLAY. It
	 * returns "" when the file or key is missing, or when parsing fails.
	 */
	private String ReadConfigXMLEntry(String strKeyName)
	{
        String  strEntry,str_currentName;
        String	str_key_name_wk,str_value_wk;

        String  strRet = "";

        XmlPullParser pullparser;
        pullparser = Xml.newPullParser();
        
        File configFile = new File(getFilesDir().toString() + "/contents/web/applican-config.xml");
        String ct_version = AppUtil.loadString(MainActivity.this, "contents_version");
        // A config is only trusted while contents_version is non-empty; the debug reload and the
        // update prompt blank that key, so a leftover config is ignored until a new install saves
        // it again.
        if( configFile.exists()
         && ct_version != null
         && ct_version.length() > 0
        ) {
            try (FileReader configReader = new FileReader(configFile)) {
                pullparser.setInput(configReader);
                
			    str_currentName = "";
			    str_key_name_wk = "";
			    int eventType = pullparser.getEventType();
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			      switch (eventType) {
			        case XmlPullParser.START_DOCUMENT:
			        	break;
			        case XmlPullParser.END_DOCUMENT:
			          break;
			        case XmlPullParser.START_TAG:
	            		// The key is reset on every start tag, so text under a nested tag without
	            		// attributes is not paired with the previous tag's key.
	            		str_currentName = pullparser.getName().trim().toLowerCase();
			        	str_key_name_wk = "";
	            		if(pullparser.getAttributeCount() > 0) {
	            			str_key_name_wk = pullparser.getAttributeValue(0).trim().toUpperCase();
	            		}
			          break;
			        case XmlPullParser.END_TAG:
			          break;
			        case XmlPullParser.TEXT:
			        	// Whitespace between tags trims to an empty string and is skipped, so only
			        	// real property text is matched.
			        	strEntry = pullparser.getText().trim().toLowerCase();
            			if(strEntry.length() != 0){
            				if(str_currentName.equals("property")){
            					str_value_wk = strEntry;

		                        // 一致した最後の値を返す
		                        if(str_key_name_wk.equals(strKeyName))
		                        {
		                            strRet = str_value_wk;
		                        }
            				}
            			}
			          break;
			        default:
			          break;
			      }
			      eventType = pullparser.next();
			    } 
            } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        return strRet;
	}
	
	/**
	 * Returns the display size in pixels, using getSize on API 13 and later and the older getWidth
	 * and getHeight below that.
	 */
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		if (Build.VERSION.SDK_INT >= 13) {
			display.getSize(point);
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}
	
	/**
	 * Canonical paths resolve ".." segments and links, and the trailing separator keeps a sibling
	 * such as contents2 from matching contents. For example, an entry named ../x under contents
	 * resolves outside it and returns false, as does the folder itself. Both zip extractions use
	 * this to skip entries that would land outside contents/.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/** ファイルの画像を読み込み、ファイルを閉じる */
	private static Bitmap decodeImageFile(File imgFile) throws IOException {
		try (FileInputStream in = new FileInputStream(imgFile)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/**
	 * Looks up the embedded activity registered under the tab tag for idx. It returns null when
	 * that tab has not created its activity yet or holds another activity type, and lookup errors
	 * are swallowed, so callers must allow for null.
	 */
	private WebActivity getTabActivity(int idx) {
		WebActivity wt = null;
		try {
			Activity act = getLocalActivityManager().getActivity("" + idx);
    	    if( act !=  null && act instanceof WebActivity ){
        	    wt	= (WebActivity)act;
        	}
		} catch (Exception e) {}
		return wt;
	}

    private void initLoad() {
		try {
			Intent ci = getIntent();
			String schemeUrl = ci.getStringExtra("start_param");
			if ( schemeUrl!=null && schemeUrl.equals("FromNotification")  ) {
				try {			
					schemeUrl = ci.getStringExtra( "url" );

					if ( schemeUrl!=null && schemeUrl.length() > 5 && ! schemeUrl.startsWith( "update://" ) ) {   //アップデートは、起動時に行うDownload を呼び出すためここでは行わない
						return;
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		_isInit = true;
		
		loadData();
	}
	
	/**
	 * Rebuilds all tabs from Conf. It is called from initView, from the debug-project result and
	 * from downloadEnd, so it must tolerate running again: old tab views are closed and cleared,
	 * demo mode gets one invisible tab, and tab mode gets Conf.tabCount image tabs with touch
	 * handlers and a fresh badge layer. Any tab whose WebActivity already exists then rebuilds its
	 * view.
	 */
	@SuppressLint("NewApi")
	private void initMain()
	{
		int i, tab_count;

		// setup() runs only the first time; later calls reuse the host and clear its tabs.
		if(_tabHost == null){
			_tabHost = getTabHost();
			_tabHost.setup();
		}

		tab_count = _tabHost.getTabWidget().getChildCount();
		if( tab_count > 0 ){
			for( i=0; i<tab_count; i++ ){
				try {
					// Each existing page closes its view before the tabs are cleared below;
					// missing activities throw and are skipped.
					WebActivity wt = getTabActivity(i);
					wt.closeView();		
				} catch (Exception e) {}
			}
		}
		_tabHost.getTabWidget().removeAllViews();
		_tabHost.clearAllTabs();

		// Divider drawables and SHOW_DIVIDER_MIDDLE exist from API 11 on.
		if ( Build.VERSION.SDK_INT >= 11 ) {
			_tabHost.getTabWidget().setDividerDrawable( R.drawable.clear_color );
			_tabHost.getTabWidget().setShowDividers( TabWidget.SHOW_DIVIDER_MIDDLE );
		}
		
		if (Conf.APP_MODE.equals("demo")) {
			// Demo mode uses one tab with a zero-size indicator, so the page fills the screen with
			// no visible tab bar.
			TabIndicator tbi = new TabIndicator(MainActivity.this, "0", R.drawable.ic_launcher, 2);
			tbi.setTag("0");
			tbi.setSize(0, 0);
			Intent intent = new Intent().setClass(MainActivity.this, WebActivity.class);
			
			TabSpec spec = _tabHost.newTabSpec("0")
					.setIndicator(tbi)
					.setContent(intent);
			_tabHost.addTab(spec);
			_currentTab = "0";
		}
		else if (Conf.APP_MODE.equals("tab")) {
			String folderName = "tab";
			int tabH = _sys.v2r(Conf.tabHeight);
			// Fallback sizes in the 320-unit virtual width, used when the tab images fail to load;
			// for example tabCount 4 gives 80 units per tab and tabCount 3 gives 106 after integer
			// division.
			int tabW = _sys.v2r(320 / Conf.tabCount);

			// カスタムタブ
			folderName = AppUtil.loadString(MainActivity.this, "tab_folder_name");
			if (folderName == null || !(folderName.length() >= 1)) {
				folderName = "tab";
			} else {
				// ファイルが実際にあるかどうかで判断を行う
				File projectTabFile = new File(this._self.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_btn_1_off.png");
				if(!projectTabFile.exists()) {
					folderName = "tab";
				}
			}
			
			{
				try {
				
				LinearLayout base=(LinearLayout)this.findViewById(R.id.tab_base_layout);
				FrameLayout frameLayout = (FrameLayout)this.findViewById(android.R.id.tabcontent);
				TabWidget tabWidget = (TabWidget)this.findViewById(android.R.id.tabs);
				// Moving a child to the end of tab_base_layout puts it last: moving the content
				// frame places the tab bar on top, and moving the tab widget places it at the
				// bottom.
				if(Conf.tabPosition.equals("top")){
					base.removeView(frameLayout);
					base.addView(frameLayout);
				}else{
					base.removeView(tabWidget);
					base.addView(tabWidget);
				}
				
				} catch (Exception e) {}

			}

			// Indicators from an earlier rebuild are dropped; changeTabImage reads this list by
			// tab index.
			if ( _tabArr != null ) {
				_tabArr.clear();
			}
			_tabArr = new ArrayList<TabIndicator>();

			for( i=0; i<Conf.tabCount; i++ ){
				TabIndicator tbi;
				Intent intent;
				
				String tag = "" + i;
				Bitmap img1 = null;
				Bitmap img2 = null;
				try {
					File imgFile = new File(this._self.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_btn_" + (i + 1) + "_off.png");
					img1 = decodeImageFile(imgFile);
					imgFile = new File(this._self.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_btn_" + (i + 1) + "_on.png");
					img2 = decodeImageFile(imgFile);
					// Width comes from the real display width split evenly, and height keeps the
					// on image's aspect ratio. For example, a 1080-pixel display with 4 tabs gives
					// width 270, and a 160 by 100 image gives height 270 * 100 / 160 = 168. If an
					// image fails to decode, the exception is logged and the sizes last set are
					// used.
					tabW = getDisplaySize(getWindowManager().getDefaultDisplay()).x / Conf.tabCount;
					tabH = tabW * img2.getHeight() / img2.getWidth();
				} catch (Exception e) {
					if(e.getLocalizedMessage() != null) {
						Log.e("Error", e.getLocalizedMessage());
					}
				}
				tbi = new TabIndicator(MainActivity.this,tag,img1,img2,2);
				tbi.setTag(tag);
				tbi.setSize(tabW, tabH);
				try {
					// Color.parseColor takes six or eight hex digits after '#', so a shorter value
					// accepted by loadConfig, such as "FFF", throws here and only the log line
					// results.
					tbi.setBackgroundColor( Color.parseColor( "#"+Conf.NATIVE_TAB_BACKGROUND_COLOR ) );
				} catch (Exception exception) {
					if(exception.getLocalizedMessage() != null) {
						Log.e("Error", "Unknown color for tab selected");
					}
				}
				intent = new Intent().setClass(MainActivity.this, WebActivity.class);
				// Passes the zero-based index to the tab's WebActivity as the tab_index extra.
				intent.putExtra("tab_index", i);
				TabSpec spec = _tabHost.newTabSpec(tag)
						  				.setIndicator(tbi)
						  				.setContent(intent);
				if(spec == null) {
					_sys.log(">>>>>>>  spec is null");
				}
				_tabHost.addTab(spec);
				_tabArr.add(tbi);
			}
			_currentTab = "0";

			// Keeps _currentTab in step with the selection, so the touch handler below can tell a
			// tap on the already-selected tab.
			_tabHost.setOnTabChangedListener(new OnTabChangeListener(){
			    public void onTabChanged(String tabId) {
			    	_currentTab = tabId;
			    	_sys.log(">>>>>>>  OnTabChanged " + tabId);
			    }
			});

			int childcount = _tabHost.getTabWidget().getChildCount();
			for (i=0; i<childcount; i++) {
				// The touch listener runs before the tab widget handles the tap, so on ACTION_UP
				// _currentTab still names the previously selected tab. A tap on that same tab
				// reloads its top page; a tap on another tab reloads that tab first if its
				// tabReload flag is set and it has loaded. The while loop runs at most once
				// because of the break. Returning false lets the widget still perform the tab
				// switch.
				_tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new OnTouchListener(){
				    public boolean onTouch(View v, MotionEvent m) {
				    	
				    	if(m.getAction() == MotionEvent.ACTION_UP){
				    		_sys.log(">>>>>>>  onTouch " + (String)v.getTag());
				    	}
				    	
				    	while(Conf.isTabTapReload && m.getAction() == MotionEvent.ACTION_UP) {
				    		String tabID = (String)v.getTag();
				    		
				    		if (_currentTab.equals(tabID)) {
								Activity current = getCurrentActivity();
								if(current instanceof WebActivity ){
									((WebActivity)current).loadTop();
								}
				    		} else {
				    			try {
					    			int TabCount = Integer.parseInt(tabID);
					    			// tabReload is indexed by the zero-based tab; a bad tag or
					    			// missing activity throws and is only logged.
					    			if(Conf.tabReload[TabCount]) {
					    				WebActivity tab_web = getTabActivity(TabCount);
					    				if(tab_web.isLoad()) {
						    				_sys.log(">>>>>>>  auto reload " + tabID);
					    					tab_web.loadTop();
					    				}
					    			}
				    			} catch (Exception e) {
				    				_sys.log(e.toString());
				    			}				    			
				    		}
				    		break;
				    	}
				    	return false;
				    }
				});
			}

			// The old badge layer is removed before a new one is added, so repeated rebuilds do
			// not stack badge overlays.
			try {
				if(_badgeBase != null){
					_rootLayout.removeView(_badgeBase);
					_badgeBase.removeAllViews();
				}
				if(_tabBadgeBgArr != null){
					_tabBadgeBgArr.clear();
				}
				if(_tabBadgeNumArr != null){
					_tabBadgeNumArr.clear();
				}
			} catch (Exception e) {}
			_tabBadgeBgArr = new ArrayList<ImageView>();
			_tabBadgeNumArr = new ArrayList<TextView>();

			_badgeBase = new RelativeLayout(MainActivity.this);
			_rootLayout.addView(_badgeBase, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

			for( i=0; i<childcount; i++ ){
				ImageView iv = new ImageView(MainActivity.this);
				iv.setScaleType(ScaleType.CENTER_CROP);
				try {
					File imgFile = new File(this._self.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_badge_bg.png");
					Bitmap img = decodeImageFile(imgFile);
					iv.setImageBitmap(img);
				} catch (Exception e) {
			    	_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				}
				// Badge positions use the 320-unit virtual width: w = 320 / tabCount, and x = w *
				// (i + 1) - 24 puts a 20 by 20 badge 4 units inside tab i's right edge. With 4
				// tabs, tab 0 gets x 56 and tab 1 gets x 136. y is 2 for a top bar, or 2 + (baseH
				// - tabHeight) for a bottom bar.
				int w = 320/Conf.tabCount;
				_badgeBase.addView(iv, _sys.createParam(w * (i+1) - 20 - 4, (Conf.tabPosition.equals("top") ? 2 : (2 + (_sys.baseH - Conf.tabHeight))), 20, 20));
				iv.setVisibility(View.GONE);
				_tabBadgeBgArr.add(iv);
				
				// The text is a placeholder; setBadge replaces it and makes the badge visible.
				TextView tv = AppUtil.createTextView(MainActivity.this, "88", _sys.textSize(12), Color.WHITE, Gravity.CENTER);
				tv.setGravity(Gravity.CENTER);
				_badgeBase.addView(tv, _sys.createParam(w * (i+1) - 20 - 4, (Conf.tabPosition.equals("top") ? 2 : (2 + (_sys.baseH - Conf.tabHeight))), 20, 20));
				tv.setVisibility(View.GONE);
				_tabBadgeNumArr.add(tv);
				
			}
		}

			// Runs in both modes: each tab whose WebActivity already exists and reports isCreate
			// rebuilds its views for the new tab set.
			i=0;
			int childcount = _tabHost.getTabWidget().getChildCount();
			_sys.log(">>>getChildCount : " + childcount);
			if( childcount > 0 ){
				for( i=0; i<childcount; i++ ){
					try {
						WebActivity wt = getTabActivity(i);
						if(wt.isCreate){
							wt.initView();
						}
					} catch (Exception e) {
				    	_sys.log(">>>>>>>>>>>>>>>" + e.toString());
					}
				}
			}
			
		// Final stacking order: the badges sit above the tabs, and the progress overlay sits above
		// everything.
		if(_badgeBase != null){
			_badgeBase.bringToFront();
		}
		_progressBase.bringToFront();

		// A message saved under the key GCMIntentService is shown once; the key is blanked before
		// the alert so a later rebuild does not show it again.
		String msg = null;
		try {
			msg = AppUtil.loadString( MainActivity.this, "GCMIntentService" );
		} catch ( Exception e ) {}

		if ( msg!=null && msg.length()>0 ) {
			AppUtil.saveString( MainActivity.this, "GCMIntentService", "" );
			AppUtil.showAlert( MainActivity.this, "GCM Message", msg );
		}
	}
	
	/**
	 * Measures the status bar and display, then builds the progress overlay and the hidden
	 * download-error panel inside _rootLayout. It then runs loadConfig, initMain and initLoad in
	 * that order, because initMain reads the Conf values that loadConfig sets and initLoad starts
	 * the download that fills the tabs. It runs once, after the splash or the startup delay.
	 */
	private void initView() {
		_sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
		_sys.statusBarH = _sys.statusBarHSave;
		
		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		_sys.initDisplayMetrics(disp);
		
		_progressBase = new RelativeLayout(MainActivity.this);
		_rootLayout.addView(_progressBase, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		ProgressOverlay pv = new ProgressOverlay(MainActivity.this);
		pv.setBackgroundColor(Color.argb(128, 0, 0, 0));
		_progressBase.addView(pv, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		_progressText = AppUtil.createTextView(MainActivity.this, getResources().getString(R.string.LabelDownloading), 20, Color.WHITE, Gravity.CENTER);
		_progressBase.addView(_progressText, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		_progressBase.setVisibility(View.GONE);
		
		_progressBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);
		// The 260 by 15 bar is centred horizontally and sits 20 units below centre; with baseW 320
		// and baseH 480, x = (320 - 260) / 2 = 30 and y = (480 - 15) / 2 + 20 = 252.5.
		_progressBase.addView(_progressBar, _sys.createParam((_sys.baseW - 260.0f) / 2, (_sys.baseH - 15.0f) / 2 + 20.0f, 260, 15));
		
		_downloadErrorBase = new LinearLayout(MainActivity.this);
		_rootLayout.addView(_downloadErrorBase, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		_downloadErrorBase.setVisibility(View.GONE);
		_downloadErrorBase.setOrientation(LinearLayout.VERTICAL);
		_downloadErrorBase.setGravity(Gravity.CENTER);
		
		RelativeLayout errorParentBase = new RelativeLayout(MainActivity.this);
		_downloadErrorBase.addView(errorParentBase, _sys.v2r(280), _sys.v2r(245));
		
		ImageView errorBase = new ImageView(MainActivity.this);
		errorBase.setImageResource(R.drawable.download_error_base);
		errorBase.setScaleType(ScaleType.FIT_XY);
		errorParentBase.addView(errorBase, _sys.createParam(0, 0, 280, 245));
		
		TextView errorText = AppUtil.createTextView(MainActivity.this, getResources().getString(R.string.LabelNetworkErrorEx), 17, Color.DKGRAY, Gravity.CENTER);
		errorParentBase.addView(errorText, _sys.createParam(20, 30, 240, 100));
		
		Button errorButton = new Button(MainActivity.this);
		errorButton.setText(getResources().getString(R.string.LabelRetry));
		errorButton.setTextColor(Color.WHITE);
		errorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_retry_set));
		errorParentBase.addView(errorButton, _sys.createParam(70, 141, 139, 44));
		// Retry hides the panel and starts a new download thread; that thread's _isDownload check
		// keeps it from overlapping one still running.
		errorButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				_downloadErrorBase.setVisibility(View.GONE);
				_sys.log("DownloadDemoBackGround>> 1");
				new DownloadDemoBackGround().start();
			}
		});
		
		// Config must be read before the tabs are built, because initMain chooses demo or tab mode
		// from Conf.APP_MODE.
		loadConfig();
		initMain();
		initLoad();
	}

	/**
	 * Scans the running services for one whose class name equals BackgroundService's canonical
	 * name; onCreate uses the result to avoid starting that service a second time.
	 */
	private boolean isServiceRunning() {
		String cName = BackgroundService.class.getCanonicalName();
		Log.i("[Debug]", "1 " + cName);

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Log.i("[Debug]", "2");

		List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(Integer.MAX_VALUE);
		Log.i("[Debug]", "3");
		Iterator<ActivityManager.RunningServiceInfo> it = serviceInfos.iterator();
		while (it.hasNext()) {
			ActivityManager.RunningServiceInfo si = (ActivityManager.RunningServiceInfo) it.next();
			Log.i("[Debug]", "4 " + si.service.getClassName());
			if (cName.equals(si.service.getClassName())) {
				Log.i("[Debug]", "5 ");
				return true;
			}
		}
		Log.i("[Debug]", "6");
		return false;
	}

	/**
	 * Resets Conf to defaults and loads the whitelist from the files directory. It then copies
	 * each known property of applican-config.xml into Conf, but only while contents_version is
	 * set, and afterwards derives APP_MODE, the slide menu, the full-screen window state and
	 * analytics. It runs at startup, after each install in downloadEnd, and after a debug project
	 * is chosen, so any value it does not reset survives from the previous run.
	 */
	private void loadConfig(){
		int i;
		// These defaults are restored on every call, so a key dropped from a new config does not
		// keep the old content's value.
		Conf.IS_FULL_SCREEN = false;
		Conf.IS_ORIENTATION_PORTRAIT = true;
		Conf.IS_ORIENTATION_LANDSCAPE = false;
		Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;
		Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = false;

		Whitelist wl = Whitelist.getSharedInstance();
		wl.load(this, _self.getFilesDir());

		_sys.clearGA();
		
		XmlPullParser pullparser;
		String  strEntry,str_currentName;
		String  str_key_name_wk,str_value_wk;
		pullparser = Xml.newPullParser();
		
		Conf.WEBVIEW_USER_AGENT = null;
		Conf.isHardwareBack = true;
		Conf.NTTRWIFI_LOG_SERVER = "";
		Conf.NTTRWIFI_LOG_AUTO_SEND_INTERVAL = 3600;
		Conf.NTTRWIFI_POPUP_SHOW_INTERVAL = 3600;
		Conf.NTTRWIFI_SSID_LIST = "";
		Conf.NTTRWIFI_CHECK_URL = "http://www.goo.ne.jp/";

		Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;

		boolean isGA = false;
		String gaTrId = "";
		int gaPeriod = 30 * 60;

		// スライドメニュー・初期データ
		int default_count = 0;
		String default_images = "";
		String default_urls = "";
		
		File configFile = new File(_self.getFilesDir().toString() + "/contents/web/applican-config.xml");
		String ct_version = AppUtil.loadString(_self, "contents_version");
		// Tab and slide-menu defaults are reset only when a config will be read; without one, Conf
		// keeps the values it already holds.
		if ( configFile.exists() && ct_version != null && ct_version.length() > 0 ) {
			
			// タブバー情報
			Conf.isTabBar = false;
			Conf.tabHeight = 50;
			Conf.isTabTapReload = true;
		    for(i = 0; i < Conf.tabReload.length; i++) {
		    	Conf.tabReload[i] = false;
		    }
			Conf.tabDefaultUrl = null;
			Conf.isSlideMenu = false;
			Conf.slideMenuPosition = "top";
			Conf.slideMenuWidth = 80;
			Conf.slideMenuHeight = 40;
			Conf.slideMenuInfo = new JSONArray();
			Conf.slideMenuInfoOrg = new JSONArray();
			Conf.isSlideMenuDefaultReset = false;
		
		    try (FileReader configReader = new FileReader(configFile))
		    {
			    pullparser.setInput(configReader);
			    
			  str_currentName = "";
			  str_key_name_wk = "";
			  int eventType = pullparser.getEventType();
			  while (eventType != XmlPullParser.END_DOCUMENT) {
			      switch (eventType) {
			        case XmlPullParser.START_DOCUMENT:
			        	break;
			        case XmlPullParser.END_DOCUMENT:
			          break;
			        case XmlPullParser.START_TAG:
	            		// Keys come from each tag's first attribute, trimmed and uppercased, in
	            		// the same way as ReadConfigXMLEntry.
	            		str_currentName = pullparser.getName().trim().toLowerCase();
			        	str_key_name_wk = "";
	            		if(pullparser.getAttributeCount() > 0) {
	            			str_key_name_wk = pullparser.getAttributeValue(0).trim().toUpperCase();
	            		}
			          break;
			        case XmlPullParser.END_TAG:
			          break;
			        case XmlPullParser.TEXT:
			        	// strEntry is lowercased, so boolean keys compare against lowercase
			        	// literals, while case-sensitive values (URLs, IDs, user agent, color) are
			        	// re-read from the parser with only a trim.
			        	strEntry = pullparser.getText().trim().toLowerCase();
            			if(strEntry.length() != 0){
            				if(str_currentName.equals("property")){
            					str_value_wk = strEntry;

		                        if(str_key_name_wk.equals("NATIVE_TAB_BAR")){
		                            if(str_value_wk.equals("true")) {
		                            	Conf.isTabBar = true;
		                            }else{
		                            	Conf.isTabBar = false;
		                            }
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_COUNT")){
		                            try {
		                            	// The count is capped at 5, matching the five URL and
		                            	// auto-reload keys handled below; non-numeric text leaves
		                            	// the previous tabCount.
		                            	int cnt = Integer.parseInt(str_value_wk);
		                            	if(cnt > 5){
		                            		cnt = 5;
		                            	}
		                            	Conf.tabCount = cnt;
									} catch (Exception e) {}
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_URL1")){
		                        	Conf.tabUrl[0] = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_URL2")){
		                        	Conf.tabUrl[1] = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_URL3")){
		                        	Conf.tabUrl[2] = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_URL4")){
		                        	Conf.tabUrl[3] = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_URL5")){
		                        	Conf.tabUrl[4] = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_DEFAULT_URL")){
		                        	Conf.tabDefaultUrl = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_POSITION")){
		                        	Conf.tabPosition = pullparser.getText().trim().toLowerCase();
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_HEIGHT")){
		                        	try {
		                        		Conf.tabHeight = Integer.parseInt(str_value_wk);
									} catch (Exception e) {}
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_TAP_RELOAD")){
		                        	// Tap-reload stays on unless the value is exactly "false",
		                        	// while the auto-reload flags below are only ever switched on,
		                        	// having been cleared before parsing.
		                        	if(str_value_wk.equals("false")) {
		                        		Conf.isTabTapReload = false;
		                            }else{
		                            	Conf.isTabTapReload = true;
		                            }

		                        }else if(str_key_name_wk.equals("NATIVE_TAB_AUTO_RELOAD1")){
		                        	if(str_value_wk.equals("true")) {
		                        		Conf.tabReload[0] = true;
		                            }
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_AUTO_RELOAD2")){
		                        	if(str_value_wk.equals("true")) {
		                        		Conf.tabReload[1] = true;
		                            }
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_AUTO_RELOAD3")){
		                        	if(str_value_wk.equals("true")) {
		                        		Conf.tabReload[2] = true;
		                            }
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_AUTO_RELOAD4")){
		                        	if(str_value_wk.equals("true")) {
		                        		Conf.tabReload[3] = true;
		                            }
		                        }else if(str_key_name_wk.equals("NATIVE_TAB_AUTO_RELOAD5")){
		                        	if(str_value_wk.equals("true")) {
		                        		Conf.tabReload[4] = true;
		                            }

		                        }else if(str_key_name_wk.equals("STATUS_BAR")){
			                        // STATUS_BAR describes the bar's visibility, so full-screen is
			                        // its inverse: "true" shows the status bar and any other value
			                        // hides it.
			                        if(str_value_wk.equals("true")) {
			                        	Conf.IS_FULL_SCREEN = false;
			                        }else{
			                        	Conf.IS_FULL_SCREEN = true;
				                    }
			                    }else if(str_key_name_wk.equals("SCREEN_ORIENTATION_PORTRAIT")){
			                        if(str_value_wk.equals("true")) {
			                        	Conf.IS_ORIENTATION_PORTRAIT = true;
			                        }else{
			                        	Conf.IS_ORIENTATION_PORTRAIT = false;
				                    }
		                        }else if(str_key_name_wk.equals("SCREEN_ORIENTATION_LANDSCAPE")){
			                        if(str_value_wk.equals("true")) {
			                        	Conf.IS_ORIENTATION_LANDSCAPE = true;
			                        }else{
			                        	Conf.IS_ORIENTATION_LANDSCAPE = false;
				                    }
		                            
		                        }else if(str_key_name_wk.equals("GOOGLE_ANALYTICS_TRACKING")){
		                        	// The analytics settings collect in locals and are applied
		                        	// once at the end, and only when tracking is enabled.
		                        	isGA = str_value_wk.equals("true") ? true : false;
		                        }else if(str_key_name_wk.equals("GOOGLE_ANALYTICS_TRACKING_ID")){
		                        	gaTrId = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("GOOGLE_ANALYTICS_DISPATCH_PERIOD")){
		                        	try {
										int val = Integer.parseInt(str_value_wk.trim());
										// Only positive values replace the 1800-second default (30
										// * 60); zero, negative or non-numeric values keep it.
										if(val > 0){
											gaPeriod = val;
										}
									} catch (Exception e) {}
		                        }
			                    else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU")){
			                        if(str_value_wk.equals("true")) {
			                        	Conf.isSlideMenu = true;
			                        }else{
			                        	Conf.isSlideMenu = false;
				                    }
			                    }else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU_DEFAULT_RESET")){
			                        if(str_value_wk.equals("true")) {
			                        	Conf.isSlideMenuDefaultReset = true;
			                        }else{
			                        	Conf.isSlideMenuDefaultReset = false;
				                    }
		                        }else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU_POSITION")){
		                        	Conf.slideMenuPosition = pullparser.getText().trim().toLowerCase();
		                        }else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU_WIDTH")){
		                        	try {
		                        		Conf.slideMenuWidth = Integer.parseInt(str_value_wk);
									} catch (Exception e) {}
		                        }else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU_HEIGHT")){
		                        	try {
		                        		Conf.slideMenuHeight = Integer.parseInt(str_value_wk);
									} catch (Exception e) {}
		                        }else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU_DEFAULT_COUNT")){
		                        	// The default slide-menu entries arrive as a count plus two
		                        	// comma-separated lists; they are paired by position after
		                        	// parsing.
		                        	try {
		                        		default_count = Integer.parseInt(str_value_wk);
									} catch (Exception e) {}
		                        }else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU_DEFAULT_IMAGES")){
		                        	default_images = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("NATIVE_SLIDE_MENU_DEFAULT_URLS")){
		                        	default_urls = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("WEBVIEW_USER_AGENT")){
		                        	Conf.WEBVIEW_USER_AGENT = pullparser.getText().trim();
		                        }else if(str_key_name_wk.equals("WEBVIEW_HARDWARE_BACK_BUTTON")){
			                        if(str_value_wk.equals("false")) {
			                        	Conf.isHardwareBack = false;
			                        }else{
			                        	Conf.isHardwareBack = true;
			                        }
			                        _sys.log("isHardwareBack " + Conf.isHardwareBack);
			                    }else if(str_key_name_wk.equals("NTTRWIFI_LOG_SERVER")){
			                    	Conf.NTTRWIFI_LOG_SERVER = pullparser.getText().trim();
			                    }else if(str_key_name_wk.equals("NTTRWIFI_SSID_LIST")){
			                    	Conf.NTTRWIFI_SSID_LIST = pullparser.getText().trim();
			                    }else if(str_key_name_wk.equals("NTTRWIFI_LOG_AUTO_SEND_INTERVAL")){
			                    	try {
										Conf.NTTRWIFI_LOG_AUTO_SEND_INTERVAL = Integer.parseInt(str_value_wk);
									} catch (Exception e) {}
			                    }else if(str_key_name_wk.equals("NTTRWIFI_POPUP_SHOW_INTERVAL")){
			                    	try {
			                    		Conf.NTTRWIFI_POPUP_SHOW_INTERVAL = Integer.parseInt(str_value_wk);
									} catch (Exception e) {}
			                    }else if(str_key_name_wk.equals("NTTRWIFI_CHECK_URL")){
			                    	// An empty value keeps the built-in check URL set at the top
			                    	// of this method.
			                    	String tempURL = pullparser.getText().trim();
			                    	if (tempURL != null && tempURL.length() > 0) {
			                    		Conf.NTTRWIFI_CHECK_URL = tempURL;
			                    	}
			                    }else if(str_key_name_wk.equals("STATUS_BAR_OVERLAY")){
			                    	// This method only ever sets the flag to true and never clears
			                    	// it; onCreate reads the same key separately through
			                    	// ReadConfigXMLEntry.
			                    	if(str_value_wk.equals("true")) {
			                    		Conf.STATUS_BAR_OVERLAY = true;
			                    	}
			                    }else if (str_key_name_wk.equals("STATUS_BAR_STYLE")) {
			                    	// 何もしない
								} else if (str_key_name_wk.equals("SYSTEM_UI_NAVIGATION_BAR")) {
									// The navigation bar is hidden for any value other than
									// "true".
									Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = !str_value_wk.equals("true");
								} else if (str_key_name_wk.equals("SYSTEM_UI_KEEP_IMMERSIVE")) {
									Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = str_value_wk.equals("true");
			                    }else if(str_key_name_wk.equals("MEDIA_PLAYBACK_REQUIRES_USER_ACTION")){
			                    	Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = str_value_wk.equals("true");
			                    } else if(str_key_name_wk.equals("BEACON_CONFIG_FILENAME")){
			                    	Conf.BEACON_CONFIG_FILENAME = pullparser.getText().trim();
			                    }else if(str_key_name_wk.equals("NATIVE_TAB_BACKGROUND_COLOR")){
			                    	String tabColor = pullparser.getText().trim();
			                    	// Only 1 to 6 hex digits are kept, so "1a2b3c" is accepted,
			                    	// while "#1a2b3c" fails the pattern and the previous color
			                    	// stays.
			                    	if (tabColor.matches("[0-9A-Fa-f]+") && tabColor.length() <= 6){
										Conf.NATIVE_TAB_BACKGROUND_COLOR = tabColor;
									}
			                    } 
		                    }
                		}
                		break;
                	default:
			    	break;
			      }
			      eventType = pullparser.next();
			  }
		    } catch (Exception e) {
		    	e.printStackTrace();
			}
		}
		    
        // A tab bar forces portrait orientation and turns off the slide menu; APP_MODE then drives
        // initMain and the demo-only finish in onActivityResult.
        if(Conf.isTabBar){
            Conf.APP_MODE = "tab";
            Conf.IS_ORIENTATION_PORTRAIT = true;
            Conf.IS_ORIENTATION_LANDSCAPE = false;
            Conf.isSlideMenu = false;
        }else{
            Conf.APP_MODE = "demo";
        }
        
        // スライドメニューの設定
	    if(Conf.isSlideMenu) {
	    	
	    	{
	    		// ストックから取得
	    		boolean isStocked = true;
	    		// The user's current slide menu is kept under the key slideMenuInfo; when that is
	    		// missing, empty or unparsable, the defaults from the config become the menu and
	    		// are saved.
	    		String slideMenuInfo = AppUtil.loadString(MainActivity.this, "slideMenuInfo");
	    		if(slideMenuInfo != null && slideMenuInfo.length() > 0) {
	    			// 取得できたものがあれば読み込み
	    			try {
    	        		Conf.slideMenuInfo = new JSONArray(slideMenuInfo);
    	        	} catch (Exception e) {}
	    		}
	    		
	    		// ストックから読み込まれなかった場合
	    		if(Conf.slideMenuInfo == null || Conf.slideMenuInfo.length() < 1) {
					Conf.slideMenuInfo = new JSONArray();
					isStocked = false;
				}
	    		
    			// 読み込まれたものをセットしていく
				try {
					String default_image_list[] = default_images.split(",");
					String default_url_list[] = default_urls.split(",");
					
					// Entries pair images and URLs by position and stop at the default count or
					// the shorter list; for example, count 3 with two images and three URLs yields
					// two entries.
					for(i = 0; i < default_count; i++) {
						if(default_image_list.length <= i || default_url_list.length <= i) break;

						JSONObject jObj = new JSONObject();
						
						jObj.put("image", default_image_list[i]);
						jObj.put("url", default_url_list[i]);
						
						Conf.slideMenuInfoOrg.put(jObj);
						if(!isStocked) {
							Conf.slideMenuInfo.put(jObj);
						}						
					}
					
					if(!isStocked) {
						// 初期データを保存
						AppUtil.saveString(MainActivity.this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
					}
				} catch (Exception e) {
					_sys.log(e.toString());
				}

	    		String contents_ver = AppUtil.loadString(_self, "contents_version");
	    		_sys.log("load version 5 : " + contents_ver);
	    		if(Conf.isSlideMenuDefaultReset) {
	    			try {
	    				String slideMenuDefaultResetVersion = AppUtil.loadString(_self, "slideMenuDefaultResetVersion");

	    				if(slideMenuDefaultResetVersion != null && slideMenuDefaultResetVersion.length() > 0) {
		    				if(!slideMenuDefaultResetVersion.equals(contents_ver)) {
		    					// 初期データに戻す
		    					_sys.log(">>>>>>>>" + "SlideMenuDefaultReset!!!");
		    					Conf.slideMenuInfo = new JSONArray(Conf.slideMenuInfoOrg.toString());
		    					AppUtil.saveString(MainActivity.this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
		    				}
	    				}
	    			} catch (Exception e) {
	    				_sys.log(e.toString());
	    			}
	    		}
	    		AppUtil.saveString(MainActivity.this, "slideMenuDefaultResetVersion", contents_ver);
	    	}
	    }
		
	    // Below API 16 full-screen uses the window flag; on newer versions setupSystemUiVisibility
	    // handles it with system UI flags.
	    if (Build.VERSION.SDK_INT < 16) {
			if (Conf.IS_FULL_SCREEN) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				_sys.statusBarH = 0;
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				_sys.statusBarH = _sys.statusBarHSave;
			}
	    }
	    setupSystemUiVisibility();
	
		// Metrics are read again after the full-screen change so _sys's base sizes match the new
		// status bar height.
		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		_sys.initDisplayMetrics(disp);

		if(isGA){
			_sys.initGA(gaTrId, gaPeriod);
		}
    }
		
    /**
     * Every branch starts a download thread; when content is already installed, tab 0 first loads
     * its existing top page, so the old content shows while the update check runs in the
     * background.
     */
    private void loadData(){

		_downloadDemoFirst = true;
		String ct_version = null;
        try
        {
        	ct_version = AppUtil.loadString(_self, "contents_version");
        	_sys.log("load version 2 : " + ct_version);
        	if(ct_version != null && ct_version.length() > 0){
        		_downloadDemoFirst = false;
        	}
        }
        catch (Exception e)
        {}
        
		if(_downloadDemoFirst || ct_version == null || !(ct_version.length() > 0)){
			_sys.log("DownloadDemoBackGround>> 3");
			new DownloadDemoBackGround().start();
		}else{
			getTabActivity(0).loadTop();
			_sys.log("DownloadDemoBackGround>> 2");
		    new DownloadDemoBackGround().start();
		}   
    }

	/**
	 * Builds the system UI flags from Conf and applies them to the decor view on API 16 and later;
	 * on API 19 and later either immersive or sticky immersive is always added. For example,
	 * full-screen with a hidden navigation bar and keep-immersive off gives FULLSCREEN |
	 * HIDE_NAVIGATION | IMMERSIVE. It is called from loadConfig and from every onResume.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupSystemUiVisibility() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			View decorView = getWindow().getDecorView();
			int uiOptions = 0;
			if (Conf.IS_FULL_SCREEN) {
				uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				_sys.statusBarH = 0;
			} else {
				_sys.statusBarH = _sys.statusBarHSave;
			}
			if (Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR) {
				uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				if (Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE) {
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				} else {
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
				}
			}
			decorView.setSystemUiVisibility(uiOptions);
		}
	}
	    
	/**
	 * The flag is set before the dialog is posted, so errors reported by several threads while a
	 * dialog is waiting are dropped; only the OK button clears it.
	 */
	public void showErrorDialog(final String title, final String message) {
		if ( _isShowError ) {
			return;
		}
		_isShowError = true;
		
		_handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(_self);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_isShowError = false;
					}
				});
				alert.show();
			}
		});
	}
	
	/**
	 * Posts to the UI thread so worker threads can call it; a null or empty message blanks the
	 * label.
	 */
	private void startProgress(final String message) {
		_handler.post(new Runnable() {
			public void run() {
				if ( message!=null && message.length()>0 ) {
					_progressText.setText(message);
				} else {
					_progressText.setText("");
				}
				_progressBase.setVisibility(View.VISIBLE);
			   }
		});
	}
	
	/**
	 * _isDownload is cleared at once on the caller's thread, so the next download thread may start
	 * even before the overlay disappears on the UI thread.
	 */
	private void stopProgress() {
		_isDownload = false;

		_handler.post(new Runnable() {
			public void run() {
				_progressBase.setVisibility(View.GONE);
		   }
		});
	}

	/**
	 * Raises the back-projects layer and shows the right-side or left-side copy of each button,
	 * with the move arrow pointing to the other side.
	 */
	private void updateBackProjects() {
		if (_backProjectsBase != null) {
			_backProjectsBase.bringToFront();
			if (_isBtnBackProjectsLeft) {
				_btnBackProjects.setVisibility(View.GONE);
				_btnBackProjects2.setVisibility(View.VISIBLE);
				_btnLog.setVisibility(View.GONE);
				_btnLog2.setVisibility(View.VISIBLE);
				_btnBackProjectsMoveLeft.setVisibility(View.GONE);
				_btnBackProjectsMoveRight.setVisibility(View.VISIBLE);
			} else {
				_btnBackProjects.setVisibility(View.VISIBLE);
				_btnBackProjects2.setVisibility(View.GONE);
				_btnLog.setVisibility(View.VISIBLE);
				_btnLog2.setVisibility(View.GONE);
				_btnBackProjectsMoveLeft.setVisibility(View.VISIBLE);
				_btnBackProjectsMoveRight.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Activity結果受け取り
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// In demo mode the web view's result closes this activity as well; in tab mode the result
		// is ignored.
		if (requestCode == REQUEST_CODE_WEB_VIEW) {
			if(!Conf.APP_MODE.equals("demo")){
				return;
			}
			finish();
			return;
		}
		else if (requestCode == REQUEST_CODE_AR) {
			try {
				String filepath = data.getExtras().getString("filePath");
			} catch (Exception e) {}
			return;
		}
		else if (requestCode != REQUEST_CODE_DEBUG) {
			if ( requestCode == REQUEST_CODE_PURCHASE ) {
				_sys.log(">>>REQUEST_CODE_PURCHASE");
				String errorMessage = "";
				// RESPONSE_CODE defaults to 0 when missing; success needs RESULT_OK, code 0 and
				// purchase data. The token is stored under the order id so a later finishPurchase
				// can consume it.
				int responseCode = data.getIntExtra( "RESPONSE_CODE", 0 );
				String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
				if ( resultCode==RESULT_OK && responseCode==0 && purchaseData != null ) {
					try {
						JSONObject pd = new JSONObject(purchaseData);
						String productId = pd.getString("productId");
						String orderId = pd.getString("orderId");
						String purchaseToken = pd.getString("purchaseToken");

						JSONObject resObj = new JSONObject();

						resObj.put("productId", productId);
						resObj.put("isRestore", false);
						resObj.put("purchaseId", orderId);
						resObj.put("receipt", purchaseToken);
						resObj.put("os", "android");
						
						_purchaseTokenMap.put(orderId, purchaseToken);
						
						if ( _purchaseCallWeb != null ) {
							String url = "javascript:applican.purchase._makePurchaseSuccess("+resObj.toString()+");";
							_purchaseCallWeb.sendResponse( url );
							_purchaseCallWeb = null;
						}
						return;
					} catch ( JSONException e ) {
						_sys.log( "Failed to parse purchase data." );
						e.printStackTrace();
						errorMessage = e.toString();
						
						if ( _purchaseCallWeb != null ) {
							String url = "javascript:applican.purchase._makePurchaseError({code:0,message:'"+WebActivity.esc(errorMessage)+"'});";
							_purchaseCallWeb.sendResponse( url );
							_purchaseCallWeb = null;
						}
						return;
					}
				}
				_sys.log(">>>>>>>cancel");
				
				// A user cancel reports code 4 (CANCELED); any other failure reports code 0 with
				// the RESPONSE_CODE value in the message.
				if(resultCode == RESULT_CANCELED){
					if ( _purchaseCallWeb != null ) {
						String url = "javascript:applican.purchase._makePurchaseError({code:4,message:'CANCELED'});";
						_purchaseCallWeb.sendResponse( url );
						_purchaseCallWeb = null;
					}
				}else{
					if ( _purchaseCallWeb != null ) {
						errorMessage = "RESPONSE_CODE:" + responseCode;
						String url = "javascript:applican.purchase._makePurchaseError({code:0,message:'"+WebActivity.esc(errorMessage)+"'});";
						_purchaseCallWeb.sendResponse( url );
						_purchaseCallWeb = null;
					}
				}
				return;
			}
			return;
		}

		// Debug picker: a non-OK result closes the app; an OK result switches to the chosen
		// project.
		if (resultCode != RESULT_OK) {
			_sys.log("cancel");
			finish();
			return;
		}
		
		Bundle bundle = data.getExtras();
		_debugSelectId = bundle.getString("projectId");
		_debugSelectName = bundle.getString("projectName");

		// Blanking contents_version first makes loadConfig skip the old config and makes the next
		// download run as a first install into the emptied contents/web folder.
		AppUtil.saveString(MainActivity.this, "contents_version", "");
		try{
			AppUtil.deleteRecursive(new File(_self.getFilesDir().toString() + "/contents/web/"));
		} catch (Exception e) {
			_sys.log( e.getMessage());
		}

		_backProjectsBase.setVisibility(View.VISIBLE);
		
		loadConfig();
		initMain();
		initLoad();
	}

	/**
	 * Re-measures the status bar and display, forwards the change to the current tab's
	 * WebActivity, and re-centres the progress bar with the same formula as initView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		_sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
		_sys.statusBarH = _sys.statusBarHSave;
		
		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		_sys.initDisplayMetrics(disp);
		
		try {
			WebActivity wt = (WebActivity) getCurrentActivity();
			wt.onConfigurationChanged(newConfig);			
		} catch (Exception e) {}
		
		try {
			_progressBase.updateViewLayout(_progressBar, _sys.createParam((_sys.baseW - 260.0f) / 2, (_sys.baseH - 15.0f) / 2 + 20.0f, 260, 15));
		} catch (Exception e) {}
	}

	/**
	 * Startup order matters: file-scheme cookies are enabled before the first WebView below is
	 * created, and the optional translucent theme and requestWindowFeature come before
	 * setContentView. STATUS_BAR_OVERLAY is read straight from the installed config because Conf
	 * is not loaded yet; "true" or "yes" selects the translucent theme. The billing service is
	 * bound here and unbound in onDestroy.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT >= 12) {
			CookieManager.setAcceptFileSchemeCookies(true);
		}

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String statusBarOverlay = ReadConfigXMLEntry("STATUS_BAR_OVERLAY");
        if(statusBarOverlay.equals("true") || statusBarOverlay.equals("yes")){
        	setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor);
        }
        setContentView(R.layout.main);

		// In App Billing サービスへの接続
		// インテントの宣言
		Intent intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND"
		);
		// 呼び出す パッケージ名の設定
		intent.setPackage( "com.android.vending" );
		// サービスの接続開始
		bindService(
			intent,
			mServiceConn,
			Context.BIND_AUTO_CREATE
		);

		// A temporary WebView supplies the default user agent string; the custom agent is cleared
		// here and set again by loadConfig.
		WebView wv = new WebView(this);
		Conf.WEBVIEW_USER_AGENT_ORG = wv.getSettings().getUserAgentString();
		Conf.WEBVIEW_USER_AGENT = null;

		// 縦固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        // The SystemController singleton keeps a reference to this activity; code elsewhere
        // reaches it through _sys.main, as the recording permission branch does.
        _sys = SystemController.getInstance();
        _self = this;
        _sys.main = this;
        _sys.initUUID();
        _sys.initApplican();
        _sys.log(">> Main onCreate scheme");

        Log.i(   "popinfodebug", getClass().getName()+"#onCreate[1]" );
        
        try{
			Intent ci = getIntent();
  	        // A deep-link data string is stored in _sys.scheme for the pages to read once they
  	        // load.
  	        String schemeUrl = ci.getDataString();
  	        
  	        if(_sys != null){
  	        	_sys.log("onCreate scheme >> " + schemeUrl);
  	        }
  	        if(schemeUrl != null){
  	        	_sys.scheme = schemeUrl;
  	        }
        }catch(Exception e){}
        
		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		_sys.initDisplayMetrics(disp);

		_rootLayout = (FrameLayout)findViewById(R.id.root_layout);
		_rootLayout.setBackgroundColor(Color.BLACK);
		// With a positive LOADING_SPLASH_WAIT the splash fades out and then calls initView;
		// otherwise initView runs on the UI thread after a 100 ms timer.
		int wait = Conf.LOADING_SPLASH_WAIT;
		if(wait > 0){
			_imgSplash = new ImageView(MainActivity.this);
			_imgSplash.setImageResource(R.drawable.splash);
			_imgSplash.setScaleType(ScaleType.FIT_CENTER);
			_rootLayout.addView(_imgSplash, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			splashAnimation();
		}else{
			// 少し遅らせて初期化する
			Timer tmrInitView = new Timer();
			tmrInitView.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initView();
						}
					});
				}
			}, 100);
		}
		
		// BackgroundService is started only when no instance is running already.
		if ( !isServiceRunning() ) {
			new BackgroundService().start( MainActivity.this );
		}
	}
	
	/**
	 * Fades the splash from opaque to clear over 500 ms after waiting LOADING_SPLASH_WAIT ms, and
	 * fillAfter keeps it clear until it is removed. The end listener removes the image and calls
	 * initView, so with a 2000 ms wait initialisation begins about 2500 ms after the animation
	 * starts.
	 */
	private void splashAnimation(){
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		_sys.log(">>>>" + Conf.LOADING_SPLASH_WAIT);
		anim.setStartOffset(Conf.LOADING_SPLASH_WAIT);
		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				_rootLayout.removeView(_imgSplash);
				_imgSplash = null;
				
				initView();
			}
			public void onAnimationRepeat(Animation animation) {}
		});
		_imgSplash.startAnimation(anim);
	}
	

	/**
	 * Unbinds the billing connection that onCreate bound.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if ( mServiceConn!=null ) {
			unbindService(mServiceConn);
		}
	}

	@Override
    public void onNewIntent(Intent intent)
	{
		if(_sys != null){
        	_sys.log("Main onNewIntent");
        }

		try{
			String schemeUrl = intent.getDataString();
	        
	        if(_sys != null){
	        	_sys.log("onNewIntent scheme >> " + schemeUrl);
	        }
	        if(schemeUrl != null){
	        	_sys.scheme = schemeUrl;
		        WebActivity webView = getTabActivity(0);
		        if(webView != null){
					if(_sys != null){
						_sys.log("onNewIntent scheme open !!!");
					}
		        	String scheme = null;
		        	if(schemeUrl.indexOf('&') != -1){
		        		scheme = schemeUrl.substring(0, schemeUrl.indexOf('&'));
		        	}else{
		        		scheme = schemeUrl;
		        	}
	        		scheme = URLDecoder.decode(scheme.substring(scheme.indexOf("url=") + 4), "UTF8");
					_sys.log("scheme:" + scheme);
		        	if(scheme != null) {
		        		if(scheme.startsWith("local://")) {
		        			scheme = scheme.substring(8);
		        			scheme = "file://" + _self.getFilesDir().toString() + "/contents/web/" + scheme;
		        			tabSelect(0);
		    				webView.openUrl(scheme);
		        		} else if(scheme.startsWith("http")) {
		        			if(Whitelist.getSharedInstance().isAllowedUrl(scheme)) {
			        			tabSelect(0);
								webView.openUrl(scheme);
		        			}
		        		}
					}
		        	_sys.scheme = null;
		        }
	        }
		} catch (Exception e) {}

		try{
			final Intent ci = intent;
	        final String schemeUrl2 = ci.getStringExtra("start_param");
	        
			if(schemeUrl2 != null && schemeUrl2.equals("FromNotification")){
				String url = ci.getStringExtra( "url" );
					
				if(url!=null && url.length()>5){
					if ( url.startsWith( "update://" ) ) {
						_sys.log("DownloadDemoBackGround>> 5");
						new DownloadDemoBackGround().start();
	        		}else{
						WebActivity webView = getTabActivity(0);
						// ディープリンクと同じく、ホワイトリストにあるURLだけを開く
						if(webView != null && Whitelist.getSharedInstance().isAllowedUrl(url)){
							tabSelect(0);
							webView.openUrl(url);
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Adds the single version menu entry whose selection opens VersionActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE, R.string.menu_version);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();

		if (id==MENU_ID_MENU1 ) {
			startActivity(new Intent(_self, VersionActivity.class));
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * Saves isForeground as NO and clears _isMainActive so download threads started while paused
	 * return at once. It tells each tab to pause, then pauses background music that is playing and
	 * notes its track in _bgmPaused. Before any music is loaded _bgmTrack is null; the lookup then
	 * throws, which is caught, and the flag stays false.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		String data = "NO";
		AppUtil.saveString(_self, "isForeground", data);
		

		_isMainActive = false;
        if(_sys != null){
        	_sys.log("Main onPause ");
        }
        
        if(_tabHost != null){
        	int count = _tabHost.getTabWidget().getChildCount();
        	if(count > 0){
        		for(int i=0; i<count; i++ ){
        			try {
        				WebActivity wt = getTabActivity(i);
                		wt.sendPause();
					} catch (Exception e) {}
                }
        	}
        }
        
        for(int i = 0; i < 4; i++){
        	_bgmPaused[i] = false;
        	try {
        		String key = "track" + i;
    			MediaPlayer mp = _bgmTrack.get(key);
    			if(mp != null){
            		if (mp.isPlaying()) { 
            			mp.pause();
            			_bgmPaused[i] = true;
                    } 
    			}
			} catch (Exception e) {}
        }
        
	}


	/**
	 * Dispatches permission results by request code: 1000 resumes the photo flow only when every
	 * permission was granted, 1001 and 1003 re-check the permission in their handlers, and 1002
	 * starts recording with the options and callback id saved through setTempOptions and
	 * setTempCallbackId.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i("[Camera]", "onRequestPermissionsResult1");
		switch (requestCode) {
			case 1000: // 写真取得
				Log.i("[Camera]", "onRequestPermissionsResult2");
				boolean allGranted = true;
				for (int grantResult: grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
				if (allGranted) {
					web.startGetPictureDetail();
				}
				break;
			case 1001: // バーコード読み取り
				barcodeCaptureBarcodePermissionResult();
				break;
			case 1002: // 録音開始
				_sys.main.web.startRecord(tempOptions, tempCallbackId);
				break;
			case 1003: // フォトアルバムへの保存
				cameraSaveToPhotoAlbumPermissionResult();
				break;
		}
	}

	/**
	 * Checks the current camera permission rather than the result array; a denial shows a notice
	 * in Japanese, and a grant opens the barcode camera on web.
	 */
	public void barcodeCaptureBarcodePermissionResult() {
		if (! (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
			_sys.log("[RequestPermission] PERMISSION_DENIED");
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("通知")
					.setMessage("カメラの利用が許可されませんでした。\nカメラを利用した機能はご利用頂けません。")
					.setPositiveButton("OK", null)
					.show();
			return;
		}

		web.launchBarcodeCamera();
	}

	/**
	 * Needs storage permission and the parameters saved through setTempParams; they are cleared
	 * after use, so a second result does not save the same image twice.
	 */
	public void cameraSaveToPhotoAlbumPermissionResult() {
		if (! (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			_sys.log("[RequestPermission] PERMISSION_DENIED");
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("通知")
					.setMessage("ストレージの利用が許可されませんでした。\nストレージを利用した機能はご利用頂けません。")
					.setPositiveButton("OK", null)
					.show();
			return;
		}

		if(tempParams == null) {
			return;
		}

		web.saveToPhotoAlbum(tempParams);

		tempParams = null;
	}

	/**
	 * Swaps every tab's images and badge background for the images in another folder under
	 * contents/web, then sets each tab to v2r(320 / tabCount) wide and v2r(tabHeight) tall; with 4
	 * tabs the width is v2r(80). The folder name is saved for initMain only when every image
	 * loaded, so one missing image keeps the previous folder for the next rebuild. It does nothing
	 * when the tab bar is off.
	 */
	public void changeTabImage(String folderName) {
		if (!Conf.isTabBar) {
			return;
		}
		int tabH = _sys.v2r(Conf.tabHeight);
		int tabW = _sys.v2r(320 / Conf.tabCount);
		boolean isSuccess = true;

		for (int i = 0; i < Conf.tabCount; i++) {
			try {
				File imgFile = new File(_self.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_btn_" + (i + 1) + "_off.png");
				Bitmap img1 = decodeImageFile(imgFile);
				imgFile = new File(_self.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_btn_" + (i + 1) + "_on.png");
				Bitmap img2 = decodeImageFile(imgFile);
				TabIndicator tbi = _tabArr.get(i);
				tbi.setImages(this, img1, img2);
				tbi.setSize(tabW, tabH);
			} catch (Exception e) {
				_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				isSuccess = false;
			}
			try {
				File imgFile = new File(_self.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_badge_bg.png");
				Bitmap img = decodeImageFile(imgFile);
				_tabBadgeBgArr.get(i).setImageBitmap(img);
			} catch (Exception e) {
				_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				isSuccess = false;
			}
		}

		// The tab height is also set on each tab view's layout params so the bar itself matches
		// the new indicator size.
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		int count = tabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			tabWidget.getChildTabViewAt(i).getLayoutParams().height = tabH;
		}

		if (isSuccess) {
			AppUtil.saveString(this, "tab_folder_name", folderName);
		}
	}
	
	/**
	 * Marks the activity active before anything else so a download thread started here passes its
	 * check, saves isForeground as YES and reapplies the system UI flags. Music paused by onPause
	 * restarts and its flags are cleared, and each tab is told to resume. An update check starts
	 * only when tab 0 already exists; right after onCreate it does not, because initView runs
	 * later and loadData starts the check instead.
	 */
	@Override
	public void onResume() {

		_isMainActive = true;

		super.onResume();

		String data = "YES";
		AppUtil.saveString(_self, "isForeground", data);
		
        if(_sys != null){
        	_sys.log("Main onResume ");
        }
        setupSystemUiVisibility();
        
        for(int i = 0; i < 4; i++){
        	if(_bgmPaused[i]){
	        	try {
	        		String key = "track" + i;
	    			MediaPlayer mp = _bgmTrack.get(key);
	    			if(mp != null){
	            		mp.start();
	    			}
				} catch (Exception e) {}
        	}
	        _bgmPaused[i] = false;
        }
        
        if(_tabHost != null){
        	int count = _tabHost.getTabWidget().getChildCount();
        	if(count > 0){
        		for(int i=0; i<count; i++ ){
        			try {
        				WebActivity wt = getTabActivity(i);
                		wt.sendResume();
					} catch (Exception e) {}
                }
        	}
        }
        
        WebActivity wt = getTabActivity(0);
        if(wt != null){
			_sys.log("DownloadDemoBackGround>> 4");
        	new DownloadDemoBackGround().start();
        }
	}


	/**
	 * One content check and install run, from version lookup through unpacking. It runs on its own
	 * thread and reports to the UI through _handler; several places start new instances, and the
	 * _isDownload flag lets only one proceed at a time.
	 */
	class DownloadDemoBackGround extends Thread{
		public DownloadDemoBackGround() {}
		
		/**
		 * Flow: Auth gives a session id, Info gives Version and ZIPFile, and then either the user
		 * is asked to update (content already installed) or DownloadTask fetches the zip (first
		 * install). When Conf.LOAD_LOCAL is set and the bundled version has not been unpacked, the
		 * bundled asset zip is used unless the server offers a newer version.
		 */
		public void run() {
			
			if(!_isMainActive) {
				return;
			}

			if ( _isDownload ) {
				return;
			}
			_isDownload = true;

			_handler.post(new Runnable() {
				public void run() {
					_downloadErrorBase.setVisibility(View.GONE);
			   }
			});

			// The session is cleared and the first-install flag recomputed from the stored version
			// on every run, because the update prompt may have blanked it.
			session_id = null;
			_downloadDemoFirst = true;
			try{
				String ct_version = AppUtil.loadString(_self, "contents_version");
				
				_sys.log("load version 3 : " + ct_version);
				
				if(ct_version != null && ct_version.length() > 0){
					_downloadDemoFirst = false;
				}
			} catch (Exception e) {
			}
			// With AUTO_UPDATE off, installed content is never checked again, but a first install
			// still downloads.
			boolean autoUpdateDisable = (!Conf.AUTO_UPDATE && !_downloadDemoFirst);
			if(autoUpdateDisable) {
				_isDownload = false;
				return;
			}

			_handler.post(new Runnable() {
				public void run() {
					_progressBar.setProgress(0);
			   }
			});

			String downloadPath = _self.getFilesDir().toString() + "/contents/";
			if ( _downloadDemoFirst ) {
				startProgress( getResources().getString(R.string.LabelNowgettingthedata) );
			}
			
			String url = Conf.ZIP_URL;
			boolean repair = false;

			// The bundled zip is chosen when the saved loaded_local value is missing or differs
			// from LOCAL_VERSION.
			if(Conf.LOAD_LOCAL){
				String loaded_local = AppUtil.loadString(_self, "loaded_local");
				_sys.log("loaded_local " + loaded_local + ", " + Conf.LOCAL_VERSION);
				if(loaded_local == null || loaded_local == "" || !loaded_local.equals(Conf.LOCAL_VERSION)){
					repair = true;
				}
			}
			if(repair){
				// ut is the current Unix time in seconds; the hash of uuid + ut + APP_KEY goes
				// with it in the Auth query, and the Auth response body is used as the session id.
				int ut = (int)(System.currentTimeMillis()/1000l);

				String hash = AppUtil.hash(_sys.uuid + ut + Conf.APP_KEY);
				_sys.log(">>hash:" + hash);

				//http認証
				url = Conf.ZIP_URL;

				// The separator follows the existing query: "&" when ZIP_URL already has a '?'
				// after its first character, otherwise '?'.
				if(Conf.ZIP_URL.indexOf("?") > 0){
					url += "&Mode=Auth&uuid=" + _sys.uuid + "&ut=" + ut + "&hash=" + hash;
				}else{
					url += "?Mode=Auth&uuid=" + _sys.uuid + "&ut=" + ut + "&hash=" + hash;
				}

				_sys.log(url);

				try{
					byte[] data = AppUtil.httpGet(url);
					session_id = new String(data);
					_sys.log(">>session_id:" + new String(data));
				}catch(Exception e){
					_sys.log(e.getMessage());
				}

				// When Auth fails, the empty branch leaves repair set, so the bundled zip is used
				// offline.
				if(session_id == null || session_id.length() < 2 || session_id.length() > 100){
					
				}else{
					//バージョン取得
					url = Conf.ZIP_URL;
					if(Conf.ZIP_URL.indexOf("?") > 0){
						url += "&Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
					}else{
						url += "?Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
					}
					_sys.log(url);
					
					String httpData = null;
					try {
			        	InputStream in = null;
	
	                    objHttp = new DefaultHttpClient();
	                    objHttp.getParams().setParameter(ClientPNames.COOKIE_POLICY, null);
	                    HttpParams hp;
	                    hp = objHttp.getParams();
	                    HttpConnectionParams.setConnectionTimeout(hp, 30000); // タイムアウト（接続待ち）
	                    HttpConnectionParams.setSoTimeout(hp, 30000);         // タイムアウト（通信待ち）
	                    
	                    HttpGet httpGet = new HttpGet(url);
	        
	                    String strUserId = "";
	                    String strPassword = "";
	                    if (strUserId.length()>0) {
	                            URI uri = httpGet.getURI();
	                            objHttp.getCredentialsProvider().setCredentials(
	                                    new AuthScope(uri.getHost(), uri.getPort()),
	                                    new UsernamePasswordCredentials(strUserId,strPassword)
	                            );
	                    }
	        
	                    HttpResponse response = objHttp.execute(httpGet);
	                    _sys.log(">>>"+response.getStatusLine().getStatusCode());
	                    // Any status below 400 counts as success; lines are joined without
	                    // newlines, which JSON parsing does not need.
	                    if (response.getStatusLine().getStatusCode() < 400) {
	                    
	                            in = response.getEntity().getContent();
	
	                            InputStreamReader isr = new InputStreamReader(in);
	                            BufferedReader br = new BufferedReader(isr);
	
	                            StringBuilder sb = new StringBuilder();
	                            String str;
	                            while ((str = br.readLine()) != null) {
	                                    sb.append(str);
	                            }
	                            httpData = sb.toString();
	                            in.close();
	                    }
					} catch (IOException e) {
						_sys.log(e.getMessage());
					} finally {
						// 接続を残さない
						objHttp.getConnectionManager().shutdown();
					}

					_sys.log(">>>1"+httpData);
					if(httpData == null || httpData.length() < 5){
						
					}else{
						try{
							_sys.log(">>>2"+httpData);
							JSONObject jObj = new JSONObject(httpData);
							String loadversion = jObj.getString("Version");
							_sys.log(">>>>>" + loadversion + ", " + Conf.LOCAL_VERSION);
							int nowV = 0;
							int newV;
							// A parse failure leaves newV at 0, keeping the bundled copy. For
							// example, LOCAL_VERSION 3 and server Version 5 switch to the network
							// download, while server Version 3 keeps the bundled zip.
							try{
								nowV = Integer.parseInt(Conf.LOCAL_VERSION);
								newV = Integer.parseInt(loadversion);
							}catch(Exception e){
								newV = 0;
							}
							if(newV > nowV){
								repair = false;
							}
						}catch (Exception e) {}
					}
				}
				
			}
			
			if(repair){
				InputStream is = null;
				try {
					is = getResources().getAssets().open("contents/web.zip");
					// Unpacks the bundled asset into contents/ over any existing files without
					// deleting contents/web first; entries resolving outside contents/ are
					// skipped.
					_sys.log(">>>available:"+is.available());
				} catch (Exception e) {}
				
				try {
					ZipInputStream zis = new ZipInputStream(is);
					BufferedOutputStream bos = null;
					try {
						while (true) {
							ZipEntry ze = zis.getNextEntry();
							if(ze == null) {
								break;
							}
							String filename = ze.getName();
							File file = new File(downloadPath + filename);
							if (!isInsideFolder(new File(downloadPath), file)) {
								zis.closeEntry();
								continue;
							}
							// Directory entries only create folders; file entries create their
							// parent folders first.
							if (ze.isDirectory()) {
								if (!file.exists()) {
									file.mkdirs();
								}
								zis.closeEntry();
							} else {
								File destDir = file.getParentFile();
     							if (!destDir.exists()) {
     								destDir.mkdirs();
     							}				
								bos = new BufferedOutputStream(new FileOutputStream(file));
								try {
									byte[] buf = new byte[1024];
									while (true) {
										int len = zis.read(buf);
										if (len == -1) {
											break;
										}
										bos.write(buf, 0, len);
									}
									zis.closeEntry();
								} finally {
									bos.close();
								}
							}
						}
					} catch (FileNotFoundException e) {
						_sys.log(e.getMessage());
					} catch (IOException e) {
						_sys.log(e.getMessage());
					} finally {
						try {zis.close();} catch (Exception e) {}
					}
				} catch (Exception e) {}

				stopProgress();
				
				// The bundled version becomes the installed version and is saved as loaded_local,
				// so the asset is not unpacked again until LOCAL_VERSION changes.
				if(repair){
					_version = Conf.LOCAL_VERSION;
					AppUtil.saveString(_self, "loaded_local", Conf.LOCAL_VERSION);
				}
				downloadEnd();
				
				return;
			}
			
			// Network path: the same Auth request as above, but now a failure ends the run.
			int ut = (int)(System.currentTimeMillis()/1000l);

			String hash = AppUtil.hash(_sys.uuid + ut + Conf.APP_KEY);
			_sys.log(">>hash:" + hash);

			//http認証
			url = Conf.ZIP_URL;

			if(Conf.ZIP_URL.indexOf("?") > 0){
				url += "&Mode=Auth&uuid=" + _sys.uuid + "&ut=" + ut + "&hash=" + hash;
			}else{
				url += "?Mode=Auth&uuid=" + _sys.uuid + "&ut=" + ut + "&hash=" + hash;
			}

			_sys.log(url);

			try{
				byte[] data = AppUtil.httpGet(url);
				session_id = new String(data);
				_sys.log(">>session_id:" + new String(data));
			}catch(Exception e){
				_sys.log(e.getMessage());
			}

			// Without a valid session the progress overlay is hidden; the error dialog and retry
			// panel appear only on a first install, and otherwise the old content simply stays.
			if(session_id == null || session_id.length() < 2 || session_id.length() > 100){
				stopProgress();
				if ( _downloadDemoFirst ) {
					showError();
					showDownloadError();
				}
				return;
			}

			//バージョン取得
			url = Conf.ZIP_URL;
			if(Conf.ZIP_URL.indexOf("?") > 0){
				url += "&Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
			}else{
				url += "?Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
			}
			_sys.log(url);
			
			String httpData = null;
			try {
	        	InputStream in = null;

                objHttp = new DefaultHttpClient();
                objHttp.getParams().setParameter(ClientPNames.COOKIE_POLICY, null);
                HttpParams hp;
                hp = objHttp.getParams();
                HttpConnectionParams.setConnectionTimeout(hp, 30000); // タイムアウト（接続待ち）
                HttpConnectionParams.setSoTimeout(hp, 30000);         // タイムアウト（通信待ち）
                
                HttpGet httpGet = new HttpGet(url);
    
                String strUserId = "";
                String strPassword = "";
                if (strUserId.length()>0) {
                        URI uri = httpGet.getURI();
                        objHttp.getCredentialsProvider().setCredentials(
                                new AuthScope(uri.getHost(), uri.getPort()),
                                new UsernamePasswordCredentials(strUserId,strPassword)
                        );
                }
    
                HttpResponse response = objHttp.execute(httpGet);
				// The cancel flag is checked only after the Info request returns; progress is
				// hidden and the run ends.
				if (_isHttpCancel) {
					stopProgress();
					return;
				}
                _sys.log(">>>"+response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() < 400) {
                
                        in = response.getEntity().getContent();

                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);

                        StringBuilder sb = new StringBuilder();
                        String str;
                        while ((str = br.readLine()) != null) {
                                sb.append(str);
                        }
                        httpData = sb.toString();
                        in.close();
                }
			} catch (IOException e) {
				_sys.log(e.getMessage());
			} finally {
				// 接続を残さない
				objHttp.getConnectionManager().shutdown();
			}

			_sys.log(">>>>>"+httpData);
			if(httpData == null || httpData.length() < 5){
				stopProgress();
				if ( _downloadDemoFirst ) {
					showError();
					showDownloadError();
				}
				return;
			}
			try{
				_sys.log(httpData);
				// The Info reply must contain both Version and ZIPFile; a missing key or bad JSON
				// throws into the catch below and shows the error dialog.
				JSONObject jObj = new JSONObject(httpData);
				_version = jObj.getString("Version");
				_zipFile = jObj.getString("ZIPFile");

				// With content installed, the versions are compared as integers: stored 4 and
				// server 5 posts a prompt, equal versions do nothing, and a non-numeric stored
				// version leaves both at 0, so no prompt. Choosing Yes blanks contents_version and
				// starts a new run, which then proceeds as a first install with full progress and
				// a full download.
				if(!_downloadDemoFirst){
					String ct_version = AppUtil.loadString(_self, "contents_version");
					_sys.log("load version 4 : " + ct_version);
					
					int nowV = 0; 
				    int newV = 0;
				    
				    try {
				         nowV = Integer.parseInt(ct_version);
				         newV = Integer.parseInt(_version);
				    } catch(Exception e) {}
					
					if(newV > nowV){
							
						_handler.post(new Runnable() {
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(_self);
					
								alert.setTitle(getResources().getString(R.string.LabelInformation));
								alert.setMessage(getResources().getString(R.string.LabelPleaseupdatethecontents));
								alert.setPositiveButton(getResources().getString(R.string.LabelButtonYes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AppUtil.saveString(_self, "contents_version", "");
										_sys.log("DownloadDemoBackGround>> 0");
										new DownloadDemoBackGround().start();
									}
								});
								alert.show();
							}
						});
						
					}
					stopProgress();
					
					return;
				}
			} catch (Exception e) {
				stopProgress();
				showError();
				return;
			}

			// ZIPFile is only checked for being non-empty; the Download request below uses the
			// session id, not this name.
			if(_zipFile == null || !(_zipFile.length() >= 1)){
				stopProgress();
				if ( _downloadDemoFirst ) {
					showError();		
					showDownloadError();
				}
				return;
			}

			startProgress( getResources().getString(R.string.LabelNowgettingthedata) );
			url = Conf.ZIP_URL;
			if(Conf.ZIP_URL.indexOf("?") > 0){
				url += "&Mode=Download&uuid=" + _sys.uuid + "&sesid=" + session_id;
			}else{
				url += "?Mode=Download&uuid=" + _sys.uuid + "&sesid=" + session_id;
			}

			_sys.log(url);
			
			_isHttpCancel = false;
			
			// A leftover web.zip from an earlier run is removed, and contents/ is created when
			// missing, before the task writes there.
			try{
				AppUtil.deleteRecursive(new File(_self.getFilesDir().toString() + "/contents/web.zip"));
			} catch (Exception e) {
				_sys.log( e.getMessage());
			}

			try{
				File file = new File(downloadPath);
				if(!file.exists()){
					file.mkdirs();
				}
			} catch (Exception e) {
				_sys.log( e.getMessage());
			}
			
			final String fUrl = url;
			// The AsyncTask is created and executed on the UI thread through the handler, as
			// AsyncTask requires on older API levels.
			_handler.post(new Runnable() {
				public void run() {
					new DownloadTask(fUrl).execute(0);	// スレッドを起ち上げる!
			   }
			});
		}
		
		/**
		 * Runs on the UI thread after either zip is unpacked. Without contents/web/index.html the
		 * install counts as failed and contents_version is left unchanged. Otherwise the version
		 * is saved before loadConfig, because loadConfig reads the config only while
		 * contents_version is set; then every tab's web view is cleared, the tabs are rebuilt, tab
		 * 0 loads its top page and web.zip is deleted.
		 */
		private void downloadEnd(){
			_handler.post(new Runnable() {
				public void run() {
					File check = new File(_self.getFilesDir().toString() + "/contents/web/index.html");
					if(!check.exists()){
						showError();
			        	if ( _downloadDemoFirst ) {
			        		showDownloadError();
			        	}
						return;
					}

					AppUtil.saveString(_self, "contents_version", _version);
					
					loadConfig();
					
					int count = _tabHost.getTabWidget().getChildCount();
					if(count > 0){
						for(int i=0; i<count; i++ ){
							try {
								WebActivity wt = getTabActivity(i);
				        		wt.clearWebView();
							} catch (Exception e) {}
			           }
			        }
					initMain();
			        
			        WebActivity wt = getTabActivity(0);
			        if(wt != null){
		        		wt.loadTop();
				    	_sys.log("WebActivity loadTop 2");
			        }
			        
			        try{
						AppUtil.deleteRecursive(new File(_self.getFilesDir().toString() + "/contents/web.zip"));
					} catch (Exception e) {
						_sys.log( e.getMessage());
					}
				}
			 });
	    }
		
		/**
		 * Shows the generic could-not-get-contents dialog through showErrorDialog, so only one
		 * such dialog is shown at a time.
		 */
		private void showError(){

				showErrorDialog( getResources().getString(R.string.LabelError), getResources().getString(R.string.LabelUnabletogetthecontents) );
						
		}
		
		/**
		 * Downloads the zip to web.zip.tmp with progress, renames it to web.zip only when
		 * complete, then clears contents/web and unpacks into contents/. downloadFileSize comes
		 * from a HEAD request and sets the bar's maximum; downloadFileSizeCount counts the bytes
		 * written.
		 */
		private class DownloadTask extends AsyncTask<Integer, Integer, Integer> {
			String source = "";
			String target = "";
			long callbackId;
			Integer downloadFileSize = 0;
			Integer downloadFileSizeCount = 0;

			/**
			 * target is the final zip path; the partial file is always target plus .tmp.
			 */
			public DownloadTask(String url) {
				source = url;
				target = _self.getFilesDir().toString() + "/contents/web.zip";
			}
			@Override
			public void onPreExecute() {
			}
			/**
			 * Any leftover temp file is deleted and a new empty one created, so the append-mode
			 * stream below starts from zero bytes.
			 */
			@Override
			public Integer doInBackground(Integer... params) {
				File file = new File(target + ".tmp");
				if(file.exists()){
					try{
						file.delete();
					} catch (Exception e) {}
				}
				InputStream in = null;
				HttpURLConnection conn = null;
				FileOutputStream fos = null;
				
				downloadFileSize = 0;
				downloadFileSizeCount = 0;
				
				File outputFile = new File(target + ".tmp");
				try {
					outputFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				boolean success = false;
				boolean cancel = false;
				boolean completed = false;
				try {
					if ("" != null && "".length()>0) {
						final String user = "";
						final String password = "";
						Authenticator.setDefault(new Authenticator() {
							protected PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication(user, password.toCharArray());
							}
						});
					}

					// A HEAD request fetches the length for the progress bar; when it is not 200
					// the maximum stays 0.
					conn = (HttpURLConnection) new URL(source).openConnection();
					conn.setRequestMethod("HEAD");
					conn.connect();
					if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
						downloadFileSize = conn.getContentLength();
					}

					_handler.post(new Runnable() {
						public void run() {
							_progressBar.setMax(downloadFileSize);
					   }
					});
					try {
						 conn.disconnect();
					} catch (Exception e) {}

					// The data comes from a separate GET with 20-second connect and read timeouts;
					// both 200 and 206 are accepted.
					conn = (HttpURLConnection) new URL(source).openConnection();
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(20000);
					conn.setRequestMethod("GET");
					conn.connect();
					
					int response = conn.getResponseCode();
					if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
						in = conn.getInputStream();
						fos = new FileOutputStream(outputFile, true);
						byte[] buffer = new byte[4096];

						for (;;) {
							int readLen = in.read(buffer);
							if (readLen == -1) {
								break;
							}

							// 先頭をZIPのシグネチャにする
							if(downloadFileSizeCount < 1){
								buffer[0] = 80;
								buffer[1] = 75;
								buffer[2] = 3;
								buffer[3] = 4;
							}

							fos.write(buffer, 0, readLen);

							downloadFileSizeCount += readLen;
							publishProgress(downloadFileSizeCount);

							// abort() sets the cancelled state; the loop sees it after writing the
							// current chunk, and no error is shown.
							if ( isCancelled() ) {
								cancel = true;
								break;
							}
						}
						// 接続が途中で切れて長さが足りないファイルは展開しない
						success = conn.getContentLength() < 0 || downloadFileSizeCount == conn.getContentLength();
					}
					// completed means no exception was thrown; a non-200 response still completes,
					// with success false, and is handled by the else branch below.
					completed = true;
				} catch (MalformedURLException e) {
					_sys.log(e.toString());
				} catch (ProtocolException e) {
					_sys.log(e.toString());
				} catch (SocketException e) {
					_sys.log(e.toString());
				} catch (IOException e) {
					// 途中で切れたファイルは展開しない
					_sys.log(e.toString());
				} finally {
					try {fos.close();} catch (Exception e) {}
					try { in.close();} catch (Exception e) {}
					try {conn.disconnect();} catch (Exception e) {}
					// After an exception the partial file is deleted and the error is reported;
					// the retry panel appears only when no content is installed.
					if (!completed) {
						try {
							outputFile.delete();
						}catch(Exception e){}
						stopProgress();
						showError();
						String ct_version = AppUtil.loadString(_self, "contents_version");
				        if(ct_version == null || !(ct_version.length() >= 1)){
				        	showDownloadError();
				        }
					}
				}
				if (!completed) {
					return 0;
				}
				
				// The file is used only when the byte count matches the reported length, or the
				// length is unknown; for example, 1000 of 1000 bytes is used, while 800 of 1000 is
				// deleted.
				if (success && !cancel) {
					outputFile.renameTo(new File(target));
					
					InputStream is = null;
					try {
						is = new FileInputStream(_self.getFilesDir().toString() + "/contents/web.zip");
						_sys.log(">>>available:"+is.available());
					} catch (Exception e) {
						_sys.log(e.getMessage());
					}
			
					ZipInputStream zis = new ZipInputStream(is);
					try {
						byte[] buffer = new byte[1024];
						// The old contents/web folder is removed before unpacking, so files
						// dropped from the new content do not remain.
						if (zis != null) {
							try {
								File outdir = new File(_self.getFilesDir().toString() + "/contents/web/");
								AppUtil.deleteRecursive(outdir);
							} catch (Exception e) {
								_sys.log( e.getMessage());
							}
						}
						while (true) {
							ZipEntry ze = zis.getNextEntry();
							if(ze == null) {
								break;
							}
							// Entry names are resolved under contents/, and downloadEnd then
							// requires contents/web/index.html, so the archive's files must sit
							// under web/; entries resolving outside contents/ are skipped.
							String filename = _self.getFilesDir().toString() + "/contents/" + ze.getName();
							if (!isInsideFolder(new File(_self.getFilesDir().toString() + "/contents/"), new File(filename))) {
								zis.closeEntry();
								continue;
							}
							if (ze.isDirectory()) {
								File entryFile = new File(filename);
								if (!entryFile.exists()) {
									entryFile.mkdirs();
								}
								zis.closeEntry();
							} else {
								File entryFile = new File(filename);
								File fileDir = entryFile.getParentFile();
								if (!fileDir.exists()) {
									fileDir.mkdirs();
								}
								BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile));
								try {
									while (true) {
										int len = zis.read(buffer);
										if (len == -1) {
											break;
										}
										bos.write(buffer, 0, len);
									}
									zis.closeEntry();
								} finally {
									bos.close();
								}
							}
						}
					} catch (FileNotFoundException e) {
						_sys.log(e.getMessage());
					} catch (IOException e) {
						_sys.log(e.getMessage());
					} finally {
						try {zis.close();} catch (Exception e) {}
					}

					stopProgress();
					downloadEnd();
				} else {
					try {
						outputFile.delete();
					}catch(Exception e){}

					stopProgress();
					if (!cancel) {
						showError();
						String ct_version = AppUtil.loadString(_self, "contents_version");
				        if(ct_version == null || !(ct_version.length() >= 1)){
				        	showDownloadError();
				        }
					}
				}
				return 0;
			}
			/**
			 * Sets the bar to the running byte count held in the field; the bar's maximum is the
			 * HEAD length.
			 */
			@Override
			protected void onProgressUpdate(Integer... progress) {
				int fileSize = downloadFileSize;
				final long loaded = downloadFileSizeCount;
				
				_handler.post(new Runnable() {
					public void run() {
						_progressBar.setProgress((int)loaded);
				   }
				});
			}
			
			@Override
			public void onPostExecute(Integer result) {
			}

			/**
			 * cancel(false) does not interrupt the thread, so the loop ends at its next
			 * isCancelled check and deletes the partial file.
			 */
			public boolean abort() {
				cancel(false);
				return true;
			}
		}
	}

	/**
	 * Shows the retry panel in front of every other child of the root layout; it is posted so
	 * worker threads can call it.
	 */
	public void showDownloadError() {
		_handler.post(new Runnable() {
			public void run() {
				_downloadErrorBase.setVisibility(View.VISIBLE);
				_rootLayout.bringChildToFront(_downloadErrorBase);
		   }
		});
	}
	/**
	 * Covers the screen with the given image, and the touch listener consumes every touch so pages
	 * underneath cannot be tapped until hidePfSplash removes it.
	 */
	public void showPfSplash(Bitmap bitmap) {
		try {
			_imgPfSplash = new ImageView(MainActivity.this);
			_imgPfSplash.setImageBitmap(bitmap);
			_imgPfSplash.setScaleType(ScaleType.CENTER_CROP);
			_imgPfSplash.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			    	return true;
			    }
			});
			_rootLayout.addView(_imgPfSplash, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		} catch (Exception e) {}
	}
	/**
	 * Removes the full-screen image added by showPfSplash; errors are swallowed.
	 */
	public void hidePfSplash() {
		try {
			_rootLayout.removeView(_imgPfSplash);
			_imgPfSplash = null;
		} catch (Exception e) {}
	}

	/**
	 * Takes a 1-based tab index. A count of 0 or less hides the badge, and counts above 99 show
	 * 99, so setBadge(2, 150) shows 99 on the second tab; an out-of-range index is caught and
	 * logged.
	 */
	public void setBadge(int index,int badge){
		_sys.log(">>setBadge " + index + ", " + badge);

		try {
			ImageView iv = _tabBadgeBgArr.get(index-1);
			TextView tv = _tabBadgeNumArr.get(index-1);

			if (badge <= 0) {
				iv.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			} else {
				if(badge > 99){badge =99;}
				iv.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
				
				tv.setText("" + badge);
			}
		} catch (Exception e) {
	    	_sys.log(e.toString());
		}
	}
	
	/**
	 * Error codes for purchase callbacks; the JavaScript strings in this class write the same
	 * numbers as literals: 0 unknown, 4 canceled, 5 already owned, 6 not owned.
	 */
	private class PurchaseError {
		public static final int UNKNOWN_ERROR = 0;
		public static final int INVALID_ARGUMENT = 1;
		public static final int BUSY = 2;
		public static final int NOT_SUPPORTED = 3;
		public static final int CANCELED = 4;
		public static final int ALREADY_OWNED = 5;
		public static final int NOT_OWNED = 6;
	}

	/**
	 * Return values of loadSE and loadBGM; 0, returned on success, is not among them.
	 */
	private class GameSoundError {
		public static final int UNKNOWN_ERROR = 4;
		public static final int INVALID_DATA = 1;
		public static final int NOW_LOADING = 3;
		public static final int ILLEGAL_TRACK = 2;
	}

	/**
	 * Runs one billing operation off the UI thread. method selects getProducts, makePurchase,
	 * finishPurchase or restorePurchase, and every branch answers the calling page with an
	 * applican.purchase success or error JavaScript call; unknown methods send nothing.
	 */
	public class PurchaseThread extends Thread {
		String method;
		WebActivity web;
		JSONObject options;
		int callbackId;
		
		public PurchaseThread(String method, JSONObject options, int callbackId, WebActivity web) {
			this.method = method;
			this.options = options;
			this.callbackId = callbackId;
			this.web = web;
		}
		/**
		 * Every branch catches all exceptions, including an unbound billing service, and reports
		 * them as code 0 with the escaped exception text.
		 */
		public void run() {
			_sys.log(">>>>>"+method);

			if (this.method.equals("getProducts")) {
				try {
					JSONArray productIds = this.options.getJSONArray("productIds");
					String productType = this.options.getString("productType");
					ArrayList<String> skuList = new ArrayList<String>();

					int len = productIds.length();
					for (int i=0; i<len; i++) {
						String productId = productIds.getString(i);
						skuList.add(productId);
					}

					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

					// Billing API version 3 is used throughout; a non-zero response still reports
					// success, with an empty product list.
					Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
						productType, querySkus);

					int response = skuDetails.getInt("RESPONSE_CODE");
					JSONArray resData = new JSONArray();
					if (response == 0) {
						ArrayList<String> responseList
							= skuDetails.getStringArrayList("DETAILS_LIST");

						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							String productId = object.getString("productId");
							String price = object.getString("price");
							String name = object.getString("title");
							String description = object.getString("description");
							_sys.log("productId "+productId+", price "+price+">>"+object.toString());

							JSONObject pObj = new JSONObject();

							pObj.put("productId", productId);
							pObj.put("price", price);
							pObj.put("name", name);
							pObj.put("description", description);
							pObj.put("os", "android");

							resData.put(pObj);
						}
					}

					String jsStr = "javascript:applican.purchase._getProductsSuccess("+resData.toString()+");";
					web.sendResponse(jsStr);

					return;
				}catch(Exception e){
					_sys.log(e.toString());
					
					String jsStr = "javascript:applican.purchase._getProductsError({code:0,message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(jsStr);
					
					return;
				}
			}else if (this.method.equals("makePurchase")) {
				try{
					String productId = this.options.getString("productId");
					String productType = this.options.getString("productType");

					// A zero response launches the purchase UI; the outcome arrives in
					// onActivityResult under REQUEST_CODE_PURCHASE and is sent to the page saved
					// in _purchaseCallWeb.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
						productId, productType, "developerPayload");

					int response = buyIntentBundle.getInt("RESPONSE_CODE");

					if (response == 0) {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						_purchaseCallWeb = web;
						
						startIntentSenderForResult(
							pendingIntent.getIntentSender(),
							REQUEST_CODE_PURCHASE, new Intent(),
							Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0)
						);

						return;
					}
				
					String errorMessage = null;
					// Response 7 maps to code 5 ALREADY_OWNED; others map to named messages with
					// code 0, such as 4 to ITEM_UNAVAILABLE, or to "CODE:n" when unnamed, such as
					// "CODE:2".
					if ( response == 7 ) {
						String jsStr = "javascript:applican.purchase._makePurchaseError({code:5,message:'ALREADY_OWNED'});";
						web.sendResponse(jsStr);
						
						return;
					} else {
						errorMessage = "CODE:" + response;
						if ( response == 3 ) {
							errorMessage = "UNAVAILABLE";
						} else if ( response == 4 ) {
							errorMessage = "ITEM_UNAVAILABLE";
						} else if ( response == 5 ) {
							errorMessage = "DEVELOPER_ERROR";
						} else if ( response == 6 ) {
							errorMessage = "ERROR";
						} else if ( response == 8 ) {
							errorMessage = "ITEM_NOT_OWNED";
						}

						String jsStr = "javascript:applican.purchase._makePurchaseError({code:0,message:'"+errorMessage+"'});";
						web.sendResponse(jsStr);
						
						return;
					}
				}catch(Exception e){
					_sys.log(e.toString());
					
					String jsStr = "javascript:applican.purchase._makePurchaseError({code:0,message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(jsStr);
					
					return;
				}
			} else if ( this.method.equals("finishPurchase") ) {
				try{
					// Consumes the purchase with the token cached for this id; on success the
					// mapping is removed, and response 8 maps to code 6 NOT_OWNED.
					String purchaseId = this.options.getString("purchaseId");
					String purchaseToken = _purchaseTokenMap.get(purchaseId);
					
					int response = mService.consumePurchase(3, getPackageName(), purchaseToken);

					String jsStr = "";
					
					if ( response==0 ) {
						_purchaseTokenMap.remove( purchaseId );
						jsStr = "javascript:applican.purchase._finishPurchaseSuccess('"+purchaseId+"');";
						web.sendResponse(jsStr);
					} else if(response == 8) {
						jsStr = "javascript:applican.purchase._finishPurchaseError({code:6,message:'NOT_OWNED'});";
						web.sendResponse(jsStr);
					} else {
						jsStr = "javascript:applican.purchase._finishPurchaseError({code:0,message:'CODE:"+response+"'});";
						web.sendResponse(jsStr);
					}
					
					return;
				}catch(Exception e){
					_sys.log(e.toString());
					
					String jsStr = "javascript:applican.purchase._finishPurchaseError({code:0,message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(jsStr);
					
					return;
				}
			} else if ( this.method.equals("restorePurchase") ) {
				try{
					String productType = this.options.getString("productType");

					Bundle getPurchaseItemsBundle = mService.getPurchases(3, getPackageName(), productType, null);

					int response = getPurchaseItemsBundle.getInt("RESPONSE_CODE");
					_sys.log("response>>"+response);
					
					JSONArray resData = new JSONArray();


					if ( response == 0 ) {
					   ArrayList<String> ownedSkus =
					      getPurchaseItemsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					   ArrayList<String>  purchaseDataList =
					      getPurchaseItemsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					   ArrayList<String>  signatureList =
					      getPurchaseItemsBundle.getStringArrayList("INAPP_DATA_SIGNATURE");

					   // The three lists are read in parallel by index; each owned item becomes a
					   // restore entry, and its token is cached so finishPurchase can consume it
					   // later.
					   for (int i = 0; i < ownedSkus.size(); ++i) {
					      String purchaseData = "";
						  if(purchaseDataList != null){ 
							  purchaseData = purchaseDataList.get(i);
						  }
						  String signature = "";
						  if(signatureList != null){
							  signature = signatureList.get(i);
						  }
					      String sku = ownedSkus.get(i);

						  JSONObject pd = new JSONObject(purchaseData);
						  _sys.log(">>"+sku+", "+signature+", "+purchaseData);
						  String orderId = pd.getString("orderId");
						  String purchaseToken = pd.getString("purchaseToken");

						  JSONObject resObj = new JSONObject();
						  
						  resObj.put("productId", pd.getString("productId"));
						  resObj.put("isRestore", true);
						  resObj.put("purchaseId", orderId);
						  resObj.put("receipt", purchaseToken);
						  resObj.put("os", "android");

						  resData.put(resObj);
						  _purchaseTokenMap.put(orderId, purchaseToken);
					   }
					}

					String jsStr = "javascript:applican.purchase._restorePurchaseSuccess("+resData.toString()+");";
					web.sendResponse(jsStr);
					
					return;
				}catch(Exception e){
					_sys.log(e.toString());
					
					String jsStr = "javascript:applican.purchase._restorePurchaseError({code:0,message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(jsStr);
					
					return;
				}
			}
		}
	}

	/**
	 * Loads sound effects into the shared pool, creating it on first use with 12 streams on the
	 * music stream. Each entry's track (0 to 11) replaces the sample already in that slot. A
	 * relative src is resolved against the page URL, and for a file: page the scheme is stripped
	 * to leave a filesystem path. The method then blocks the calling thread, polling every 50 ms
	 * for up to 2000 rounds, about 100 seconds, until all loads finish or one fails.
	 */
	public int loadSE(JSONArray tracks, URL pageUrl){
		if(_seSoundPool == null){
			_seSoundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
            _seSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                	if(status == 0){
                		_sys.log("LoadComplete " + sampleId + "," + status);
                	}else{
                		_sys.log("LoadError " + sampleId + "," + status);
                		_seLoadError++;
                	}
                	_seLoadCount--;
                }
            });
            
		}
		if(_seTrack == null){
			_seTrack = new HashMap<String, Integer>();
		}
		
		int len = tracks.length();
		// The counter is set before any load starts, because the listener decrements it as each
		// sample completes.
		_seLoadCount = len;
		_seLoadError = 0;
		for(int i = 0; i < len; i++){
    		try {
				JSONObject jObj = tracks.getJSONObject(i);
				int track = jObj.getInt("track");
	    		String key = "track" + track;
				if(track < 0 || track > 11){
					return GameSoundError.ILLEGAL_TRACK;
				}
				try {
        			Integer sp = _seTrack.get(key);
        			if(sp != null){
        				_seSoundPool.unload(sp);
            			_seTrack.remove(key);
        			}
				} catch (Exception e) {}
				String src = jObj.getString("src");
	        	if(!src.startsWith("http")){
					URL url = new URL(pageUrl, src);
					src = url.toString();
	        	}
	        	if(src.startsWith("file:")) {
	        		src = src.replaceAll("file://", "").replaceAll("file:", "");
	        	}
	      		int sp = _seSoundPool.load(src, 1);
    			_seTrack.put(key, sp);
    			// Volume resets to full and the stream id to -1, so stop or setVolume before a
    			// play targets no stream.
    			_seVolume[track] = 1.0f;
    			_seStreamId[track] = -1;
			} catch (Exception e) {
	        	_sys.log(e.toString());
	        	return GameSoundError.INVALID_DATA;
			}
		}
		
		// 読み込み完了を待つ
		for(int i = 0; i < 2000; i++){
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
			if(_seLoadError > 0) {
				return GameSoundError.INVALID_DATA;
			}
			if(_seLoadCount <= 0){
				break;
			}
		}
		
		if(_seLoadError > 0){
			return GameSoundError.INVALID_DATA;
		}
		return 0;
	}
	
	/**
	 * Loads background music into tracks 0 to 3, releasing any player already in the slot. A
	 * relative src becomes a local file opened by file descriptor, while an http src is given to
	 * the player directly, and prepare() blocks until the player is ready. On failure that player
	 * is released and INVALID_DATA returned, while tracks loaded earlier in the same array stay
	 * loaded.
	 */
	public int loadBGM(JSONArray tracks, URL pageUrl){
		if(_bgmTrack == null){
			_bgmTrack = new HashMap<String, MediaPlayer>();
		}
		int len = tracks.length();
		for(int i = 0; i < len; i++){
    		try {
				JSONObject jObj = tracks.getJSONObject(i);
				int track = jObj.getInt("track");
	    		String key = "track" + track;
				if(track < 0 || track > 3){
					return GameSoundError.ILLEGAL_TRACK;
				}
				String path = "";
				try {
					MediaPlayer mp = _bgmTrack.get(key);
					if(mp != null){
						mp.stop();
						mp.reset();
		            	mp.release();
		            	_bgmTrack.remove(key);
					}
				} catch (Exception e) {}
				String src = jObj.getString("src");
	        	if(!src.startsWith("http")){
					URL url = new URL(pageUrl, src);
					src = url.toString();
					// path is set only for relative sources and is used below to open the file.
					path = url.getPath();
	        	}
	        	_sys.log(src);
	            MediaPlayer mp = new MediaPlayer();
	            try {
	            	if(!src.startsWith("http")){
	            		try (FileInputStream in = new FileInputStream(new File(path))) {
	            			mp.setDataSource(in.getFD());
	            		}
	            	}else{
	            		mp.setDataSource(src);
	            	}
  					mp.prepare();
	            } catch (Exception e) {
	            	// 読み込めなかったプレーヤーは解放する
	            	mp.release();
	            	throw e;
	            }
  				if(mp != null){
      				_bgmTrack.put(key, mp);
  				}else{
  					return GameSoundError.INVALID_DATA;
  				}
			} catch (Exception e) {
	        	_sys.log(e.toString());
				return GameSoundError.INVALID_DATA;
			}
		}
		return 0;
	}

	/**
	 * Runs one game-sound command from a page. Volumes arrive as integers from 0 to 100 and are
	 * divided by 100, so 50 becomes 0.5. stopBGM pauses and rewinds rather than stopping, so the
	 * player can start again without another prepare. Unknown tracks or a missing pool or map
	 * throw and are only logged.
	 */
	public void gameSoundFunc(String method, JSONObject options){
		try {
			if(method.equals("playBGM")){
				String key = "track" + options.getInt("track");
				boolean loop = options.getBoolean("loop");
        		MediaPlayer mp = _bgmTrack.get(key);
        		if(mp != null){
        			mp.setLooping(loop);
            		mp.start();
        		}
			}else if(method.equals("stopBGM")){
				String key = "track" + options.getInt("track");
        		MediaPlayer mp = _bgmTrack.get(key);
        		if(mp != null){ 
            		if(mp.isPlaying()){
            			mp.pause(); 
            		}
            		mp.seekTo(0);
        		}
			}else if(method.equals("pauseBGM")){
				String key = "track" + options.getInt("track");
        		MediaPlayer mp = _bgmTrack.get(key);
        		if(mp != null){ 
        		    if(mp.isPlaying()){
        		    	mp.pause();
        		    }  
        		} 
			}else if(method.equals("setBGMVolume")){
				String key = "track" + options.getInt("track");
				float volume = options.getInt("volume");
				volume /= 100;
        		MediaPlayer mp = _bgmTrack.get(key);
        		if(mp != null){ 
            		mp.setVolume(volume, volume);  
        		} 
			}else if(method.equals("stopAllBGM")){
			    Iterator<String> keys = _bgmTrack.keySet().iterator(); 
			    while(keys.hasNext()) {
			    	try {
			    		String key = keys.next();
		        		MediaPlayer mp = _bgmTrack.get(key);
		        		if(mp != null){ 
		            		if(mp.isPlaying()){
		            			mp.pause(); 
		            		}
		            		mp.seekTo(0);
		        		} 
					} catch (Exception e) {}
			    }
			    // Clearing the paused flags keeps onResume from restarting music the page has
			    // stopped.
			    for(int i = 0; i < 4; i++){
			    	_bgmPaused[i] = false;
			    }
			}else if(method.equals("releaseAllBGM")){
			    Iterator<String> keys = _bgmTrack.keySet().iterator(); 
			    while(keys.hasNext()) {
			    	try {
			    		String key = keys.next();
		        		MediaPlayer mp = _bgmTrack.get(key);
		        		if(mp != null){ 
		            		if(mp.isPlaying()){
		            			mp.stop(); 
		            		}
		            		mp.reset();
			            	mp.release();
		        		} 
					} catch (Exception e) {
						_sys.log(e.toString());
					}
		    	}
			    _bgmTrack.clear();
			    for(int i = 0; i < 4; i++){
			    	_bgmPaused[i] = false;
			    }
			}else if(method.equals("playSE")){
				int track = options.getInt("track");
				String key = "track" + track;
        		Integer sp = _seTrack.get(key);
        		if(sp != null){
        			// Plays once (loop 0) at normal rate, and keeps the newest stream id so stopSE
        			// and setSEVolume act on that stream.
        			_seStreamId[track] = _seSoundPool.play(sp, _seVolume[track], _seVolume[track], 0, 0, 1);
        		}
			}else if(method.equals("stopSE")){
				int track = options.getInt("track");
				String key = "track" + track;
        		Integer sp = _seTrack.get(key);
        		if(sp != null){
        			_seSoundPool.stop(_seStreamId[track]);
        		}
			}else if(method.equals("setSEVolume")){
				int track = options.getInt("track");
				String key = "track" + track;
				float volume = options.getInt("volume");
				volume /= 100;
				// The volume is stored even when no sample is loaded, so the next playSE on this
				// track uses it.
				_seVolume[track] = volume;
        		Integer sp = _seTrack.get(key);
        		if(sp != null){
        			_seSoundPool.setVolume(_seStreamId[track], volume, volume);
        		}
			}else if(method.equals("stopAllSE")){
				for(int streamId : _seStreamId){
        			_seSoundPool.stop(streamId);
				}
			}else if(method.equals("releaseAllSE")){
				// Stops every stream, unloads all samples and releases the pool; the next loadSE
				// creates a new pool.
				for(int streamId : _seStreamId){
        			_seSoundPool.stop(streamId);
				}
			    Iterator<String> keys = _seTrack.keySet().iterator(); 
			    while(keys.hasNext()) {
			    	try {
			    		String key = keys.next();
			    		Integer sp = _seTrack.get(key);
		        		if(sp != null){ 
		            		_seSoundPool.unload(sp);
		        		} 
					} catch (Exception e) {}
				}
			    _seTrack.clear();
				_seSoundPool.release();
				_seSoundPool = null;
			}
		} catch (Exception e) {
        	_sys.log(e.toString());
		}
	}

	/**
	 * Passes the id to the currently shown tab's WebActivity.
	 */
	public void receivedPopinfoId( String popinfoId ) {
		WebActivity wt = (WebActivity) getCurrentActivity();
		if ( wt!=null ) {
			wt.receivedPopinfoId( popinfoId );
		}
	}

	/**
	 * Each request gets its own thread, so a slow billing call does not block the caller.
	 */
	public void purchaseExec(String method, JSONObject options, int callbackId, WebActivity web){
		new PurchaseThread(method, options, callbackId, web).start();
	}
	

	/**
	 * Stashed for cameraSaveToPhotoAlbumPermissionResult, which clears it after saving.
	 */
	public void setTempParams(String params) {
		tempParams = params;
	}

	/**
	 * Stashed for the recording permission result (request code 1002), together with the options
	 * from setTempOptions.
	 */
	public void setTempCallbackId(int callbackId) {
		tempCallbackId = callbackId;
	}

	public void setTempOptions(JSONObject options){
		tempOptions = options;
	}

	/**
	 * Tabs are tagged "0" to tabCount - 1, so idx is zero-based here.
	 */
	public void tabSelect(int idx){
		_tabHost.setCurrentTabByTag( "" + idx );
	}

	public void openTab(int idx, String url) {
		openTab(idx, url, false);
	}

	/**
	 * idx is 1-based and works only in tab mode; with force set, the tab is only selected.
	 * Otherwise the URL is skipped when its '?' comes directly after its last '/', so "dir/?x"
	 * (lastIndex 3, paramIndex 4) is skipped, while "next.html" (both -1) opens in that tab.
	 */
	public void openTab(int idx, String url, boolean force) {
		try{

			if (Conf.APP_MODE.equals("tab") && idx >= 1 && idx <= Conf.tabCount) {

				int carrentTabIndex = idx - 1;
				
				tabSelect( carrentTabIndex );

				if(force) {
					return;
				}

		        int lastIndex = url.lastIndexOf("/");
		        int paramIndex = url.indexOf("?");
		        
		        if (paramIndex != 0) {
		            if (lastIndex + 1 == paramIndex) {
			            return;
		            }
					WebActivity wt = getTabActivity(carrentTabIndex);
					wt.openUrl(url);
		        }
			}
		} catch (Exception e) {}

	}
	
	/**
	 * Uploads the nttrwifi log table and reports the result to the page. The saved isSendLog value
	 * acts as a busy flag: while it is YES, a new request reports success at once without sending,
	 * and it is set back to NO when a send ends.
	 */
	class NttrWifiSendLogThread extends Thread {
		WebActivity web;
		public NttrWifiSendLogThread(WebActivity web){
			this.web = web;
		}
		public void run() {
			boolean result = false;
			String isSendLog = AppUtil.loadString(_self, "isSendLog");
			if(isSendLog != null && isSendLog.length() > 0 && isSendLog.equals("YES")){
				result = true;
			}

			if(result) {
				if(web != null){
					String jsStr = "javascript:applican.nttrwifi._sendLogSuccess();";
					web.sendResponse(jsStr);
				}
				return;
			}

			AppUtil.saveString(_self, "isSendLog", "YES");
			String errorMessage = null;
			JSONArray jArr = new JSONArray();
			SQLiteDatabase db = null;
			try {
				// Opens the nttrwifi database at version 1 and reads every log row in id order.
				db = new DatabaseHelper(_sys.main, "nttrwifi", 1).getWritableDatabase();
				int lastId = 0;

				Cursor c = db.rawQuery("select * from log order by id".toString(), null);
    			c.moveToFirst();

    			int count = c.getCount();
	            for (int j = 0 ; j < count; j++) {
	            	JSONObject jObj = null;
	            	String[] colNames = c.getColumnNames();
	                jObj = new JSONObject();
	                for (int i=0; i<colNames.length; i++) {
	                	// The id column is kept as an integer and every other column as a string.
	                	if(colNames[i].equals("id")){
	                		jObj.put(colNames[i], c.getInt(i));
	                	}else{
	                		jObj.put(colNames[i], c.getString(i));
	                	}
	                }
	    			jArr.put(jObj);

	            	try {
	            		lastId = jObj.getInt("id");
					} catch (Exception e) {}

	                c.moveToNext();
	            }
	            c.close();

	            _sys.log(jArr.toString());
	            _sys.log("lastId " + lastId);
				if(jArr != null && jArr.length() > 0){
					_sys.log(Conf.NTTRWIFI_LOG_SERVER);
					HttpPost request = new HttpPost(Conf.NTTRWIFI_LOG_SERVER);
					request.setEntity(new StringEntity(jArr.toString()));
					_sys.log(jArr.toString());
				    DefaultHttpClient httpClient = new DefaultHttpClient();
				    // ログサーバーが応答しなくても送信中のままにならないようにする
				    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
				    HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
				    HttpResponse httpResponse =  httpClient.execute(request);
				    int status = httpResponse.getStatusLine().getStatusCode();
				    String response = null;
					try {
						response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();
					} catch (Exception e) {}
					
					_sys.log(status + ", " + response);
					if(response != null && response.equals("OK")) {
						// Only rows up to the last id read are deleted, so rows added during the
						// upload stay; for example, rows 3, 4 and 7 give lastId 7 and delete ids
						// up to 7.
						db.execSQL("delete from log where id<=" + lastId);
						result = true;
					} else {
						errorMessage = response;
					}
				} else {
					// 送信するログがない場合は成功とする
					result = true;
				}
			}catch(Exception e){
				_sys.log(e.toString());
				errorMessage = e.toString();
			}finally{
				try {db.close();} catch (Exception e) {}
			}

			if(web != null){
				String jsStr = null;
				if(result){
					jsStr = "javascript:applican.nttrwifi._sendLogSuccess();";
				}else{
					jsStr = "javascript:applican.nttrwifi._sendLogError({code:'UNKNOWN_ERROR', message:'"+(errorMessage != null ? WebActivity.esc(errorMessage) : "UNKNOWN_ERROR")+"'});";
				}
				web.sendResponse(jsStr);
			}

			// Cleared whether the send succeeded or failed, so the next request tries again.
			AppUtil.saveString(_self, "isSendLog", "NO");
			
		}
	}
	
	/**
	 * Runs the log upload on its own thread; the result reaches the page as a JavaScript callback.
	 */
	public void nttrWifiSendLog(WebActivity web){
		new NttrWifiSendLogThread(web).start();
	}
}
