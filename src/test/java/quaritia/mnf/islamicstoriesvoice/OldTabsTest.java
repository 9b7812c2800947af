/*
 * Checks the older lecture screen's three tabs against the SQLite catalogue: folder navigation and
 * back handling, search, which list plays when a lecture is tapped, group hearts, new groups and
 * sharing. Each test calls open with SQL that shapes the data. It then drives rows through click,
 * row and the dialog helpers. Results are read back from the views, PlayerConstants, the started
 * intents or groups_lectures_table. open ends any earlier screen first and closeScreen runs after
 * each test, so no cursor stays open when the next setUp runs.
 */
package quaritia.mnf.islamicstoriesvoice;

import static quaritia.mnf.islamicstoriesvoice.Screens.forgetOldDatabase;
import static quaritia.mnf.islamicstoriesvoice.Screens.fragment;
import static quaritia.mnf.islamicstoriesvoice.Screens.layout;
import static quaritia.mnf.islamicstoriesvoice.Screens.page;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static quaritia.mnf.islamicstoriesvoice.Screens.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import quaritia.mnf.islamicstoriesvoice.player.PlayerConstants;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;
import quaritia.mnf.islamicstoriesvoice.util.DatabaseHelper;

/** The older lecture screen: its lectures, groups and downloaded tabs over the SQLite catalogue. */
@RunWith(RobolectricTestRunner.class)
public class OldTabsTest {
    private static final String ADAM = "قصة آدم عليه السلام";
    private static final String YOUSUF = "قصة يوسف عليه السلام";
    private ActivityController<SlidingTabItemsActivity2> controller;
    private SlidingTabItemsActivity2 activity;

    @Before
    public void setUp() throws Exception {
        forgetOldDatabase();
    }

    /** Ends the screen, as leaving it does, so its cursors close before the database is dropped. */
    @After
    public void closeScreen() {
        if (controller != null) controller.pause().stop().destroy();
        // Cleared so a later closeScreen, from open or the @After, does not end the same screen
        // twice.
        controller = null;
    }

