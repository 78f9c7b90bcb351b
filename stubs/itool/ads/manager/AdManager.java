package itool.ads.manager;

import android.content.Context;

import itool.ads.listener.InitListener;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: init reports success at once,
 * start does nothing, as no ads are served.
 */
public class AdManager {

    public static void init(Context context, InitListener listener) {
        listener.onSuccess();
    }

    public static void start(Context context) {
    }
}
