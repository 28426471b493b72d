/*
 * Drives the service through its whole life with the intents its notification sends, checking the
 * foreground notification after each. setupService gets an Activity, a mini-player with previous
 * disabled, tracking off and an app callback that answers onNext with a second item. The test
 * checks the channel, texts, the Activity the body opens, and the order and enabled state of the
 * four buttons. Play and pause switch which button the expanded view shows. Next loads the second
 * item and rebuilds the notification with the buttons switched, and the player keeps exactly two
 * callbacks. Stop ends the foreground state and the service; null intents are not sticky, the
 * binder returns the service, and destroy leaves the player idle.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import stubs.PlatformStub;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<MediastreamPlayerService> controller;
    /**
     * Increased for each command, as the system gives each start its own id.
     */
    private int startId;

    static MediastreamMiniPlayerConfig miniPlayer(String song, String album, boolean next, boolean previous) {
        MediastreamMiniPlayerConfig config = new MediastreamMiniPlayerConfig();
        config.songName = song;
        config.albumName = album;
        config.description = song + " on " + album;
        // File URIs to the library's drawables, so the artwork loads without a network.
        config.imageIconUrl = new File("src/main/res/drawable/ic_play_notification.png").toURI().toString();
        config.imageUrl = new File("src/main/res/drawable/ic_artwork_placeholder.png").toURI().toString();
        config.setStateNext = next;
        config.setStatePrev = previous;
        return config;
    }

    private Notification start(String action) {
        controller.withIntent(new Intent(context, MediastreamPlayerService.class)
                .setAction(context.getPackageName() + ".action." + action)).startCommand(0, ++startId);
        // The last notification posted in the foreground, which may be an earlier one if this
        // command rebuilt none.
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private int shown(Notification notification, int id) {
        // Inflates the expanded RemoteViews to read a view's visibility.
        return notification.bigContentView.apply(context, new FrameLayout(context)).findViewById(id).getVisibility();
    }

    @Test
    public void servesTheMiniPlayerThroughItsActions() throws Exception {
        PlatformStub.start();
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        config.id = "sample";
        config.autoplay = false;
        MediastreamPlayerConfig second = new MediastreamPlayerConfig();
        second.environment = MediastreamPlayerConfig.Environment.DEV;
        second.id = "sample";
        second.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.MP3;
        RecordingCallback callback = new RecordingCallback();
        callback.nextAnswer = () -> MediastreamPlayerService.updatePlayerData(second, miniPlayer("Song two", "Album two", false, true));
        // The app's screen, which the notification's body opens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Given the Activity so the notification's body opens it; false turns tracking off.
        MediastreamPlayerService.setupService(activity, config, new FrameLayout(activity), new PlayerView(activity),
                miniPlayer("Song one", "Album one", true, false), false, "account-1", callback);

        controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        MediastreamPlayer player = MediastreamPlayerService.getMsPlayer();
        // setupService writes the account and the tracking flag into the player's config.
        assertEquals("account-1", player.getCurrentMediaConfig().accountID);
        assertFalse(player.getCurrentMediaConfig().trackEnable);

        Notification notification = start("startforeground");
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("miniplayer-channel-01", notification.getChannelId());
        assertEquals("Song one", title(notification));
        assertEquals("Album one", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        String[] titles = {"Previous", "Play", "Pause", "Next"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], notification.actions[i].title);
            // Only Previous has no intent, because the first mini-player disables previous.
            assertEquals(i == 0, notification.actions[i].actionIntent == null);
        }

        // The player must be ready before play, or the notification may still show the loading
        // state.
        Playback.idleUntil(() -> callback.events.contains("onReady"));
        notification = start("play");
        Playback.idleUntil(player::isPlaying);
        // While playing, the expanded view shows Pause and hides Play; after pause it is the other
        // way.
        assertEquals(View.VISIBLE, shown(notification, R.id.miniplayer_pause));
        assertEquals(View.GONE, shown(notification, R.id.miniplayer_play));

        notification = start("pause");
        assertFalse(player.msPlayer.getPlayWhenReady());
        assertEquals(View.GONE, shown(notification, R.id.miniplayer_pause));
        assertEquals(View.VISIBLE, shown(notification, R.id.miniplayer_play));

        start("next");
        // onNext is checked without waiting, since next() calls the callbacks synchronously; the
        // new source is posted and is waited for.
        assertTrue(callback.events.contains("onNext"));
        Playback.idleUntil(() -> callback.events.contains("onNewSourceAdded"));
        assertSame(second, player.getCurrentMediaConfig());
        notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Song two", title(notification));
        // Rebuilt from the second mini-player: Next disabled, Previous enabled.
        assertNull(notification.actions[3].actionIntent);
        assertNotNull(notification.actions[0].actionIntent);
        // The app's callback and the notification's own, however often the notification was rebuilt.
        assertEquals(2, player.callbacks.size());

        start("stopforeground");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A null intent gets START_NOT_STICKY, so the system won't restart the service.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, ++startId));
        assertSame(controller.get(), ((MediastreamPlayerService.MediastreamPlayerBinder) controller.get().onBind(new Intent())).getService());
        controller.destroy();
        // Destroying the service released the player, which then stays idle.
        assertEquals(Player.STATE_IDLE, player.msPlayer.getPlaybackState());
    }
}
