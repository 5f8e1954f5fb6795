/*
 * Handles Firebase push messages: each message goes through MessagingService's own handling and
 * then to Popinfo's FCM handler.
 */
package jp.co.seltazo.html5app;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import jp.lordarex.service.MessagingService;
import jp.quavalor.popinfo.sdk.Popinfo;

public class MyFirebaseMessagingService extends MessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		// The message goes to popinfo after the superclass handling.
		super.onMessageReceived(message);
		Popinfo.fcmMessageHandler(this, message);
		Log.i("popinfo", "onMessageReceived");
		
	}
	
	/**
	 * Same hand-off as MyFirebaseInstanceIDService: reads the current instance ID token and passes
	 * it to Popinfo.setToken.
	 */
	public void onTokenRefresh() { 
		String token = FirebaseInstanceId.getInstance().getToken();
		Log.i("popinfo", "MyFirebaseMessagingService refresh");
		Popinfo.setToken(this, token);
	}
}
