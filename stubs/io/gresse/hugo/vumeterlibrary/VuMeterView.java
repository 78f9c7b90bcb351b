package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Stand-in for the VuMeter library, which no registry serves: three bars in the theme's accent
 * colour that jump while running. resume(true) sets them moving, stop(false) stops them where
 * they are.
 */
public class VuMeterView extends View {
    private static final int BARS = 3;
    private final float[] heights = {0.4f, 0.7f, 0.5f};
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        paint.setColor(a.getColor(0, 0xFF888888));
        a.recycle();
    }

    /** Starts the bars moving. */
    public void resume(boolean animate) {
        running = true;
        invalidate();
    }

    /** Stops the bars. */
    public void stop(boolean animate) {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            if (running)
                heights[i] = 0.2f + random.nextFloat() * 0.8f;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - heights[i]), left + barWidth, getHeight(), paint);
        }
        if (running)
            postInvalidateDelayed(120);
    }
}
