package jp.common.util;

import android.content.Context;
import android.graphics.Color;

/**
 * An image button with no background of its own: its image (often a state list) is all it shows.
 */
public class ImageButton extends android.widget.ImageButton {
    public ImageButton(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
