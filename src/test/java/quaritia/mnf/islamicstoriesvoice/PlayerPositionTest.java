/*
 * Drives MainActivity and the player service under Robolectric to check seeking, the speed button,
 * resuming a stopped lecture, and what happens when a lecture ends. setUp clears the player
 * statics left by earlier tests, records every media player shadow the code creates, and seeds two
 * 30-minute lectures that point at a local HTTP server; it then opens the HASSAN list. Each test
 * starts playback through playAdam, which starts the service the activity asked for, and stop
 * destroys that service again. Playback positions follow the Robolectric clock, so idling the main
 * looper for ten minutes of play gives about 600000 ms.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import com.google.android.exoplayer2.ExoPlayer;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;

import static quaritia.mnf.islamicstoriesvoice.Screens.forgetPlayer;
import static quaritia.mnf.islamicstoriesvoice.Screens.idle;
import static quaritia.mnf.islamicstoriesvoice.Screens.layout;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static quaritia.mnf.islamicstoriesvoice.Screens.setServiceRunning;
import static quaritia.mnf.islamicstoriesvoice.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seeking, the playback speed, resuming a lecture where it was left, and its end. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPositionTest {
    private static final String HASSAN = "محمد حسان";
    private static final String ADAM = "قصة آدم عليه السلام";
    private static final String NOOH = "قصة نوح عليه السلام";
    /**
     * Thirty minutes in milliseconds, 1800000. serve gives both lectures this duration, and the
     * seek bar maximum and the saved positions are checked against it.
     */
    private static final int LENGTH = 30 * 60 * 1000;

    /**
     * Filled in creation order by the create listener set in setUp; player() takes the last one,
     * which is the player in use now.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private HttpServer server;
    /**
     * Set by playAdam and cleared by stop, so tearDown destroys only a service that is still
     * alive.
     */
    private ServiceController<IslamicVServiceV2> service;
    /**
     * The default preferences, where the app keeps the saveCurrentPostion switch and each
     * lecture's position under its id as a string key such as "1000001".
     */
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        // The event bus and the player statics must be cleared before the activity is built,
        // because it reads them.
        forgetPlayer();
        // Registered before any playback, so no player that is created gets missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = PreferenceManager.getDefaultSharedPreferences(activity);
        serve();
        tap(HASSAN);
    }

    @After
    public void tearDown() {
        // A service left running would go on posting its progress into the next test.
        if (service != null) {
            service.destroy();
        }
        // Stops at once, with a zero-second delay for pending exchanges.
        server.stop(0);
    }

    @Test
    public void draggingTheSeekBarSeeksAndSpeedButtonCycles() throws Exception {
        playAdam();
        SeekBar bar = activity.findViewById(R.id.progressBar);
        // The maximum reaches LENGTH only after the service reports the duration; a drag made
        // earlier would map onto another range.
        waitFor(() -> bar.getMax() == LENGTH);
        drag(bar, 0.5f);
        int target = bar.getProgress();
        idle();
        // A drag to the middle must land between 600000 and 1200000 ms; this avoids pinning an
        // exact value that depends on the bar's padding and width.
        assertTrue(target > LENGTH / 3 && target < LENGTH * 2 / 3);
        // it plays on from there, so a clock step elsewhere may move it a little
        assertEquals(target, player().getCurrentPositionRaw(), 1000);

        View speed = activity.findViewById(R.id.btnSpeedXPlayer);
        // The service's private player and that player's speed field are read by reflection, so
        // the check covers the speed actually applied, not just the icon.
        Field field = IslamicVServiceV2.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        Field speedOf = ExoPlayer.class.getDeclaredField("speed");
        speedOf.setAccessible(true);
        Object exoPlayer = field.get(service.get());
        // Each click steps the cycle 2x, 3x, then back to 1x, so three clicks check every step and
        // end at normal speed.
        int[] icons = {R.mipmap.ic_2x_speed, R.mipmap.ic_3x_speed, R.mipmap.ic_1x_speed};
        float[] speeds = {2, 3, 1};
        for (int i = 0; i < icons.length; i++) {
            speed.performClick();
            assertEquals(icons[i], shadowOf(speed.getBackground()).getCreatedFromResId());
            assertEquals(speeds[i], speedOf.getFloat(exoPlayer), 0);
        }
    }

    @Test
    public void stoppedLectureContinuesFromSavedPositionAfterCountdown() {
        playAdam();
        // Ten minutes of clock while playing, so stop should save about 600000 ms under the
        // lecture's id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        stop();
        int saved = settings.getInt("1000001", -1);
        assertEquals(600000, saved, 1000);

        // stopped while the dialog still asks: the saved position stays
        playAdam();
        // A lecture with a saved position first shows the resume dialog instead of playing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        stop();
        // Stopping while the dialog shows must not overwrite the saved value with the unstarted
        // position.
        assertEquals(saved, settings.getInt("1000001", -1));
        // Forgets the earlier dialog, so getLatestAlertDialog can only return one shown by the
        // next play.
        ShadowAlertDialog.reset();

        playAdam();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(0, player().getCurrentPositionRaw());
        // Within 6.1 seconds the countdown ends, the dialog closes, and the player seeks to the
        // saved position and plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
        assertFalse(dialog.isShowing());
        assertEquals(saved, player().getCurrentPositionRaw(), 1000);
        assertTrue(player().isReallyPlaying());
    }

    @Test
    public void startsAtZeroWhenNotSavingOrSavedWithinAMinuteOfEitherEnd() {
        // Saving is off, so the stored 600000 is ignored on start and left untouched on stop.
        settings.edit().putBoolean("saveCurrentPostion", false).putInt("1000001", 600000).commit();
        playAdam();
        assertStartedAtZero();
        stop();
        assertEquals(600000, settings.getInt("1000001", -1));

        // Saving is on, but 1770000 is 30 s before the end: playback starts at zero, and the
        // stored value becomes 0.
        settings.edit().putBoolean("saveCurrentPostion", true).putInt("1000001", LENGTH - 30000).commit();
        playAdam();
        assertStartedAtZero();
        assertEquals(0, settings.getInt("1000001", -1));
        stop();

        // 30000 is inside the first minute, so again there is no dialog and no seek.
        settings.edit().putInt("1000001", 30000).commit();
        playAdam();
        assertStartedAtZero();
    }

    @Test
    public void endOfLectureMovesOnWithShuffleAndStopsWithout() {
        playAdam();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        // The next lecture's player reports back from other threads, so the looper runs until it
        // plays lecture 1000002's URL.
        waitFor(() -> player().isReallyPlaying() && DataSource.toDataSource(url(1000002)).equals(player().getDataSource()));
        assertEquals(NOOH + " - " + HASSAN, ((TextView) activity.findViewById(R.id.textNowPlaying)).getText().toString());
        // After this click, the end of lecture 1000002 no longer moves on: the playing panel hides
        // and the service is asked to stop.
        activity.findViewById(R.id.btnShufflePlayer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutPlayingSong).getVisibility());
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
    }

    private void assertStartedAtZero() {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(player().isReallyPlaying());
        assertEquals(0, player().getCurrentPositionRaw());
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /** Taps the lecture, starts the service the panel asked for, and waits until it plays or asks. */
    private void playAdam() {
        tap(ADAM);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(IslamicVServiceV2.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start request, so the test builds the service with that
        // intent and delivers a start command with flags 0 and start id 1.
        service = Robolectric.buildService(IslamicVServiceV2.class, intent).create().startCommand(0, 1);
        // Makes the activity see the service among the running services.
        setServiceRunning(activity, true);
        // The wait ends on either outcome: playback has started, or the resume dialog is asking
        // first.
        waitFor(() -> !players.isEmpty() && player().isPrepared()
                && (player().isReallyPlaying() || ShadowAlertDialog.getLatestAlertDialog() != null));
    }

    /** Stops from the panel, and the system then destroys the service. */
    private void stop() {
        activity.findViewById(R.id.btnStop).performClick();
        // The click only asks for the stop; Robolectric does not destroy the service, so the test
        // does it.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        service.destroy();
        service = null;
        setServiceRunning(activity, false);
    }

    /** A touch on the bar at that fraction of its width, as a finger lifts there. */
    private static void drag(SeekBar bar, float fraction) {
        // Lays the window out at 1080x1920 so the bar has a real width to aim at.
        layout(bar.getRootView());
        // Aims inside the padded track: with paddings of 16 and a width of 1000, fraction 0.5
        // gives x = 16 + 968 * 0.5 = 500.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up event at the same point completes the touch, which ends the bar's tracking of it.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Serves lectures 1000001 and 1000002 from a local server. */
    private void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets 200 with no body (length -1); durations come from the shadow's
            // media info, not from this response.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Realm realm = Realm.getInstance(MyApplication.getInstance().appConfig);
        realm.beginTransaction();
        for (int id = 1000001; id <= 1000002; id++) {
            // On an existing id, createOrUpdate replaces only the url, so each lecture keeps its
            // catalogue title, such as NOOH for 1000002.
            realm.createOrUpdateAllFromJson(LecturesInfoRealm.class, new JSONArray().put(new JSONObject().put("id", id).put("url", url(id))));
            // A player given this URL prepares with a duration of LENGTH.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        realm.commitTransaction();
        realm.close();
    }

    private String url(int lectureId) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + lectureId + ".mp3";
    }

    private void tap(String name) {
        row(activity, name).performClick();
        // Runs the work the click posted, such as opening the lecture list.
        idle();
    }
}
