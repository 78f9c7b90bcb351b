/*
 * Lets the user pick a theme, set how many recent items to keep and open the equalizer, and shows
 * the app version. Choosing a different theme stores it, recreates this screen and broadcasts the
 * update action that MainActivity listens for, so both screens redraw with the new theme. The
 * recent-items count is stored as soon as a spinner entry is picked. An ad is loaded on create and
 * shown on back.
 */
package com.quavilor.music;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilor.music.dialog.ThemeDialog;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Utils;

import itool.ads.ad.AdHelper;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener{
    private AdHelper adHelper;
    private TextView titleView;
    private TextView aboutView;
    private Spinner quantitySpinner;
    private ArrayAdapter quantityAdapter;
    private ThemeDialog themeDialog;
    private View currentThemeView;
    /**
     * Preview circles for the ten themes, indexed by the stored theme index, so valid indexes run
     * from 0 to 9.
     */
    private final int[] themeBackgrounds = new int[] {R.drawable.bg_circle_theme1, R.drawable.bg_circle_theme2, R.drawable.bg_circle_theme3, R.drawable.bg_circle_theme4, R.drawable.bg_circle_theme5, R.drawable.bg_circle_theme6, R.drawable.bg_circle_theme7, R.drawable.bg_circle_theme8, R.drawable.bg_circle_theme9, R.drawable.bg_circle_theme10};

    /**
     * Choices for the recent-items count. onItemSelected stores the chosen string parsed as an
     * int, so each entry must be a number.
     */
    private String[] quantityOptions = new String[] {"10" , "20", "25", "30", "40", "50"};
    private int selectedQuantityIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //apply last selected theme
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setupViews();

        themeDialog = new ThemeDialog(this);
        themeDialog.setListener(new ThemeDialog.ThemeSelectListener() {
            @Override
            public void onThemeSelected(int themeIndex) {
                // Picking the current theme again does nothing, so no recreate or broadcast
                // happens.
                if (themeIndex != PlaybackController.getCurTheme(SettingActivity.this)) {
                    PlaybackController.setCurTheme(SettingActivity.this, themeIndex);

                    SettingActivity.this.recreate();

                    //signal the main activity so it can reload itself
                    Intent intent = new Intent("com.quavilor.music.UPDATE_THEME");
                    sendBroadcast(intent);
                }
            }
        });

        int index = PlaybackController.getCurTheme(SettingActivity.this);
        // Runs after setupViews, which looks up currentThemeView. applyTheme has already turned a
        // negative stored index into 0.
        currentThemeView.setBackgroundResource(themeBackgrounds[index]);

        initAds();
    }
    private void initAds() {
        adHelper = AdHelper.create(this, "");
        adHelper.load();
    }
    public void applyTheme() {
        int themeIndex = PlaybackController.getCurTheme(this);
        // A negative stored index means no theme yet, so theme 0 is stored and used.
        if (themeIndex < 0) {
            themeIndex = 0;
            PlaybackController.setCurTheme(this, 0);
        }
        Utils.applyTheme(this, themeIndex);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    protected void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = (TextView) toolbar.findViewById(R.id.myTextViewTitle);
        titleView.setText(getString(R.string.settings));

        aboutView = (TextView) findViewById(R.id.myTextViewAbout);
        currentThemeView = findViewById(R.id.myViewCurTheme);

        //registerListeners
        findViewById(R.id.myLayoutQuantityRecently).setOnClickListener(this);
        findViewById(R.id.myLayoutTheme).setOnClickListener(this);
        findViewById(R.id.myLayoutEqualizer).setOnClickListener(this);


        quantitySpinner = (Spinner) findViewById(R.id.mySpinner);
        quantityAdapter = new ArrayAdapter(this, R.layout.simple_text_adapter, R.id.myTextViewTitle, quantityOptions);
        quantitySpinner.setAdapter(quantityAdapter);
        // Matches the stored count against the options by text. For example, 30 matches "30" at
        // index 3. A value not in the list, such as 15, leaves the index at 0, which is "10".
        for (int i = 0; i < quantityOptions.length; i++) {
            if ((""+ PlaybackController.getQuantityRecently(this)).equals(quantityOptions[i])) {
                selectedQuantityIndex = i;
                break;
            }
        }
        quantitySpinner.setSelection(selectedQuantityIndex, true);
        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 5 stores 50.
                PlaybackController.setQuantityRecently(SettingActivity.this, Integer.parseInt(quantityOptions[position]));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //update about view
        try {
            // Shows the version only when versionName is not null; otherwise the label keeps its
            // layout text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version != null) {
                aboutView.setText("Version: " + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        adHelper.show();
    }
    private void openEqualizer(){
        Intent intent=new Intent(this,EqualizerActivity.class);
        startActivity(intent);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // The dialog is shown first, then told to mark the theme that is currently selected.
            case R.id.myLayoutTheme:
                themeDialog.show();
                themeDialog.loadSelectedTheme();
                break;
            case R.id.myLayoutEqualizer:
                openEqualizer();
                break;
        }
    }
}
