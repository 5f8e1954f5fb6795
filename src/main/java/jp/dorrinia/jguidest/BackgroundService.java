/*
 * Runs as a sticky background service that, every 15 seconds on a Timer thread, reloads settings
 * from an XML config file and looks for a configured Wi-Fi SSID, first as the connected network
 * and then among the scan results. When one is found but a test HTTP GET does not succeed, it
 * posts a full-screen overlay popup to the handler's thread offering to open an authentication
 * page. Shared preferences carry state between ticks and between the popup's buttons: the last
 * decline time, a per-day display count for one SSID, and foreground flags. After the popup logic,
 * each tick may start a thread that posts all rows of a local log table as JSON to a configured
 * server and deletes them on an "OK" reply. onCreate must run before the first tick because the
 * tick uses the handler and application context it sets.
 */
package jp.dorrinia.jguidest;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.seltazo.html5app.DatabaseHelper;
import jp.common.util.AppUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class BackgroundService extends Service {
	/**
	 * Created once in onStartCommand and cancelled in onDestroy; non-null means the periodic check
	 * is already scheduled.
	 */
	private Timer timer = null;		// Serviceが動いてるかどうかのTimer
	/**
	 * Root view of the overlay currently attached to the WindowManager, or null; the button
	 * handlers and onDestroy remove it and clear the field.
	 */
	private LinearLayout popupLayout = null;		// 通知ポップアップレイアウト
	/**
	 * Set on the Timer thread right after the popup is posted and cleared by either button on the
	 * handler's thread, hence volatile; while true, no further popup is posted.
	 */
	private volatile boolean popupShown = false;		// ポップアップを表示しているかどうか

	/**
	 * Created in onCreate, so posted Runnables run on the thread that created the service, where
	 * the overlay views are built.
	 */
	Handler handler;								// ハンドラ
	Context appApplicationContext = null;	// アプリケーションコンテキスト

	/**
	 * Reset at the start of each check; true when either the connected SSID or any scanned SSID
	 * equals an entry of the configured list.
	 */
	boolean ssidMatched = false;				// SSIDが一致しているかどうか
	boolean currentSSIDListed = false;			// 現在のSSIDがリストにあるかどうか
	/**
	 * Counts send failures across SendLogThread runs; reaching 3 resets it and pushes the last
	 * send time forward.
	 */
	int sendBackGroundFailCount = 0;			// 過去の送信失敗回数
	/**
	 * Parsed from the dospot_cnt preference, stored as yyyyMMdd|N; only a count dated today is
	 * kept, otherwise it stays 0.
	 */
	int dospotCount = 0;		// 一日当たりの表示カウント
	String today = "";			// 本日日付

	// 読み込まれるコンフィグ結果
	private String wifiLogServer = "";				// 接続ログsendサーバ
	/**
	 * Default of 3600 seconds applies until loadConfig reads NTTRWIFI_LOG_AUTO_SEND_INTERVAL.
	 */
	private int wifiLogAutoSendInterval = 60 * 60;	// ログ自動送信間隔(秒)
	/**
	 * Minimum seconds between the last declined popup and the next one; default 3600.
	 */
	private int wifiPopupShowInterval = 60 * 60;	// ポップアップ表示間隔(秒)
	/**
	 * Comma-separated; split in checkWifiAndNotify, compared untrimmed against the connected SSID
	 * and trimmed against scanned SSIDs.
	 */
	private String wifiSSIDList = "";				// SSIDリスト
	private String wifiAuthPage = "";				// 認証ページURL
	private String wifiSSIDDospot = "";				// DoSpot用SSID
	private String wifiSSIDFukuokaCityWifi = "";	// 福岡市Wi-Fi用SSID
	/**
	 * Only replaced by a non-empty configured value, so the connectivity check always has a URL.
	 */
	private String wifiCheckURL = "http://www.goo.ne.jp/";		// Wi-Fiチェック用URL

	/**
	 * Captures the application context and a handler bound to the creating thread before
	 * onStartCommand can schedule the timer.
	 */
	@Override
	public void onCreate() {
		// アプリケーションコンテキスト
		appApplicationContext = getApplicationContext();
		// ハンドラ
		handler = new Handler();
	}

	/**
	 * Detaches the overlay and stops the timer; each step swallows its own exceptions, so a view
	 * that is already gone does not stop the timer from being cancelled.
	 */
	@Override
	public void onDestroy() {
		// 表示中のポップアップを消す
		if(popupLayout!=null)
		{
			try
			{
				((WindowManager)appApplicationContext.getSystemService(Context.WINDOW_SERVICE)).removeView(popupLayout);
				popupLayout = null;
			}
			catch(Exception e){}
		}
		// タイマストップ
		if(timer!=null)
		{
			try
			{
				timer.cancel();
				timer = null;
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// スタートコマンドでタイマを開始
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 15秒に一回バックグラウンドでチェック
		if(timer==null)
		{
			// Only the first start creates the timer, so repeated startService calls do not stack
			// schedules; the first check runs after 3 s, then every 15 s on the Timer's own
			// thread.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkWifiAndNotify();
				}
			}, 3000, 15000);
		}

		// START_STICKY asks the system to recreate the service after it is killed, and the new
		// instance schedules a fresh timer.
		return START_STICKY;
	}

	// サービスを開始
	public void start(Context context) {
		// Starts the service by this object's runtime class, so the method needs an instance to
		// call it on.
		context.startService(new Intent(context, this.getClass()));
	}

	// 通知しなきゃならんかチェック
	private void checkWifiAndNotify()
	{
		try
		{
			// These flags are fields, so they are cleared here to keep a previous tick's match
			// from carrying over.
			ssidMatched = false;
			currentSSIDListed = false;
			String hitSSID = "";
			
			// コンフィグロード
			loadConfig();
			
			// バックグラウンドでのWi-Fiチェックが許可されているかどうか
			String canLogSend = AppUtil.pref(this, "nttrwifiBackground");	
			boolean canLogSendB = false;
			// The setting defaults to enabled: null, empty or "YES" all allow the check, and only
			// some other stored value disables it.
			if(canLogSend==null || canLogSend.length()==0 || (canLogSend!=null && canLogSend.equals("YES"))) {
				canLogSendB=true;
			}
			
			// 現在時刻取得
			int nowTimestamp = (int)(System.currentTimeMillis() / 1000);
			
			// 最終通知日取得(初期化)
			int lastNotificationTS = 0;
			// Seconds since the epoch stored as text; an absent or unparsable value leaves 0, so
			// the popup interval counts as already elapsed.
			String tmpLastNotification = AppUtil.pref(this, "lastNotification");
			if(tmpLastNotification!=null && tmpLastNotification.length()>0) {
				try{lastNotificationTS = Integer.parseInt(tmpLastNotification);}catch(Exception e){}
			}

			// バックグラウンドでのWi-Fiチェックが許可されているなら、
			if(canLogSendB==true) {

				// SSIDのリストチェック
				String[] ssidArray = null;
				if(wifiSSIDList==null || wifiSSIDList.length()==0)
				{
				}
				else
				{
					// An empty list leaves ssidArray null, which skips both searches below.
					ssidArray = wifiSSIDList.split(",");
					logDebug("[Debug]", wifiSSIDList+", "+ssidArray.length);
				}
				
				// 現在のSSID取得
				String currentSSID = null;
				try
				{
					WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED)
					{
						currentSSID = wifiManager.getConnectionInfo().getSSID();
						// getSSID may wrap the name in double quotes, so "\"Cafe\"" becomes Cafe
						// and can equal a list entry.
						if(currentSSID!=null && currentSSID.startsWith("\"") && currentSSID.endsWith("\""))
						{
							currentSSID = currentSSID.substring(1, currentSSID.length()-1);
						}
					}
				}
				catch(Exception e)
				{
					logDebug("[Debug]", e.toString());
				}
				logDebug("[Debug]", "currentSSID " + currentSSID);

				//// 現在見えてるSSIDリストを取得 ////
				String[] scanResultSSIDs = null;
				try
				{
					WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED)
					{
						List<ScanResult> scanResultList = wifiManager.getScanResults();
						scanResultSSIDs = new String[scanResultList.size()];
						for(int i=0; i<scanResultList.size(); i++)
						{
							String tmpSSID = scanResultList.get(i).SSID;
							// Scanned names get the same quote stripping as the connected SSID.
							if(tmpSSID!=null && tmpSSID.startsWith("\"") && tmpSSID.endsWith("\""))
							{
								tmpSSID = tmpSSID.substring(1, tmpSSID.length()-1);
							}
							scanResultSSIDs[i] = tmpSSID;
						}
					}
					
					if(scanResultSSIDs!=null && scanResultSSIDs.length>0) {
						String tmpLog = "";
						for(String tmpSSID : scanResultSSIDs) {
							tmpLog += tmpSSID + ", ";
						}
						logDebug("[Debug]", tmpLog);
					}
				}
				catch(Exception e){}

				//// 現在のSSIDがリストに存在しているかを調べる
				if(ssidArray!=null && ssidArray.length>0 && currentSSID!=null)
				{
					// The connected network has priority: an exact match, with no trimming of list
					// entries, sets hitSSID and skips the scan search.
					logDebug("[Debug]", "search 1");
					for(String tmpSSIDR : ssidArray)
					{
						// 現在のSSIDと一致したので通知
						if(tmpSSIDR!=null && tmpSSIDR.equals(currentSSID))
						{
							ssidMatched = true;
							currentSSIDListed = true;

							hitSSID = currentSSID;
							
							// ループ抜け
							break;
						}
					}		
				}

				//// 現在のSSIDがリストに存在していない時は、見えているSSIDの中から存在していないかを調べる
				//// (見えているSSIDはすべて調べ、最後にヒットしたものを使う)
				if(ssidMatched==false)
				{
					// The inner break only ends the list loop, so the outer loop continues and a
					// later visible SSID that also matches overwrites hitSSID; scans A then B,
					// both listed, give hitSSID B.
					if(scanResultSSIDs!=null && scanResultSSIDs.length>0)
					{
						if(ssidArray!=null && ssidArray.length>0)
						{
							logDebug("[Debug]", "search 2");

							for(String tmpSSIDS : scanResultSSIDs)
							{
								tmpSSIDS = tmpSSIDS.trim();

								// 見えているSSIDの一つを取り出して確認
								for(String tmpSSIDR : ssidArray)
								{
									tmpSSIDR = tmpSSIDR.trim();
									
									logDebug("[Debug]", "> "+tmpSSIDS+", "+tmpSSIDR);
									if(tmpSSIDR!=null && tmpSSIDS!=null && tmpSSIDR.equals(tmpSSIDS))
									{
										ssidMatched = true;

										logDebug("[Debug]", "hit " + tmpSSIDR);

										hitSSID = tmpSSIDR;
										
										// ループ抜け	
										break;					
									}
								}
							}
						}
					}
				}

				// DoSpotの表示カウントを取得
				dospotCount = 0;
				String tmpDospotCount = "";
				// characters 0 to 7 are the date and the count starts at index 9 after the
				// separator; yyyyMMdd|3 yields 3 when dated today, and a value from another day
				// leaves the count at 0.
				today = (String)DateFormat.format("yyyyMMdd", Calendar.getInstance());
				logDebug("[Debug]", "today " + today);
				tmpDospotCount = AppUtil.pref(appApplicationContext, "dospot_cnt");
				boolean skipDospot = false;
				if(tmpDospotCount!=null && tmpDospotCount.length()>8)
				{
					try
					{
						String dayDospot = tmpDospotCount.substring(0, 8);
						if(today.equals(dayDospot))
						{
							dospotCount = Integer.parseInt(tmpDospotCount.substring(9));
						}
						// 本日、DoSpotが4回以上表示されていたら除外
						if(today.equals(dayDospot)==true && dospotCount>=4)
						{
							// Only the SSID equal to wifiSSIDDospot is suppressed after 4 displays
							// today; other matches still proceed.
							if(hitSSID!=null && hitSSID.equals(wifiSSIDDospot))
							{
								skipDospot = true;
							}
						}

						logDebug("[Debug]", "date " + dayDospot + ", "+today+", "+dospotCount+", "+skipDospot);
					}
					catch(Exception e){}
				}

				//// リストにあるWi-Fiが見つかったとき、 ////
				if(ssidMatched==true && skipDospot==false)
				{
					// 最終通知時間からポップアップ表示間隔が経っている時のみ
					if(nowTimestamp > lastNotificationTS + wifiPopupShowInterval)
					{
						// The time check uses lastNotification, which only the No button writes;
						// with the default 3600 s, a decline at time t suppresses popups until
						// after t+3600.
						if(popupShown==false && hitSSID!=null && hitSSID.length()>0)
						{
							final String tmpSSID = hitSSID;
							logDebug("[debug]", "ssid "+tmpSSID);

							// Wi-Fi接続ができているかチェックする（実際にネットに接続できているか）
							String url = wifiCheckURL;
							boolean wifiConnected = false;
							// Runs on the Timer thread, so the blocking request is allowed here;
							// the three 10 s timeouts bound the connection-pool wait, the connect
							// and each read.
							DefaultHttpClient hc = new DefaultHttpClient();
							HttpParams params = hc.getParams();
							ConnManagerParams.setTimeout(params, 10000);
							HttpConnectionParams.setConnectionTimeout(params, 10000);
							HttpConnectionParams.setSoTimeout(params, 10000);
							// Redirects are not followed, so a 3xx reply counts as not connected;
							// only a 2xx status with a non-empty body sets wifiConnected.
							HttpClientParams.setRedirecting(params, false);
							int resultHTTPCode = 0;
							String resultString = "";
							try
							{
								HttpGet get = new HttpGet(url);
								HttpResponse res = hc.execute(get);
								logDebug("[Debug]", ">>>" + res.getStatusLine().getStatusCode());
								resultHTTPCode = res.getStatusLine().getStatusCode();
								InputStream is = res.getEntity().getContent();
								InputStreamReader sr = new InputStreamReader(is);
								BufferedReader br = new BufferedReader(sr);
								String tmpText = "";
								StringBuilder sb = new StringBuilder();
								while((tmpText=br.readLine())!=null)
								{
									sb.append(tmpText);
								}
								resultString = sb.toString();

								if(resultHTTPCode>=200 && resultHTTPCode<300 && resultString!=null && resultString.length()>0)
								{
									wifiConnected = true;
								}
							}
							catch(Exception e){}
							// 接続を残さない
							hc.getConnectionManager().shutdown();

							// アプリのステータス取得（フォアグラウンドにあるかどうか）
							boolean isForeground = false;
							// Looks for this package's process at foreground importance; the popup
							// is suppressed then, or when the isForeground preference is "YES".
							ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
					        for(ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
					            if(processInfo.processName.equals(this.getPackageName())) {
					                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					                	// フォアグラウンドにある
					                	logDebug("[Debug]", "app is FOREGROUND");
					                	isForeground = true;
					                }
					            }
					        }

					        // 保存されているフォアグラウンド状態を取得
					        String isPopupStopStatus = AppUtil.pref(appApplicationContext, "isForeground");
					        boolean isPopupStopB = false;
					        if(isPopupStopStatus!=null && isPopupStopStatus.length()>0 && isPopupStopStatus.equals("YES"))
					        {
					        	isPopupStopB = true;
					        }

					        // Wi-Fi接続に成功しているなら表示しない
							if(wifiConnected==true)
							{
							}
							else if(isForeground==true || isPopupStopB==true)
							{
								// アプリがフォアグラウンドにあるときは表示しない
							}
							else
							{
								// Views are built in a Runnable on the handler's thread;
								// popupShown is set true right after posting, before the Runnable
								// runs, so the next tick cannot post a duplicate.
								handler.post(new Runnable(){
									@Override
									public void run() {
										// 新規ウィンドウ マネージャー
										WindowManager wlp = (WindowManager)appApplicationContext.getSystemService(Context.WINDOW_SERVICE);

										// レイアウト
										popupLayout = new LinearLayout(appApplicationContext);
										// The root fills the window with a transparent background
										// and centres the frame, so the dialog appears over a
										// see-through full-screen window.
										popupLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
										popupLayout.setBackgroundColor(Color.TRANSPARENT);
										popupLayout.setOrientation(LinearLayout.VERTICAL);
										popupLayout.setGravity(Gravity.CENTER);

										// レイアウト（枠）
										LinearLayout frameLayout = new LinearLayout(appApplicationContext);
										frameLayout.setBackgroundColor(Color.DKGRAY);
										frameLayout.setGravity(Gravity.CENTER);
										frameLayout.setOrientation(LinearLayout.VERTICAL);
										Display display = wlp.getDefaultDisplay();
										int displayWidth = display.getWidth();
										int displayHeight = display.getHeight();
										// The frame is 80% of display width and 30% of its height;
										// a 1080x1920 display gives 864x576.
										int frameWidth = (int)(displayWidth * 0.8);
										int frameHeight = (int)(displayHeight * 0.3);
										LinearLayout.LayoutParams flParams = new LinearLayout.LayoutParams(frameWidth, frameHeight);
										GradientDrawable flDrawable = new GradientDrawable();
										flDrawable.setColor(Color.DKGRAY);
										flDrawable.setCornerRadius(8);
										flDrawable.setStroke(5, Color.BLACK);
										frameLayout.setBackgroundDrawable(flDrawable);
										frameLayout.setLayoutParams(flParams);
										popupLayout.addView(frameLayout);

										// ヘッダレイアウト
										TextView headerText = new TextView(appApplicationContext);
										String body;
										// The message depends on which configured SSID matched;
										// for any other listed SSID the name is appended in
										// brackets.
										if(tmpSSID.equals(wifiSSIDDospot))
										{
											body = getResources().getString(R.string.LabelNTTRWifiPopupDoSpot);
										}
										else if(tmpSSID.equals(wifiSSIDFukuokaCityWifi))
										{
											body = getResources().getString(R.string.LabelNTTRWifiPopupFukuokaCityWifi);
										}
										else 
										{
											body = getResources().getString(R.string.LabelNTTRWifiPopupOther) + "\n[" + tmpSSID + "]";
										}
										headerText.setText(body);
										headerText.setTextColor(Color.WHITE);
										headerText.setTextSize(18);
										LinearLayout.LayoutParams hvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										// Margins scale with display width; at 1080 wide the
										// header sits 54 px below the frame top.
										hvParams.setMargins(0, (int)(displayWidth / 20), 0, 0);
										headerText.setLayoutParams(hvParams);
										headerText.setGravity(Gravity.CENTER);
										frameLayout.addView(headerText);

										// ボタンレイアウト
										LinearLayout buttonLayout = new LinearLayout(appApplicationContext);
										buttonLayout.setGravity(Gravity.CENTER);
										buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
										// At 1080 wide the button row is 854x108 with 90 px above
										// and below, and each button is 270x135.
										LinearLayout.LayoutParams blParams = new LinearLayout.LayoutParams(frameWidth - 10, (int)(displayWidth / 10));
										blParams.setMargins(0, (int)(displayWidth / 12), 0, (int)(displayWidth / 12));
										buttonLayout.setLayoutParams(blParams);
										frameLayout.addView(buttonLayout);

										// いいえ button
										Button noWifiButton = new Button(appApplicationContext);
										noWifiButton.setText(getResources().getString(R.string.LabelButtonNO));
										noWifiButton.setTextColor(Color.BLACK);
										noWifiButton.setTextSize(16);
										noWifiButton.setLayoutParams(new LinearLayout.LayoutParams((int)(displayWidth / 4), (int)(displayWidth / 8)));
										StateListDrawable noWifiButtonDrawableState = new StateListDrawable();
										GradientDrawable gradientDrawableFalse = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(244,207,61), Color.rgb(216,175,7)});
										gradientDrawableFalse.setCornerRadius(8);
										gradientDrawableFalse.setStroke(6, Color.BLACK);
										GradientDrawable gradientDrawableTrue = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(239,192,4), Color.rgb(254,209,51)});
										gradientDrawableTrue.setCornerRadius(8);
										gradientDrawableTrue.setStroke(6, Color.BLACK);
										// A StateListDrawable uses the first state that matches,
										// so a pressed button draws gradientDrawableTrue and any
										// unpressed one gradientDrawableFalse.
										noWifiButtonDrawableState.addState(new int[]{android.R.attr.state_pressed}, gradientDrawableTrue);
										noWifiButtonDrawableState.addState(new int[]{-android.R.attr.state_pressed}, gradientDrawableFalse);
										noWifiButton.setBackgroundDrawable(noWifiButtonDrawableState);
										// Declining stores now as lastNotification, which starts
										// the wifiPopupShowInterval wait, removes the overlay and
										// clears popupShown.
										noWifiButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// 最終通知時間の更新
												int nowTimestamp = (int)(System.currentTimeMillis()/1000);
												AppUtil.pref(appApplicationContext, "lastNotification", "" + nowTimestamp);

												// ポップアップ除去
												if(popupLayout!=null)
												{
													try
													{
														WindowManager wm = (WindowManager)appApplicationContext.getSystemService(Context.WINDOW_SERVICE);
														wm.removeView(popupLayout);
														popupLayout = null;
													}
													catch(Exception e){}
												}
						
												popupShown = false;
											}
										});
										buttonLayout.addView(noWifiButton);

										// はい button
										Button yesWifiButton = new Button(appApplicationContext);
										yesWifiButton.setText(getResources().getString(R.string.LabelButtonYes));
										yesWifiButton.setTextColor(Color.BLACK);
										yesWifiButton.setTextSize(16);
										LinearLayout.LayoutParams lpYes = new LinearLayout.LayoutParams((int)(displayWidth / 4), (int)(displayWidth / 8));
										lpYes.setMargins((int)(displayWidth / 20), 0, 0, 0);
										yesWifiButton.setLayoutParams(lpYes);
										StateListDrawable yesWifiButtonDrawableState = new StateListDrawable();
										GradientDrawable gradientDrawableFalse2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(244,207,61), Color.rgb(216,175,7)});
										gradientDrawableFalse2.setCornerRadius(8);
										gradientDrawableFalse2.setStroke(6, Color.BLACK);
										GradientDrawable gradientDrawableTrue2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(239,192,4), Color.rgb(254,209,51)});
										gradientDrawableTrue2.setCornerRadius(8);
										gradientDrawableTrue2.setStroke(6, Color.BLACK);
										yesWifiButtonDrawableState.addState(new int[]{android.R.attr.state_pressed}, gradientDrawableTrue2);
										yesWifiButtonDrawableState.addState(new int[]{-android.R.attr.state_pressed}, gradientDrawableFalse2);
										yesWifiButton.setBackgroundDrawable(yesWifiButtonDrawableState);
										// Accepting does not write lastNotification, so once the
										// overlay is gone a later tick may show the popup again as
										// soon as the other conditions hold.
										yesWifiButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// ポップアップ除去
												if(popupLayout!=null)
												{
													try
													{
														WindowManager wm = (WindowManager)appApplicationContext.getSystemService(Context.WINDOW_SERVICE);
														wm.removeView(popupLayout);
														popupLayout = null;
													}
													catch(Exception e){}

													// MainActivityで認証ページを開く
													try
													{
														// 認証時にSSIDをつける
														String authUrl = wifiAuthPage;
														// Appends the SSID as a query parameter:
														// .../auth?x=1 gets &ssid=..., .../auth gets
														// ?ssid=..., and a "?" at index 0 is treated as
														// absent; URLEncoder turns spaces into +.
														if(authUrl.indexOf("?")>0)
														{
															authUrl += "&ssid="+URLEncoder.encode(tmpSSID, "UTF-8");
														}
														else
														{
															authUrl += "?ssid="+URLEncoder.encode(tmpSSID, "UTF-8");
														}
														Intent intentInAppLink = new Intent();
														// Addresses MainActivity by class name within this
														// package; FLAG_ACTIVITY_NEW_TASK is required to
														// start an activity from a non-activity context.
														intentInAppLink.setClassName(appApplicationContext.getPackageName(),appApplicationContext.getPackageName()+".MainActivity");
														intentInAppLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														intentInAppLink.putExtra("start_param", "FromNotification");
														intentInAppLink.putExtra("url", authUrl);		// 認証URL
														appApplicationContext.startActivity(intentInAppLink);
													}
													catch(Exception e){}
												}

												// Cleared even when popupLayout was already null, so
												// a later tick can post a new popup.
												popupShown = false;
											}
										});
										buttonLayout.addView(yesWifiButton);

										// ポップアップを表示
										WindowManager.LayoutParams wlParams = new WindowManager.LayoutParams(
											WindowManager.LayoutParams.FILL_PARENT,
											WindowManager.LayoutParams.FILL_PARENT,
											WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
											WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
											PixelFormat.TRANSLUCENT);
										// TYPE_SYSTEM_ALERT draws the overlay above other apps,
										// which needs the system alert window permission.
										wlp.addView(popupLayout, wlParams);

										// 音を鳴らす
										try
										{
								    		Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								    		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
								    		// Sound and vibration each sit in their own try, so a
								    		// failure in one skips neither the other nor the count
								    		// update.
								    		ringtone.play();
										}
										catch(Exception e){}
										
										// 振動する
										try
										{
											Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
									        vibrator.vibrate(1000);
										}
										catch(Exception e){}

										// DoSpotの場合カウントアップ
										if(tmpSSID.equals(wifiSSIDDospot))
										{
											// Writes the date-and-count form parsed earlier, using
											// today and dospotCount from the tick that posted this
											// Runnable; a count of 2 is stored as yyyyMMdd|3.
											AppUtil.pref(appApplicationContext, "dospot_cnt", today+"|"+(dospotCount+1));
										}
									}
								});

								// ポップアップ表示中にする
								popupShown = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e){}
			
		//
		// ここから下はログ送信
		//
		try
		{
			// 接続ログのバックグラウンド送信が許可されていた時
			String tmpBool = AppUtil.pref(this, "logAutoSend");
			boolean tmpBoolB = false;
			// Unlike the background check, log sending needs an explicit "YES"; an absent value
			// means off.
			if(tmpBool!=null && tmpBool.length()>0 && tmpBool.equals("YES")) {
				tmpBoolB = true;
			}
			if(tmpBoolB==true) {
				// 最終送信日時を取得
				int lastSendTimestamp = 0;
				String tmpKeyLastSend = AppUtil.pref(this, "logLastSend");
				if(tmpKeyLastSend!=null && tmpKeyLastSend.length()>0) {
					// Same seconds-as-text format as lastNotification; a missing value means 0, so
					// the first eligible tick sends.
					try{lastSendTimestamp = Integer.parseInt(tmpKeyLastSend);}catch(Exception e){}
				}

				// 現在時刻取得
				int nowTimestamp = (int)(System.currentTimeMillis() / 1000);
				
				// 最終送信日時から設定分経過しているのなら送信する
				if(wifiLogServer!=null && wifiLogServer.length()>0 && nowTimestamp>lastSendTimestamp + wifiLogAutoSendInterval) {
					// A separate thread keeps the POST off the Timer; the thread's isSendLog
					// preference stops overlapping runs started by later ticks.
					SendLogThread sendLogThread = new SendLogThread();
					sendLogThread.start();
				}
			}
		}
		catch(Exception e){}
	}

	// デバッグログ出力（出力は無効）
	private void logDebug(String TAG, String message)
	{
	}

	// コンフィグ読み込み
	private void loadConfig()
	{
		// Reads the config only when the file exists and contents_version is set; otherwise every
		// setting keeps its default or previously loaded value, and since this runs each tick,
		// file changes apply on the next check.
		File configFile = new File(getFilesDir().toString() + "/contents/web/applican-config.xml");
		String contentsVersion = AppUtil.pref(this, "contents_version");
		if(configFile.exists()==true && contentsVersion!=null && contentsVersion.length()>0)
		{
			try (FileReader configReader = new FileReader(configFile))
			{
				String name = "";
				String valueB = "";
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setInput(configReader);
				int eventType = xpp.getEventType();
				while(eventType!=XmlPullParser.END_DOCUMENT)
				{
					switch(eventType)
					{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each start tag records its lower-cased name and its first attribute's
						// value upper-cased; property keys are matched against that value,
						// whatever the attribute is called.
						String tagName = xpp.getName().trim().toLowerCase();
						name = tagName;
						valueB="";
						if(xpp.getAttributeCount()>0)
						{
							valueB = xpp.getAttributeValue(0).trim().toUpperCase();
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						// The lower-cased copy decides emptiness and feeds the integer parses,
						// while string settings re-read getText so URLs and SSIDs keep their case;
						// whitespace between tags trims to empty and is skipped, even though name
						// still holds the last start tag.
						String value = xpp.getText().trim().toLowerCase();
						if(value.length()!=0)
						{
							if(name.equals("property"))
							{
								// ログ送信
								if(valueB.equals("NTTRWIFI_LOG_SERVER"))
								{
									this.wifiLogServer = xpp.getText().trim();
								}
								// SSIDリスト
								else if(valueB.equals("NTTRWIFI_SSID_LIST"))
								{
									this.wifiSSIDList = xpp.getText().trim();
								}
								// 認証ページURL
								else if(valueB.equals("NTTRWIFI_AUTH_PAGE"))
								{
									this.wifiAuthPage = xpp.getText().trim();
								}
								// DoSpot用SSID
								else if(valueB.equals("NTTRWIFI_SSID_DOSPOT"))
								{
									this.wifiSSIDDospot = xpp.getText().trim();
								}
								// 福岡市Wi-Fi用SSID
								else if(valueB.equals("NTTRWIFI_SSID_FUKUOKA_CITY_WIFI"))
								{
									this.wifiSSIDFukuokaCityWifi = xpp.getText().trim();
								}
								// ログ自動送信間隔(秒)
								else if(valueB.equals("NTTRWIFI_LOG_AUTO_SEND_INTERVAL"))
								{
									try
									{
										// A property text of 1800 sets 1800 seconds; unparsable
										// text keeps the previous value.
										this.wifiLogAutoSendInterval = Integer.parseInt(value.toString());
									}
									catch(Exception e){}
								}
								// ポップアップ表示間隔(秒)
								else if(valueB.equals("NTTRWIFI_POPUP_SHOW_INTERVAL"))
								{
									try
									{
										this.wifiPopupShowInterval = Integer.parseInt(value.toString());
									}
									catch(Exception e){}
								}
								// Wi-Fiチェック用URL
								else if(valueB.equals("NTTRWIFI_CHECK_URL"))
								{
									String tmpCheckURL = xpp.getText().trim();
									if(tmpCheckURL!=null && tmpCheckURL.length()>0)
									{
										this.wifiCheckURL = tmpCheckURL;
									}
								}
							}
						}
						break;
					}
					eventType = xpp.next();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// 接続ログのsendスレッド
	class SendLogThread extends Thread
	{
		/**
		 * The isSendLog preference acts as a busy flag shared by all SendLogThread runs: it is set
		 * to "YES" before any work and reset to "NO" at the end of every path that does not return
		 * early.
		 */
		@Override
		public void run() 
		{
			// 現在Sendログが走ってるか
			String isSendLog = AppUtil.pref(appApplicationContext, "isSendLog");
			boolean isSendLogB = false;
			if(isSendLog!=null && isSendLog.length()>0 && isSendLog.equals("YES"))
			{
				isSendLogB = true;
			}
			
			// Sendログが走っているならそのまま終了
			if(isSendLogB==true) return;
			
			// 実行
			AppUtil.pref(appApplicationContext, "isSendLog", "YES");
			
			// 成功時trueのフラグ
			boolean flgResultIsOK = true;
			
			// 最終id
			int lastId = 0;
			
			// postするJSON結果
			JSONArray resultArray = new JSONArray();
			
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try
			{
				// データベース接続
				DatabaseHelper dbHelper = new DatabaseHelper(appApplicationContext, "nttrwifi", 1);
				
				// ログを全件取得
				db = dbHelper.getWritableDatabase();
				// Reads every row in id order, so the last row read carries the highest id to
				// delete up to.
				StringBuilder sqlLog = new StringBuilder().append("select * from log order by id");
				cursor = db.rawQuery(sqlLog.toString(), null);

				// テーブル先頭
				cursor.moveToFirst();
				
				// JSONに追記
				JSONObject jsObject = null;
				// Each row becomes a JSON object keyed by column name; the id column is stored as
				// an int and every other column as a string.
				int rows = cursor.getCount();
				String[] colNames = null;
				for(int i = 0; i < rows; i++) {
					colNames = cursor.getColumnNames();
					jsObject = new JSONObject();
					for(int j = 0; j < colNames.length; j++) {
						if(colNames[j].equals("id")) {
							jsObject.put(colNames[j], cursor.getInt(j));
						}
						else {
							jsObject.put(colNames[j], cursor.getString(j));
						}
					}

					// JSON結果に追記
					resultArray.put(jsObject);
					
					// 最終IDを保持しておく
					try
					{
						// Ends as the id of the last row read; rows inserted after the query have
						// larger ids and survive the delete.
						lastId = jsObject.getInt("id");
					}
					catch(Exception e){}
					
					// 次の行へ
					cursor.moveToNext();
				}
				
				cursor.close();
				logDebug("[Debug]", resultArray.toString());
				logDebug("[Debug]", "lastId "+lastId);

				// JSON結果があれば送信
				if(resultArray!=null && resultArray.length()>0) {
					// データを送信する
					HttpPost httpPost = null;
					HttpResponse response = null;
					try
					{
						// HttpPostのインスタンス生成
						httpPost = new HttpPost(wifiLogServer);
						
						// The whole array is the request body, sent with StringEntity's default
						// text/plain type.
						httpPost.setEntity(new StringEntity(resultArray.toString()));
						logDebug("[Debug]", resultArray.toString());
						
						// リクエスト生成
						DefaultHttpClient httpClient = new DefaultHttpClient();
						// A stalled log server ends the send instead of holding the database and
						// the sending flag.
						HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
						HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
						response = httpClient.execute(httpPost);
						int statusCode = response.getStatusLine().getStatusCode();

						String result = null;
						try
						{
							result = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
						}
						catch(Exception e){}
						logDebug("[Debug]", statusCode+", "+result);
						// Only a body of exactly OK after trimming counts as success; the status
						// code is not checked.
						if(result!=null && result.equals("OK"))
						{
							//// 正常終了時のみ、送信したログを削除 ////
							try
							{
								// Deleting by id<=lastId removes the rows that were sent and keeps
								// any added since the read.
								db.execSQL("delete from log where id<="+lastId);

								// 最終送信失敗回数のリセット
								sendBackGroundFailCount = 0;
							}
							catch(Exception e)
							{
								logDebug("[Debug]", e.toString());
								sendBackGroundFailCount++;
							}
						}
						else
						{
							sendBackGroundFailCount++;
							// Any other reply keeps the rows for the next attempt and leaves
							// logLastSend unchanged.
							flgResultIsOK = false;
						}
					}
					catch(Exception e)
					{
						logDebug("[Debug]", e.toString());
						sendBackGroundFailCount++;
						flgResultIsOK = false;
					}
				}
				else
				{
					// 送信するログがないときは最終送信日時を更新しない
					flgResultIsOK = false;
				}
			}
			catch(Exception e)
			{
				logDebug("[Debug]", e.toString());
				sendBackGroundFailCount++;
				flgResultIsOK = false;
			}
			finally
			{
				try{db.close();}catch(Exception e){}
			}

			// With no rows, flgResultIsOK is false, so logLastSend keeps its old value and the
			// next tick, 15 s later, queries again.
			if(flgResultIsOK==true)
			{
				// 成功のため日付を更新
				int nowTimestamp = (int)(System.currentTimeMillis()/1000);
				AppUtil.pref(appApplicationContext, "logLastSend", "" + nowTimestamp);
			}

			// 3回以上送信失敗していたら、失敗回数をリセットして最終送信日時を更新
			logDebug("[Debug]", "_sendBackGroundFailCount "+sendBackGroundFailCount);
			// After three counted failures the send time is moved to now, so retries wait the full
			// interval; with 3600 s, three failed runs about 15 s apart are followed by an hour's
			// pause.
			if(sendBackGroundFailCount>=3)
			{
				logDebug("[Debug]", "_sendBackGroundFail");

				// 最終送信失敗回数のリセット
				sendBackGroundFailCount = 0;

				int nowTimestamp = (int)(System.currentTimeMillis()/1000);
				AppUtil.pref(appApplicationContext, "logLastSend", "" + nowTimestamp);
			}

			// Sendログフラグをリセット
			AppUtil.pref(appApplicationContext, "isSendLog", "NO");
		}
	}
}
