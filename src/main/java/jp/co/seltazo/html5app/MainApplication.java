/*
 * Application class that runs Popinfo's setup through super.onCreate and then resets a stored
 * log-send flag. When the APPSFLYER string resource reads "true", it also sets up AppsFlyer: it
 * turns on IMEI and Android ID collection, supplies both values, and enables uninstall tracking
 * with the GCM sender id. It then registers a conversion listener and starts tracking with the dev
 * key resource. The listener's callbacks have empty bodies.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

import jp.common.util.AppUtil;
import jp.dorrinia.jguidest.R;
import jp.quavalor.popinfo.sdk.PopinfoApplication;

public class MainApplication extends PopinfoApplication{
	private AppsFlyerConversionListener listener = new AppsFlyerConversionListener(){
		@Override
		public void onInstallConversionDataLoaded(Map<String, String> arg0)
		{
		}
		@Override
		public void onInstallConversionFailure(String arg0)
		{
		}
		@Override
		public void onAppOpenAttribution(Map<String, String> arg0)
		{
		}
		public void onAttributionFailure(String arg0)
		{
		}};
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// A log send that was running when the process ended did not finish: let the next one run.
		AppUtil.saveString(this, "isSendLog", "NO");
		String tag = "popinfodebug";
		Log.i(tag,getClass().getName() + "#onCreate[1]");
		// The comparison ignores case, so "TRUE" or "True" enables AppsFlyer; any other value,
		// including an empty one, skips the whole block.
		boolean isAppsFlyer = "true".equalsIgnoreCase(this.getString(R.string.APPSFLYER));
		if(isAppsFlyer){
			AppsFlyerLib instance = AppsFlyerLib.getInstance();
			instance.setCollectIMEI(true);
			instance.setCollectAndroidID(true);
			// getDeviceId needs READ_PHONE_STATE, so the IMEI is only supplied when that
			// permission is already granted; otherwise AppsFlyer gets no IMEI value from here.
			if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED){
				TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				instance.setImeiData(tm.getDeviceId());
			}
			instance.enableUninstallTracking(this.getString(R.string.GCM_SENDER_ID));
			instance.setAndroidIdData(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
			// The listener is registered before startTracking, so it is in place when tracking
			// begins.
			instance.registerConversionListener(this, listener);
			instance.startTracking(this, this.getString(R.string.APPSFLYER_DEV_KEY));
		}
	}
}
