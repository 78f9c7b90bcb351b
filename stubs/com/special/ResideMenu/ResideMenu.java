package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavilor.music.listener.ProgressListener;

/**
 * Stand-in for the ResideMenu side-menu library, which no registry serves. It lies behind the
 * activity's content; opening it shrinks the content and moves it right to uncover a list of
 * the eight entries MainActivity acts on, by index. A tap on an entry marks it and reports its
 * index to the ProgressListener; a tap elsewhere closes the menu.
 */
public class ResideMenu extends FrameLayout {
    private static final String[] ITEMS = {"My music", "Playlists", "Favourites", "Newly added",
            "Most played", "Settings", "Privacy policy", "Share"};

    private Activity activity;
    private View contentView;
    private LinearLayout itemLayout;
    private OnMenuListener menuListener;
    private ProgressListener itemClickListener;
    private float scaleValue = 0.5f;
    private boolean opened;
    private boolean disabled;

    public ResideMenu(Context context) {
        super(context);
        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        itemLayout.setPadding(padding, 0, padding, 0);
        for (int i = 0; i < ITEMS.length; i++) {
            final int index = i;
            TextView item = new TextView(context);
            item.setText(ITEMS[i]);
            item.setTextColor(Color.WHITE);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            item.setPadding(0, padding / 2, 0, padding / 2);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setlectItem(index);
                    if (itemClickListener != null)
                        itemClickListener.onProgress(index);
                }
            });
            itemLayout.addView(item);
        }
        addView(itemLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // A tap outside the entries closes the menu.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
            }
        });
        setVisibility(GONE);
    }

    public void setBackground(int resId) {
        setBackgroundResource(resId);
    }

    /** Puts the menu into the activity's window, behind its content. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        contentView = decorView.getChildAt(0);
        decorView.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setOnMenuItemClick(ProgressListener listener) {
        this.itemClickListener = listener;
    }

    /** The scale of the activity's content while the menu is open. */
    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    /** While disabled the menu does not open. */
    public void setDisable(boolean disabled) {
        this.disabled = disabled;
    }

    /** Marks the entry at index as the current one. */
    public void setlectItem(int index) {
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            TextView item = (TextView) itemLayout.getChildAt(i);
            item.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
            item.setAlpha(i == index ? 1f : 0.6f);
        }
    }

    /** Called by MainActivity before it switches tabs; the stand-in has nothing to do there. */
    public void d() {
    }

    public boolean isOpened() {
        return opened;
    }

    public void openMenu() {
        if (disabled || opened)
            return;
        opened = true;
        setVisibility(VISIBLE);
        contentView.setPivotX(0);
        contentView.setPivotY(contentView.getHeight() / 2f);
        contentView.setScaleX(scaleValue);
        contentView.setScaleY(scaleValue);
        contentView.setTranslationX(contentView.getWidth() * 0.6f);
        if (menuListener != null)
            menuListener.openMenu();
    }

    public void closeMenu() {
        if (!opened)
            return;
        opened = false;
        contentView.setScaleX(1f);
        contentView.setScaleY(1f);
        contentView.setTranslationX(0);
        setVisibility(GONE);
        if (menuListener != null)
            menuListener.closeMenu();
    }

    /**
     * MainActivity sends every touch here. While the menu is closed the touch goes on to the
     * activity's window as usual; while it is open the menu takes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!opened)
            return activity.getWindow().superDispatchTouchEvent(ev) || activity.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }
}
