/*
 * Drives the older lecture screen's download buttons against a local HTTP server that sends each
 * file in two halves, then checks the saved files, the SQLite catalogue and the download
 * notification. setUp resets shared static state and starts the server. open runs setup SQL before
 * the tab screen starts, so the tabs read the changed rows. Each path's second half waits on its
 * latch in gates, so a test can see a download midway and choose when it ends; tearDown opens
 * every latch before stopping the server.
 */
package quaritia.mnf.islamicstoriesvoice;

import static quaritia.mnf.islamicstoriesvoice.Screens.forgetOldDatabase;
import static quaritia.mnf.islamicstoriesvoice.Screens.fragment;
import static quaritia.mnf.islamicstoriesvoice.Screens.layout;
import static quaritia.mnf.islamicstoriesvoice.Screens.page;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static quaritia.mnf.islamicstoriesvoice.Screens.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import quaritia.mnf.islamicstoriesvoice.Player.UtilFunctions;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadInfo;
import quaritia.mnf.islamicstoriesvoice.services.NotificationBroadcast;
import quaritia.mnf.islamicstoriesvoice.util.DatabaseHelper;

/** The older lecture screen's downloads and its downloaded tab, against files on disk. */
@RunWith(RobolectricTestRunner.class)
public class OldTabsDownloadTest {
    private static final String HIJRA = "قصة الهجرة النبوية";
    private static final String BADR = "غزوة بدر الكبرى";
    private static final String KHALED = "عمرو خالد";

    /**
     * The 64 KiB response body; setUp fills it with a repeating 0..255 pattern, so a file written
     * short, shifted or out of order fails the byte comparison.
     */
    private final byte[] body = new byte[64 * 1024];
    /** Each file's second half waits for its own gate. */
    private final Map<String, CountDownLatch> gates = new HashMap<>();
    private HttpServer server;
    private ActivityController<SlidingTabItemsActivity2> controller;
    private SlidingTabItemsActivity2 activity;

    @Before
    public void setUp() throws Exception {
        // Static fields can keep their values between tests, so the UtilFunctions statics are set
        // to null and each test starts with them unset.
        forgetOldDatabase();
        UtilFunctions.hashMapCourseID = null;
        UtilFunctions.mNotifyManager = null;
        UtilFunctions.mBuilder = null;
        UtilFunctions.downloadManager = null;
        // The cast wraps every 256, so byte 300 holds 44.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        gates.put("/khaled/hijra.mp3", new CountDownLatch(1));
        gates.put("/khaled/badr.mp3", new CountDownLatch(1));
        // Port 0 takes any free port, and the tests read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves both downloads at once, since a handler can sit blocked on its
        // gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                // The header announces the full length but only half is written and flushed, so
                // the client holds 32768 of 65536 bytes (50%) until the path's gate opens or 10
                // seconds pass.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                gates.get(exchange.getRequestURI().getPath()).await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length / 2);
            } catch (Exception e) {
                // the client went away
            } finally {
                // Closing in finally ends the exchange even when the wait is interrupted or the
                // client drops mid-write.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Gates open first, so a handler still blocked finishes at once instead of holding a
        // thread for up to 10 seconds.
        gates.values().forEach(CountDownLatch::countDown);
        // the screen ends, as leaving it does, so its cursors close before the database is dropped
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void downloadsFromLecturesAndGroupsTabsAreCountedSavedAndCancelled() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/khaled/";
        // Points lectures 1142990 and 1142991 at the local server and puts 1142991 in group 0, so
        // BADR can also be saved from the groups tab.
        open(3, new Object[]{"update sheek_lectures_table set url = ? where id = ?", base + "hijra.mp3", 1142990},
                new Object[]{"update sheek_lectures_table set url = ? where id = ?", base + "badr.mp3", 1142991},
                new Object[]{"insert into groups_lectures_table values (null, 0, ?)", 1142991});
        Tab11Fragment lectures = fragment(activity, Tab11Fragment.class);
        save(lectures.lv, HIJRA);
        // While a download runs, the row's save button shows the stop icon.
        assertEquals(R.mipmap.save_stop, icon(row(lectures.lv, HIJRA)));
        assertEquals(" جاري تحميل: 1 ملفات ", notificationText());
        page(activity, 1);
        Tab22Fragment groups = fragment(activity, Tab22Fragment.class);
        save(groups.lv, BADR);
        // The count in the notification text follows the running downloads: one after HIJRA, two
        // after BADR, back to one when HIJRA ends.
        assertEquals(" جاري تحميل: 2 ملفات ", notificationText());
        ProgressBar bar = row(lectures.lv, HIJRA).findViewById(R.id.DownloadprogressBar);
        // Half the body has arrived and the server is held, so the bar settles at exactly 50; it
        // is polled because the transfer runs on another thread.
        waitFor(() -> bar.getProgress() == 50 && bar.getVisibility() == View.VISIBLE);

        gates.get("/khaled/hijra.mp3").countDown();
        // Only HIJRA's gate opens, so that file finishes while BADR stays held midway.
        waitFor(() -> file("hijra").exists());
        assertArrayEquals(body, Files.readAllBytes(file("hijra").toPath()));
        // The finished file must be whole, and its temporary copy under tempLocation must be gone.
        assertFalse(new File(MyApplication.getInstance().tempLocation + KHALED + "/hijra.ish").exists());
        assertEquals(asList(HIJRA), downloaded());
        assertEquals(" جاري تحميل: 1 ملفات ", notificationText());

        // Swiping the notification away sends its delete intent to NotificationBroadcast.
        DownloadInfo.hashMapDownloadInfo = new HashMap<>();
        // The map set just above is non-null, so the assertNull below shows that the receiver
        // cleared it.
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationBroadcast.class.getName(), dismissed.getComponent().getClassName());
        new NotificationBroadcast().onReceive(RuntimeEnvironment.getApplication(), dismissed);
        assertNull(DownloadInfo.hashMapDownloadInfo);

