/*
 * A TextView that loads its typeface from the app's assets when the layout supplies a font file
 * name through its MyTextView attribute.
 */
package com.quavilor.music.componentui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quavilor.music.R;

public class MyTextView extends TextView {
    public MyTextView(Context context) {
        super(context);
        applyCustomFont(null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(attrs);
    }

    /**
     * The value at styleable index 0 names a file under assets/fonts; a value such as Regular.ttf
     * loads fonts/Regular.ttf. With no attributes or no name, the default typeface stays. The
     * TypedArray is recycled whenever it was obtained.
     */
    private void applyCustomFont(AttributeSet attr){
        if (attr!=null){
            TypedArray a = getContext().obtainStyledAttributes(
                    attr, R.styleable.MyTextView);
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }
}