    @Test
    public void lecturesTabOpensFoldersStepsBackAndSearches() throws Exception {
        // Adds a folder (url '#') under sheek 2 that has nothing inside, giving a folder that
        // opens to an empty list.
        open(2, "insert into sheek_lectures_table values (1000014, 2, 0, 'قصص التابعين', '#', 'false')");
        Tab11Fragment tab = fragment(activity, Tab11Fragment.class);
        // Sheek 2's top level in display order; the added folder comes last.
        List<String> top = asList("قصص الصحابة", YOUSUF, "قصص التابعين");
        assertEquals(top, titles(tab.lv));
        // back from an empty folder lists the top again
        click(tab.lv, "قصص التابعين");
        assertEquals(asList(), titles(tab.lv));
        // Back inside a folder climbs one level and keeps the activity open.
        activity.onBackPressed();
        assertEquals(top, titles(tab.lv));
        assertFalse(activity.isFinishing());
        click(tab.lv, "قصص الصحابة");
        // Inside a folder the header reads the folder title, " - ", then the sheek name. The home
        // arrow and back both return to the top, and the header resets.
        assertEquals("قصص الصحابة - نبيل العوضي", tab.headTvName.getText().toString());
        assertEquals(asList("قصة أبي بكر الصديق", "قصة عمر بن الخطاب"), titles(tab.lv));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(top, titles(tab.lv));
        assertEquals("المحاضرات والدروس", tab.headTvName.getText().toString());
        click(tab.lv, "قصص الصحابة");
        activity.onBackPressed();
        assertEquals(top, titles(tab.lv));
        assertFalse(activity.isFinishing());

        search(R.id.search, "قصة");
        // search filters this sheek's lectures and the result comes later, so it is polled. "قصة"
        // matches three titles, two of them from the folder left above.
        waitFor(() -> titles(tab.lv).equals(asList("قصة أبي بكر الصديق", "قصة عمر بن الخطاب", YOUSUF)));
        search(R.id.searchAll, "بدر");
        // searchAll reaches beyond sheek 2: its one match is the lecture that the downloaded tab
        // for sheek 3 lists in lectureTappedInEachTabPlaysWithThatTabsList.
        waitFor(() -> titles(tab.lv).equals(asList("غزوة بدر الكبرى")));
        activity.onBackPressed();
        // At the top level with no folder open, back leaves the screen.
        assertTrue(activity.isFinishing());

        // recreated, as on rotation: back still reaches the restored lectures tab
        open(2);
        Tab11Fragment lectures = fragment(activity, Tab11Fragment.class);
        Tab22Fragment groups = fragment(activity, Tab22Fragment.class);
        // recreate ends the first activity, and the fragments kept from before must have released
        // their adapters' cursors.
        controller.recreate();
        assertNull(lectures.adapter.getCursor());
        assertNull(groups.adapter.getCursor());
        // controller.get() now returns the new activity; back on its restored lectures tab
        // finishes it.
        activity = controller.get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lectureTappedInEachTabPlaysWithThatTabsList() throws Exception {
        // Group 0 holds lecture 1000013 and all of sheek 3's lectures are marked downloaded, so
        // each tab plays from a different list.
        open(1, "insert into groups_lectures_table values (null, 0, 1000013)",
                "update sheek_lectures_table set isDownloaded = 'true' where sheek_id = 3");
        click(fragment(activity, Tab11Fragment.class).lv, "قصة ابراهيم عليه السلام");
        // From the lectures tab the queue is sheek 1's lectures 1000001 to 1000004, and the
        // current one is the tapped 1000003.
        assertPlays("قصة ابراهيم عليه السلام - محمد حسان", 1000003, 1000001, 1000002, 1000003, 1000004);
        page(activity, 1);
        click(fragment(activity, Tab22Fragment.class).lv, YOUSUF);
        // From the groups tab the queue is group 0's single lecture.
        assertPlays(YOUSUF + " - نبيل العوضي", 1000013, 1000013);
        page(activity, 0);
        click(fragment(activity, Tab33Fragment.class).lv, "غزوة بدر الكبرى");
        // From the downloaded tab the queue is sheek 3's downloaded lectures, 1142990 then
        // 1142991.
        assertPlays("غزوة بدر الكبرى - عمرو خالد", 1142991, 1142990, 1142991);
    }

    @Test
    public void heartAddsLectureToChosenGroupMovesItAndRemovesIt() throws Exception {
        // Lecture 1000002 was played lately: it sits in group 1 only, which the heart leaves out.
        open(1, "insert into groups_table values (2, 'مختارات')",
                "insert into groups_lectures_table values (null, 1, 1000002)");
        Tab11Fragment tab = fragment(activity, Tab11Fragment.class);
        // Membership in group 1 alone leaves the heart gray.
        assertEquals(R.mipmap.fav_gray, icon(row(tab.lv, "قصة نوح عليه السلام"), R.id.lectureFavImageView));

        row(tab.lv, ADAM).findViewById(R.id.lectureFavImageView).performClick();
        // A heart on a lecture in no group opens a dialog whose spinner items are cursor rows;
        // column 1 holds the group name.
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.spinnerGetGroupsName);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(((Cursor) spinner.getItemAtPosition(i)).getString(1));
        }
        // Groups 0 and 2 are offered; group 1 is not.
        assertEquals(asList("المفضلة", "مختارات"), names);
        spinner.setSelection(1);
        confirm();
        // Spinner position 1 stores lecture 1000001 in group 2 only.
        assertEquals(asList(2), groupsOf(1000001));
        assertEquals(R.mipmap.fav, icon(row(tab.lv, ADAM), R.id.lectureFavImageView));

