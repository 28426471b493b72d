/*
 * Runs one MediastreamPlayer inside an Android service and shows its state in a foreground media
 * notification. Callers first hand context, configs, views and an optional callback to the static
 * setupService. onCreate then takes a partial wake lock, initialises the image loader and builds
 * the player from those static fields, so setupService must run before the service starts. Intents
 * whose action is the package name plus a suffix drive the service: startforeground builds the
 * notification, play, pause, next and previous go to the player, and stopforeground ends the
 * service. Player events then refresh or rebuild the notification, and cover images load
 * asynchronously, each posting it again.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MediastreamPlayerService extends Service {

    /**
     * Returned by onBind for every client, so a client in this package can call getService and
     * reach the running service instance.
     */
    public class MediastreamPlayerBinder extends Binder {

        MediastreamPlayerService getService() {

            return MediastreamPlayerService.this;
        }
    }

    private static final String TAG = "MSPlayerService";

    private final IBinder mBinder = new MediastreamPlayerBinder();

    /**
     * Static so the static setupService can fill them before an instance exists; onCreate and the
     * notification code read them later, and they outlive any one service instance.
     */
    private static Context msContext;
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    private static Boolean msTrackEnable = false;
    private static String msAccountId = "";
    private static MediastreamPlayer msPlayer;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;

    /**
     * Held from onCreate until onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    private static RemoteViews miniPlayerView;

    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder mBuilder;

    private static MediastreamPlayerCallback msPlayerCallback;

    private static ImageLoader imageLoader;


    private static MediaSessionCompat mediaSession;
    /**
     * Stores the values only; nothing is built here. The player config, container, view, tracking
     * flag, account id and callback are read only in onCreate, so changes made after the service
     * exists reach no player until the next onCreate.
     */
    public static void setupService(Context context, MediastreamPlayerConfig config, FrameLayout frameLayout, PlayerView playerView, MediastreamMiniPlayerConfig mpConfig, Boolean trackEnable, String accountId, MediastreamPlayerCallback playerCallback) {
        msContext = context;
        msConfig = config;
        msContainer = frameLayout;
        msPlayerView = playerView;
        msMiniPlayerConfig = mpConfig;
        msTrackEnable = trackEnable;
        msAccountId = accountId;
        msPlayerCallback = playerCallback;
    }

    /**
     * Reloads the existing player in place. If no player exists, the exception is swallowed before
     * the mini-player config is stored. The new config is not shown at once; it appears the next
     * time a callback calls updateNotification or displayNotification.
     */
    public static void updatePlayerData(MediastreamPlayerConfig mpConfig, MediastreamMiniPlayerConfig miniPlayerConfig) {
        try{

            msPlayer.reloadPlayer(mpConfig);
            msMiniPlayerConfig = miniPlayerConfig;
        }catch(Exception e){
        }
    }

    /**
     * Gives null until onCreate has built a player, or when building it failed.
     */
    public static MediastreamPlayer getMsPlayer() {
        try {
            return msPlayer;
        }catch (Exception e){
            return null;
        }
    }


    @Override
    public void onCreate() {
        try{
            Log.d(TAG, "onCreate");

            super.onCreate();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so playback goes on
            // in the background.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG  + ":Wakelock");
            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");


            Log.d(TAG, "Init Player");

            // The image loader is a process-wide singleton; it must be initialised before
            // updateNotification calls loadImage on it.
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(msContext);
            ImageLoader.getInstance().init(builder.build());
            imageLoader = ImageLoader.getInstance();

            // The account id and the tracking switch are written into the shared config object
            // before the player is built from it.
            msConfig.accountID = msAccountId;
            msConfig.trackEnable = msTrackEnable;

            // If setupService was never called, msConfig is null and the write above throws, so
            // the catch leaves msPlayer null and every later player call fails inside its own
            // catch.
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);


            // Its token is attached to the MediaStyle set by the notification callbacks on play
            // and pause.
            mediaSession = new MediaSessionCompat(getApplicationContext(), "session tag");

            // The caller's callback is optional; without one only the notification callback is
            // registered, once displayNotification runs.
            if(msPlayerCallback != null) {
                msPlayer.addPlayerCallback(msPlayerCallback);
            }

        }catch(Exception e){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // Pairs with the acquire in onCreate.
        wakeLock.release();
        Log.d(TAG, "Wakelock released");

        // The player and the media session go with the service, as the next onCreate builds new
        // ones. Like every call after a failed onCreate, this fails inside its catch block.
        try {
            msPlayer.releasePlayer();
            mediaSession.release();
        } catch (Exception e) {
        }

    }

    PendingIntent ppreviousIntent;
    PendingIntent pplayIntent;
    PendingIntent ppauseIntent;
    PendingIntent ppnextIntent;
    PendingIntent pendingNext, pendingPrev;
    /**
     * Drawable ids picked on each build from the next and previous flags of the mini-player
     * config.
     */
    int next, prev, play;
    private MediastreamPlayerCallback notificationCallback;



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        try {

            // Each action is the package name plus a suffix, such as "<package>.action.play",
            // matching the intents built in displayNotification. A null intent, which Android
            // delivers when it restarts a sticky service, or a null action throws here and ends in
            // START_NOT_STICKY. An unknown action does nothing and returns START_STICKY.
            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {
                displayNotification(msMiniPlayerConfig);

            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {
                // Removing the notification and then stopping the service leads to onDestroy,
                // which releases the wake lock and the player.
                stopForeground(true);
                stopSelf();

            }
            else if (intent.getAction().equals(getPackageName() + ".action.play")) {
                msPlayer.play();

            }
            else if (intent.getAction().equals(getPackageName() + ".action.pause")) {
                msPlayer.pause();

            }
            else if (intent.getAction().equals(getPackageName() + ".action.next")) {
                msPlayer.next();

            }
            else if (intent.getAction().equals(getPackageName() + ".action.previous")) {
                msPlayer.previous();

            }

            return START_STICKY;
        }catch (Exception e){
            return START_NOT_STICKY;
        }


    }

    /**
     * Builds the whole notification from scratch: fresh RemoteViews, channel, pending intents,
     * builder and actions. It then posts through updateNotification and swaps in a new player
     * callback. It runs again on next, previous and end, because the action icons and intents are
     * chosen only here.
     */
    private void displayNotification(MediastreamMiniPlayerConfig config) {

        try {

            msMiniPlayerConfig = config;
            miniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);


            String NOTIFICATION_CHANNEL_ID = "miniplayer-channel-01";
            CharSequence channelName = "miniplayer channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8.0 on; low importance with no sound
            // keeps each track change from making a noise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // A tap on the body opens the screen whose context was given to setupService.
            Intent notificationIntent = new Intent(this, msContext.getClass());
            notificationIntent.setAction(getPackageName() + ".action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


            // All four service intents share request code 0 but differ in action, so each gets its
            // own PendingIntent, and a tap returns to onStartCommand.
            Intent previousIntent = new Intent(this, MediastreamPlayerService.class);
            previousIntent.setAction(getPackageName() + ".action.previous");
            ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

            Intent playIntent = new Intent(this, MediastreamPlayerService.class);
            playIntent.setAction(getPackageName() + ".action.play");
            pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

            Intent pauseIntent = new Intent(this, MediastreamPlayerService.class);
            pauseIntent.setAction(getPackageName() + ".action.pause");
            ppauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

            Intent nextIntent = new Intent(this, MediastreamPlayerService.class);
            nextIntent.setAction(getPackageName() + ".action.next");
            ppnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

            // These four ids belong to the custom expanded layout, which has its own buttons
            // besides the builder actions below.
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_previuos, ppreviousIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_next, ppnextIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_pause, ppauseIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_play, pplayIntent);

            Context context = getApplicationContext();

            mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon);
            mBuilder.setAutoCancel(true);

            // A disabled next or previous gets the faded drawable and no PendingIntent. For
            // example, setStateNext false gives ic_next_media_alpha and a null next intent.
            next = config.setStateNext ? R.drawable.ic_next_notification : R.drawable.ic_next_media_alpha;
            prev = config.setStatePrev ? R.drawable.ic_previous_notification : R.drawable.ic_previous_media_alpha;

            pendingNext = config.setStateNext ? ppnextIntent : null;
            pendingPrev = config.setStatePrev ? ppreviousIntent : null;


            // The order fixes the action indices the MediaStyle compact view uses: 0 Previous, 1
            // Play, 2 Pause, 3 Next. On play {0, 2, 3} shows Previous, Pause, Next; on pause {0,
            // 1, 3} shows Previous, Play, Next.
            mBuilder.addAction(prev, "Previous", pendingPrev);
            mBuilder.addAction(R.drawable.ic_play_notification, "Play", pplayIntent);
            mBuilder.addAction(R.drawable.ic_pause_notification, "Pause", ppauseIntent);
            mBuilder.addAction(next, "Next", pendingNext);


            System.out.println("<<<setStatePrev " + config.setStatePrev);
            System.out.println("<<<setStateNext " + config.setStateNext);


            // The expanded view is the custom layout, whose play and pause buttons the callbacks
            // show or hide in turn.
            mBuilder.setCustomBigContentView(miniPlayerView);

            updateNotification(config);


            // The callback of an earlier build is replaced, so each player event runs it once.
            msPlayer.removePlayerCallback(notificationCallback);
            notificationCallback = new MediastreamPlayerCallback() {
                @Override
                public void onPlay() {

                    // Each displayNotification makes a fresh builder with no style, so the
                    // MediaStyle and its session token appear only after the next play or pause
                    // event.
                    mBuilder
                            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setShowActionsInCompactView(new int[]{0, 2, 3})
                                    .setShowCancelButton(true)
                                    .setMediaSession(mediaSession.getSessionToken()));

                    // Only one of the custom play and pause buttons is visible at a time; while
                    // playing, pause is shown.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.VISIBLE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.GONE);

                    updateNotification(msMiniPlayerConfig);


                }

                @Override
                public void onPause() {

                    mBuilder
                            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setShowActionsInCompactView(new int[]{0, 1, 3})
                                    .setShowCancelButton(true)
                                    .setMediaSession(mediaSession.getSessionToken()));

                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);

                    updateNotification(msMiniPlayerConfig);

                }

                @Override
                public void onReady() {

                }

                @Override
                public void onEnd() {
                    // Playback has ended, so the play button comes back and the notification is
                    // rebuilt.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    displayNotification(msMiniPlayerConfig);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onAdPlay() {

                }

                @Override
                public void onAdPause() {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdResume() {

                }

                @Override
                public void onAdEnded() {

                }

                @Override
                public void onAdError() {

                }

                @Override
                public void onFullscreen() {

                }

                @Override
                public void offFullscreen() {

                }

                @Override
                public void onNewSourceAdded() {

                    // A new source brings new titles and images, so the current views are
                    // refreshed without rebuilding the actions.
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onLocalSourceAdded() {

                }

                @Override
                public void onNext() {
                    // Rebuilding instead of only refreshing re-reads setStateNext and
                    // setStatePrev, which decide the action icons and intents only in
                    // displayNotification.
                    displayNotification(msMiniPlayerConfig);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onPrevious() {
                    displayNotification(msMiniPlayerConfig);
                    updateNotification(msMiniPlayerConfig);

                }
            };
            // Stays registered until the next displayNotification removes it.
            msPlayer.addPlayerCallback(notificationCallback);


            updateNotification(config);

        } catch (Exception e) {
        }

    }

    /**
     * Needs displayNotification to have run once, since miniPlayerView and mBuilder are null
     * before that; otherwise the exception is swallowed and nothing is posted. It posts the
     * notification at once, then again as each image finishes loading.
     */
    public void updateNotification(MediastreamMiniPlayerConfig config){

        try {
            msMiniPlayerConfig = config;

            miniPlayerView.setTextViewText(R.id.song_name, config.songName);
            miniPlayerView.setTextViewText(R.id.album_name, config.albumName);
            miniPlayerView.setTextViewText(R.id.description_song, config.description);

            mBuilder.setContentTitle(config.songName);
            mBuilder.setContentText(config.albumName);

            // Reads msMiniPlayerConfig, which equals config after the assignment above; the gray
            // drawables mark a disabled button in the custom layout.
            if(msMiniPlayerConfig.setStateNext){

                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification);


            }else{
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification_gray);

            }

            if(msMiniPlayerConfig.setStatePrev){

                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification);

            }else{
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification_gray);
            }

            // Loading is asynchronous. The listener uses whatever miniPlayerView and mBuilder hold
            // when it completes, which may be a later build's views.
            imageLoader.loadImage(msMiniPlayerConfig.imageIconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_icon_image, loadedImage);
                    // Id 1 is used for every post, so each call replaces the one notification
                    // instead of adding another.
                    startForeground(1, mBuilder.build());
                }
            });

            imageLoader.loadImage(msMiniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBuilder.setLargeIcon(loadedImage);
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_image, loadedImage);
                    startForeground(1, mBuilder.build());
                }
            });
            // Posts the text at once, before either image arrives; the first call here moves the
            // service to the foreground.
            startForeground(1, mBuilder.build());

        }catch(Exception e){

        }
    }



    /**
     * Returns the same binder to every client.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }
}