        // A second tap cancels: nothing is saved even once the server sends the rest, and the
        // notification goes with the last running download.
        save(groups.lv, BADR);
        // A tap on a running download cancels it, and its progress bar hides at once.
        assertEquals(View.GONE, row(groups.lv, BADR).findViewById(R.id.DownloadprogressBar).getVisibility());
        gates.get("/khaled/badr.mp3").countDown();
        // The pause gives a transfer that kept running time to write the rest; the checks below
        // would then find a file or a downloaded flag.
        Thread.sleep(300);
        layout(activity);
        assertFalse(file("badr").exists());
        assertEquals(asList(HIJRA), downloaded());
        // HIJRA finished and BADR was cancelled, so no notification remains.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

        // Fetched again from the groups tab, it is saved, and the last download ends the notification.
        save(groups.lv, BADR);
        // BADR's gate is already open, so this request is sent whole at once.
        waitFor(() -> file("badr").exists());
        // The catalogue orders by id, so 1142990 comes before 1142991.
        assertEquals(asList(HIJRA, BADR), downloaded());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void downloadedTabFindsFilesMovesThemAndRemovesOne() throws Exception {
        open(3);
        File hijra = file("hijra");
        hijra.getParentFile().mkdirs();
        // A finished download is faked by writing the body where file() places HIJRA.
        Files.write(hijra.toPath(), body);
        // a folder named after no sheek is passed over
        File other = new File(hijra.getParentFile().getParentFile(), "مجهول/hijra.ish");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), body);
        page(activity, 0);
        Tab33Fragment tab = fragment(activity, Tab33Fragment.class);
        // The tab lists nothing until the update button scans the folders. After the scan it lists
        // HIJRA once, and the copy in the unnamed folder adds no row.
        assertEquals(asList(), titles(tab.lv));
        activity.findViewById(R.id.btnUpdateFiles).performClick();
        assertEquals(asList(HIJRA), titles(tab.lv));

        // A second storage, as a memory card would be.
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
        File media = activity.getExternalMediaDirs()[0];
        activity.findViewById(R.id.btnSaveFilesLocation).performClick();
        // Item 1 of the location dialog picks the second storage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File moved = new File(media, MyApplication.getInstance().Location + KHALED + "/hijra.ish");
        // hijra keeps the path file() gave before the move, so !hijra.exists() checks that the old
        // copy is gone.
        waitFor(() -> moved.exists() && !hijra.exists());
        assertEquals(media.getAbsolutePath(), MyApplication.getInstance().generalLocation);
        assertArrayEquals(body, Files.readAllBytes(moved.toPath()));

        // Removing from the downloaded tab deletes the moved file and clears its downloaded flag.
        row(tab.lv, HIJRA).findViewById(R.id.lectureRemoveImageView).performClick();
        assertFalse(moved.exists());
        assertEquals(asList(), titles(tab.lv));
        assertEquals(asList(), downloaded());
    }

    /**
     * Each array is one SQL statement followed by its bind arguments. The statements run after
     * MainActivity is set up and before the tab screen starts with the sheek_id extra.
     */
    private void open(int sheek, Object[]... sql) {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Object[] statement : sql) {
            DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getMyWritableDatabase()
                    .execSQL((String) statement[0], Arrays.copyOfRange(statement, 1, statement.length));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlidingTabItemsActivity2.class).putExtra("sheek_id", sheek);
        controller = Robolectric.buildActivity(SlidingTabItemsActivity2.class, intent).setup();
        activity = controller.get();
        layout(activity);
    }

    private List<String> titles(AbsListView list) {
        // Lays out first so the list's children match the adapter; only rows that have views are
        // counted.
        layout(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.lectureTitleTextView)).getText().toString());
        }
        return titles;
    }

    private void save(AbsListView list, String title) {
        row(list, title).findViewById(R.id.lectureSaveImageView).performClick();
    }

    /**
     * Reads MyApplication at call time, so a call after the storage move follows the new
     * generalLocation, while a File made earlier keeps the old path.
     */
    private static File file(String name) {
        MyApplication app = MyApplication.getInstance();
        return new File(app.generalLocation + app.Location + KHALED + "/" + name + ".ish");
    }

    /** The titles of the lectures marked downloaded in the SQLite catalogue. */
    private static List<String> downloaded() {
        List<String> titles = new ArrayList<>();
        // isDownloaded is compared as the text 'true'; ordering by id keeps the result stable for
        // list equality.
        Cursor c = MyApplication.db.rawQuery("select title from sheek_lectures_table where isDownloaded = 'true' order by id", null);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String notificationText() {
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        // Fails unless exactly one notification is shown, so each count check also proves no stray
        // notification remains.
        assertEquals(1, shown.size());
        return shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which names the
        // icon the row shows.
        return shadowOf(((ImageView) row.findViewById(R.id.lectureSaveImageView)).getDrawable()).getCreatedFromResId();
    }
}
