/*
 * Shows a splash layout for 1000 ms, then starts MainActivity with the GET_CONTENT action and
 * finishes itself so back does not return to the splash. Back presses are ignored while it shows,
 * and onDestroy removes the pending callback so MainActivity does not start after the splash is
 * gone.
 */
package com.quavilor.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

    Handler handler = new Handler();

    Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            goToMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler.postDelayed(navigateRunnable, 1000);
    }

    @Override
    public void onBackPressed() {
        //don't do anything here to avoid going back while splash screen is showing
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(navigateRunnable);
    }
}
