package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import jp.quavalor.popinfo.sdk.manager.SettingsManager;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public class PopinfoSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        CheckBox push = new CheckBox(this);
        push.setText("Push");
        push.setChecked(SettingsManager.isPushEnabled(this));
        push.setOnCheckedChangeListener((view, on) -> SettingsManager.setPushEnabled(this, on, null));
        list.addView(push);
        CheckBox location = new CheckBox(this);
        location.setText("Location");
        location.setChecked(SettingsManager.isLocationEnabled(this));
        location.setOnCheckedChangeListener((view, on) -> SettingsManager.setLocationEnabled(this, on, null));
        list.addView(location);
        CheckBox sound = new CheckBox(this);
        sound.setText("Sound");
        sound.setChecked(SettingsManager.isSoundEnabled(this));
        sound.setOnCheckedChangeListener((view, on) -> SettingsManager.setSoundEnabled(this, on));
        list.addView(sound);
        setContentView(list);
    }
}
