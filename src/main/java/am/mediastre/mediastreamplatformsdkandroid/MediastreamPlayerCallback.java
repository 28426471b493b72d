package am.mediastre.mediastreamplatformsdkandroid;

/**
 * Events that MediastreamPlayer reports to the app. The ad and fullscreen events are declared for
 * the app's side; this player raises none of them.
 */
public interface MediastreamPlayerCallback {

    void onPlay();

    void onPause();

    void onReady();

    void onEnd();

    void onError(String error);

    void onAdPlay();

    void onAdPause();

    void onAdLoaded();

    void onAdResume();

    void onAdEnded();

    void onAdError();

    void onFullscreen();

    void offFullscreen();

    /**
     * Follows a reload with platform content; onLocalSourceAdded follows one with a src. Both
     * arrive on the main thread.
     */
    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onNext();

    void onPrevious();
}
