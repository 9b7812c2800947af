/*
 * Runs audio playback of a list of lectures as a started foreground service built on ExoPlayer.
 * onStartCommand or a ChangeCourses bus event takes the list and index from PlayerConstants, looks
 * up the speaker record in the app Realm and hands both to play(). play() saves the old position,
 * shows the notification, then prepares either a downloaded file or a stream whose link is fetched
 * per lecture. On the first READY after each prepare, getPlayerPosition decides whether to start
 * at zero or offer to resume from a position saved in shared preferences under the course id. A
 * one-second timer posts progress on the bus, while bus events, notification broadcasts,
 * lock-screen controls and audio-focus changes drive play, pause, seek, speed and moves through
 * the list; the player, Realm instances, Wi-Fi lock, bus registration and receivers are set up in
 * onCreate and released in onDestroy.
 */
package quaritia.mnf.islamicstoriesvoice.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

import quaritia.mnf.islamicstoriesvoice.MainActivity;
import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.player.PlayerConstants;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.utiltes.BusProvider;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

public class IslamicVServiceV2 extends Service implements ServiceCommunicator, Player.EventListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Created in onCreate and set to null at the end of onDestroy; most methods return early when
     * it is null.
     */
    private ExoPlayer mediaPlayer;
    /**
     * A cancelled java.util.Timer cannot take new tasks, so play() cancels the old one and builds
     * a fresh Timer for each course.
     */
    private Timer timer;

    /**
     * Last duration in milliseconds read by MainTask; static, so it is shared by every instance of
     * this service.
     */
    private static double finalduration = 1;
    /**
     * Last position in milliseconds, written by MainTask and by changeProgressBar.
     */
    private static double timeElapsed;

    /**
     * Holds the same list as PlayerConstants.Courses_LIST once a start command or change event has
     * run; currentPostion indexes into it.
     */
    private RealmResults<LecturesInfoRealm> lecturesInfoRealms;
    private int currentPostion;

    //BroadCast
    public static final String NOTIFY_PLAY = "quaritia.mnf.islamicstoriesvoice.play";
    /**
     * Broadcast actions fired by the notification buttons in setListeners and matched by the
     * receiver filters registered in onCreate.
     */
    public static final String NOTIFY_DELETE = "quaritia.mnf.islamicstoriesvoice.delete";
    public static final String NOTIFY_PREVIOUS = "quaritia.mnf.islamicstoriesvoice.previous";
    public static final String NOTIFY_NEXT = "quaritia.mnf.islamicstoriesvoice.next";
    public static final String NOTIFY_PAUSE = "quaritia.mnf.islamicstoriesvoice.pause";

    /**
     * Registered for all five actions in onCreate on Android O and later only, and null otherwise;
     * onDestroy checks for null before unregistering it.
     */
    NotificationBroadcast notificationBroadcast;

    /**
     * Buffered position in milliseconds, reset to 0 at the start of each play().
     */
    private int bufferingLevel;

    private int NOTIFICATION_ID = 1010;
    /**
     * Last full notification built by newNotification; the play/pause toggle path edits and
     * reposts this same object, so it stays null until a lecture has been shown.
     */
    private Notification notification;
    /**
     * Set when a transient focus loss pauses playback so the next focus gain knows to resume; a
     * pause made through the bus leaves it unchanged.
     */
    private boolean isPlaying = false;

    /**
     * realmUser receives recent-played records and realmApp answers speaker lookups; both are
     * opened in onCreate and closed in onDestroy.
     */
    private Realm realmUser, realmApp;

    /**
     * Filled from Utilites in onCreate; they gate the lock-screen client and the big notification
     * layout throughout the class.
     */
    private static boolean currentVersionSupportLockScreenControls = false;
    private static boolean currentVersionSupportBigNotification = false;

    // Audio Focus
    private AudioManager audioManager;

    /**
     * Keeps Wi-Fi awake for the whole service lifetime so a stream can keep loading; acquired in
     * onCreate and released in onDestroy.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Built once by RegisterRemoteClient; uses are guarded by the lock-screen support flag and, in
     * most places, by a null check as well.
     */
    private RemoteControlClient remoteControlClient;
    private ComponentName remoteComponentName;

    /**
     * Loaded from the isShuffle preference in onCreate; when true, the end of a course moves on to
     * the next entry instead of stopping.
     */
    public static boolean isShuffle = true;

    /**
     * The resume dialog and its auto-choice countdown, both owned by showPlayOrContinueDialog and
     * cleared by preparePlayer.
     */
    AlertDialog dialogPlayCourse;
    CountDownTimer countDownTimer;

    // Handler to show toast
    private Handler printToast = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The Handler is built with the service on the main thread, so messages sent from the
            // link callback or any other thread are shown there as long toasts; a message without
            // obj is ignored.
            if(message.obj != null) Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
    });

    /**
     * True when play() found a downloaded copy; MainTask then skips buffered-position updates,
     * which carry nothing for a local file.
     */
    private boolean isFile = false;
    /**
     * Cleared by preparePlayer and set on the first READY, so the resume decision runs once per
     * prepared course.
     */
    private boolean durationSet = false;

    /**
     * Picks the white outline icon on Lollipop (API 21) and later and the launcher icon on older
     * versions.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_play_circle_outline_white_24dp : R.mipmap.ic_launcher;
    }

    /**
     * Returning null means no client can bind; the service is driven by startService and bus
     * events only.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The service is being created
        mediaPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        // Errors and state changes of the player come back to onPlayerError and
        // onPlayerStateChanged below.
        mediaPlayer.addListener(this);
        timer = new Timer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVersionSupportBigNotification = Utilites.currentVersionSupportBigNotification();
        currentVersionSupportLockScreenControls = Utilites.currentVersionSupportLockScreenControls();

        // A failure here only leaves wifiLock null and is logged; the rest of onCreate still runs.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylockIslamic2");
            wifiLock.acquire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Two separate Realm databases, each opened from a configuration held by the application
        // object.
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);

        // Must stay paired with BusProvider.unregister in onDestroy, or the bus keeps a reference
        // to a destroyed service.
        BusProvider.register(this);
        isShuffle = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("isShuffle", true);

        super.onCreate();

        // Register broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One receiver instance is registered five times, one filter per action; the single
            // unregisterReceiver call in onDestroy removes all five registrations.
            notificationBroadcast = new NotificationBroadcast();

            registerReceiver(notificationBroadcast, new IntentFilter(NOTIFY_PAUSE));
            registerReceiver(notificationBroadcast, new IntentFilter(NOTIFY_PLAY));
            registerReceiver(notificationBroadcast, new IntentFilter(NOTIFY_NEXT));
            registerReceiver(notificationBroadcast, new IntentFilter(NOTIFY_PREVIOUS));
            registerReceiver(notificationBroadcast, new IntentFilter(NOTIFY_DELETE));
        }
    }

    /**
     * Only a source error carrying HTTP 404 reaches the user: the URI is reported as broken and a
     * message dialog is shown on the current activity. Every known error type is logged, and the
     * try guards the typed getters, which throw when asked for a type other than the error's own.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        try{
            switch (e.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    if (e.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException
                            && ((HttpDataSource.InvalidResponseCodeException) e.getSourceException()).responseCode
                            == 404) {
                        Utilites.ReportBrokenLink(((HttpDataSource.InvalidResponseCodeException) e.getSourceException()).dataSpec.uri.toString());
                        Utilites.showMessage("خطأ", "الملف غير متوفر!", MyApplication.currentActivty);
                    }
                    Log.e("onPlayerError", "TYPE_SOURCE: "+e.getSourceException().getMessage());
                    break;

                case ExoPlaybackException.TYPE_RENDERER:
                    Log.e("onPlayerError", "TYPE_RENDERER: "+e.getRendererException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    Log.e("onPlayerError", "TYPE_UNEXPECTED: "+e.getUnexpectedException().getMessage());
                    break;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                if(mediaPlayer != null) {
                    // Buffered position in milliseconds, posted with the first argument false, the
                    // same form MainTask uses for buffering updates.
                    bufferingLevel = (int) mediaPlayer.getBufferedPosition();
                    new BusProvider.UpdatePlayerProgress(false,0, bufferingLevel).postEvent();
                }
                break;
            case Player.STATE_ENDED:
                if(isShuffle) {
                    // The bound check reads PlayerConstants.Courses_NUMBER. Example with shuffle
                    // on: list size 5 and Courses_NUMBER 3 gives 4 < 5, so prevCourse plays the
                    // next higher index; with Courses_NUMBER 4 the player is marked paused and the
                    // UI is told to stop.
                    if ((PlayerConstants.Courses_NUMBER + 1) < PlayerConstants.Courses_LIST.size()) {
                        nextPrevCourse(new BusProvider.NextOrPrevCourse("prev"));
                    } else {
                        // COURSE_PAUSE also decides which of the play and pause buttons the
                        // notification shows.
                        PlayerConstants.COURSE_PAUSE = true;
                        new BusProvider.StopPlayerUI().postEvent();
                    }
                } else {
                    PlayerConstants.COURSE_PAUSE = true;
                    new BusProvider.StopPlayerUI().postEvent();
                }
                break;
            case Player.STATE_READY:
                // READY fires again after seeks and rebuffering, so durationSet limits the resume
                // decision to the first READY after each prepare.
                if(!durationSet) {
                    getPlayerPosition();
                    durationSet = true;
                }
                break;
        }
    }
    /**
     * Decides the start point once the duration is known. The saved value is read with the current
     * position as its default, so a course with no saved entry gives a difference of 0 and starts
     * from 0.
     */
    private void getPlayerPosition() {
        if(mediaPlayer != null) {
            if(MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("saveCurrentPostion", true)) {
                try {
                    int tempDuration = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsInt(String.valueOf(PlayerConstants.CURRENT_COURSE_ID), (int)mediaPlayer.getCurrentPosition());
                    long totalDuration = 0;
                    // Unknown durations and positions come back as negative values before the
                    // media is known; both are kept at 0 here so the differences below stay
                    // meaningful.
                    if(mediaPlayer.getDuration() > 0) totalDuration = mediaPlayer.getDuration();
                    long tempCurrentDuration = 0;
                    if(mediaPlayer.getCurrentPosition() > 0) tempCurrentDuration = mediaPlayer.getCurrentPosition();
                    // Example: duration 1,800,000 ms, saved 600,000, current 0: the differences
                    // 1,200,000 and 600,000 both exceed 60,000, so the dialog opens. A saved
                    // 1,770,000 lies within a minute of the end and a saved 40,000 within a minute
                    // of the current 0, so both start over at 0.
                    if ( ((Math.abs(totalDuration - tempDuration) > 60 * 1000)) && ((Math.abs(tempCurrentDuration - tempDuration) > 60 * 1000)) ) {
                        showPlayOrContinueDialog(tempDuration);
                    } else {
                        try {
                            if (mediaPlayer != null) {
                                // Starting over also overwrites the saved entry with 0, so
                                // reopening this course later starts at the beginning too.
                                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsInt(String.valueOf(PlayerConstants.CURRENT_COURSE_ID), 0);
                                mediaPlayer.seekTo(0);
                                mediaPlayer.setPlayWhenReady(true);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }catch (Exception ex){
                    // Any failure while reading or comparing falls back to playing from the start.
                    ex.printStackTrace();
                    mediaPlayer.seekTo(0);
                    mediaPlayer.setPlayWhenReady(true);
                }
            } else {
                // With saving turned off, every course starts from 0 without asking.
                mediaPlayer.seekTo(0);
                mediaPlayer.setPlayWhenReady(true);
            }
        }
    }
    /**
     * prepare with both reset flags drops the previous course's position and timeline. Callers
     * pass false, so nothing is heard until getPlayerPosition has picked the start point and set
     * playWhenReady itself.
     */
    private void preparePlayer(MediaSource mediaSource, boolean playWhenReady){
        if(mediaPlayer != null){
            mediaPlayer.prepare(mediaSource, true, true);
            mediaPlayer.setPlayWhenReady(playWhenReady);

            // Re-armed here so the next READY of this source runs getPlayerPosition.
            durationSet = false;

            try {
                // The countdown is cancelled before the dialog is dismissed, so its onFinish
                // cannot later seek the new course to the old course's saved position.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }

                if (dialogPlayCourse != null && dialogPlayCourse.isShowing()) {
                    dialogPlayCourse.dismiss();
                }
            }catch (Exception ex) { ex.printStackTrace(); }
        }
    }
    /**
     * Asks whether to restart or resume, and resumes on its own after six seconds. Every path out
     * of this method seeks and sets playWhenReady, so the course never stays silent waiting for an
     * answer.
     */
    private void showPlayOrContinueDialog(int tempDuration) {
        try{
            // A dialog needs an activity context; with no current activity, playback starts at 0
            // without asking.
            if(MyApplication.currentActivty == null){
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.setPlayWhenReady(true);
                }
                return;
            }

            // The positive button restarts at 0 and the negative button resumes at tempDuration;
            // negative saved values are clamped to 0 before seeking.
            dialogPlayCourse =
                    new AlertDialog.Builder(MyApplication.currentActivty)
                            .setTitle("تشغيل الدرس")
                            .setMessage("هل تريد بدء الدرس من أوله او الاستمرار من حيث توقف آخر مرة؟")
                            .setPositiveButton("بدء من جديد", ((dialog, which) -> {
                                // Each button stops the countdown first, so onFinish does not seek
                                // a second time after the user has chosen.
                                if(countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                }

                                if (mediaPlayer != null) {
                                    mediaPlayer.seekTo(0);
                                    mediaPlayer.setPlayWhenReady(true);
                                }
                            }))
                            .setNegativeButton("الاستمرار من اخر حفظ", ((dialog, which) -> {
                                if(countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                }

                                if (mediaPlayer != null) {
                                    mediaPlayer.seekTo(tempDuration >= 0 ? tempDuration : 0);
                                    mediaPlayer.setPlayWhenReady(true);
                                }
                            }))
                            .create();

            // The countdown starts only when the dialog becomes visible, so the six seconds count
            // from the moment the user can see it.
            dialogPlayCourse.setOnShowListener(new DialogInterface.OnShowListener() {
                private static final int AUTO_DISMISS_MILLIS = 6000;

                @Override
                public void onShow(final DialogInterface dialog) {
                    // The resume button is the default choice: its label shows the countdown and
                    // onFinish performs the same seek it would.
                    final Button defaultButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    final CharSequence defaultButtonText = defaultButton.getText();
                    // Ticks every 100 ms over 6000 ms. Example: 5,950 ms left gives toSeconds 5,
                    // shown as (6); 420 ms left gives 0, shown as (1).
                    countDownTimer = new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            defaultButton.setText(String.format(
                                    Locale.US, "%s (%d)", defaultButtonText,
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1)); //add one so it never displays zero
                        }
                        @Override
                        public void onFinish() {
                            // With no answer after six seconds, the saved position wins and
                            // playback starts there.
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(tempDuration >= 0 ? tempDuration : 0);
                                mediaPlayer.setPlayWhenReady(true);
                            }
                            try{
                                if(dialogPlayCourse != null && dialogPlayCourse.isShowing()) {
                                    dialogPlayCourse.dismiss();
                                }
                            }catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }.start();
                }
            });

            // Back and outside touches cannot close it, so the only ways out are the two buttons,
            // the countdown or preparePlayer dismissing it for a new course.
            dialogPlayCourse.setCanceledOnTouchOutside(false);
            dialogPlayCourse.setCancelable(false);
            dialogPlayCourse.show();
        } catch (Exception ex) {
            // If the dialog cannot be built or shown, playback starts at 0 instead.
            ex.printStackTrace();

            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
                mediaPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Runs on every startService, including the one sent by RemoteReceiver, and restarts the
     * selected course from PlayerConstants. A missing list or an index outside it stops the
     * service, and so does any exception while starting. START_STICKY asks the system to recreate
     * the service after it is killed; the intent itself is never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            //Make sure the course list contain items to prevent errors
            if (PlayerConstants.Courses_LIST == null || PlayerConstants.Courses_NUMBER < 0 ||
                    PlayerConstants.Courses_NUMBER >= PlayerConstants.Courses_LIST.size()) {
                this.stopSelf();
            } else if (PlayerConstants.Courses_LIST != null) {
                // Get Course list
                lecturesInfoRealms = PlayerConstants.Courses_LIST;

                // Get the current selected song number
                currentPostion = PlayerConstants.Courses_NUMBER;

                // Get the current selected song from the lecturesInfoRealms
                LecturesInfoRealm lecturesInfoRealm = lecturesInfoRealms.get(currentPostion);
                // Speaker record looked up by id in the app Realm; findFirst yields null when
                // nothing matches, and play() then uses an empty album name.
                SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();

                // Register remote client
                if (currentVersionSupportLockScreenControls) {
                    // Only this entry point registers the lock-screen client; changeCoursesList
                    // does not call it.
                    RegisterRemoteClient();
                }

                // Start a new player with the course
                play(lecturesInfoRealm, sheekInfoRealm);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Change the course list and play the updated one
     *
     * @param changeCoursesEvent
     */
    @Subscribe
    public void changeCoursesList(BusProvider.ChangeCourses changeCoursesEvent) {
        // Make sure the course list contain items to prevent errors
        if (PlayerConstants.Courses_LIST == null || PlayerConstants.Courses_NUMBER < 0 ||
                PlayerConstants.Courses_NUMBER >= PlayerConstants.Courses_LIST.size()) {
            this.stopSelf();
        } else if(PlayerConstants.Courses_LIST != null) {
            // Get Course list
            lecturesInfoRealms = PlayerConstants.Courses_LIST;

            // Get the current selected song number
            currentPostion = PlayerConstants.Courses_NUMBER;

            // Get the current selected song from the lecturesInfoRealms
            LecturesInfoRealm lecturesInfoRealm = lecturesInfoRealms.get(currentPostion);
            SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();

            // Unlike onStartCommand, this path does not register the lock-screen client before
            // playing.
            play(lecturesInfoRealm, sheekInfoRealm);
        }
    }

    /**
     * Order matters here: the old course's position is saved before CURRENT_COURSE_ID changes, so
     * it lands under the old id, and the player is stopped only after that save. For streams the
     * source is prepared later from an asynchronous link lookup, while the timer and statistics
     * are set up right away.
     */
    private void play(LecturesInfoRealm lecturesInfoRealm, SheekInfoRealm sheekInfoRealm) {
        String playUrl = lecturesInfoRealm.getUrl();
        String albumName = "";
        // A missing speaker record leaves the album name empty for the notification, the lock
        // screen and the downloaded-file lookup.
        if(sheekInfoRealm != null) albumName = sheekInfoRealm.getName();

        // Skip placeholder entries
        if (playUrl.equals("#")){
            // Returning here leaves the previous course playing and all state untouched.
            return;
        }

        // Lock screen controls
        if (currentVersionSupportLockScreenControls) {
            // Update meta data
            UpdateMetadata(lecturesInfoRealm, albumName);

            // Update playback state
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }

        // Reset play progress
        bufferingLevel = 0;

        // Kill the scanner
        if (timer != null) {
            // Stops the progress task of the previous course; a fresh Timer is created further
            // down.
            timer.cancel();
        }

        // Save the current Postion for last time refering
        saveCurrentPostion();

        // Get the current course id
        PlayerConstants.CURRENT_COURSE_ID = lecturesInfoRealm.getID();
        // Set the current course
        PlayerConstants.CURRENT_COURSE = lecturesInfoRealm;
        // Update UI lists
        new BusProvider.UpdateFragmentViews().postEvent();

        // Show Notification
        newNotification(lecturesInfoRealm, albumName);

        // Reset the player locally
        if (mediaPlayer != null) {
            // stop(true) also resets position and source, so nothing of the old course plays while
            // the new one is fetched.
            mediaPlayer.stop(true);
        }

        // Check if the file has already been downloaded before or not
        File tmpCourseFile = Utilites.CheckFile(playUrl, albumName);

        // A downloaded copy found by Utilites.CheckFile replaces the URL with its local path,
        // which then takes the file branch below.
        if (!tmpCourseFile.exists()) {
            isFile = false;
        } else{
            isFile = true;
            playUrl = tmpCourseFile.getPath();
        }

        // Any URL starting with http, which includes https, is streamed; anything else is opened
        // as a file path.
        if (playUrl.toLowerCase().startsWith("http") || playUrl.toLowerCase().startsWith("https")) {
            // Catch Exceptions
            try {
                // Without a network a toast is shown and play() returns early, so neither the
                // progress timer nor the recent-played record below is set up for this course.
                if (!Utilites.haveNetworkConnection(this)) {
                    Message msg = new Message();
                    msg.obj = "خطأ في التشغيل: الرجاء التأكد من اتصالك بالانترنت";
                    printToast.sendMessage(msg);
                    return;
                }

                // The streamed address comes from this lookup by lecture id rather than from
                // playUrl; the callback either prepares the source or toasts that the file is
                // missing, and any exception inside it is only logged.
                Utilites.getLectureLink(lecturesInfoRealm.getID(), new Utilites.LectureURLInterface() {
                    @Override
                    public void GetLectureURLInterface(Throwable error, String url) {
                        try {
                            if(error == null && !url.isEmpty()) {
                                // Only spaces are percent-encoded; every other character of the
                                // returned link passes through unchanged.
                                url = url.replaceAll(" ","%20");

                                String useragent = Util.getUserAgent(IslamicVServiceV2.this, "islamweb.net");
                                Uri uri = Uri.parse(url);
                                // The final true allows redirects between http and https; connect
                                // and read use the library's default timeouts.
                                DefaultHttpDataSourceFactory mediaDataSourceFactory =
                                        new DefaultHttpDataSourceFactory(
                                                useragent,
                                                null,
                                                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                                                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                                                true);
                                MediaSource mediaSource =
                                        new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);

                                // Player calls are posted to the main looper, the thread the
                                // player was created on in onCreate, whichever thread delivers the
                                // callback; going through preparePlayer also resets durationSet
                                // and clears any leftover dialog.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (mediaPlayer != null) {
                                        preparePlayer(mediaSource, false);
                                    }
                                });
                            } else {
                                Message msg = new Message();
                                msg.obj = "خطأ في التشغيل: الملف غير متوفر!";
                                printToast.sendMessage(msg);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (IllegalStateException | IllegalArgumentException
                    | NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Log.e("IslamicService", "Path: " + playUrl);
                // Local files use FileDataSourceFactory and are prepared directly on the calling
                // thread.
                MediaSource mediaSource = new ExtractorMediaSource.Factory(new FileDataSourceFactory()).createMediaSource(Uri.parse(playUrl));
                preparePlayer(mediaSource, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Start the timer to check the current progress
        timer = new Timer();
        // MainTask runs at once and then every 1000 ms until the next play(), nextCourse,
        // prevCourse or onDestroy cancels the timer.
        timer.scheduleAtFixedRate(new MainTask(), 0, 1 * 1000);

        // Add db statistic
        Utilites.addRecentPlayed(realmUser, lecturesInfoRealm);

        // Both records are made as soon as play() gets here, before a stream link has been fetched
        // or the player is ready.
        Utilites.sendEvent("play", "click", lecturesInfoRealm.getTitle());
    }

    /**
     * Runs on the Timer's own thread and only posts work to the main looper, where the player is
     * read.
     */
    private class MainTask extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (mediaPlayer != null) {
                        // To avoid lagg and exciptions
                        try {
                            // Check if the player is playing
                            if (mediaPlayer.getPlayWhenReady()) {
                                timeElapsed = mediaPlayer.getCurrentPosition();
                                finalduration = mediaPlayer.getDuration();
                                // Send the current progress to the playerEvent from
                                // the BusProvider
                                new BusProvider.UpdatePlayerProgress(true, (int) timeElapsed, (int) finalduration).postEvent();

                                // Streams also report the buffered position, in the same event
                                // form onPlayerStateChanged uses.
                                if(!isFile) {
                                    bufferingLevel = (int) mediaPlayer.getBufferedPosition();
                                    new BusProvider.UpdatePlayerProgress(false, 0, bufferingLevel).postEvent();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (ArithmeticException ex) {
                }
            });
        }
    }

    /*****
     * Update the play/pause state according to the received event.
     *****/
    @Subscribe
    public void updatePlayPause(BusProvider.PlayPause playPauseEvent) {
        try {
            if (mediaPlayer == null) {
                return;
            }

            // Check if service say update on play then check if mediaplayer is
            // not playing then start it.
            if (playPauseEvent.playOrPause.equals("play") && !mediaPlayer.getPlayWhenReady()) {
                // Acts only when the request differs from the player's state; play while playing
                // or pause while paused changes nothing except the notification refresh below.
                PlayerConstants.COURSE_PAUSE = false;

                // Perform on play
                if (currentVersionSupportLockScreenControls) {
                    if (remoteControlClient != null)
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }

                mediaPlayer.setPlayWhenReady(true);
            } else if (playPauseEvent.playOrPause.equals("pause") && mediaPlayer.getPlayWhenReady()) {
                PlayerConstants.COURSE_PAUSE = true;
                // Perform on pause
                if (currentVersionSupportLockScreenControls) {
                    if (remoteControlClient != null)
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }

                mediaPlayer.setPlayWhenReady(false);
            }
            // With a null lecture, newNotification only flips the play and pause buttons on the
            // existing notification and posts it again.
            newNotification(null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Change the playback speed.
     *
     * @param speedPlayEvent
     */
    @Subscribe
    public void speedPlay(BusProvider.SpeedPlay speedPlayEvent) {
        try{
            if (mediaPlayer == null) {
                return;
            }

            // The speed factor comes straight from the event; any exception, including one for an
            // invalid speed, is logged and sent to Crashlytics.
            PlaybackParameters param = new PlaybackParameters(speedPlayEvent.speed);
            mediaPlayer.setPlaybackParameters(param);

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Move to the next or previous course.
     *
     * @param nextPrevCourse
     */
    @Subscribe
    public void nextPrevCourse(BusProvider.NextOrPrevCourse nextPrevCourse) {
        // next walks toward index 0 through nextCourse and prev toward the end through prevCourse;
        // any other string moves nothing but still posts the UI update below.
        if (nextPrevCourse.nextOrPrev.equals("next")) {
            this.nextCourse();
        } else if (nextPrevCourse.nextOrPrev.equals("prev")) {
            this.prevCourse();
        }

        // Get the current course
        if(lecturesInfoRealms == null) lecturesInfoRealms = PlayerConstants.Courses_LIST;
        // The UI receives the entry at currentPostion after the move; the range check keeps an
        // empty list or stale index from throwing.
        if(lecturesInfoRealms != null && lecturesInfoRealms.size() > 0 && currentPostion < lecturesInfoRealms.size()) {
            LecturesInfoRealm lecturesInfoRealm = lecturesInfoRealms.get(currentPostion);
            // Update the current course
            new BusProvider.UpdatePlayerUI(lecturesInfoRealm).postEvent();
        }
    }

    /**
     * Change the play progress bar.
     *
     * @param changeProgressBar
     */
    @Subscribe
    public void changeProgressBar(BusProvider.ChangeProgressBar changeProgressBar) {
        // Seeks are ignored while paused; the progress value is in milliseconds and negative
        // values are dropped.
        if (mediaPlayer == null || !mediaPlayer.getPlayWhenReady()) {
            return;
        }
        timeElapsed = changeProgressBar.progress;
        // Seek to postion user choose
        if(timeElapsed >= 0) mediaPlayer.seekTo((int) timeElapsed);
    }

    /**
     * Create a new notification
     *
     * @param lecturesInfoRealm
     * @param albumName
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    private void newNotification(LecturesInfoRealm lecturesInfoRealm, String albumName) {
        // The same channel id is used every time and creating it again is allowed; low importance
        // and a null sound keep each repost silent.
        String channelId = "my_notification_channel2";

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, "المكتبة الاسلامية الصوتية", NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        // Two modes: a lecture builds a fresh notification with both layouts, while null only
        // updates the buttons on the last notification and does nothing if none has been built
        // yet.
        if (lecturesInfoRealm != null) {
            // Using RemoteViews to bind custom layouts into Notification
            RemoteViews views = new RemoteViews(getPackageName(),
                    R.layout.custom_notification);
            RemoteViews bigViews = new RemoteViews(getPackageName(),
                    R.layout.custom_big_notification);

            Intent notificationIntent = new Intent(IslamicVServiceV2.this, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);

            // Tapping opens MainActivity on top of its declared parent stack; FLAG_UPDATE_CURRENT
            // reuses the single request-code-0 PendingIntent on each rebuild.
            PendingIntent intent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            notification = notificationBuilder.setSmallIcon(getNotificationIcon())
                    .setContentTitle(lecturesInfoRealm.getTitle())
                    .setContentIntent(intent).build();
            // Both layouts get the same five button broadcasts from setListeners.
            setListeners(views);
            setListeners(bigViews);

            notification.contentView = views;
            // The big layout is attached only when the support flag is set, and every later
            // bigContentView access checks that same flag.
            if (currentVersionSupportBigNotification) {
                notification.bigContentView = bigViews;
            }
            // showing default album image
            try{
                notification.contentView.setImageViewResource(R.id.imageViewAlbumArt, getNotificationIcon());
                if (currentVersionSupportBigNotification) {
                    notification.bigContentView.setImageViewResource(R.id.imageViewAlbumArt, getNotificationIcon());
                }
            }catch (Exception ex)
            {ex.printStackTrace();}
            try {
                // COURSE_PAUSE chooses which button shows: play while paused, pause while playing.
                if (PlayerConstants.COURSE_PAUSE) {
                    notification.contentView.setViewVisibility(R.id.btnPause, View.GONE);
                    notification.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                    if (currentVersionSupportBigNotification) {
                        notification.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
                        notification.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                    }
                } else {
                    notification.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                    notification.contentView.setViewVisibility(R.id.btnPlay, View.GONE);
                    if (currentVersionSupportBigNotification) {
                        notification.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                        notification.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
                    }
                }
                notification.contentView.setTextViewText(R.id.textSongName, lecturesInfoRealm.getTitle());
                notification.contentView.setTextViewText(R.id.textAlbumName, albumName);
                if (currentVersionSupportBigNotification) {
                    notification.bigContentView.setTextViewText(R.id.textSongName,
                            lecturesInfoRealm.getTitle());
                    notification.bigContentView
                            .setTextViewText(R.id.textAlbumName, albumName);
                }
                // The ongoing flag keeps the notification from being swiped away while a course is
                // loaded.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                // startForeground with the same id replaces the shown notification and keeps the
                // service in the foreground.
                startForeground(NOTIFICATION_ID, notification);
                new BusProvider.UpdatePlayerUI(null).postEvent();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (notification != null) {
            try {
                if (PlayerConstants.COURSE_PAUSE) {
                    notification.contentView.setViewVisibility(R.id.btnPause, View.GONE);
                    notification.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                    if (currentVersionSupportBigNotification) {
                        notification.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
                        notification.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                    }
                } else {
                    notification.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                    notification.contentView.setViewVisibility(R.id.btnPlay, View.GONE);
                    if (currentVersionSupportBigNotification) {
                        notification.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                        notification.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
                    }
                }

                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                startForeground(NOTIFICATION_ID, notification);
                new BusProvider.UpdatePlayerUI(null).postEvent();
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Set the source to notification listeners.
     *
     * @param view
     */
    public void setListeners(RemoteViews view) {
        // Previous Intent
        Intent previous = new Intent(NOTIFY_PREVIOUS);
        // Delete Intent
        Intent delete = new Intent(NOTIFY_DELETE);
        // Pause Intent
        Intent pause = new Intent(NOTIFY_PAUSE);
        // Next Intent
        Intent next = new Intent(NOTIFY_NEXT);
        // Play Intent
        Intent play = new Intent(NOTIFY_PLAY);

        // All five PendingIntents share request code 0 but differ in action, so the system keeps
        // them as distinct intents; FLAG_UPDATE_CURRENT reuses each one across rebuilds.
        PendingIntent pPrevious = PendingIntent.getBroadcast(this, 0,
                previous, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnPrevious, pPrevious);

        PendingIntent pDelete = PendingIntent.getBroadcast(this, 0, delete,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnDelete, pDelete);

        PendingIntent pPause = PendingIntent.getBroadcast(this, 0, pause,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnPause, pPause);

        PendingIntent pNext = PendingIntent.getBroadcast(this, 0, next,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnNext, pNext);

        PendingIntent pPlay = PendingIntent.getBroadcast(this, 0, play,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnPlay, pPlay);
    }

    /**
     * Register the media button receiver and the remote control client
     * at the audio manager to control the playback from the lock screen.
     */
    private void RegisterRemoteClient() {
        // The media-button component comes from NotificationBroadcast.ComponentName(); the client
        // is built only once, while the transport flags are set again on every call.
        remoteComponentName = new ComponentName(this, new NotificationBroadcast().ComponentName());
        try {
            if (remoteControlClient == null) {
                // Media button presses are routed to that component, and the client's
                // PendingIntent targets the same component.
                audioManager.registerMediaButtonEventReceiver(remoteComponentName);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteComponentName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                        0);
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
            // Declares which lock-screen keys are offered: play, pause, the play/pause toggle,
            // stop, previous and next.
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update the metadata on the lock screen.
     *
     * @param lecturesInfoRealm
     * @param albumName
     */
    private void UpdateMetadata(LecturesInfoRealm lecturesInfoRealm, String albumName) {
        if (remoteControlClient == null) {
            return;
        }

        // editMetadata(true) clears the old fields first, so only artist and title remain; the
        // speaker name is shown as the artist.
        RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                albumName);
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                lecturesInfoRealm.getTitle());
        metadataEditor.apply();

        // Audio focus is requested only here, once per play() on devices with lock-screen support;
        // focus changes then arrive at onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Handles only the key-down of a play/pause media button, by starting the service;
     * onStartCommand then plays the selected course again from PlayerConstants, and key-up events
     * and other keys are ignored.
     */
    public class RemoteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    context.startService(new Intent(context, IslamicVServiceV2.class));
                }
            }
        }
    }

    /**
     * Moves toward lower indexes, wraps from index 0 to the end, and skips entries whose URL is
     * "#" by calling itself again. Example with 4 entries and currentPostion 0: currentPostion
     * becomes 4, the recursive call checks index 3 and plays it, or moves on to index 2 if it is
     * "#".
     */
    public void nextCourse() {
        try {
            // Falls back to the shared list when no start command or change event has set it yet;
            // a null list there throws and is logged with Crashlytics.
            if(lecturesInfoRealms == null) lecturesInfoRealms = PlayerConstants.Courses_LIST;

            if (lecturesInfoRealms.size() <= 0) {
                return;
            }

            // Get the current selected song number
            int nextPostion = currentPostion;

            // Kill the scanner
            if (timer != null) {
                timer.cancel();
            }

            if (lecturesInfoRealms.size() > 0) {
                if (nextPostion > 0) {
                    if (!lecturesInfoRealms.get(nextPostion - 1).getUrl().equals("#")) {
                        currentPostion = nextPostion - 1;
                        LecturesInfoRealm lecturesInfoRealm = lecturesInfoRealms.get(nextPostion - 1);
                        SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();
                        play(lecturesInfoRealm, sheekInfoRealm);
                    } else {
                        currentPostion = nextPostion - 1;
                        nextCourse();
                    }
                } else {
                    currentPostion = lecturesInfoRealms.size();
                    nextCourse();
                }
            }
            PlayerConstants.COURSE_PAUSE = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Mirror of nextCourse toward higher indexes: from the last index it sets -1 and recurses.
     * Example with 4 entries and currentPostion 3: currentPostion becomes -1, then index 0 is
     * checked and played unless its URL is "#".
     */
    public void prevCourse() {
        try {
            if(lecturesInfoRealms == null) lecturesInfoRealms = PlayerConstants.Courses_LIST;

            if (lecturesInfoRealms.size() <= 0) {
                return;
            }

            // Get the current selected song number
            int nextPostion = currentPostion;

            // Kill the scanner
            if (timer != null) {
                timer.cancel();
            }
            if (lecturesInfoRealms.size() > 0) {
                if (nextPostion < (lecturesInfoRealms.size() - 1)) {
                    if (!lecturesInfoRealms.get(nextPostion + 1).getUrl().equals("#")) {
                        currentPostion = nextPostion + 1;
                        LecturesInfoRealm lecturesInfoRealm = lecturesInfoRealms.get(nextPostion + 1);
                        SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();
                        play(lecturesInfoRealm, sheekInfoRealm);
                    } else {
                        currentPostion = nextPostion + 1;
                        prevCourse();
                    }
                } else {
                    currentPostion = -1;
                    prevCourse();
                }
            }
            PlayerConstants.COURSE_PAUSE = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        try{
            // Check the focus change type
            if (focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Lost focus for a short time
                if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
                    // Remembers that playback was running so AUDIOFOCUS_GAIN can resume it; the
                    // pause goes through updatePlayPause to keep the notification and lock screen
                    // in step.
                    isPlaying = true;
                    updatePlayPause(new BusProvider.PlayPause("pause"));
                }
            } else if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
                // Gained focus
                if (mediaPlayer != null) {
                    if (!mediaPlayer.getPlayWhenReady() && isPlaying) {
                        isPlaying = false;
                        updatePlayPause(new BusProvider.PlayPause("play"));
                    }
                    // Restores full volume in case an earlier duck lowered it to 0.1.
                    mediaPlayer.getAudioComponent().setVolume(1.0f);
                }
            } else if (focusState == AudioManager.AUDIOFOCUS_LOSS) {
                // Lost for good: paused, and not resumed by a later gain
                if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
                    updatePlayPause(new BusProvider.PlayPause("pause"));
                }
                // After a permanent loss, media buttons stop reaching the registered component and
                // focus is given up; a later play() asks for focus again through UpdateMetadata.
                if (audioManager != null) {
                    // Lost focus for an unbounded amount of time
                    audioManager.unregisterMediaButtonEventReceiver(remoteComponentName);
                }
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(this);
                }
            } else if (focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Lost focus for a short time, but it's ok to keep playing
                if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
                    // Ducking drops the volume to a tenth; the next GAIN sets it back to 1.0.
                    mediaPlayer.getAudioComponent().setVolume(0.1f);
                }
            }
        }catch (Exception ex) {ex.printStackTrace();}
    }

    @Override
    public void doServiceCommand(int commandName, View source) {

    }


    /**
     * The position is saved before stop and release, so it lands under the current course id;
     * CURRENT_COURSE_ID is then set to -1, so list views updated afterwards see no current course.
     */
    @Override
    public void onDestroy() {
        try{
            // Stop the player and clean the messes
            if (mediaPlayer != null) {
                saveCurrentPostion();

                if (mediaPlayer.getPlayWhenReady()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.addListener(null);
                mediaPlayer.release();

                // Cancelling the timer stops further MainTask posts against the released player.
                timer.cancel();
                wifiLock.release();
                mediaPlayer = null;
            }
            PlayerConstants.CURRENT_COURSE_ID = -1;
            new BusProvider.UpdateFragmentViews().postEvent();

            // Remove BusProvider listener
            BusProvider.unregister(this);

            // Each Realm is closed only while still open, matching the instances opened in
            // onCreate.
            if(realmUser != null && !realmUser.isClosed()) realmUser.close();
            if(realmApp != null && !realmApp.isClosed()) realmApp.close();

            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
                if (remoteControlClient != null) {
                    audioManager.unregisterMediaButtonEventReceiver(remoteComponentName);
                    audioManager.unregisterRemoteControlClient(remoteControlClient);
                }
            }

            try{
                if (notificationBroadcast != null)
                    unregisterReceiver(notificationBroadcast);
            }catch (Exception ex) {ex.printStackTrace();}
        }catch(Exception ex){ex.printStackTrace();}

        // super.onDestroy runs last, after the cleanup, whether or not the cleanup threw.
        super.onDestroy();
    }

    /**
     * Called from play() before the course id changes and from onDestroy; each call overwrites the
     * entry for the current course id, storing the long millisecond position as an int.
     */
    private void  saveCurrentPostion(){
        try {
            // Saving follows the "saveCurrentPostion" preference, which defaults to true. The key
            // is the current course id as a string, matching the lookup in getPlayerPosition().
            // While the resume dialog waits the player stands at 0, so the saved position stays.
            if (mediaPlayer != null && MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("saveCurrentPostion", true)
                    && (dialogPlayCourse == null || !dialogPlayCourse.isShowing()))
                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsInt(String.valueOf(PlayerConstants.CURRENT_COURSE_ID), (int) mediaPlayer.getCurrentPosition());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