        row(tab.lv, "قصة نوح عليه السلام").findViewById(R.id.lectureFavImageView).performClick();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerGetGroupsName)).setSelection(0);
        confirm();
        // After the add, 1000002 is only in group 0; its group 1 row is gone.
        assertEquals(asList(0), groupsOf(1000002));

        // The newest dialog is kept so the next check can show the heart tap opens none.
        Object dialog = ShadowDialog.getLatestDialog();
        row(tab.lv, ADAM).findViewById(R.id.lectureFavImageView).performClick();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // A heart on a lecture already in a group removes it from every group without asking, and
        // the icon turns gray.
        assertEquals(asList(), groupsOf(1000001));
        assertEquals(R.mipmap.fav_gray, icon(row(tab.lv, ADAM), R.id.lectureFavImageView));
    }

    @Test
    public void groupsTabListsGroupsAddsOneAndRemovesALecture() throws Exception {
        open(1, "insert into groups_lectures_table values (null, 0, 1000001)",
                "insert into groups_lectures_table values (null, 0, 1000013)");
        page(activity, 1);
        Tab22Fragment tab = fragment(activity, Tab22Fragment.class);
        // The groups tab shows each group's name followed by its lectures: group 0's name and its
        // two lectures, then a second group name with no rows under it.
        assertEquals(asList("المفضلة", ADAM, YOUSUF, "المستمع إليها مؤخرا"), titles(tab.lv));

        activity.findViewById(R.id.btnAddPlayList).performClick();
        // The new-group dialog's text field is found by searching its view tree.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("مختارات");
        confirm();
        // The new group is added at the end.
        assertEquals(asList("المفضلة", ADAM, YOUSUF, "المستمع إليها مؤخرا", "مختارات"), titles(tab.lv));

        // In the groups tab the heart takes the lecture out of the group at once, and its row
        // disappears.
        row(tab.lv, ADAM).findViewById(R.id.lectureFavImageView).performClick();
        assertEquals(asList(), groupsOf(1000001));
        assertEquals(asList("المفضلة", YOUSUF, "المستمع إليها مؤخرا", "مختارات"), titles(tab.lv));
    }

    @Test
    public void shareFromLecturesAndGroupsTabsSendsTitleSheekAndUrl() throws Exception {
        open(3, "insert into groups_lectures_table values (null, 0, 1000001)");
        // Sharing starts a chooser, which assertShared reads from the started activities.
        row(fragment(activity, Tab11Fragment.class).lv, "غزوة بدر الكبرى").findViewById(R.id.lectureShareImageView).performClick();
        assertShared("غزوة بدر الكبرى", "عمرو خالد", "http://audio.example.org/khaled/badr.mp3");
        page(activity, 1);
        row(fragment(activity, Tab22Fragment.class).lv, ADAM).findViewById(R.id.lectureShareImageView).performClick();
        assertShared(ADAM, "محمد حسان", "http://audio.example.org/hassan/adam.mp3");
    }

    /**
     * The statements run as plain SQL after MainActivity is set up and before the tab screen opens
     * for that sheek_id. closeScreen first ends any screen from an earlier open in the same test.
     */
    private void open(int sheek, String... sql) {
        closeScreen();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String statement : sql) {
            DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getMyWritableDatabase().execSQL(statement);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlidingTabItemsActivity2.class).putExtra("sheek_id", sheek);
        controller = Robolectric.buildActivity(SlidingTabItemsActivity2.class, intent).setup();
        activity = controller.get();
        layout(activity);
    }

    /** The texts of the list's rows: lecture titles, and group names in the groups tab. */
    private List<String> titles(AbsListView list) {
        // A row has either a lecture title view or a group name view; rows with neither are
        // skipped.
        layout(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.lectureTitleTextView);
            if (text == null) {
                text = list.getChildAt(i).findViewById(R.id.groupNameTextView);
            }
            if (text != null) {
                titles.add(text.getText().toString());
            }
        }
        return titles;
    }

    private void click(AbsListView list, String title) {
        View row = row(list, title);
        // The position and item id are looked up from the row view, so the item click listener
        // gets what a real tap would give.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        layout(activity);
    }

    private void search(int item, String text) {
        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        // The item is expanded first, as opening the search would be; setQuery with submit false
        // only changes the text, as typing does.
        toolbar.getMenu().findItem(item).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(item).getActionView()).setQuery(text, false);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lays out after the positive button so lists show what the dialog changed.
        layout(activity);
    }

    private void assertPlays(String nowPlaying, int current, Integer... list) {
        assertEquals(nowPlaying, ((TextView) activity.findViewById(R.id.textNowPlaying)).getText().toString());
        // The current lecture's id is compared to current, and the queue's ids in order to list.
        assertEquals(current, PlayerConstants.CURRENT_COURSE.getID());
        List<Integer> ids = new ArrayList<>();
        for (LecturesInfoRealm lecture : PlayerConstants.Courses_LIST) {
            ids.add(lecture.getID());
        }
        assertEquals(asList(list), ids);
        // getNextStartedService consumes the intent, so each assertPlays checks a new start of
        // IslamicVServiceV2.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IslamicVServiceV2.class.getName(), service.getComponent().getClassName());
    }

    private void assertShared(String title, String sheek, String url) {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The inner ACTION_SEND must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the title and contain the sheek name and the URL anywhere after
        // it.
        assertTrue(text, text.startsWith(title) && text.contains(sheek) && text.contains(url));
    }

    private List<Integer> groupsOf(int lecture) {
        List<Integer> groups = new ArrayList<>();
        // There is no ORDER BY, so results come in the database's order; each test compares lists
        // of at most one group.
        Cursor c = MyApplication.db.rawQuery("select group_id from groups_lectures_table where lecture_id = ?",
                new String[]{String.valueOf(lecture)});
        while (c.moveToNext()) {
            groups.add(c.getInt(0));
        }
        c.close();
        return groups;
    }

    private static EditText editText(View view) {
        // Depth-first, with children searched before the view itself; the first EditText found is
        // returned, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
