/*
 * Popinfo SDK callback that passes the popinfo ID and the registered user ID to SystemController's
 * main object through receivedPopinfoId. It reports each location update back to Popinfo as a
 * "location" event. Static logDebug helpers write debug lines that start with the caller's class,
 * method and line. init stores a WebActivity in a static field, and sendJSResponse checks it
 * before building an applican.popinfo call, which it only writes to the debug log.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.seltazo.html5app.common.SystemController;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

public class PopinfoCallback extends PopinfoBaseCallback {
	private static final String TAG = "PopinfoCallback";
	/**
	 * Constant switch for outputLog; while true, every logDebug call writes a line.
	 */
	private static final boolean logging = true;
	private static WebActivity webActivity = null;
	private String callbackHeader = "applican.popinfo.";
	
	public static void init(WebActivity view)
	{
		webActivity = view;
	}

    public static void logDebug() {
        outputLog(Log.DEBUG, null, null);
    }

    public static void logDebug(String message) {
        outputLog(Log.DEBUG, message, null);
    }

    public static void logDebug(String message, Throwable cause) {
        outputLog(Log.DEBUG, message, cause);
    }
	
	/**
	 * Every message is written with Log.d under TAG. A message "hi" becomes
	 * "<<WebActivity#onResume:120>> hi", and a null message leaves only the caller prefix.
	 */
	private static void outputLog(int level, String message, Throwable cause) {
		if (logging) {
			message = (message == null) ? getStackTraceInfo() : (getStackTraceInfo() + message);
			if (cause == null) {
				Log.d(TAG, message);
			} else {
				Log.d(TAG, message, cause);
			}
		}
	}
	
	// Caller location of logDebug (class#method:line)
	private static String getStackTraceInfo() {
		String traceInfo = "";
		Thread thread = Thread.currentThread();
		// Index 5 counts past the stack-reading frames, getStackTraceInfo, outputLog and the
		// logDebug overload, to reach logDebug's caller; calling outputLog or this method through
		// another path would point at the wrong frame.
		StackTraceElement element = thread.getStackTrace()[5];
		String className = element.getClassName();
		// Keeps the simple class name: "jp.co.seltazo.html5app.WebActivity" becomes "WebActivity".
		className = className.substring(className.lastIndexOf(".") + 1);
		traceInfo = "<<" + className + "#" + element.getMethodName() + ":" + element.getLineNumber() + ">> ";
		
		return traceInfo;
	}

	@Override
	public void onGotPopinfoId(Context context, String popinfoId) {
		Log.i("popinfo", "onGotPopinfoId(" + popinfoId + ")");
		
		SystemController sys= SystemController.getInstance();
		// Popinfo ID and registered user ID take the same path, so sys.main receives whichever of
		// the two callbacks fires last.
		sys.main.receivedPopinfoId(popinfoId);
    }
	
	@Override
    public void onTokenRegistered(Context context, String userId) {
		Log.i("popinfo", "onUserRegistered(" + userId + ")");
		SystemController sys= SystemController.getInstance();
		sys.main.receivedPopinfoId(userId);
    }
	
    public boolean onInfoTapAction(Context context, final long infoId, String tapAction) {
    	return false;
    }

	@Override
	public boolean onPopupViewAppeared(Context context, String tapAction) {
		return super.onPopupViewAppeared(context, tapAction);
	}

	@Override
	public void onOptInStarted(Context context) {
		super.onOptInStarted(context);
	}

	@Override
	public void onOptInEnded(Context context, boolean optIn, boolean error) {
	}
	
	@Override
    public Class<?> updatePopupActivity(Context context) {
        return super.updatePopupActivity(context);
    }

    @Override
    public Class<?> updateMessageActivity(Context context) {
        return super.updateMessageActivity(context);
    }
    
    @Override
    public void onFindIBeaconDeviceIn(Context context,
    								String macAddrString, 
    								int majorInt, 
    								int minorInt,
    								int rssiInt) {
    }

    /**
     * Each reading is sent as a string under a fixed key, with location accuracy reported as
     * horizontalAccuracy.
     */
    @Override
    public void onUpdateLocation(Context context, Location location) {
        List<PopinfoEventItem> items = new ArrayList<PopinfoEventItem>();
        items.add(new PopinfoEventItem("longitude", String.valueOf(location.getLongitude())));
        items.add(new PopinfoEventItem("latitude", String.valueOf(location.getLatitude())));
        items.add(new PopinfoEventItem("altitude", String.valueOf(location.getAltitude())));
        items.add(new PopinfoEventItem("speed", String.valueOf(location.getSpeed())));
        items.add(new PopinfoEventItem("horizontalAccuracy", String.valueOf(location.getAccuracy())));
        items.add(new PopinfoEventItem("verticalAccuracy", String.valueOf(location.getVerticalAccuracyMeters())));
    	Popinfo.trackEvent(context, "location", items);
    }
    
    @Override
    public void onReceivedPushMessage(Context context, Intent data) {
    }
    
    /**
     * With functionNm "onId" and parameter "abc", the logged line is applican.popinfo.onId('abc');
     * nothing is sent when init has not stored an activity.
     */
    void sendJSResponse(String functionNm, String parameter) {
		if (webActivity ==null) {
			return;
		}
		String js = callbackHeader + functionNm + "('" + parameter +"')";
		logDebug(js);
	}
}
