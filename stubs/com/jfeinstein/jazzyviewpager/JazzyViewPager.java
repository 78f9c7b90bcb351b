package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * Stand-in for the JazzyViewPager library, which no registry serves: a ViewPager that plays a
 * page transition and keeps the page view of each position for its adapter.
 */
public class JazzyViewPager extends ViewPager {
    /**
     * This stub knows only Standard and Accordion; the library's enum offers many more effects.
     */
    public enum TransitionEffect {
        Standard,
        Accordion
    }

    private HashMap<Integer, Object> objects = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Accordion folds the pages up against the edge they leave by; Standard slides them. */
    public void setTransitionEffect(TransitionEffect effect) {
        if (effect == TransitionEffect.Accordion) {
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    page.setPivotX(position < 0 ? 0 : page.getWidth());
                    page.setScaleX(Math.max(0f, 1f - Math.abs(position)));
                }
            });
        } else {
            setPageTransformer(false, null);
        }
    }

    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    public View findViewFromObject(int position) {
        return (View) objects.get(position);
    }
}
