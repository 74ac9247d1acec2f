/*
 * Plays an internet radio stream in a started Android service and keeps a foreground notification
 * and the player screen in step with it. A MediaPlayer plays the URL in HomeActivityActivity.MRL,
 * and a Timer fires once a second to launch a MetadataTask that reads ICY metadata through
 * IcyStreamMeta and stores the parsed artist and album in static fields. Commands arrive from
 * three places: ServiceReceiver broadcasts (notification buttons, network and headset changes),
 * PlayerEventPlayerToService events on the EventBus, and audio focus callbacks. Each of these ends
 * in startMediaPlayer or stopMediaPlayer, which report back to the UI as
 * PlayerEventServiceToPlayer messages. onCreate must run first because it creates the player, the
 * wake lock and the receiver; onStartCommand then registers on the bus and starts metadata
 * polling.
 */
package allradio.streamer.streamer;

import allradio.HomeActivityActivity;
import allradio.PlayerFragment;
import allradio.analytics.AnalyticsTrackers;
import allradio.events.PlayerEventPlayerToService;
import allradio.events.PlayerEventServiceToPlayer;
import allradio.streamer.IcyStreamMeta;
import allradio.utility.SettingPref;
import allradio.utility.database.crud.StationCRUD;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.blumedialab.allradio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the focus listener so that startMediaPlayer can pass this service to
 * requestAudioFocus and receive onAudioFocusChange.
 */
