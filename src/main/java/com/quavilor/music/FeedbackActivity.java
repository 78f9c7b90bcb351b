/*
 * Feedback form with subject, email and message fields. The send button runs sendFeedback, which
 * lets Utils check and flag each field. It posts the entry through the comment service only when
 * all three are valid. Success toasts and closes the screen, while failure toasts and keeps the
 * input. An ad loaded in onCreate is shown when Back is pressed.
 */
package com.quavilor.music;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.quavilor.music.network.RemoteServiceProvider;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;

import itool.ads.ad.AdHelper;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {
    private AdHelper adHelper;
    private EditText subjectView;
    private EditText emailView;
    private EditText messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //apply last selected theme
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setupViews();

        initAds();
    }
    private void initAds() {
        adHelper = AdHelper.create(this, "");
        adHelper.load();
    }
    public void applyTheme() {
        // The stored theme index goes straight to Utils here, without the negative-value reset the
        // other screens do.
        Utils.applyTheme(this, PlaybackController.getCurTheme(this));
    }
    protected void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        subjectView = (EditText) findViewById(R.id.myEditTextSubject);
        emailView = (EditText) findViewById(R.id.myEditTextEmail);
        messageView = (EditText) findViewById(R.id.myEditTextMessage);

        //registerListeners
        findViewById(R.id.myButtonSend).setOnClickListener(this);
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
        // Shown only on Back. The up arrow finishes without it.
        adHelper.show();
    }

    /**
     * Each bad field is flagged by Utils; nothing is sent unless all three are valid.
     */
    private void sendFeedback() {
        String subject = Utils.getRequiredText(this, subjectView);
        String email = Utils.getValidEmail(this, emailView);
        String content = Utils.getRequiredText(this, messageView);
        // All three fields are checked before this test, so every invalid field is flagged at
        // once.
        if (subject == null || email == null || content == null) {
            return;
        }
        // Sends the subject, email and message with a "feedback" label and the app's package name.
        // Retrofit reports the outcome through the callback.
        RemoteServiceProvider.getCommentServices(false).comment("", subject, email, "feedback", content, getPackageName(), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Toaster.getInstance(FeedbackActivity.this).show(getString(R.string.successful));
                // The screen closes only on success. After a failure the input stays for another
                // try.
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Toaster.getInstance(FeedbackActivity.this).show(getString(R.string.unsuccessful));
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myButtonSend:
                sendFeedback();
                break;
        }
    }
}
