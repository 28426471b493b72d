/*
 * Plays content against the platform stub and checks the batches of events it receives. Each test
 * stops the collector's timer and calls track() itself, so a batch is sent exactly when the test
 * asks. The first test checks the fields of each event, including a date built under a locale
 * whose digits are not 0-9, and that only unsent events go into the next batch. The second lets
 * the timer send the first batch by itself, and the third shows that turning tracking off or
 * setting src sends nothing.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PlatformStub;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformStub stub;

    @Before
    public void startStub() throws Exception {
        // Cleared so batches from an earlier test don't count in this one.
        stub = PlatformStub.start();
        stub.batches.clear();
    }

    /** Plays the content, pausing once, and returns the player playing again. */
    private MediastreamPlayer playAndPause(MediastreamPlayerConfig config) throws Exception {
        // DEV so that the batches go to the stub.
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        config.accountID = "account-1";
        config.autoplay = false;
        MediastreamPlayer player = new MediastreamPlayer(context, config, new FrameLayout(context), new PlayerView(context));
        // The test calls track() itself instead of waiting for the 10 s ping.
        player.collector.stopCollector();
        Playback.idleUntil(() -> player.msPlayer.getPlaybackState() == Player.STATE_READY);
        player.play();
        // Waits past 1000 ms so the later playing event reports a position above 1000.
        Playback.idleUntil(() -> player.getFixedCurrentTime() > 1000);
        // The pause and the play right after it queue a pause and a play event.
        player.pause();
        player.play();
        Playback.idleUntil(player::isPlaying);
        return player;
    }

    /**
     * Lists the name of each event in a batch, in order.
     */
    static List<String> names(JSONArray events) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("name"));
        }
        return names;
    }

    // A device set to Arabic (Egypt), whose default digits are not 0-9.
    @Test
    @Config(qualifiers = "ar-rEG")
    public void postsTheQueuedEventsToTheDevMetricsServer() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = "sample";
        MediastreamPlayer player = playAndPause(config);

        player.collector.track();
        // Queued while the batch is in flight.
        player.pause();
        Playback.idleUntil(() -> stub.batches.size() == 1);
        Playback.settle();
        JSONArray events = stub.batches.get(0).getJSONArray("data");
        // containsAll rather than equals, so order and other events don't matter.
        assertTrue(names(events).toString(), names(events).containsAll(Arrays.asList("player_loaded", "play", "pause", "playing")));
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject data = event.getJSONObject("data");
            assertEquals("account-1", event.getString("account_id"));
            // Four-digit year, then month, day and time with ASCII digits only, and a fixed +0000
            // offset.
            assertTrue(event.getString("date"), event.getString("date").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\+0000"));
            assertEquals("sample", event.getString("content_id"));
            assertEquals(player.getPBId(), data.getString("playback_id"));
            assertEquals(player.getSId(), data.getString("session_id"));
            assertEquals(player.getUId(), data.getString("unique_id"));
            if (event.getString("name").equals("playing")) {
                assertTrue(data.getLong("position") > 1000);
                // With no seek, the streamed time equals the position.
                assertEquals(data.getLong("position"), data.getLong("relative_streamed_time"));
                // The sample is about 6000 ms long, within 300 ms.
                assertEquals(6000, data.getLong("duration"), 300);
            }
        }

        // The answered batch left the queue: the next one holds only what came after it.
        player.collector.track();
        Playback.idleUntil(() -> stub.batches.size() == 2);
        // Only the pause queued during the first send.
        assertEquals(Arrays.asList("pause"), names(stub.batches.get(1).getJSONArray("data")));
    }

    @Test
    public void theTimerTracksOnThePlayersThread() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        config.id = "sample";
        MediastreamPlayer player = new MediastreamPlayer(context, config, new FrameLayout(context), new PlayerView(context));
        Playback.idleUntil(() -> player.msPlayer.getPlaybackState() == Player.STATE_READY);
        // The first ping comes 10 s after the player was made.
        Thread.sleep(10000);
        Playback.idleUntil(() -> stub.batches.size() == 1);
        // Releasing stops the collector's timer so it doesn't go on into later tests.
        player.releasePlayer();
        assertTrue(names(stub.batches.get(0).getJSONArray("data")).contains("player_loaded"));
    }

    @Test
    public void sendsNothingWhenTrackingIsOffOrForASrc() throws Exception {
        MediastreamPlayerConfig off = new MediastreamPlayerConfig();
        off.id = "sample";
        off.trackEnable = false;
        MediastreamPlayerConfig local = new MediastreamPlayerConfig();
        local.src = MediastreamPlayerTest.SAMPLE;
        // Each config is played, paused and tracked; neither may reach the stub.
        for (MediastreamPlayerConfig config : Arrays.asList(off, local)) {
            playAndPause(config).collector.track();
        }
        // Lets any send finish before the count is checked.
        Playback.settle();
        assertEquals(0, stub.batches.size());
    }
}
