/*
 * Checks the downloaded-lectures screen against files placed straight on disk. writeFile creates a
 * small file under generalLocation + Location in a named folder. The update button then scans
 * those folders and records matches in the user Realm, which the tests read through realmUser; it
 * is opened before the activity and closed after each test. The first test also plays one file and
 * deletes another through its confirmation dialog. The second checks which files match and that
 * the pro-feature message appears once across visits.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;

import static quaritia.mnf.islamicstoriesvoice.Screens.findRow;
import static quaritia.mnf.islamicstoriesvoice.Screens.idle;
import static quaritia.mnf.islamicstoriesvoice.Screens.openScreen;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadedScreenTest {
    private static final String HASSAN = "محمد حسان";
    private static final String AWADI = "نبيل العوضي";
    private static final String ADAM = "قصة آدم عليه السلام";
    private static final String NOOH = "قصة نوح عليه السلام";

    private MainActivity activity;
    private Realm realmUser;

    @Before
    public void setUp() {
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted startup work finish before any screen is opened.
        idle();
    }

    @After
    public void tearDown() {
        realmUser.close();
    }

    @Test
    public void updateFilesFindsDownloadsThenPlaysAndDeletesOne() throws IOException {
        writeFile(HASSAN, "adam.ish");
        File nooh = writeFile(HASSAN, "nooh.ish");
        openScreen(activity, 4);
        // Opening screen 4 shows the pro-feature alert first.
        assertEquals(activity.getString(R.string.profeaturemessage), latestMessage());

        activity.findViewById(R.id.btnUpdateFiles).performClick();
        idle();
        assertEquals(activity.getString(R.string.recoveryfilesdone), latestMessage());
        // Both files match lectures of their folder's sheek, giving two records.
        assertEquals(2, realmUser.where(IsDownloadedInfoRealm.class).count());

        row(activity, ADAM).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutPlayingSong).getVisibility());
        assertEquals(ADAM + " - " + HASSAN, ((TextView) activity.findViewById(R.id.textNowPlaying)).getText().toString());
        // Tapping a downloaded row shows the now-playing bar with "title - sheek" and starts the
        // service.
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());

        row(activity, NOOH).findViewById(R.id.remove).performClick();
        idle();
        // The confirmation is an AppCompat dialog, unlike the framework AlertDialog that
        // latestMessage reads.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(nooh.exists());
        // The deleted lecture loses both its file and its record, and only its row leaves the
        // list.
        assertEquals(0, realmUser.where(IsDownloadedInfoRealm.class).equalTo("lecture_id", 1000002).count());
        assertNull(findRow(activity, NOOH));
        assertNotNull(findRow(activity, ADAM));
    }

    @Test
    public void updateFilesMatchesOnlyTheFolderSheeksLecturesAndTheProMessageShowsOnce() throws IOException {
        // Only one record results: a file counts only when its name matches a lecture of the sheek
        // its folder is named after.
        writeFile(HASSAN, "omar.ish");
        writeFile(HASSAN, "unknown.ish");
        writeFile(AWADI, "yousuf.ish");
        openScreen(activity, 4);
        activity.findViewById(R.id.btnUpdateFiles).performClick();
        idle();
        assertEquals(1, realmUser.where(IsDownloadedInfoRealm.class).count());
        assertEquals(1, realmUser.where(IsDownloadedInfoRealm.class).equalTo("lecture_id", 1000013).count());

        // Leaving and reopening screen 4 must not show the pro alert again, so the count over all
        // shown dialogs stays 1.
        openScreen(activity, 0);
        openScreen(activity, 4);
        String pro = activity.getString(R.string.profeaturemessage);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && pro.equals(shadowOf((AlertDialog) d).getMessage().toString())).count());
    }

    private static File writeFile(String folder, String name) throws IOException {
        MyApplication app = MyApplication.getInstance();
        // Same path scheme as a finished download's final location.
        File file = new File(app.generalLocation + app.Location + folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
