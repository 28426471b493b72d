/*
 * Plays a local MP3 through MediastreamPlayer with src set and checks the callbacks it produces:
 * the exact order for playing to the end with one pause, that next and previous reach the
 * callbacks at once while reloadPlayer's source-added callback arrives later with a new playback
 * id and config, and that a missing file ends in onError.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.FrameLayout;


import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {

    /**
     * A file URI to a sample of about 6 s under the stubs folder.
     */
    static final String SAMPLE = new File("stubs/content/video/sample.mp3").toURI().toString();

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback();

    private MediastreamPlayer player(String src) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = src;
        // Autoplay off, so the test decides when playback starts.
        config.autoplay = false;
        MediastreamPlayer player = new MediastreamPlayer(context, config, new FrameLayout(context), new PlayerView(context));
        player.addPlayerCallback(callback);
        return player;
    }

    @Test
    public void playsLocalFileToTheEnd() throws Exception {
        MediastreamPlayer player = player(SAMPLE);
        Playback.idleUntil(() -> callback.events.contains("onReady"));
        player.play();
        Playback.idleUntil(() -> player.getFixedCurrentTime() > 1000);
        player.pause();
        player.play();
        Playback.idleUntil(() -> callback.events.contains("onEnd"));

        assertEquals(Player.STATE_ENDED, player.msPlayer.getPlaybackState());
        assertEquals(6000, player.msPlayer.getDuration(), 300);
        // Exact order: a single onReady, and reaching the end fires onEnd without an onPause.
        assertEquals(Arrays.asList("onReady", "onPlay", "onPause", "onPlay", "onEnd"), callback.events);
    }

    @Test
    public void nextPreviousAndReloadReachTheCallbacks() throws Exception {
        MediastreamPlayer player = player(SAMPLE);
        player.next();
        player.previous();
        MediastreamPlayerConfig second = new MediastreamPlayerConfig();
        second.src = SAMPLE;
        second.autoplay = false;
        String firstPlayback = player.getPBId();
        player.reloadPlayer(second);
        // Checked right after reloadPlayer returns: only the synchronous callbacks have run, and
        // the posted source-added one comes next.
        assertEquals(Arrays.asList("onNext", "onPrevious"), callback.events);
        Playback.idleUntil(() -> callback.events.contains("onLocalSourceAdded"));
        assertNotEquals(firstPlayback, player.getPBId());
        assertSame(second, player.getCurrentMediaConfig());
    }

    @Test
    public void missingFileReachesOnError() throws Exception {
        // The file doesn't exist, so preparing it fails and reaches onError.
        player(new File("stubs/content/video/missing.mp3").toURI().toString());
        Playback.idleUntil(() -> callback.events.contains("onError"));
    }
}
