/*
 * Shows the splash layout and resets the isSendUpdateLocation preference. After the first focus
 * change following a resume, it opens MainActivity once the splash_duration delay has passed, then
 * finishes. onPause removes the posted launch, so the main screen opens only if the splash stays
 * in the foreground for the whole delay.
 */
package jp.lordarex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import e.a.util.AppPreferences;

import jp.dorrinia.jguidest.R;

public class SplashActivity extends AppCompatActivity {
    public static final String TAG = SplashActivity.class.getSimpleName();
    public boolean resumed;
    /**
     * Bound to the thread that constructs the activity, so the delayed launch runs on the main
     * thread.
     */
    private final Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        AppPreferences.putBoolean("isSendUpdateLocation", false);
    }

    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

    public void onPause() {
        super.onPause();
        // The main screen is not opened once the user has left; the next resume schedules it again.
        handler.removeCallbacksAndMessages(null);
    }

    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if(this.resumed) {
            // One launch per resume, however often the focus changes meanwhile.
            this.resumed = false;
            long millis = this.getResources().getInteger(R.integer.splash_duration);
            handler.postDelayed(new Runnable() {
                public final void run() {
                    // The extra is copied even when absent, and MainActivity then treats the null
                    // URL as no URL.
                    Intent launchMain = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
                    // Forward the notification URL to the main screen
                    launchMain.putExtra(SplashActivity.this.getString(R.string.notification_url), SplashActivity.this.getIntent().getStringExtra(SplashActivity.this.getString(R.string.notification_url)));
                    SplashActivity.this.startActivity(launchMain);
                    // Finishing keeps the splash from being left under the main screen.
                    SplashActivity.this.finish();
                }
            }, millis);
        }

    }
}
