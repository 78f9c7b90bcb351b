/*
 * Lets the user pick one of ten theme swatches and reports the chosen index on OK. The three
 * arrays run in parallel, so position i pairs a toggle view id with its normal and active circle
 * backgrounds. That same i is the theme index passed to the listener. The theme stored in
 * PlaybackController is highlighted when the dialog is built. Tapping a swatch only moves the
 * highlight; Cancel drops it, and OK delivers it to the listener if one is set.
 */
package com.quavilor.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.quavilor.music.R;
import com.quavilor.music.util.PlaybackController;

public class ThemeDialog extends Dialog implements View.OnClickListener {

    private int selectedTheme;
    private Context context;
    private View[] themeViews;
    /**
     * The order here defines each theme's index. circleDrawables and activeDrawables must keep the
     * same length and order.
     */
    private final int[] themeIds = {R.id.myToggleTheme1, R.id.myToggleTheme2, R.id.myToggleTheme3,
            R.id.myToggleTheme4, R.id.myToggleTheme5, R.id.myToggleTheme6, R.id.myToggleTheme7,
            R.id.myToggleTheme8, R.id.myToggleTheme9, R.id.myToggleTheme10};
    private final int[] circleDrawables = {R.drawable.bg_circle_theme1, R.drawable.bg_circle_theme2, R.drawable.bg_circle_theme3,
            R.drawable.bg_circle_theme4, R.drawable.bg_circle_theme5, R.drawable.bg_circle_theme6,
            R.drawable.bg_circle_theme7, R.drawable.bg_circle_theme8, R.drawable.bg_circle_theme9,
            R.drawable.bg_circle_theme10};
    private final int[] activeDrawables = {R.drawable.bg_circle_theme1_active, R.drawable.bg_circle_theme2_active, R.drawable.bg_circle_theme3_active,
            R.drawable.bg_circle_theme4_active, R.drawable.bg_circle_theme5_active, R.drawable.bg_circle_theme6_active,
            R.drawable.bg_circle_theme7_active, R.drawable.bg_circle_theme8_active, R.drawable.bg_circle_theme9_active,
            R.drawable.bg_circle_theme10_active};
    public ThemeSelectListener listener;

    public ThemeDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.theme_dialog);

        initViews();

        loadSelectedTheme();
    }

    private void initViews() {
        themeViews = new View[themeIds.length];
        for (int i = 0; i < themeIds.length; i++) {
            themeViews[i] = findViewById(themeIds[i]);
            themeViews[i].setOnClickListener(this);
        }

        findViewById(R.id.myButtonCancel).setOnClickListener(this);
        findViewById(R.id.myButtonOk).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.myButtonCancel) {
            dismiss();
        } else if (v.getId() == R.id.myButtonOk) {
            if (listener != null) {
                listener.onThemeSelected(selectedTheme);
            }
            dismiss();
        } else {
            // The tapped view's position in themeIds becomes the theme index; for example, tapping
            // myToggleTheme3 gives 2.
            for (int i = 0; i < themeIds.length; i++) {
                if (v.getId() == themeIds[i]) {
                    selectedTheme = i;
                    selectTheme(selectedTheme);
                }
            }

        }
    }

    public void setListener(ThemeSelectListener listener) {
        this.listener = listener;
    }

    public void loadSelectedTheme() {
        // A stored value outside 0 to 9 matches no swatch, so none is highlighted.
        selectedTheme = PlaybackController.getCurTheme(context);
        selectTheme(selectedTheme);
    }

    /**
     * Repaints every swatch, so at most one shows its active background.
     */
    private void selectTheme(int selectedTheme) {
        for (int i = 0; i < themeIds.length; i++) {
            if (i == selectedTheme) {
                updateThemeView(i, true);
            } else {
                updateThemeView(i, false);
            }

        }
    }

    private void updateThemeView(int i, boolean active) {
        if (active) {
            themeViews[i].setBackgroundResource(activeDrawables[i]);
        } else {
            themeViews[i].setBackgroundResource(circleDrawables[i]);
        }

    }

    /**
     * Receives the chosen theme index when the user confirms
     */
    public interface ThemeSelectListener {
        public void onThemeSelected(int theme);
    }

}
