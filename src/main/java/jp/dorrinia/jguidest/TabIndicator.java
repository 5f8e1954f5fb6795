/*
 * Builds one tab image, either from a drawable resource or from an off/on pair of bitmaps, tags
 * the view with the tab's tag and stretches the image over the whole view; setSize gives it fixed
 * LinearLayout dimensions.
 */
package jp.dorrinia.jguidest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A tab of MainActivity's tab bar: it shows its "off" image, and its "on" image while selected.
 */
public class TabIndicator extends ImageView {
    public TabIndicator(Context context, String tag, int drawableRes, int n) {
        super(context);
        setTag(tag);
        setImageResource(drawableRes);
        setScaleType(ScaleType.FIT_XY);
    }

    public TabIndicator(Context context, String tag, Bitmap off, Bitmap on, int n) {
        super(context);
        setTag(tag);
        setScaleType(ScaleType.FIT_XY);
        setImages(context, off, on);
    }

    public void setImages(Context context, Bitmap off, Bitmap on) {
        StateListDrawable images = new StateListDrawable();
        // The selected entry goes in first because a StateListDrawable shows the first entry whose
        // states match, and the empty state set added below matches any state.
        if (on != null) {
            images.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(context.getResources(), on));
        }
        if (off != null) {
            images.addState(new int[]{}, new BitmapDrawable(context.getResources(), off));
        }
        setImageDrawable(images);
    }

    public void setSize(int width, int height) {
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }
}
