/*
 * Whenever Firebase refreshes the instance ID token, reads the current token and hands it to
 * Popinfo.setToken, logging the refresh.
 */
package jp.co.seltazo.html5app;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.quavalor.popinfo.sdk.Popinfo;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	
	@Override
	public void onTokenRefresh() { 
		String token = FirebaseInstanceId.getInstance().getToken();
		Log.i("popinfo", "MyFirebaseInstanceIDService token refresh");
		Popinfo.setToken(this, token);
	}
}
