/*
 * Holds app-wide settings as static fields that every class reading them shares. Most fields are
 * not final, so the defaults set here can be overwritten at runtime, and every later reader then
 * sees the new value. Fields without an initializer start as false, 0 or null. The two tab arrays
 * are sized by MAX_NATIVE_TABS_ALLOWED. The debug block at the end mixes final constants with
 * mutable fields.
 */
package jp.co.seltazo.html5app.common;

import org.json.JSONArray;

public class Conf {
    // applican version
    public static final String DEBUG_DEFAULT_URL = "http://user.applican.com/";
    public static String APPLICAN_VER = "1.12.0";
    public static double APPLICAN_VER_NUM = 1.012;
    public static String APP_MODE = "demo";
    public static String UA_ADD_PARAM = " APP_CLINET/WEBVIEW/APPLICAN";
    public static int LOADING_SPLASH_WAIT = 1000;
    public static boolean IS_NAVI_BAR = true;
    public static boolean IS_PULL_TO_REFRESH = true;
    public static boolean IS_WEBVIEW_BACK = true;
    /**
     * Starts as false, like every other boolean field here that has no initializer.
     */
    public static boolean STATUS_BAR_OVERLAY;
    public static int slideMenuWidth = 80;
    public static int slideMenuHeight = 30;
    public static String ZIP_URL = "";
    public static String APP_KEY = "";
    public static String APPC_KEY = "";
    public static String APPC_TYPE = "";
    public static String ARPL_KEY = "";
    public static String REG_URL = "";
    public static String GCM_SENDER_ID = "";
    public static String LOCAL_VERSION = "1";
    /**
     * Both user-agent fields start as null until assigned.
     */
    public static String WEBVIEW_USER_AGENT;
    public static String WEBVIEW_USER_AGENT_ORG;
    public static String BEACON_CONFIG_FILENAME = "";

    public static boolean POPINFO = true;
    public static boolean ARPL = true;
    public static boolean APPC = true;
    public static boolean IS_ORIENTATION_LANDSCAPE;
    public static boolean IS_ORIENTATION_PORTRAIT = true;
    public static boolean LOAD_LOCAL;
    public static boolean IS_FULL_SCREEN;
    public static boolean IS_SYSTEM_UI_KEEP_IMMERSIVE;
    public static boolean IS_KEEP_SCREEN_ON;
    public static boolean IS_HIDE_SYSTEM_UI_NAVIGATION_BAR;
    public static boolean AUTO_UPDATE = true;
    public static boolean REMOTE_PUSH;
    public static boolean isHardwareBack = true;
    public static boolean isSlideMenu;
    public static boolean isSlideMenuDefaultReset; //slideMenuDefaultResetか否か
    /**
     * Both slide-menu arrays start as null until assigned.
     */
    public static JSONArray slideMenuInfo; // slideMenuInfo
    public static JSONArray slideMenuInfoOrg;
    public static String slideMenuPosition = "top";

    public static boolean isTabBar;
    /**
     * Fixes the length of tabUrl and tabReload, so valid tab indexes run from 0 to 4 and tabCount
     * must not exceed 5.
     */
    public static final int MAX_NATIVE_TABS_ALLOWED = 5;
    public static String tabDefaultUrl;
    public static int tabCount;
    /**
     * Each slot starts as null until a URL is stored in it.
     */
    public static String[] tabUrl = new String[MAX_NATIVE_TABS_ALLOWED];
    public static int tabHeight = 50;
    public static String tabPosition = "bottom";
    public static boolean isTabTapReload = true;
    /**
     * Each slot starts as false, whatever the value of isTabTapReload.
     */
    public static boolean[] tabReload = new boolean[MAX_NATIVE_TABS_ALLOWED];
    public static boolean IS_RESUME_RELOAD;
    public static boolean MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;
    /**
     * Six hex digits with no leading #.
     */
    public static String NATIVE_TAB_BACKGROUND_COLOR = "7F7F7F";

    /**
     * The NTTRWIFI settings start as null or 0 until assigned.
     */
    public static String NTTRWIFI_CHECK_URL;
    public static int NTTRWIFI_LOG_AUTO_SEND_INTERVAL;
    public static String NTTRWIFI_LOG_SERVER;
    public static int NTTRWIFI_POPUP_SHOW_INTERVAL;
    public static String NTTRWIFI_SSID_LIST;

    public static String POPINFO_APPLICATION_ID = "YOUR_POPINFO_APPLICATION_ID";

//------------=== Debug用 ==========-------------
    // App Switcher
    public static final String basicId = "";
    public static final String basicPw = "";
    /**
     * These debug values are final, so unlike the settings above they cannot be changed at
     * runtime.
     */
    public static final boolean IS_DEBUG_APP = false;
    public final static String DEBUG_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Project Switcher sandbox
    public static String debugSesstion = "";
    /**
     * These debug fields stay mutable; debugProjects starts as null.
     */
    public static String debugId = "";
    public static String debugPw = "";
    public static String debugUrl = "";
    public static JSONArray debugProjects;
    //------------=== Debug用ここまで ==========-------------
}
