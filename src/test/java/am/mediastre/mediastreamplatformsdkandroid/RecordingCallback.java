/*
 * Records, in arrival order, the name of each player callback it receives, so a test can check
 * which events fired and in what order; onNext also runs an action the test supplies.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the name of each callback it gets; onNext runs the answer given, as an app would. */
class RecordingCallback implements MediastreamPlayerCallback {

    /**
     * The copy-on-write list lets a test iterate the events while callbacks from another thread
     * keep adding, without a ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Runs on each onNext call; while null, onNext only records its name.
     */
    Runnable nextAnswer;

    @Override public void onPlay() { events.add("onPlay"); }
    @Override public void onPause() { events.add("onPause"); }
    @Override public void onReady() { events.add("onReady"); }
    @Override public void onEnd() { events.add("onEnd"); }
    @Override public void onError(String error) { events.add("onError"); }
    @Override public void onAdPlay() { events.add("onAdPlay"); }
    @Override public void onAdPause() { events.add("onAdPause"); }
    @Override public void onAdLoaded() { events.add("onAdLoaded"); }
    @Override public void onAdResume() { events.add("onAdResume"); }
    @Override public void onAdEnded() { events.add("onAdEnded"); }
    @Override public void onAdError() { events.add("onAdError"); }
    @Override public void onFullscreen() { events.add("onFullscreen"); }
    @Override public void offFullscreen() { events.add("offFullscreen"); }
    @Override public void onNewSourceAdded() { events.add("onNewSourceAdded"); }
    @Override public void onLocalSourceAdded() { events.add("onLocalSourceAdded"); }
    @Override public void onPrevious() { events.add("onPrevious"); }

    @Override
    public void onNext() {
        // The name is added before the answer runs, so any callbacks the answer sets off are
        // listed after onNext.
        events.add("onNext");
        if (nextAnswer != null) {
            nextAnswer.run();
        }
    }
}
