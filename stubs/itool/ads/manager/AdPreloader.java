package itool.ads.manager;

import android.content.Context;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: preloads nothing, as no ads are
 * served.
 */
public class AdPreloader {

    public static void prepare(Context context) {
    }

    public static void load(Context context) {
    }
}
