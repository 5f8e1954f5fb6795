/*
 * Forwards each broadcast to the Popinfo base receiver first. Then, for GCM registration
 * broadcasts only, it passes the new registration token to AppsFlyer as the server uninstall
 * token.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;

import jp.quavalor.popinfo.sdk.gcm.PopinfoBaseGCMReceiver;

public class PopinfoGCMReceiver extends PopinfoBaseGCMReceiver {
	private static final String TAG = "PopinfoGCMReceiver";
	private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Other actions have already been fully handled by the base receiver, so they return here.
		if (!TextUtils.equals(intent.getAction(), REGISTRATION_ACTION)) {
			return;
		}

		String deviceToken = intent.getStringExtra("registration_id");
		AppsFlyerLib.getInstance().updateServerUninstallToken(context, deviceToken);
	}
}
