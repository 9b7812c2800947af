/*
 * Plays lectures through MainActivity and IslamicVServiceV2 with Robolectric's ShadowMediaPlayer.
 * The tests check the panel, the service's foreground notification, headset and audio-focus
 * handling, next and previous, stopping, offline files and error messages. serve starts a local
 * server and points lecture URLs at it in Realm. tap drives the sheek and lecture rows, and
 * startService then builds the service from the intent the app asked to start. Each media player
 * created is recorded in players, and waitPlaying polls the newest one for the expected source.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;
import quaritia.mnf.islamicstoriesvoice.services.NotificationBroadcast;

import static quaritia.mnf.islamicstoriesvoice.Screens.forgetPlayer;
import static quaritia.mnf.islamicstoriesvoice.Screens.idle;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static quaritia.mnf.islamicstoriesvoice.Screens.setServiceRunning;
import static quaritia.mnf.islamicstoriesvoice.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing, pausing, moving through and stopping lectures from the panel and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String HASSAN = "محمد حسان";
    private static final String ADAM = "قصة آدم عليه السلام";
    private static final String NOOH = "قصة نوح عليه السلام";
    private static final String IBRAHIM = "قصة ابراهيم عليه السلام";
    private static final String MOUSA = "قصة موسى عليه السلام";

    /**
     * Filled in creation order by the create listener set in setUp; index 0 is the first player
     * and the last entry is the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;
    private ServiceController<IslamicVServiceV2> service;

    @Before
    public void setUp() throws Exception {
        // Player state from an earlier test is cleared before the listener and the activity are
        // set up.
        forgetPlayer();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // A service left running would go on posting its progress into the next test.
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void tappingLectureShowsItInPanelNotificationListAndRecentlyPlayed() throws Exception {
        serve(200, 1000001);
        tap(HASSAN);
        tap(ADAM);
        // The panel shows the title, " - ", then the sheek name as soon as the lecture is tapped,
        // before the service runs.
        assertEquals(ADAM + " - " + HASSAN, text(activity.getWindow().getDecorView(), R.id.textNowPlaying));
        startService();
        waitPlaying(1000001);

        View notification = notificationView();
        assertEquals(ADAM, text(notification, R.id.textSongName));
        assertEquals(HASSAN, text(notification, R.id.textAlbumName));
        ImageView icon = row(activity, ADAM).findViewById(R.id.playonoff);
        assertEquals(R.mipmap.soundfileplay, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap(ADAM);
        // Tapping the playing lecture again keeps it on the same stream.
        waitPlaying(1000001);
        Realm realm = Realm.getInstance(MyApplication.getInstance().userConfig);
        // Two taps still leave a single row for lecture 1000001 in group 1 of the user Realm.
        assertEquals(1, realm.where(PlayListInfoRealm.class).equalTo("group_id", 1).equalTo("lecture_id", 1000001).count());
        realm.close();
    }

    @Test
    public void pauseAndResumeFromPanelNotificationAndHeadset() throws Exception {
        serve(200, 1000001);
        tap(HASSAN);
        tap(ADAM);
        startService();
        waitPlaying(1000001);

        activity.findViewById(R.id.btnPause).performClick();
        assertPaused(true);
        activity.findViewById(R.id.btnPlay).performClick();
        assertPaused(false);
        notificationView().findViewById(R.id.btnPause).performClick();
        assertPaused(true);
        notificationView().findViewById(R.id.btnPlay).performClick();
        assertPaused(false);
        // Each headsetButton call is one press (a down then an up), and each press toggles play
        // and pause.
        headsetButton();
        assertPaused(true);
        headsetButton();
        assertPaused(false);
        // another app takes the audio focus for good
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPaused(true);
        activity.findViewById(R.id.btnPlay).performClick();
        assertPaused(false);

        // reopened while the lecture plays on, the app shows the panel again
        controller.pause().stop().destroy();
        // A new MainActivity made while the service plays must show the panel again; idle lets its
        // posted work run first.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutPlayingSong).getVisibility());
        assertEquals(ADAM + " - " + HASSAN, text(activity.getWindow().getDecorView(), R.id.textNowPlaying));
        activity.findViewById(R.id.btnPause).performClick();
        assertPaused(true);
    }

    @Test
    public void nextAndPreviousWalkTheListSkippingFolders() throws Exception {
        serve(200, 1000001, 1000003, 1000004);
        // Adds a folder (url '#') at the top of sheek 1, which next and previous must never play.
        update(new JSONObject().put("id", 1000005).put("sheek_id", 1).put("parent", 0).put("title", "مجلد").put("url", "#"));
        tap(HASSAN);
        tap(MOUSA);
        startService();
        waitPlaying(1000004);

        activity.findViewById(R.id.btnNext).performClick();
        // From MOUSA, next goes to IBRAHIM and previous comes back. A second previous reaches
        // ADAM, and next from ADAM returns to MOUSA.
        assertNowPlaying(IBRAHIM, 1000003);
        activity.findViewById(R.id.btnPrevious).performClick();
        assertNowPlaying(MOUSA, 1000004);
        activity.findViewById(R.id.btnPrevious).performClick();
        assertNowPlaying(ADAM, 1000001);
        activity.findViewById(R.id.btnNext).performClick();
        assertNowPlaying(MOUSA, 1000004);
    }

    @Test
    public void stopFromPanelAndDeleteFromNotificationStopTheService() throws Exception {
        serve(200, 1000001);
        tap(HASSAN);
        tap(ADAM);
        startService();
        waitPlaying(1000001);

        activity.findViewById(R.id.btnStop).performClick();
        // Stop hides the panel and asks the system to stop the service. The test then destroys the
        // service itself, and the first player must no longer play.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutPlayingSong).getVisibility());
        assertStopRequested();
        service.destroy();
        assertFalse(players.get(0).isReallyPlaying());

        // A second tap queues a new start; the notification's delete button then stops the service
        // and finishes the activity.
        tap(ADAM);
        startService();
        waitPlaying(1000001);
        notificationView().findViewById(R.id.btnDelete).performClick();
        idle();
        assertStopRequested();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadedLecturePlaysFromItsFileWithoutNetwork() throws Exception {
        // The file lies under generalLocation, "/islamicsoundcoruses/" and the sheek name. It can
        // be empty because the shadow player only needs the media info registered for its path.
        File file = new File(MyApplication.getInstance().generalLocation + "/islamicsoundcoruses/" + HASSAN + "/adam.ish");
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The network is off, so the lecture can only play from its file.
        setNetwork(false);
        tap(HASSAN);
        tap(ADAM);
        startService();

        waitFor(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
    }

    @Test
    public void streamWithoutNetworkOrWithBrokenLinkTellsTheUser() throws Exception {
        setNetwork(false);
        tap(HASSAN);
        tap(ADAM);
        startService();
        idle();
        // With no network and no file, the service shows this toast instead of playing.
        assertEquals("خطأ في التشغيل: الرجاء التأكد من اتصالك بالانترنت", ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        // The server now answers 404 to every request, and NOOH's URL points at it.
        serve(404, 1000002);
        tap(NOOH);
        // The missing-file alert comes from background work, so it is polled.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "الملف غير متوفر!".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The broken link is also logged under the Analytics tag with the lecture's URL.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("brokenlink")
                && log.msg.contains(server.getAddress().getPort() + "/1000002.mp3")));
    }

    private void assertNowPlaying(String title, int lectureId) {
        waitPlaying(lectureId);
        assertEquals(title + " - " + HASSAN, text(activity.getWindow().getDecorView(), R.id.textNowPlaying));
        assertEquals(title, text(notificationView(), R.id.textSongName));
    }

    private void assertPaused(boolean paused) {
        // idle runs posted work first; then the player, the panel's buttons and the notification's
        // play button must agree.
        idle();
        assertEquals(!paused, players.get(0).isReallyPlaying());
        assertEquals(paused ? View.GONE : View.VISIBLE, activity.findViewById(R.id.btnPause).getVisibility());
        assertEquals(paused ? View.VISIBLE : View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(paused ? View.VISIBLE : View.GONE, notificationView().findViewById(R.id.btnPlay).getVisibility());
    }

    private void assertStopRequested() {
        // Consumes the next stop request, then marks the service as not running through
        // setServiceRunning, mirroring startService.
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(IslamicVServiceV2.class.getName(), stopped.getComponent().getClassName());
        setServiceRunning(activity, false);
    }

    private void headsetButton() {
        // One press is a down event then an up event, each sent straight to NotificationBroadcast.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            new NotificationBroadcast().onReceive(activity, intent);
        }
    }

    /** The service's notification as the status bar shows it. */
    private View notificationView() {
        Context app = activity.getApplicationContext();
        // The last foreground notification's RemoteViews are inflated into a FrameLayout on each
        // call, so the returned views match the newest notification.
        return shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    /** Serves these lectures from a local server answering every request with that status. */
    private void serve(int status, int... ids) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends the headers with no body, and every path gets the same status.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        for (int id : ids) {
            // Points each lecture's url in Realm at this server. The URL is also registered with
            // ShadowMediaPlayer as a 600000 ms (ten-minute) source with no preparation delay, so
            // it can prepare and play.
            update(new JSONObject().put("id", id).put("url", url(id)));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    private String url(int lectureId) {
        // The local host and port, then "/", the lecture id and ".mp3"; the 404 test looks for
        // this port and path in the Analytics log.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + lectureId + ".mp3";
    }

    private static void update(JSONObject lecture) {
        Realm realm = Realm.getInstance(MyApplication.getInstance().appConfig);
        realm.beginTransaction();
        // Creating or updating from JSON sets only the fields given, so an existing lecture keeps
        // its other fields; a new id creates a row.
        realm.createOrUpdateAllFromJson(LecturesInfoRealm.class, new JSONArray().put(lecture));
        realm.commitTransaction();
        realm.close();
    }

    /** Starts the service the panel asked for, as the system would, and tells the host it runs. */
    private void startService() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(IslamicVServiceV2.class.getName(), intent.getComponent().getClassName());
        // Builds the service from the queued start intent with create, then onStartCommand with
        // flags 0 and startId 1.
        service = Robolectric.buildService(IslamicVServiceV2.class, intent).create().startCommand(0, 1);
        setServiceRunning(activity, true);
    }

    private void setNetwork(boolean connected) {
        NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Sets the active network to Wi-Fi, connected or disconnected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Waits for the newest player to play that lecture's stream. */
    private void waitPlaying(int lectureId) {
        DataSource source = DataSource.toDataSource(url(lectureId));
        // Only the newest player counts, so an older player still on an earlier stream cannot end
        // the wait.
        waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying()
                && source.equals(players.get(players.size() - 1).getDataSource()));
    }

    private void tap(String name) {
        row(activity, name).performClick();
        // idle runs the work the click posted before the next step.
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
