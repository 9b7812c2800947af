/*
 * Robolectric tests that drive the settings screen of MainActivity from its drawer and check what
 * each control writes to shared preferences, the file system, Realm or the dialogs it shows. Each
 * test builds a new activity and calls open() again after a change, so the assertions see what a
 * newly created screen loads rather than the view that was just clicked. The update tests start
 * CatalogueServer on port 8089 and stop it in finally, so the next test can bind the same port.
 * The import tests first write an SQLite database into the old settings folder with
 * writeOldDatabase(). Clicks post their work to the main looper, so the helpers idle it or poll
 * with waitFor before reading a dialog or a field.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import catalogueserver.CatalogueServer;
import quaritia.mnf.islamicstoriesvoice.realm.GroupInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekIsFavInfoRealm;
import quaritia.mnf.islamicstoriesvoice.utiltes.LocalSharedManager;

import static quaritia.mnf.islamicstoriesvoice.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Drawer position of the settings entry; open() passes it as both the position and the id of
     * the simulated click.
     */
    private static final int SETTINGS = 5;

    @Test
    public void savePositionRadioStoresTheChoiceThePlayerReads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(activity);
        // The save-position switch starts on enable. Each getter below is given the opposite
        // default, so the assertion fails if the click wrote nothing under "saveCurrentPostion".
        assertEquals(R.id.enableRadio, ((RadioGroup) screen.findViewById(R.id.saveLastTimeRadioGroup)).getCheckedRadioButtonId());
        screen.findViewById(R.id.disableRadio).performClick();
        assertFalse(prefs().GetValueFromSharedPrefsBoolean("saveCurrentPostion", true));

        // Reopening rebuilds the fragment, which proves the radio group is set from the stored
        // preference and not left over from the last click.
        screen = open(activity);
        assertEquals(R.id.disableRadio, ((RadioGroup) screen.findViewById(R.id.saveLastTimeRadioGroup)).getCheckedRadioButtonId());
        screen.findViewById(R.id.enableRadio).performClick();
        assertTrue(prefs().GetValueFromSharedPrefsBoolean("saveCurrentPostion", false));
    }

    @Test
    public void saveLocationMovesTheLectureFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // A three-byte lecture under a folder with a non-ASCII name gives the move a real file to
        // carry and checks that such paths survive it.
        File lecture = new File(root, "islamicsoundcoruses/محمد حسان/adam.ish");
        lecture.getParentFile().mkdirs();
        Files.write(lecture.toPath(), new byte[]{1, 2, 3});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called after setup because it asks the built activity for its media directories once the
        // extra volume exists.
        File media = sdCard(activity);
        EditText field = open(activity).findViewById(R.id.saveLocation);
        // The field shows the storage label, a space and the Formatter text of the volume's total
        // space, the same string size() builds.
        assertEquals(activity.getString(R.string.memory) + " " + size(activity, root), field.getText().toString());

        ListView list = chooser(field);
        // Two rows: the primary storage, checked because it is the current location, and the
        // card's media directory, unchecked.
        assertEquals(2, list.getCount());
        assertRow(list, 0, activity.getString(R.string.memory) + " " + size(activity, root), true);
        assertRow(list, 1, activity.getString(R.string.memory2) + " " + size(activity, media), false);
        // Choosing row 1 starts the move. The field only changes once the move ends, so the test
        // polls with waitFor instead of idling the looper once.
        list.performItemClick(null, 1, 1);
        String name = activity.getString(R.string.memory2) + " " + size(activity, media);
        waitFor(() -> field.getText().toString().equals(name));

        // After the move the file sits under the card, the whole course folder is gone from
        // primary storage, and both the path and the display name are stored.
        assertTrue(new File(media, "islamicsoundcoruses/محمد حسان/adam.ish").exists());
        assertFalse(new File(root, "islamicsoundcoruses").exists());
        assertEquals(media.getAbsolutePath(), prefs().GetValueFromSharedPrefsString("generalLocation", ""));
        assertEquals(name, prefs().GetValueFromSharedPrefsString("generalLocationName", ""));
        assertEquals(name, ((EditText) open(activity).findViewById(R.id.saveLocation)).getText().toString());
    }

    @Test
    public void saveLocationRefusesTheCurrentPlaceAndAMissingTarget() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File media = sdCard(activity);
        EditText field = open(activity).findViewById(R.id.saveLocation);
        // Row 0 is the current location, so choosing it must only raise a toast.
        chooser(field).performItemClick(null, 0, 0);
        assertEquals("لقد اخترت نفس المكان الحالي", ShadowToast.getTextOfLatestToast());

        ListView list = chooser(field);
        // The card's directory is deleted after the list was built, so row 1 is still offered but
        // its target is gone. The refusal toast and the still-empty generalLocation show that
        // nothing moved or was saved.
        media.delete();
        list.performItemClick(null, 1, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("لا يمكن نقل الملفات"));
        assertEquals("", prefs().GetValueFromSharedPrefsString("generalLocation", ""));
    }

    @Test
    public void updateBringsTheNewerCatalogue() throws Exception {
        // Copying the catalogue into a fresh temp folder gives this test its own file for the
        // server to read.
        File catalogue = new File(RuntimeEnvironment.getTempDirectory().create("server").toFile(), "catalogue.json");
        Files.copy(Paths.get("stubs/catalogueserver/catalogue.json"), catalogue.toPath());
        HttpServer server = CatalogueServer.start(8089, catalogue);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = open(activity);
            // Before updating, the screen shows the installed database, version 2 with its date.
            assertEquals(versionText(activity, "2", "07/07/2016"), ((EditText) screen.findViewById(R.id.dbversion)).getText().toString());
            screen.findViewById(R.id.update_btn).performClick();
            // The update does not finish on the click's thread, so the test waits until a dialog
            // with the new version number 3 appears.
            waitForMessage(activity.getString(R.string.dbupdated, 3));

            Realm realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
            // A lecture from the served catalogue is now readable from the app Realm.
            assertEquals("فتح مكة", realmApp.where(LecturesInfoRealm.class).equalTo("id", 1142992).findFirst().getTitle());
            realmApp.close();
            // A reopened screen shows version 3 and the catalogue's date, which proves they were
            // stored.
            assertEquals(versionText(activity, "3", "01/12/2026"), ((EditText) open(activity).findViewById(R.id.dbversion)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateWithoutANewerCatalogueChangesNothing() throws Exception {
        File catalogue = new File(RuntimeEnvironment.getTempDirectory().create("server").toFile(), "catalogue.json");
        // The served version 2 equals the installed one, so the update must report the database as
        // current and ignore lecture 1142995.
        Files.write(catalogue.toPath(), ("{\"version\": 2, \"date\": \"02/02/2020\", \"sheeks\": [], \"lectures\": "
                + "[{\"id\": 1142995, \"sheek_id\": 3, \"parent\": 0, \"title\": \"x\", \"url\": \"u\"}]}").getBytes(StandardCharsets.UTF_8));
        HttpServer server = CatalogueServer.start(8089, catalogue);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View update = open(activity).findViewById(R.id.update_btn);
        try {
            update.performClick();
            waitForMessage(activity.getString(R.string.dbcurrent));
        } finally {
            server.stop(0);
        }
        // The server is already stopped, so this second request cannot connect and must end with
        // the failure message.
        update.performClick();
        waitForMessage(activity.getString(R.string.dbupdatefailed));

        Realm realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
        // Neither response may add the lecture or change the stored version.
        assertNull(realmApp.where(LecturesInfoRealm.class).equalTo("id", 1142995).findFirst());
        realmApp.close();
        assertEquals(2, prefs().GetValueFromSharedPrefsInt("database_ver", 2));
    }

    @Test
    public void importBringsTheOldFavouritesGroupsAndDownloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The import section stays hidden while no old database exists at the path
        // writeOldDatabase uses.
        assertEquals(View.GONE, open(activity).findViewById(R.id.importsettingsLayout).getVisibility());
        writeOldDatabase();
        // Opening the screen again makes it look for the file once more, and now it finds it.
        View screen = open(activity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.importsettingsLayout).getVisibility());
        screen.findViewById(R.id.import_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.importsettingsdone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Realm realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        assertEquals(1, realmUser.where(SheekIsFavInfoRealm.class).count());
        // Only sheek 2 has isFav 'true', so exactly one favourite, with id 2, is imported.
        assertEquals(2, realmUser.where(SheekIsFavInfoRealm.class).findFirst().getSheekID());
        // Old group 7 is looked up by name because its id in Realm need not be 7; its two lectures
        // must both come across.
        int sira = realmUser.where(GroupInfoRealm.class).equalTo("group_name", "السيرة").findFirst().getGroupID();
        // Old group 0 stays group 0 and keeps lecture 1000001.
        assertEquals(1, realmUser.where(PlayListInfoRealm.class).equalTo("group_id", 0).equalTo("lecture_id", 1000001).count());
        assertEquals(2, realmUser.where(PlayListInfoRealm.class).equalTo("group_id", sira).count());
        // Lecture 1000002 sat in old group 1, and the import leaves it out.
        assertEquals(0, realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", 1000002).count());
        // Only lecture 1000003 has isDownloaded 'true', so it is the single download record.
        assertEquals(1, realmUser.where(IsDownloadedInfoRealm.class).count());
        assertEquals(1000003, realmUser.where(IsDownloadedInfoRealm.class).findFirst().getLectureID());
        realmUser.close();
    }

    @Test
    public void importingAgainAddsNothingTwice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        writeOldDatabase();
        View importButton = open(activity).findViewById(R.id.import_btn);
        importButton.performClick();
        // Clicking twice must leave the counts of one import: one favourite, three groups, and
        // three playlist rows (1000001 plus the two lectures of group 7).
        importButton.performClick();

        Realm realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        assertEquals(1, realmUser.where(SheekIsFavInfoRealm.class).count());
        assertEquals(3, realmUser.where(GroupInfoRealm.class).count());
        assertEquals(3, realmUser.where(PlayListInfoRealm.class).count());
        realmUser.close();
    }

    /**
     * Builds the four-table SQLite layout the import reads, at
     * islamicsoundcoruses/oldsettings/islamicVoiceDB under external storage. Flags are stored as
     * the text 'true' or 'false'.
     */
    private static void writeOldDatabase() {
        File folder = new File(Environment.getExternalStorageDirectory(), "islamicsoundcoruses/oldsettings");
        folder.mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(folder, "islamicVoiceDB"), null);
        old.execSQL("CREATE TABLE sheek_names_table (id INTEGER PRIMARY KEY, name TEXT, lectNumbers INTEGER, isFav TEXT)");
        old.execSQL("CREATE TABLE sheek_lectures_table (id INTEGER PRIMARY KEY, sheek_id INTEGER, parent INTEGER, title TEXT, url TEXT, isDownloaded TEXT)");
        old.execSQL("CREATE TABLE groups_table (group_id INTEGER PRIMARY KEY, group_name TEXT)");
        old.execSQL("CREATE TABLE groups_lectures_table (_id INTEGER PRIMARY KEY, group_id INTEGER, lecture_id INTEGER)");
        old.execSQL("INSERT INTO sheek_names_table VALUES (1, 'محمد حسان', 4, 'false'), (2, 'نبيل العوضي', 4, 'true')");
        old.execSQL("INSERT INTO sheek_lectures_table VALUES (1000003, 1, 0, 'a', 'u', 'true'), (1000004, 1, 0, 'b', 'v', 'false')");
        old.execSQL("INSERT INTO groups_table VALUES (0, 'المفضلة'), (1, 'المستمع إليها مؤخرا'), (7, 'السيرة')");
        old.execSQL("INSERT INTO groups_lectures_table VALUES (1, 0, 1000001), (2, 1, 1000002), (3, 7, 1000011), (4, 7, 1000012)");
        old.close();
    }

    /** Opens the settings screen from the drawer and hands back its view. */
    private static View open(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, SETTINGS, SETTINGS);
        // Idling lets the fragment transaction commit, so findFragmentById returns the settings
        // fragment and not the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** A removable card beside the primary storage; the app offers its media dir. */
    private static File sdCard(MainActivity activity) {
        // Registers a temp folder as an extra external volume; the first media directory the
        // activity then reports is used as the card's target.
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
        return activity.getExternalMediaDirs()[0];
    }

    private static ListView chooser(EditText field) {
        field.performClick();
        // The click builds the chooser dialog on the looper, and only afterwards can the latest
        // dialog be fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static void assertRow(ListView list, int position, String text, boolean checked) {
        // The row is built straight from the adapter, so its text and radio state can be checked
        // without the dialog laying it out.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(text, ((TextView) row.findViewById(R.id.storgeInfotextview)).getText().toString());
        assertEquals(checked, ((RadioButton) row.findViewById(R.id.storgeInfoRadioButton)).isChecked());
    }

    private static String size(MainActivity activity, File dir) {
        // Uses the same formatting as the screen, so the expected label matches character for
        // character.
        return Formatter.formatFileSize(activity, dir.getTotalSpace());
    }

    private static String versionText(MainActivity activity, String version, String date) {
        // For example, version "2" and date "07/07/2016" give the version label, ": 2 ", the date
        // label and ": 07/07/2016".
        return activity.getString(R.string.dbversion) + ": " + version + " " + activity.getString(R.string.date) + ": " + date;
    }

    private static void waitForMessage(String message) throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into "null" instead of throwing, so a dialog
            // without text just keeps the wait going.
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    private static LocalSharedManager prefs() {
        return MyApplication.getInstance().getLocalSharedManager();
    }
}
