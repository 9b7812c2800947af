/*
 * Drives the lecture download flow end to end against a local HTTP server. setUp starts a JDK
 * HttpServer on a free port and points two lecture rows in the app Realm at it. The server answers
 * OkDownload's length probe with a 206, then streams a fixed random body in chunks and pauses
 * halfway until gate opens. status and path are shared between test and server threads, so a test
 * can force errors or check the requested path. Each test starts MainActivity through start, taps
 * the row's save icon that findRow located, and uses waitFor to pump the main looper while
 * download threads run.
 */
package quaritia.mnf.islamicstoriesvoice;

import static quaritia.mnf.islamicstoriesvoice.Screens.openScreen;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadInfo;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Lecture ids whose url fields setUp rewrites to the local server; TITLE and OTHER_TITLE find
     * their rows on screen, and SHEEK names the folder their files land in.
     */
    private static final int LECTURE = 1142990;
    private static final String TITLE = "قصة الهجرة النبوية";
    private static final String SHEEK = "عمرو خالد";
    private static final int OTHER = 1142991;
    private static final String OTHER_TITLE = "غزوة بدر الكبرى";

    /**
     * Its 65536 bytes are a multiple of the 4096-byte chunk size, which the server's write loop
     * relies on to never read past the end.
     */
    private final byte[] body = new byte[64 * 1024];
    /**
     * Counts every request, the length probe included, so tests can assert that nothing was
     * fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** The server sends half the body, then waits for this gate before the rest. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Volatile because server pool threads read it while the test thread sets it; any value but
     * 200 makes the handler reply with just that status.
     */
    private volatile int status = 200;
    /**
     * Raw, still percent-encoded path of the latest request.
     */
    private volatile String path;
    private HttpServer server;
    private String url;
    private MainActivity activity;
    private ImageView save;
    private ProgressBar bar;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same body on each run, so the saved file can be compared byte for byte.
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a response parked on gate run alongside other requests instead of
        // blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            path = exchange.getRequestURI().getRawPath();
            try {
                if (status != 200) {
                    // Length -1 sends the status with no body.
                    exchange.sendResponseHeaders(status, -1);
                } else if ("bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                    // OkDownload's first request only asks for the length
                    exchange.getResponseHeaders().set("Content-Range", "bytes 0-0/" + body.length);
                    // The one-byte 206 answers the range while Content-Range carries the full
                    // length, 65536; the whole file then comes as a separate request.
                    exchange.sendResponseHeaders(206, 1);
                    exchange.getResponseBody().write(body, 0, 1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    // 16 chunks of 4096; the pause falls before the chunk at offset 32768, so the
                    // client has exactly half when it stalls, and 40 ms per chunk keeps progress
                    // moving in visible steps.
                    for (int i = 0; i < body.length; i += 4096) {
                        if (i == body.length / 2) {
                            // The 10 s limit means a test that never opens the gate still lets the
                            // handler finish.
                            gate.await(10, TimeUnit.SECONDS);
                        }
                        out.write(body, i, 4096);
                        out.flush();
                        Thread.sleep(40);
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                // Closing in finally ends the exchange after success and after a client disconnect
                // alike.
                exchange.close();
            }
        });
        server.start();
        // room on the storage: OkDownload checks it before writing, and Robolectric reports none
        ShadowStatFs.registerStats(MyApplication.getInstance().generalLocation, 1024, 1024, 1024);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/khaled/";
        pointLectureAt(LECTURE, url + "hijra.mp3");
        pointLectureAt(OTHER, url + "badr.mp3");
    }

    @After
    public void tearDown() {
        // Opening the gate first keeps no handler thread blocked halfway once the test ends.
        gate.countDown();
        server.stop(0);
        // nothing of a failed test's download reaches the next test
        OkDownload.with().downloadDispatcher().cancelAll();
        // These static fields outlive the activity within one JVM, so they are reset for the next
        // test.
        DownloadInfo.hashMapDownloadInfo = null;
        DownloadInfo.hashMapCourseID = null;
    }

    @Test
    public void downloadShowsProgressMovesFileAndIsPlayedFromDisk() throws Exception {
        // a space in the url: the file is named without it, the request asks for it encoded
        pointLectureAt(LECTURE, url + "hi jra.mp3");
        start(true);
        save.performClick();
        // Right after the tap the row shows the stop icon and a visible bar, before any byte
        // arrives.
        assertRow(R.mipmap.save_stop, View.VISIBLE);
        File temp = tempFile("hijra");
        // With the server stalled at half, progress is above zero but below max while the data
        // sits in the temp folder.
        waitFor(() -> bar.getProgress() > 0 && temp.exists());
        assertTrue(bar.getProgress() < bar.getMax());

        gate.countDown();
        File file = downloadedFile("hijra");
        // Completion means three things at once: gray icon, file at its final path, temp file
        // gone.
        waitFor(() -> icon(save) == R.mipmap.save_gray && file.exists() && !temp.exists());
        assertRow(R.mipmap.save_gray, View.GONE);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // %20 shows the space was encoded in the request.
        assertEquals("/khaled/hi%20jra.mp3", path);
        Realm realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        // Exactly one download record exists for the lecture after completion.
        assertEquals(1, realmUser.where(IsDownloadedInfoRealm.class).equalTo("lecture_id", LECTURE).count());
        realmUser.close();

        // Screen 4 lists downloaded lectures; tapping a row there starts the player service.
        openScreen(activity, 4);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the service creates, so its data source can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Robolectric's MediaPlayer needs media info for a data source before it can prepare;
        // 600000 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        row(activity, TITLE).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records the started intent, so the service is built and started from it
        // here.
        Robolectric.buildService(IslamicVServiceV2.class, service).create().startCommand(0, 1);
        waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The player reads the file on disk, not the url.
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
    }

    @Test
    public void aSecondTapCancelsTheRunningDownload() throws Exception {
        start(true);
        save.performClick();
        File temp = tempFile("hijra");
        waitFor(() -> bar.getProgress() > 0 && temp.exists());

        String lecture = url + "hijra.mp3";
        // StatusUtil finds the task by url, parent folder and file name, the same triple the
        // download uses.
        assertEquals(StatusUtil.Status.RUNNING, StatusUtil.getStatus(lecture, temp.getParent(), temp.getName()));
        // A second tap on a running download cancels it, deletes the partial temp file and
        // restores the plain save icon with the bar gone.
        save.performClick();
        assertNotEquals(StatusUtil.Status.RUNNING, StatusUtil.getStatus(lecture, temp.getParent(), temp.getName()));
        assertRow(R.mipmap.save, View.GONE);
        assertFalse(temp.exists());
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndRestoresTheRow() throws Exception {
        // A 404 should give the not-found alert and a brokenlink event in the Analytics log.
        status = 404;
        start(true);
        save.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("الملف غير متوفر!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("brokenlink")));
        assertRow(R.mipmap.save, View.GONE);

        // Any other failing status shows a message containing its code.
        status = 500;
        // The previous alert is kept, so waitFor can tell when a new one appears.
        Dialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        save.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notFound);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("500"));
        assertRow(R.mipmap.save, View.GONE);
    }

    @Test
    public void withoutNetworkOrStoragePermissionNothingStarts() throws Exception {
        // Write permission is not granted, so the storage prompt can be reached.
        start(false);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see the device as offline; the saved info is
        // restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        save.performClick();
        assertEquals("الرجاء الاتصال بالانترنت!", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        save.performClick();
        // With the network back, the tap first shows an explanation dialog, recognised by a word
        // in its message, before any system prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("الكتابة"));
        // Its positive button leads to the system request for write access.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing was granted, so after half a second no request has reached the server and no
        // temp file exists.
        settle();
        assertEquals(0, requests.get());
        assertRow(R.mipmap.save, View.GONE);
        assertFalse(tempFile("hijra").exists());
    }

    @Test
    public void aFileInPlaceIsNotFetchedAndARowShownAgainFollowsItsDownload() throws Exception {
        start(true);
        File file = downloadedFile("hijra");
        // A file already at its final path counts as downloaded: the tap records it in Realm and
        // grays the icon without any request.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        save.performClick();
        settle();
        assertEquals(0, requests.get());
        assertEquals(R.mipmap.save_gray, icon(save));
        Realm realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        assertEquals(1, realmUser.where(IsDownloadedInfoRealm.class).equalTo("lecture_id", LECTURE).count());
        realmUser.close();

        // Second part: the other lecture's download keeps running while its screen is left and
        // reopened.
        findRow(OTHER_TITLE);
        save.performClick();
        ProgressBar first = bar;
        waitFor(() -> first.getProgress() > 0);
        // Switching to screen 3 and back rebuilds the list, so findRow then returns new row views.
        openScreen(activity, 3);
        openScreen(activity, 2);
        findRow(OTHER_TITLE);
        assertNotSame(first, bar);
        // The new row still shows the running download, so row state follows the task, not the
        // view instance.
        assertRow(R.mipmap.save_stop, View.VISIBLE);
        gate.countDown();
        waitFor(() -> icon(save) == R.mipmap.save_gray && downloadedFile("badr").exists());
        assertRow(R.mipmap.save_gray, View.GONE);
    }

    @Test
    public void aLectureIsDownloadedFromItsPlaylist() throws Exception {
        start(true);
        // The fav button and its confirmation add the lecture to the playlist shown on screen 3.
        row(activity, TITLE).findViewById(R.id.fav).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openScreen(activity, 3);
        findRow(TITLE);
        // The gate opens before the tap, so this download runs straight through.
        gate.countDown();
        save.performClick();
        assertRow(R.mipmap.save_stop, View.VISIBLE);
        waitFor(() -> icon(save) == R.mipmap.save_gray && downloadedFile("hijra").exists());
        assertRow(R.mipmap.save_gray, View.GONE);
    }

    /** Starts the app and opens the new courses, which list both lectures, at the first one. */
    private void start(boolean mayWrite) {
        if (mayWrite) {
            // Granted before the activity is built, so the app sees write access from its first
            // check.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openScreen(activity, 2);
        findRow(TITLE);
    }

    private static void pointLectureAt(int id, String url) throws Exception {
        // Writes the given url into the lecture with this id in the app Realm, inside the
        // transaction Realm requires for any change.
        Realm realm = Realm.getInstance(MyApplication.getInstance().appConfig);
        realm.beginTransaction();
        realm.createOrUpdateAllFromJson(LecturesInfoRealm.class,
                new JSONArray().put(new JSONObject().put("id", id).put("url", url)));
        realm.commitTransaction();
        realm.close();
    }

    private static File downloadedFile(String name) {
        MyApplication app = MyApplication.getInstance();
        // Final path is generalLocation, then Location, the SHEEK folder and name.ish; tempFile
        // mirrors it under tempLocation.
        return new File(app.generalLocation + app.Location + SHEEK + "/" + name + ".ish");
    }

    private static File tempFile(String name) {
        return new File(MyApplication.getInstance().tempLocation + SHEEK + "/" + name + ".ish");
    }

    private static int icon(ImageView view) {
        // Compares icons by the resource id their drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void assertRow(int icon, int barVisibility) {
        assertEquals(icon, icon(save));
        assertEquals(barVisibility, bar.getVisibility());
    }

    /** Runs the main looper, its clock keeping up with OkDownload's threads, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails after 5 s of wall time; each round sleeps 50 ms for background threads, then
        // advances the paused looper clock by the same 50 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for half a second. */
    private static void settle() throws InterruptedException {
        // Half a second of wall time, during which waitFor keeps the looper advancing.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private void findRow(String title) {
        // Both views are looked up again on each call, because the list may have rebuilt its rows.
        save = row(activity, title).findViewById(R.id.download);
        bar = row(activity, title).findViewById(R.id.DownloadprogressBar);
    }
}
