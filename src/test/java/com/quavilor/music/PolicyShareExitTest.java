/*
 * Drives MainActivity under Robolectric through the privacy policy screen, the share action and
 * the rate/exit dialog shown on back. setUp launches the activity with an ACTION_GET_CONTENT
 * intent and lets the main looper settle, and every test works on that running activity.
 * Activities the app starts are only recorded by the shadow, so a test reads the recorded intent
 * back and, for the policy screen, builds PolicyActivity from it by hand. The main looper runs
 * queued work only when idle is called, so each click is followed by an explicit idle.
 */
package com.quavilor.music;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.quavilor.music.dialog.RatingExitDialog;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Privacy policy falls back to the local error page; share; the rate/exit dialog on back at home. */
@RunWith(RobolectricTestRunner.class)
public class PolicyShareExitTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Stores.reset is called before the activity is built, so whatever it clears is already
        // cleared when onCreate runs.
        Stores.reset();
        FakeMediaStore.install();
        // setup() drives create, start and resume, so the side menu and its views exist when the
        // tests click them.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        // Runs 100 ms of posted work so the first screen finishes loading before any click.
        idle(100);
    }

    @Test
    public void policyLoadErrorShowsTheLocalErrorPage() {
        menuItem("Privacy policy");
        // The intent MainActivity tried to start is captured and used to build PolicyActivity
        // directly, because Robolectric does not launch it.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = policy.findViewById(R.id.myWebview);
        // The progress bar shows while the page loads; the error callback below is expected to
        // hide it.
        assertEquals(View.VISIBLE, policy.findViewById(R.id.myProgressBar).getVisibility());
        // Calls the WebViewClient's error callback directly with a main-frame request for the last
        // loaded URL and a host lookup error, which stands in for a DNS failure because the test
        // makes no network request.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrameRequest(shadowOf(web).getLastLoadedUrl()),
                new WebResourceError() {
                    public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        // The client answers the failure by loading the bundled asset page, so the last loaded URL
        // switches to it.
        assertEquals("file:///android_asset/error_page.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, policy.findViewById(R.id.myProgressBar).getVisibility());
    }

    @Test
    public void shareFromTheSideMenuStartsAChooser() {
        menuItem("Share");
        // Share goes through a chooser that wraps an ACTION_SEND intent, and the inner intent
        // carries the store listing link as its text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quavilor.music",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backAtHomeShowsTheRateExitDialogAndExitFinishes() {
        // On a fresh start a back press at home shows the rating/exit dialog instead of finishing.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingExitDialog && dialog.isShowing());
        dialog.findViewById(R.id.exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withinTheIntervalBackNeedsAPressAgainAndRatingOpensTheStore() {
        main.onBackPressed();
        // Rating opens the store through a market: URI and records the app as rated.
        ShadowDialog.getLatestDialog().findViewById(R.id.rateMe).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.quavilor.music", store.getDataString());
        assertTrue(PlaybackController.isRated(main));

        // Rated: the dialog comes back only after 12 hours, so two hours on a back press warns.
        PlaybackController.setLastBackTime(main, System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        // This first press only shows the press-again toast and keeps the activity open.
        main.onBackPressed();
        // No rating dialog may be showing after this press; the latest dialog is the one the rate
        // click closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.msg_press_back_press_again), R.id.myTextViewMessage));
        assertFalse(main.isFinishing());
        // A second press right after the toast finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Finds a side-menu entry by its visible text anywhere in the window, clicks it, then runs 200
     * ms so the drawer closes and the resulting start or dialog is processed.
     */
    private void menuItem(String text) {
        PlaylistsTest.find(main.getWindow().getDecorView(), text).performClick();
        idle(200);
    }

    /**
     * Reports the URL as a main-frame GET with no headers, the shape of a failed page load rather
     * than a failed sub-resource.
     */
    private static WebResourceRequest mainFrameRequest(final String url) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /**
     * Advances the main looper's clock by ms, running tasks that fall due in that time, then runs
     * whatever is due now.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(getMainLooper()).idle();
    }
}
