package jp.co.seltazo.html5app;

import android.os.Bundle;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.PopinfoMessageView;

/**
 * Pauses and resumes WebView timers along with this screen's lifecycle. The throwaway WebView only
 * gives access to the process-wide calls.
 */
public class PopinfoCustomMessageView extends PopinfoMessageView {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onPause(){
        // pauseTimers() acts on all WebViews of the process
        new WebView(this).pauseTimers();
        super.onPause();
    }
	
	@Override
    public void onResume(){
        // resumeTimers() acts on all WebViews of the process
        new WebView(this).resumeTimers();
        super.onResume();
    }
}
