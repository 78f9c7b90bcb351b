/*
 * Stretches or shortens every scroll that the Scroller starts by multiplying its duration by
 * scrollFactor; at the default 1.0, durations are unchanged.
 */
package com.quavilor.music.componentui.viewpage;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewPagerScroller extends Scroller {
    private double scrollFactor = 1.0d;

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int x, int y, int dx, int dy, int duration) {
        // The product is truncated by the int cast: 250 ms with factor 1.5 gives 375, and 250 ms
        // with factor 0.3 gives 75.
        super.startScroll(x, y, dx, dy, (int) (((double) duration) * this.scrollFactor));
    }
}
