package jp.common.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dimmer laid over the screen while something runs; it takes every touch, so nothing under it
 * can be pressed meanwhile.
 */
public class ProgressOverlay extends View {
    public ProgressOverlay(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
