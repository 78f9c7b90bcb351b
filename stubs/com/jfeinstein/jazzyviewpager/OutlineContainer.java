package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the JazzyViewPager library, which no registry serves: the frame that may wrap a
 * page, holding the page as its first child. The stand-in pager does not wrap its pages.
 */
public class OutlineContainer extends FrameLayout {
    public OutlineContainer(Context context) {
        super(context);
    }
}
