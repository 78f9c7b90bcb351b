package com.quavilor.music.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavilor.music.R;

/**
 * Compound view built from layout_loading. It shows a spinner while a list loads and a message
 * otherwise.
 */
public class LoadingLayout extends FrameLayout {
    private ProgressBar progressBar;
    private TextView messageView;

    public LoadingLayout(Context context) {
        super(context);
        // With attachToRoot true, the layout's views become children of this view, so initViews
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_loading, this, true);
        initViews();
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_loading, this, true);
        initViews();
    }

    public LoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_loading, this, true);
        initViews();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.myProgressBarLoading);
        messageView = (TextView) findViewById(R.id.myTextViewLoadingMessage);
    }

    /**
     * The spinner and the message are never shown together: loading shows the spinner only.
     */
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        messageView.setVisibility(loading ? GONE : VISIBLE);
    }

    /**
     * The text is set even while loading, and shows once loading is turned off.
     */
    public void showMessage(String message, boolean loading) {
        messageView.setText(message);
        setLoading(loading);
    }

    /**
     * The listener takes taps anywhere on the view, so they do not reach the list beneath it.
     */
    public void setOnclick(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
