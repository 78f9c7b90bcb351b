package itool.ads.listener;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: the callback of AdManager.init.
 */
public interface InitListener {
    void onSuccess();

    void onFailure();
}
