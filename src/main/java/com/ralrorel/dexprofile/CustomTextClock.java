package com.ralrorel.dexprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * The screensaver's time and date widgets; the layout sets the format of each.
 */
public class CustomTextClock extends TextClock {
    /**
     * Layout inflation calls this two-argument constructor, so without it the layout could not use
     * this class.
     */
    public CustomTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
