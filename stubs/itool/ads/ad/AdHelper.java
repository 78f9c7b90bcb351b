package itool.ads.ad;

import android.app.Activity;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: the interstitial helper the
 * activities create, load and show. It loads and shows no ad.
 */
public class AdHelper {

    public static AdHelper create(Activity activity, String placement) {
        return new AdHelper();
    }

    public void load() {
    }

    public void show() {
    }
}
