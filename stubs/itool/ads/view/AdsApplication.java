package itool.ads.view;

import android.app.Application;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: the Application the app's
 * PlayerApplication extends. It adds nothing to Application.
 */
public class AdsApplication extends Application {
}
