package itool.ads.config;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: the debug switch the app sets.
 * Nothing reads it, since the stand-in shows no ads.
 */
public class AdsConfig {
    public static boolean debug = false;
}
