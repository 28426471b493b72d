/*
 * Runs the embedding app's part of the service under Robolectric against the platform stub and
 * prints what the notification shows after each action. setupService hands the service two
 * contents: the first is loaded at once, and the second is loaded by the app's callback when next
 * is pressed. System properties named first.*, second.* and account can replace the ids, texts and
 * artwork. After the actions, it waits for the collector's first batch and prints its event names.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.PlatformStub;

/**
 * The README's start: plays the embedding app's part under Robolectric, against the platform
 * stand-in, and prints what the service shows after each step. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceExample {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback();
    private ServiceController<MediastreamPlayerService> service;

    /**
     * Autoplay is off, so nothing plays until the play action.
     */
    private static MediastreamPlayerConfig content(String id, MediastreamPlayerConfig.AudioVideoFormat format) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        config.id = id;
        config.videoFormat = format;
        config.autoplay = false;
        return config;
    }

    /**
     * Each text and artwork URI can be set through a property such as first.song or second.image;
     * the defaults point at the library's drawables.
     */
    private static MediastreamMiniPlayerConfig miniPlayer(String item, String song, String album, boolean next, boolean previous) {
        MediastreamMiniPlayerConfig config = new MediastreamMiniPlayerConfig();
        config.songName = System.getProperty(item + ".song", song);
        config.albumName = System.getProperty(item + ".album", album);
        config.description = System.getProperty(item + ".description", config.songName + " from " + config.albumName);
        config.imageUrl = System.getProperty(item + ".image", "file:src/main/res/drawable/ic_artwork_placeholder.png");
        config.imageIconUrl = System.getProperty(item + ".icon", "file:src/main/res/drawable/ic_play_notification.png");
        config.setStateNext = next;
        config.setStatePrev = previous;
        return config;
    }

    /**
     * Sends the action as the package name followed by ".action." and the action's name, the way
     * the notification's buttons do, then lets playback settle.
     */
    private void step(String action) throws InterruptedException {
        service.withIntent(new Intent(context, MediastreamPlayerService.class)
                .setAction(context.getPackageName() + ".action." + action)).startCommand(0, 1);
        Playback.settle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        List<String> actions = new ArrayList<>();
        for (Notification.Action button : notification.actions) {
            // A button with no PendingIntent is the service's disabled state.
            actions.add(button.title + (button.actionIntent == null ? " (disabled)" : ""));
        }
        System.out.println("after " + action + ": title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", actions " + actions
                + ", the view shows " + (notification.bigContentView.apply(context, new FrameLayout(context))
                        .findViewById(R.id.miniplayer_pause).getVisibility() == View.VISIBLE ? "Pause" : "Play")
                + ", callbacks " + callback.events);
        // Cleared so each line lists only that step's callbacks.
        callback.events.clear();
    }

    @Test
    public void run() throws Exception {
        PlatformStub stub = PlatformStub.start();
        // The second item is MP3, with next disabled and previous enabled in its mini-player.
        MediastreamPlayerConfig second = content(System.getProperty("second.id", "sample"), MediastreamPlayerConfig.AudioVideoFormat.MP3);
        MediastreamMiniPlayerConfig secondMiniPlayer = miniPlayer("second", "Second song", "Second album", false, true);
        // When the service reports onNext, the app's callback answers by loading the second item.
        callback.nextAnswer = () -> MediastreamPlayerService.updatePlayerData(second, secondMiniPlayer);

        // The true argument turns tracking on, so the collector sends to the stub.
        MediastreamPlayerService.setupService(context, content(System.getProperty("first.id", "sample"), MediastreamPlayerConfig.AudioVideoFormat.DEFAULT),
                new FrameLayout(context), new PlayerView(context), miniPlayer("first", "First song", "First album", true, false),
                true, System.getProperty("account", "account-1"), callback);
        // Created after setupService, which stored the content and settings the service uses.
        service = Robolectric.buildService(MediastreamPlayerService.class).create();
        step("startforeground");
        step("play");
        step("pause");
        step("next");

        // The collector's first tick comes 10 s after the player was made.
        for (int i = 0; i < 300 && stub.batches.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        System.out.println("the metrics stand-in received a batch of "
                + MediastreamPlayerCollectorTest.names(stub.batches.get(0).getJSONArray("data")));
    }
}
