/*
 * Screen for an equalizer, bass boost and virtualizer attached to the global audio output.
 * setupEffects creates the static effects once and applies the settings stored through
 * PlaybackController. setupViews then builds the controls from the effects' current values. Each
 * change to a control is applied to the effect and stored at once, so setupEffects can restore it
 * next time. An ad is loaded in onCreate and shown when Back is pressed.
 */
package com.quavilor.music;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Utils;

import itool.ads.ad.AdHelper;

public class EqualizerActivity extends AppCompatActivity {
    /**
     * Created once on the audio output (session 0) and never released, so the effects stay in
     * force after the screen closes.
     */
    private static Equalizer equalizer;
    /**
     * Created only together with equalizer, when equalizer is still null.
     */
    private static BassBoost bassBoost;
    private static Virtualizer virtualizer;

    private AdHelper adHelper;
    private TextView titleView;
    private SwitchCompat enableSwitch;
    private Spinner presetSpinner;
    private LinearLayout bandsLayout;
    /**
     * One SeekBar per band, where the array index is the band number. The preset listener moves
     * them to push a preset's levels.
     */
    private SeekBar[] bandSeekBars;
    private SeekBar bassBoostSeekBar;
    private SeekBar virtualizerSeekBar;
    /**
     * Lowest band level in millibels; a band SeekBar's progress is its level minus this.
     */
    private short minLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //apply last selected theme
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        // setupEffects must run before setupViews, because the views read the enabled state, band
        // levels and strengths from the effects.
        setupEffects();
        setupViews();

