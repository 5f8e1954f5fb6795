/*
 * Answers a web page's request for the advertising ID through the singleton's getAdvertisingId.
 * The request starts an AsyncTask that carries the callback id and a weak reference to the
 * requesting WebActivity in Params. The background step fills Result with error code 1 and no ID.
 * onPostExecute turns Result into a JavaScript callback string and passes it to that activity's
 * sendResponse. Only one task is kept: a new request cancels the previous one before starting its
 * own.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class IDFAManager {
	/**
	 * Error codes that reach the page as the code field of the fail callback; proc in the task
	 * sets 1.
	 */
	public final static int Device_IDFA_UNKNOWN_ERROR = 0;
	public final static int Device_IDFA_IDFA_API_DISABLED = 1;
	public final static int Device_IDFA_IDFA_NOT_ALLOWED = 2;
	
	public final static int Device_IDFA_IDFA_GOOGLE_PLAY_NOT_INSTALLED = 3;
	public final static int Device_IDFA_IDFA_CANNOT_CONNECT_GOOGLE_PLAY_SERVICES = 4;
	public final static int Device_IDFA_IDFA_GOOGLE_PLAY_RECOVERABLE_ERROR = 5;

	private IDFAManager() {
	}

	/**
	 * The holder class creates INSTANCE on the first getInstance call, and the JVM's class
	 * initialisation makes that creation happen once.
	 */
	private static class IDFAManagerHolder {
		private static final IDFAManager INSTANCE = new IDFAManager();
	}

	public static IDFAManager getInstance() {
		return IDFAManagerHolder.INSTANCE;
	}

	private AdvertisingIdCheckTask task = null;
	public void getAdvertisingId(WebActivity activity, int callbackId) {
		// cancel(false) does not interrupt a running doInBackground, but a cancelled AsyncTask
		// skips onPostExecute, so only the newest request answers the page.
		if (this.task != null){
			this.task.cancel(false);
			this.task = null;
		}
		this.task = new AdvertisingIdCheckTask(activity.getApplicationContext());
		// Params is an inner class of the task, so it is created through the task instance.
		AdvertisingIdCheckTask.Params params = this.task.new Params();
		// The weak reference keeps a finished or destroyed activity from being held by a pending
		// task; onPostExecute returns early once it is cleared.
		params.activity = new WeakReference<WebActivity>(activity);
		params.callbackId = callbackId;
		this.task.execute(params);
	}

	private class AdvertisingIdCheckTask extends AsyncTask<AdvertisingIdCheckTask.Params, Void, AdvertisingIdCheckTask.Result> {
		private final Context context;

		AdvertisingIdCheckTask(Context context) {
			this.context = context;
		}

		// The advertising ID is not available; always reports the API as disabled
		private void proc(Params params, Result result){
			result.activity = params.activity;
			result.callbackId = params.callbackId;
			result.errorCode = Device_IDFA_IDFA_API_DISABLED;
			result.advertisingId = null;
		}

		@Override
		protected Result doInBackground(Params... paramsArray) {
			Result result = new Result();
			// Each Params overwrites the same Result, so with several the last one wins;
			// getAdvertisingId passes exactly one.
			for (Params params : paramsArray){
				proc(params, result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			WebActivity activity = result.activity.get();
			if ( activity == null ) return;
			String js;
			// With callbackId 7 and no ID, the page receives javascript:applican._failCallback(7,
			// {code:1});
			if ( result.advertisingId != null ) {
				js = "javascript:applican._successCallback(" +
					result.callbackId + ", \"" + result.advertisingId +"\");";
				
			} else {
				js = "javascript:applican._failCallback(" +
					result.callbackId + ", {code:" + result.errorCode +"});";
			}
			activity.sendResponse(js);
		}
		
		class Params {
			WeakReference<WebActivity> activity;
			int callbackId;
		}
		
		class Result {
			WeakReference<WebActivity> activity;
			int callbackId;
			String advertisingId;
			int errorCode;
		}
	}
}