public class StreamerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Same key as the boolean extra that showNotification puts on the intent that reopens
     * HomeActivityActivity.
     */
    public static final String START_FROM_NOTIFICATION = "from_notification";
    /*
   * Remote broadcast intent
   */
    public static final String ACTION_REMOTE_GENERIC = "remote_server_push";
    /**
     * Play and stop are registered and sent with HomeActivityActivity.PACKAGE_NAME appended, so
     * the receiver only matches the suffixed form; pause is registered without the suffix.
     */
    public static final String ACTION_PLAY = "push_play";
    public static final String ACTION_STOP = "push_stop";
    public static final String ACTION_PAUSE = "push_pause";

    public static final String ACTION_META_UPDATE = "push_meta_update";

    public static final String ACTION_UPDATE = "sync_state";
    /**
     * Picked once per process: nextInt(1000) gives 0 to 999, so the id falls between 98787687 and
     * 98788686; notify and cancel pair it with the package name as tag.
     */
    final static int notificationId = new Random().nextInt(1000) + 98787687;
    /**
     * Shared with the UI: MetadataTask writes artist and album, stopMediaPlayer clears them to
     * empty, and the error listener reads title as the station label.
     */
    public static String title = "";
    public static String artist = "";
    public static String album = "";
    private static final String TAG = "StreamerService";
    /**
     * Created in onCreate, acquired once the player is prepared, released on stop, error and
     * destroy; each release is guarded by isHeld.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Latest metadata AsyncTask, kept so a stop can cancel it while it runs.
     */
    private static MetadataTask metadataTask;
    /**
     * URL last handed to the player; ServiceReceiver compares it with HomeActivityActivity.MRL to
     * tell a toggle of the same station from a switch to another one.
     */
    private static String mrl;
    private static StreamerService service;
    /**
     * Static and shared by every method; null only before onCreate or after onDestroy.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * Drives the one-second metadata polling; stopMediaPlayer treats a non-null timer as "polling
     * is active" and sets it back to null.
     */
    static Timer timer;
    public static Boolean userStartedAnotherStation;

    /**
     * Current polling task; MetadataTask checks it for null to drop work that finishes after
     * playback was stopped.
     */
    private static MetadataTimerTask task;

    /**
     * Created in onStartCommand; stopMediaPlayer points it at the current MRL so the next polling
     * round reads that station.
     */
    IcyStreamMeta streamMeta;

    Bitmap albumArt = null;
    /** Picasso holds its targets weakly, so the logo's target is kept here until it loads. */
    private Target logoTarget;

    protected AudioTrack audioTrack = null;
    protected MediaCodec codec = null;
    protected MediaExtractor extractor = null;
    protected int inputBufIndex = 0;
    protected Boolean doStop = false;
    /**
     * Set by onEvent only; the resume decisions in the receiver and focus handler read
     * PlayerFragment.pausedByUser instead.
     */
    boolean pausedByUser = false;
    private final boolean mDetectHeadset = true;
    /**
     * True between startMediaPlayer and stopMediaPlayer; onEvent rebuilds the notification on
     * "meta" only while it is true, so late metadata cannot bring the notification back after a
     * stop.
     */
    private boolean stopNotifying;

    /**
     * Set when focus is requested; stopMediaPlayer abandons focus only while this is non-null,
     * which the transient-loss branch relies on.
     */
    private AudioManager mAudioManager;


    /**
     * Artist text from the last metadata round, used to post "meta" events only when the artist
     * changes.
     */
    private String previousArtist = "";

    private NotificationManager mNotificationManager;
    private NotificationChannel mChannel;
    private Notification notification;
    /**
     * Reports false when the player has not been created yet or was released in onDestroy.
     */
    public static boolean isStreamerPlaying() {
        if(mediaPlayer!=null){
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Posts under the package-name tag and notificationId on API 5 and later, and under the hash
     * of the package name on older versions.
     */
    private  static void notify(Context context, Notification notification) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            nm.notify(HomeActivityActivity.PACKAGE_NAME, notificationId,
                    notification);
        else nm.notify(HomeActivityActivity.PACKAGE_NAME.hashCode(), notification);
    }

    /**
     * Must use the same tag and id choice as notify, otherwise the posted notification stays
     * visible.
     */
    public static void cancel(Context context) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            nm.cancel(HomeActivityActivity.PACKAGE_NAME, notificationId);
        else nm.cancel(HomeActivityActivity.PACKAGE_NAME.hashCode());
    }

    /**
     * Builds collapsed and expanded custom views with the station, artist, album, play/stop
     * buttons and logo, then calls startForeground with id 3, so each call replaces the same
     * foreground notification.
     */
    public void showNotification() {
        String title_cpy =HomeActivityActivity.title;
        String artist_cpy=StreamerService.artist;
        String album_cpy=StreamerService.album;
        // A non-empty title is replaced by the station name stored for
        // HomeActivityActivity.URL_NAME_IDENTIFIER; a missing row yields an empty string instead
        // of null.
        if (title_cpy != null && !title_cpy.equalsIgnoreCase("")) {
            title_cpy = StationCRUD.getStationNameForUrl(HomeActivityActivity.URL_NAME_IDENTIFIER, getApplicationContext());
            if (title_cpy == null) {
                title_cpy = "";
            }
        }
        // With no artist from metadata, the station's stored comment is shown instead, unless it
        // is empty or the literal text "null".
        if (artist_cpy.equalsIgnoreCase("")) {
            String comment = StationCRUD.getStationCommentForUrl(HomeActivityActivity.URL_NAME_IDENTIFIER, getApplicationContext());
            if (comment != null && !comment.equalsIgnoreCase("") && !comment.equalsIgnoreCase("null")) {
                artist_cpy = comment;
            }
        }

        // Asks the player screen to refresh before the notification is rebuilt.
        EventBus.getDefault().post(new PlayerEventServiceToPlayer("update"));
        Intent playIntent = new Intent(ACTION_PLAY+ HomeActivityActivity.PACKAGE_NAME);
        playIntent.putExtra(HomeActivityActivity.PACKAGE_NAME+"play","PLAY_NOTIF");
        playIntent.putExtra(HomeActivityActivity.PACKAGE_NAME+"played","PLAY_NOTIF");
        Intent stopIntent = new Intent(ACTION_STOP+HomeActivityActivity.PACKAGE_NAME);
        stopIntent.putExtra(HomeActivityActivity.PACKAGE_NAME+"stop","PLAY_NOTIF");
        stopIntent.putExtra(HomeActivityActivity.PACKAGE_NAME+"stopped","PLAY_NOTIF");
        // Request codes 0 and 1 keep the two broadcast PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT refreshes their extras. ServiceReceiver reads these extras: "play"
        // marks a notification tap, "played" clears PlayerFragment.pausedByUser, "stopped" sets
        // it.
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the body reopens HomeActivityActivity; CLEAR_TOP with SINGLE_TOP brings back an
        // existing instance instead of stacking a new one.
        Intent notificationIntent = new Intent(getApplicationContext(), HomeActivityActivity.class);
        notificationIntent.setAction("com.blumedialab.ShowPlayer"+HomeActivityActivity.PACKAGE_NAME);
        notificationIntent.addCategory("android.intent.category.LAUNCHER"+HomeActivityActivity.PACKAGE_NAME);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("from_notification",true);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification);
        final RemoteViews view_expanded = new RemoteViews(getPackageName(), R.layout.notification_expanded);


        // if there is an image
        if(!PlayerFragment.partialLogoUrl.equalsIgnoreCase(""))
        {
            logoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    albumArt = bitmap;
                    view.setImageViewBitmap(R.id.cover, albumArt);
                    view_expanded.setImageViewBitmap(R.id.cover, albumArt);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            if(PlayerFragment.partialLogoUrl!=null && !PlayerFragment.partialLogoUrl.equalsIgnoreCase("") && !PlayerFragment.partialLogoUrl.equalsIgnoreCase("null")) {
                // Only a real partial path is loaded; the empty string and the literal text "null"
                // skip the request.
                Picasso.get().load("http://logos.example/logos/" + PlayerFragment.partialLogoUrl).placeholder(R.drawable.placeholder).into(logoTarget);
            }
        }
        view.setTextViewText(R.id.artist, artist_cpy);
        view.setTextViewText(R.id.album, album_cpy);

        view.setTextViewText(R.id.title, title_cpy);
        // Both buttons always get the play and stop icons, whatever the current playback state.
        view.setImageViewResource(R.id.play_pause, R.drawable.ic_play_w);
        view.setImageViewResource(R.id.play_stop, R.drawable.ic_stop_w);
        view.setOnClickPendingIntent(R.id.play_pause, pendingIntentPlay);
        view.setOnClickPendingIntent(R.id.play_stop, pendingIntentStop);
        view.setOnClickPendingIntent(R.id.content, intent);

        view_expanded.setTextViewText(R.id.title, title_cpy);
        view_expanded .setTextViewText(R.id.artist, artist_cpy);
        view_expanded.setTextViewText(R.id.album, album_cpy);
        view_expanded.setImageViewResource(R.id.play_pause, R.drawable.ic_play_w);
        view_expanded.setImageViewResource(R.id.play_stop, R.drawable.ic_stop_w);

        view_expanded.setOnClickPendingIntent(R.id.play_pause, pendingIntentPlay);
        view_expanded.setOnClickPendingIntent(R.id.play_stop, pendingIntentStop);
        view_expanded.setOnClickPendingIntent(R.id.content, intent);

        // Android O and later need a channel; creating one with an id that already exists does not
        // add a second channel, so calling this on every metadata change is harmless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
             // High importance combined with setOnlyAlertOnce means later rebuilds of the same
             // notification do not alert again.
             mChannel = new NotificationChannel("com.blumedialabs.channel", name, NotificationManager.IMPORTANCE_HIGH);
            notification = new NotificationCompat.Builder(this, mChannel.getId())
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSmallIcon(R.drawable.ic_stat_app)
                    .setCustomBigContentView(view_expanded)
                    .setCustomContentView(view)
                    .setChannelId("com.blumedialabs.channel")
                    .build();
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            startForeground(3, notification);
        }else {
            Notification notification_player = new NotificationCompat.Builder(getApplicationContext())
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSmallIcon(R.drawable.ic_stat_app)
                    .setCustomBigContentView(view_expanded)
                    .setCustomContentView(view)
                    .build();
            startForeground(3, notification_player);
        }
    }

    /**
     * Handles commands from the player screen. "play" starts only when not already playing and
     * restarts polling when a URL is set; "pause" stops only when playing; "stop" and "notif_stop"
     * act regardless of state.
     */
    @Subscribe
    public void onEvent(PlayerEventPlayerToService event) {
        if (!mediaPlayer.isPlaying() && event.message.equalsIgnoreCase(HomeActivityActivity.PACKAGE_NAME+"play")) {
            startMediaPlayer();
            pausedByUser = false;
            if(HomeActivityActivity.MRL!=null && !HomeActivityActivity.MRL.equalsIgnoreCase("")) {
                timer = new Timer();
                task = new MetadataTimerTask();
                // First metadata poll after 100 ms, then one every 1000 ms.
                timer.schedule(task, 100, 1000);
            }
        } else if (mediaPlayer.isPlaying() && event.message.equalsIgnoreCase(HomeActivityActivity.PACKAGE_NAME+"pause")) {
            // Remembers the station being paused so a later play broadcast sees the same URL and
            // treats it as a resume.
            mrl = HomeActivityActivity.MRL;
            stopMediaPlayer();
            pausedByUser = true;
        } else if (event.message.equalsIgnoreCase("stop")) {
            stopMediaPlayer();
            pausedByUser = true;
        } else if(event.message.equalsIgnoreCase("notif_stop")) {
            // Removes the foreground notification without touching the player or the polling.
            stopForeground(true);
        }
        // Checked outside the if/else chain, so any message can reach it; MetadataTask posts
        // "meta" here when the artist changes, and the notification is refreshed only while
        // playback is active.
        if(event.message.equalsIgnoreCase("meta") && stopNotifying){
            showNotification();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        EventBus.getDefault().post(new PlayerEventServiceToPlayer("finish"));
        StreamerService.cancel(getApplicationContext());
        stopSelf();
        HomeActivityActivity.stopCast(getApplicationContext());
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses binding.
        return null;
    }

    /**
     * Creates the media player and the wake lock and registers the service receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        // The static player can outlive a service instance, so an existing one is reused.
        if(mediaPlayer==null)
            mediaPlayer = new MediaPlayer();
        PowerManager powerManager = (PowerManager) getSystemService(
                POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off while the stream plays.
        mWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, TAG);

        IntentFilter filter = new IntentFilter();
        // Highest priority so this receiver sees these broadcasts before other receivers with the
        // same filter.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(ACTION_REMOTE_GENERIC);
        filter.addAction(ACTION_PLAY + HomeActivityActivity.PACKAGE_NAME);
        filter.addAction(ACTION_STOP + HomeActivityActivity.PACKAGE_NAME);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_META_UPDATE);
        filter.addAction(ACTION_UPDATE);

        // add manual headset detect
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // add detect pulling the output of a headset out
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(ServiceReceiver, filter);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs once per start request, so registering is guarded to avoid a second
        // registration error from EventBus.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Under START_STICKY the system can restart the service with a null intent; it then keeps
        // its state and does nothing more.
        if (intent == null) {
            return START_STICKY;
        }
        // Re-broadcast the start action to the registered receivers.
        Intent broadcastReachedServiceIntent = new Intent();
        broadcastReachedServiceIntent.setAction(intent.getAction());
        broadcastReachedServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Re-sends the start action as a broadcast so ServiceReceiver handles it just like a
        // notification button tap.
        sendBroadcast(broadcastReachedServiceIntent);
        streamMeta = new IcyStreamMeta();
        try {
            if(HomeActivityActivity.MRL!=null && !HomeActivityActivity.MRL.equalsIgnoreCase(""))
                streamMeta.setStreamUrl(new URL(HomeActivityActivity.MRL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Cancels any earlier timer first so only one polling loop runs at a time.
        if(HomeActivityActivity.MRL!=null && !HomeActivityActivity.MRL.equalsIgnoreCase("")) {
            if (timer != null) timer.cancel();
            timer = new Timer();
            task = new MetadataTimerTask();
            timer.schedule(task, 100, 1000);
        }
        //If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Lost focus for an unbounded amount of time: stop playback
            StreamerService.cancel(getApplicationContext());
            stopMediaPlayer();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Lost focus for a short time, but we have to stop
            // playback. We don't release the media player because playback
            // is likely to resume. Focus is kept, or no gain would arrive:
            // stopMediaPlayer abandons it only while mAudioManager is set.
            AudioManager focusHolder = mAudioManager;
            mAudioManager = null;
            stopMediaPlayer();
            mAudioManager = focusHolder;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Lost focus for a short time, but it's ok to keep playing
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Gained focus, restart playback
            if(!PlayerFragment.pausedByUser && !isStreamerPlaying()) {
                startMediaPlayer();
                showNotification();
            }
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters from the bus before the player is released, so no event reaches a released
        // player.
        EventBus.getDefault().unregister(this);
        mediaPlayer.stop();
        if (mWakeLock.isHeld()) mWakeLock.release();
        if (timer != null) timer.cancel();
        unregisterReceiver(ServiceReceiver);
        mediaPlayer.release();
        // Leaving the static player null makes isStreamerPlaying report false and lets onCreate
        // build a fresh one next time.
        mediaPlayer=null;
        HomeActivityActivity.isPlayerPaused=true;
    }

    /**
     * Shows a buffering toast chosen from the stream's response headers, then resets the player,
     * points it at HomeActivityActivity.MRL and prepares it asynchronously; playback starts in
     * onPrepared. Returns early, without playing, when checkIfForbidden finds a 403.
     */
    private void startMediaPlayer() {
        if (HomeActivityActivity.currentStreamHeader != null) {
            if (checkIfForbidden(getApplicationContext(), true)) return;
            Toast toast=null;
            String audioBitRate = "";
            if (HomeActivityActivity.currentStreamHeader.get("icy-br") != null) {
                String res[];
                // The header value is a list, so its text looks like "[128]"; split on commas and
                // keep the first part, then turn every run of other characters into a space and
                // trim. "[128]" gives "128"; "[64, 128]" gives "[64", then "64".
                if (((res = HomeActivityActivity.currentStreamHeader.get("icy-br").toString().split(",")) != null) && res.length > 0)
                    audioBitRate = res[0].replaceAll("[^-?0-9]+", " ").replace("[", "").replace("]", "").trim();
            }
            String strBr = audioBitRate;
            // "audio/aacp" also contains "audio/aac", so the second test covers both forms.
            // Example: a bitrate of 48 falls in the 41 to 55 range and selects the 37-second
            // message.
            if (HomeActivityActivity.currentStreamHeader.get("content-type") != null && (((HomeActivityActivity.currentStreamHeader.get("content-type").size()>0)&&HomeActivityActivity.currentStreamHeader.get("content-type").get(0).toLowerCase().contains("audio/aacp"))||(HomeActivityActivity.currentStreamHeader.get("content-type").get(0).toLowerCase().contains("audio/aac")))) {
                if (!strBr.isEmpty() && ((Integer.valueOf(strBr) >= 16) && (Integer.valueOf(strBr) <= 40)))
                    toast=Toast.makeText(getApplicationContext(), "Buffering " + strBr + " kbps aacp stream takes up to 57 seconds", Toast.LENGTH_LONG);
                else if (!strBr.isEmpty() && Integer.valueOf(strBr) >= 41 && Integer.valueOf(strBr) <= 55)
                    toast=Toast.makeText(getApplicationContext(), "Buffering " + strBr + " kbps aacp stream takes up to 37 seconds", Toast.LENGTH_LONG);
                else if (!strBr.isEmpty() && Integer.valueOf(strBr) > 55)
                    toast=Toast.makeText(getApplicationContext(), "Buffering " + strBr + " kbps aacp stream takes up to 27 seconds", Toast.LENGTH_LONG);
                else if (strBr.isEmpty())
                    toast=Toast.makeText(getApplicationContext(), "Buffering unknown aacp stream can take over 30 seconds", Toast.LENGTH_LONG);
            } else if (HomeActivityActivity.currentStreamHeader.get("content-type") != null && HomeActivityActivity.currentStreamHeader.get("content-type").size()>0 && HomeActivityActivity.currentStreamHeader.get("content-type").get(0).toLowerCase().contains("audio/mpeg"))
                toast=Toast.makeText(getApplicationContext(), "Buffering " + strBr + " kbps mp3 stream", Toast.LENGTH_LONG);
            else{
                // For any other type the raw list text of icy-br (such as "[128]") and the
                // lower-cased content type go into the message; " kbps " is added only when a
                // bitrate is present.
                String type="";
                if(HomeActivityActivity.currentStreamHeader.get("icy-br") != null)
                    strBr=HomeActivityActivity.currentStreamHeader.get("icy-br").toString();
                if(HomeActivityActivity.currentStreamHeader.get("content-type") != null && HomeActivityActivity.currentStreamHeader.get("content-type").get(0)!=null)
                    type=HomeActivityActivity.currentStreamHeader.get("content-type").get(0).toLowerCase();
                toast= Toast.makeText(getApplicationContext(), "Buffering " + strBr + (strBr.equalsIgnoreCase("")?"":" kbps ") + type, Toast.LENGTH_LONG);
            }
            if(toast!=null)
                toast.show();
        }
        String str = "";
        // Writes every non-null header value to the log under AUDIO-DUMP, one per line.
        Iterator it = HomeActivityActivity.currentStreamHeader.values().iterator();
        while(it.hasNext())
        {
            Object val = it.next();
            if(val!=null)
                str += "\n" + val;
        }
        Log.i("AUDIO-DUMP", str);
        // Set before preparing so "meta" events rebuild the notification from now on.
        stopNotifying = true;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Request audio focus for playback
        mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // Without a URL the player is not touched; only the toast and the focus request above take
        // effect.
        if(HomeActivityActivity.MRL!=null && !HomeActivityActivity.MRL.equalsIgnoreCase("")) {
            EventBus.getDefault().post(new PlayerEventServiceToPlayer("buff_start"));
            mrl= HomeActivityActivity.MRL;
            if(mediaPlayer==null){
                mediaPlayer = new MediaPlayer();
            }
            // stop and reset return the player to the Idle state, the only state in which
            // setDataSource is allowed.
            mediaPlayer.stop();
            mediaPlayer.reset();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Buffering start and end map to the spinner messages "buff_start" and
                    // "buff_end"; returning false leaves the default handling in place.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        //start buffering spinner
                        EventBus.getDefault().post(new PlayerEventServiceToPlayer("buff_start"));
                    }
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        //stop buffering spinner
                        EventBus.getDefault().post(new PlayerEventServiceToPlayer("buff_end"));
                    }
                    return false;
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percentBuff) {
                    // A full buffer also hides the spinner, in case no MEDIA_INFO_BUFFERING_END
                    // arrives.
                    if (percentBuff == 100) {
                        EventBus.getDefault().post(new PlayerEventServiceToPlayer("buff_end"));
                    }
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The wake lock is held only from this point, once audio can actually play.
                    if (!mWakeLock.isHeld()) mWakeLock.acquire();
                    doStop = false;
                        HomeActivityActivity.updatingMetaData = true;
                        mediaPlayer.start();
                    // Counterpart of the PACKAGE_NAME+"play" message that stopMediaPlayer posts,
                    // telling the player screen that playback is now running.
                    EventBus.getDefault().post(new PlayerEventServiceToPlayer(HomeActivityActivity.PACKAGE_NAME+"pause"));
                        EventBus.getDefault().post(new PlayerEventServiceToPlayer("buff_end"));
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Sends the station title and failing URL to analytics, then releases the wake
                    // lock; returning false leaves the error unhandled by this listener.
                    String station = title;


                    Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Station")
                            .setAction(station)
                            .set("Station Name", station)
                            .setLabel("ERROR " + HomeActivityActivity.MRL)
                            .build());

                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    return false;
                }
            });
            try {

                Uri myUri = Uri.parse(HomeActivityActivity.MRL);
                mediaPlayer.setDataSource(getApplicationContext(), myUri);

                // prepareAsync returns at once; onPrepared or onError follows later. An
                // IOException from setDataSource is only logged, leaving the player without a
                // source.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Scans the first string of each header value list for "Forbidden", stopping at the first
     * match; a value such as "HTTP/1.1 403 Forbidden" returns true. Requires currentStreamHeader
     * to be set and each value list to have an element.
     */
    public static boolean checkIfForbidden(Context context,boolean printToast) {
        String str = "";
        Iterator it = HomeActivityActivity.currentStreamHeader.values().iterator();
        while(it.hasNext())
        {
            Object val = it.next();
            if(val!=null)
                str += "\n" + val;
        }
        Iterator<List<String>> itHead = HomeActivityActivity.currentStreamHeader.values().iterator();
        boolean isForbidden=false;
        while(itHead.hasNext())
        {
            List<String> val = itHead.next();
            if(val.get(0)!=null && val.get(0).contains("Forbidden")){
                isForbidden=true;
                break;
            }
        }
        if(isForbidden &&printToast){
            Toast toast= Toast.makeText(context, "Stream cannot be played (403)", Toast.LENGTH_SHORT);
            toast.show();
        }
        return isForbidden;
    }

    /**
     * Cancels polling first (timer, its task and any running MetadataTask) so no metadata callback
     * writes artist after it is cleared; setting task to null also makes an in-flight MetadataTask
     * discard its result. Then focus is abandoned, the player is stopped and reset, the wake lock
     * is released and the UI is told with PACKAGE_NAME+"play".
     */
    public void stopMediaPlayer() {
                if (timer !=null) {
                    timer.cancel();
                    timer.purge();
                    timer=null;
                    task.cancel();
                    task=null;
                    if(metadataTask!=null)
                        metadataTask.cancel(true);
                }
                stopNotifying = false;
        if (mAudioManager != null) {
                    // Abandon audio focus when playback stops
                    mAudioManager.abandonAudioFocus(this);
                }
        mediaPlayer.stop();
        mediaPlayer.reset();
        if (mWakeLock.isHeld()) mWakeLock.release();
        // Clearing these makes the next notification fall back to the station comment until new
        // metadata arrives.
        album = "";
        artist = "";
        try {
            // Re-points the metadata reader at the current station so polling after a restart
            // reads the right stream.
            if(HomeActivityActivity.MRL!=null)
                streamMeta.setStreamUrl(new URL(HomeActivityActivity.MRL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new PlayerEventServiceToPlayer(HomeActivityActivity.PACKAGE_NAME+"play"));
    }

/**
 * On any broadcast it is registered for, prints a marker and sends CUSTOM_INTENT.
 */
public class OutgoingReceiver extends BroadcastReceiver {
    public static final String CUSTOM_INTENT = "example.custom.intent.action.TEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("HIT OUTGOING");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CUSTOM_INTENT);
        context.sendBroadcast(broadcastIntent);
    }
}

    /**
     * Prints a marker when it receives the CUSTOM_INTENT action that OutgoingReceiver sends.
     */
    public class IncomingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(OutgoingReceiver.CUSTOM_INTENT)) {
                System.out.println("GOT THE INTENT");
            }
        }
    };
    /*
    Handles play/stop, connectivity and headset broadcasts
     */
    public final BroadcastReceiver ServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The "state" extra is what a headset plug broadcast uses; 0 means unplugged, and it
            // also defaults to 0 for other actions.
            final int state = intent.getIntExtra("state", 0);

            //for network changes
            if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    boolean connected = netInfo.getState() == NetworkInfo.State.CONNECTED;
                    if (connected) { // ignore the case, that connection is connecting
                        if (!mediaPlayer.isPlaying() && !PlayerFragment.pausedByUser) {
                            startMediaPlayer();
                        }
                    } else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED || netInfo.getState() == NetworkInfo.State.SUSPENDED) {
                        // Kill playback state
                        Toast.makeText(context, "Network Connection lost", Toast.LENGTH_SHORT).show();
                        if (mediaPlayer.isPlaying()) {
                            stopMediaPlayer();
                        }
                    }
                    return;
                }
            } else {
                // Every other action needs the player, so nothing happens before onCreate or after
                // onDestroy.
                if (mediaPlayer != null) {

                    //Catch Play Intent send form Player
                    if (action.equalsIgnoreCase(ACTION_PLAY + HomeActivityActivity.PACKAGE_NAME)) {
                        String pauseClicked = null;
                        if (intent != null) {
                            pauseClicked = intent.getStringExtra(HomeActivityActivity.PACKAGE_NAME + "play");
                        }
                        if (pauseClicked != null) {
                            if (mediaPlayer.isPlaying() && HomeActivityActivity.MRL.equalsIgnoreCase(mrl)) {
                                stopMediaPlayer();
                            } else if (!mediaPlayer.isPlaying() && HomeActivityActivity.MRL.equalsIgnoreCase(mrl)) {
                                if (intent.hasExtra(HomeActivityActivity.PACKAGE_NAME+"played")) {
                                    PlayerFragment.pausedByUser = false;
                                }
                                startMediaPlayer();
                            }
                        } else {
                            if (mediaPlayer.isPlaying() && HomeActivityActivity.MRL.equalsIgnoreCase(mrl)) {
                                stopMediaPlayer();
                            } else if (!mediaPlayer.isPlaying() && !HomeActivityActivity.MRL.equalsIgnoreCase(mrl)) {
                                startMediaPlayer();
                            } else if (!mediaPlayer.isPlaying() && HomeActivityActivity.MRL.equalsIgnoreCase(mrl)) {
                                startMediaPlayer();
                            }
                            showNotification();
                        }
                    } else if (action.equalsIgnoreCase(ACTION_STOP + HomeActivityActivity.PACKAGE_NAME)) {
                        // The "stopped" extra from the notification marks a user stop, so network,
                        // focus and headset events will not resume playback by themselves.
                        if(intent.hasExtra(HomeActivityActivity.PACKAGE_NAME+"stopped")){
                            PlayerFragment.pausedByUser = true;
                        }
                        stopMediaPlayer();
                        if(metadataTask!=null && !metadataTask.isCancelled())
                            metadataTask.cancel(true);
                        metadataTask=null;
                        // Metadata can hold the literal text "null"; it is cleared so the
                        // notification shows nothing instead.
                        if(artist!=null && artist.equalsIgnoreCase("null"))
                            artist="";
                    }

                    //pause by headset removal
                    if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        Log.i(TAG, "Headset Removed.");
                        if(mediaPlayer.isPlaying())
                            stopMediaPlayer();
                        return;
                    }
                    //resume on headset plug

                    if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                        // A non-zero state means a headset was plugged in; playback starts if it
                        // is not already running.
                        if (state!=0)
                        {
                            Log.i(TAG, "Headset Inserted.");
                            if(!mediaPlayer.isPlaying())
                                startMediaPlayer();
                            if (!mediaPlayer.isPlaying()) {
                                startMediaPlayer();
                            }
                        }
                    }
                }

            }
        }
    };

    /**
     * Timer task that starts a refresh of the artist and song metadata.
     */
    class MetadataTimerTask extends TimerTask {

        @Override
        public void run() {
            metadataTask = new MetadataTask();
            try {
                metadataTask.execute(new URL(HomeActivityActivity.MRL));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground returns null when cancelled, when polling was stopped (task is null) or on an
     * IOException. onPostExecute splits "StreamTitle" on "-" into artist and song, posts "meta"
     * only when the artist changes, and logs each new song to analytics.
     */
    protected class MetadataTask extends AsyncTask<URL, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(URL... params) {
            // Null means "no metadata this round"; onPostExecute then leaves artist and album as
            // they were.
            Map<String, String> data=null;
            try {

                if(isCancelled()){
                    return null;
                }

                if(task==null){
                    cancel(true);
                    return null;}

                data = streamMeta.refreshMeta();

            } catch (IOException e) {
                //The application does not need to crash
            }

            return data;
        }

        @Override
        protected void onPostExecute(Map<String, String> metadata) {
            // Discards the result when stopMediaPlayer ran while the fetch was in flight.
            if(task==null){
                return;}
            cancel(true);
            try {
                // Starts as three nulls: a title without "-" keeps them, so artist falls back to
                // the station comment and album becomes empty.
                String[] res = new String[3];
                if (metadata != null && !metadata.isEmpty()) {
                    if (metadata.get("StreamTitle") != null && (metadata.get("StreamTitle").contains("-")))
                        res = metadata.get("StreamTitle").split("-");
                    // With three or more parts the first two join as artist and the rest form the
                    // song. "A - B - C" splits to "A ", " B ", " C", giving artist "A   B " and
                    // song " C"; the leading space is stripped below. "Artist - Song" has two
                    // parts and keeps "Artist " and " Song".
                    if (res != null && res.length > 2) {
                        res[0] = res[0] != null ? res[0] : "";
                        res[0] += " " + (res[1] != null ? res[1] : "");
                        res[1] = res[2];
                        if (res.length > 2) {
                            // res[2] is already in res[1]; append the remaining parts
                            for (int i = 3; i < res.length; i++) {
                                res[1] += res[i] + " ";
                            }
                        }
                    }
                    if (res[0] != null)
                        artist = res[0];
                    else
                        artist = StationCRUD.getStationCommentForUrl(HomeActivityActivity.URL_NAME_IDENTIFIER, getApplicationContext());
                    if (res[1] != null)
                        album = res[1];
                    else
                        album = "";
                    // Removes the single space left after the "-" split, so " Song" becomes
                    // "Song".
                    if (album != null && album.startsWith(" ")) {
                        album = album.substring(1);
                    }
                    if (artist == null || artist.equalsIgnoreCase("null")) {
                        artist = "";
                    }
                    // The comparison includes spacing and ignores case; a change of song with the
                    // same artist posts no "meta" event.
                    if (artist.equalsIgnoreCase(previousArtist)) {

                    } else {
                        previousArtist = artist;
                        // Goes to this service's own onEvent, which rebuilds the notification
                        // while playing; the second event tells the player screen.
                        EventBus.getDefault().post(new PlayerEventPlayerToService("meta"));
                        HomeActivityActivity.updatingMetaData = true;
                        EventBus.getDefault().post(new PlayerEventServiceToPlayer("meta"));

                    }
                    // The last song is kept in SettingPref, so a song is logged once even though
                    // polling repeats every second; an empty song is never logged.
                    if (!SettingPref.getMetaData(getApplicationContext()).equalsIgnoreCase(album) && album != null && !album.equalsIgnoreCase("")) {
                        SettingPref.setLastMetaData(album, getApplicationContext());
                        Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Now Playing Song Info")
                                .setAction("Now Playing")
                                .set("Station Name", album)
                                .setLabel(artist + " - " + album)
                                .build());
                    }
                }
            } finally {
                cancel(true);
            }
        }
    }



}