        // Loaded on create, so it is ready for onBackPressed to show.
        initAds();
    }
    private void initAds() {
        adHelper = AdHelper.create(this, "");
        adHelper.load();
    }
    public void applyTheme() {
        int themeIndex = PlaybackController.getCurTheme(this);
        // A negative stored theme is reset to 0 and saved.
        if (themeIndex < 0) {
            themeIndex = 0;
            PlaybackController.setCurTheme(this, 0);
        }
        Utils.applyTheme(this, themeIndex);
    }
    /**
     * Creates the effects on first use and applies the stored settings. Stored values read -1
     * when never set: no preset then, and strength 0.
     */
    private void setupEffects() {
        if (equalizer == null) {
            // Priority 0 on audio session 0.
            equalizer = new Equalizer(0, 0);
            bassBoost = new BassBoost(0, 0);
            virtualizer = new Virtualizer(0, 0);
        }
        // The stored switch state governs all three effects together.
        setEffectsEnabled(PlaybackController.isEqualizerEnabled(this));
        int preset = PlaybackController.getPreset(this);
        // A stored -1 (Custom) or an index past the device's preset count leaves the current
        // levels unchanged.
        if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
            equalizer.usePreset((short) preset);
        }
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            // Stored band levels are applied after the preset, so they win. Picking a preset
            // stores its levels through the SeekBars, so both agree.
            equalizer.setBandLevel(band, (short) PlaybackController.getEqBand(this, band));
        }
        // Math.max turns an unset -1 into strength 0.
        bassBoost.setStrength((short) Math.max(0, PlaybackController.getBassBoost(this)));
        virtualizer.setStrength((short) Math.max(0, PlaybackController.getVirtualizer(this)));
    }
    private void setEffectsEnabled(boolean enabled) {
        equalizer.setEnabled(enabled);
        bassBoost.setEnabled(enabled);
        virtualizer.setEnabled(enabled);
    }
    protected void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = (TextView) toolbar.findViewById(R.id.myTextViewTitle);
        titleView.setText(getString(R.string.equalizer_title));

        enableSwitch = (SwitchCompat) findViewById(R.id.mySwitchEqualizer);
        // Set before the listener is attached, so building the view does not write the state back.
        enableSwitch.setChecked(equalizer.getEnabled());
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEffectsEnabled(isChecked);
                // The state is stored so that setupEffects restores it on the next visit.
                PlaybackController.setEqualizerEnabled(EqualizerActivity.this, isChecked);
            }
        });

        // Position 0 is "Custom" (stored preset -1), preset i sits at position i + 1.
        String[] presetNames = new String[equalizer.getNumberOfPresets() + 1];
        presetNames[0] = getString(R.string.equalizer_custom);
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
            presetNames[i + 1] = equalizer.getPresetName(i);
        }
        presetSpinner = (Spinner) findViewById(R.id.mySpinnerPreset);
        presetSpinner.setAdapter(new ArrayAdapter(this, R.layout.simple_text_adapter, R.id.myTextViewTitle, presetNames));
        int preset = PlaybackController.getPreset(this);
        // For example, a stored preset 2 selects position 3. A stored value that is -1 or out of
        // range shows Custom at position 0.
        presetSpinner.setSelection(preset >= 0 && preset < equalizer.getNumberOfPresets() ? preset + 1 : 0, true);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection: only a change applies.
                int preset = position - 1;
                // The first report matches the stored preset, so it does nothing. Choosing Custom
                // stores -1 and keeps the current band levels.
                if (preset != PlaybackController.getPreset(EqualizerActivity.this)) {
                    PlaybackController.setPreset(EqualizerActivity.this, preset);
                    if (preset >= 0) {
                        equalizer.usePreset((short) preset);
                        // moving the band SeekBars applies and stores the preset's levels
                        for (short band = 0; band < bandSeekBars.length; band++) {
                            // setProgress fires each band's onProgressChanged, which sets and
                            // stores that band's level in millibels.
                            bandSeekBars[band].setProgress(equalizer.getBandLevel(band) - minLevel);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Range in millibels. For example, -1500 to 1500 gives a SeekBar max of 3000, and a level
        // of 300 shows as progress 1800.
        short[] levelRange = equalizer.getBandLevelRange();
        minLevel = levelRange[0];
        bandsLayout = (LinearLayout) findViewById(R.id.myLayoutBands);
        bandSeekBars = new SeekBar[equalizer.getNumberOfBands()];
        for (short i = 0; i < bandSeekBars.length; i++) {
            final short band = i;
            TextView freqView = new TextView(this);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
            freqView.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");
            bandsLayout.addView(freqView);

            SeekBar seekBar = new SeekBar(this);
            seekBar.setMax(levelRange[1] - levelRange[0]);
            // Set before the listener is attached, so creating the bar does not store anything.
            seekBar.setProgress(equalizer.getBandLevel(band) - minLevel);
            seekBar.setOnSeekBarChangeListener(new SeekBarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress plus minLevel converts back to millibels. For example, progress 0
                    // sets the lowest level.
                    equalizer.setBandLevel(band, (short) (progress + minLevel));
                    PlaybackController.setEqBand(EqualizerActivity.this, band, progress + minLevel);
                }
            });
            bandsLayout.addView(seekBar);
            bandSeekBars[band] = seekBar;
        }

        bassBoostSeekBar = (SeekBar) findViewById(R.id.mySeekBarBassBoost);
        // 1000 is the top of the BassBoost and Virtualizer strength scale, so progress maps one to
        // one onto strength.
        bassBoostSeekBar.setMax(1000);
        bassBoostSeekBar.setProgress(bassBoost.getRoundedStrength());
        bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored on every move, so setupEffects reapplies it next time.
                bassBoost.setStrength((short) progress);
                PlaybackController.setBassBoost(EqualizerActivity.this, progress);
            }
        });

        virtualizerSeekBar = (SeekBar) findViewById(R.id.mySeekBarVirtualizer);
        virtualizerSeekBar.setMax(1000);
        virtualizerSeekBar.setProgress(virtualizer.getRoundedStrength());
        virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                virtualizer.setStrength((short) progress);
                PlaybackController.setVirtualizer(EqualizerActivity.this, progress);
            }
        });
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
    public void onBackPressed() {
        super.onBackPressed();
        // The ad is shown after the screen starts closing. The up arrow finishes without showing
        // it.
        adHelper.show();
    }

    /**
     * Supplies empty touch callbacks so that each listener above only implements
     * onProgressChanged.
     */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
