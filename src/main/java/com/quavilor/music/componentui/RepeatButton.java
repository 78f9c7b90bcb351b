/*
 * An image view that cycles a repeat mode through 0, 1 and 2 on each click, shows the matching
 * background icon, and reports the new mode to an IndexListener. setRepeatMode changes the mode
 * from code without notifying the listener. onMeasure forces a square size.
 */
package com.quavilor.music.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.quavilor.music.R;
import com.quavilor.music.listener.IndexListener;

public class RepeatButton extends ImageView {
    /**
     * 0 shows the repeat-off icon, 1 repeat-on and 2 repeat-once; updateIcon draws any other value
     * as 2.
     */
    int repeatMode=0;
    private IndexListener listener;
    public RepeatButton(Context context) {
        super(context);
        updateIcon();
        setupClickListener();
    }

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateIcon();
        setupClickListener();
    }

    public RepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateIcon();
        setupClickListener();
    }
    public void setRepeatMode(int repeatMode){
        this.repeatMode=repeatMode;
        updateIcon();
    }
    private void setupClickListener(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps after 2, going 0 to 1, 1 to 2 and 2 to 0. A value above 2 set through
                // setRepeatMode also resets to 0 on the next click.
                if (repeatMode<2)
                    repeatMode++;
                else
                    repeatMode=0;
                updateIcon();
                if (listener!=null){
                    listener.onIndexChange(repeatMode);
                }
            }
        });
    }

    public void setOnRepeatButtonClickListener(IndexListener listener){
        this.listener=listener;
    }
    private void updateIcon(){
        if (repeatMode==0){
            setBackgroundResource(R.drawable.ic_repeat_off);
        }
        else if (repeatMode==1){
            setBackgroundResource(R.drawable.ic_repeat_on);
            // Modes 1 and 2 tint the image with md_text and force full image alpha, while mode 0
            // only swaps the background.
            this.setColorFilter(getResources().getColor(R.color.md_text));
            // setImageAlpha exists from Jelly Bean on, so earlier releases use ImageView's int
            // setAlpha.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                setImageAlpha(255);
            } else {
                this.setAlpha(255);
            }
        }
        else{
            setBackgroundResource(R.drawable.ic_repeat_once);
            this.setColorFilter(getResources().getColor(R.color.md_text));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                setImageAlpha(255);
            } else {
                this.setAlpha(255);
            }
        }
    }
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Both dimensions become one exact size. An exact width of 48 wins outright; a width of at
        // most 200 with a height of at most 120 falls to the smaller value, giving 120 by 120.
        int width;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            // We were told how big to be
            width = widthSize;
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            // We were told how big to be
            width = heightSize;
        } else if (widthSize < heightSize) {
            // Use the widthMeasureSpec as it's the smaller of the two
            width = widthSize;
        } else {
            // Use the heightMeasureSpec as it's the smaller of the two
            width = heightSize;
        }

        final int finalMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }
}
