/*
 * Exercises the favourite heart, the playlist groups screen and sharing through MainActivity, and
 * reads the results straight from the user Realm. Tests seed groups and playlist entries with
 * addGroup and addToGroup before clicking. They then fetch dialogs through latestDialog and press
 * their buttons, idling the main looper between steps so that posted work and dialog updates are
 * in place. The user store starts with two main groups, ids 0 and 1, and the next added group
 * takes id 2.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quaritia.mnf.islamicstoriesvoice.player.PlayerConstants;
import quaritia.mnf.islamicstoriesvoice.realm.GroupInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;

import static quaritia.mnf.islamicstoriesvoice.Screens.findRow;
import static quaritia.mnf.islamicstoriesvoice.Screens.idle;
import static quaritia.mnf.islamicstoriesvoice.Screens.openScreen;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private static final String HASSAN = "محمد حسان";
    private static final String ADAM = "قصة آدم عليه السلام";
    private static final String NOOH = "قصة نوح عليه السلام";
    private static final String REFUSED = "لا يمكن تعديل او حذف مجموعة رئيسية";

    private MainActivity activity;
    /**
     * Opened before the activity and closed in tearDown; the tests seed the user store and query
     * it through this instance.
     */
    private Realm realmUser;

    @Before
    public void setUp() {
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        realmUser.close();
    }

    @Test
    public void heartAddsLectureToChosenGroupAndRemembersIt() {
        // Group 2 gives the spinner a second choice besides group 0.
        addGroup(2, "دروس");
        row(activity, HASSAN).performClick();
        idle();
        row(activity, ADAM).findViewById(R.id.fav).performClick();
        AlertDialog dialog = latestDialog();
        Spinner spinner = dialog.findViewById(R.id.spinnerGetGroupsName);
        // Two entries, group 0 and group 2: group 1 is not offered as a target.
        assertEquals(2, spinner.getCount());
        // Position 1 is group 2, and that position is what gets stored as selectedFav.
        spinner.setSelection(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", 1000001).equalTo("group_id", 2).count());
        assertEquals("1", MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("selectedFav", ""));

        row(activity, NOOH).findViewById(R.id.fav).performClick();
        AlertDialog next = latestDialog();
        // The next dialog opens on the remembered position 1; cancelling it adds nothing.
        assertEquals(1, ((Spinner) next.findViewById(R.id.spinnerGetGroupsName)).getSelectedItemPosition());
        press(next, DialogInterface.BUTTON_NEGATIVE);

        // ADAM is already in a group, so the heart now removes every entry it has.
        row(activity, ADAM).findViewById(R.id.fav).performClick();
        idle();
        assertEquals(0, realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", 1000001).count());
    }

    @Test
    public void recentlyPlayedIsNoFavouriteAndAStaleChoiceFallsBackToTheFirstGroup() {
        // ADAM starts only in group 1, and that entry does not count as a favourite, so the heart
        // still opens the dialog.
        addToGroup(0, 1, 1000001);
        // Position 3 lies beyond the two spinner entries, so the dialog falls back to position 0.
        MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("selectedFav", "3");
        row(activity, HASSAN).performClick();
        idle();
        row(activity, ADAM).findViewById(R.id.fav).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinnerGetGroupsName)).getSelectedItemPosition());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The lecture gains a group 0 entry, and its group 1 entry stays.
        assertEquals(1, realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", 1000001).equalTo("group_id", 0).count());
        assertEquals(1, realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", 1000001).equalTo("group_id", 1).count());
    }

    @Test
    public void playlistsScreenAddsRenamesAndDeletesAGroup() {
        // Position 3 of the drawer is the playlists screen.
        openScreen(activity, 3);
        activity.findViewById(R.id.add).performClick();
        answer(latestDialog(), "دروس");
        // The first added group takes id 2, after the two main groups.
        assertEquals("دروس", realmUser.where(GroupInfoRealm.class).equalTo("group_id", 2).findFirst().getGroupName());

        row(activity, "دروس").findViewById(R.id.edit).performClick();
        answer(latestDialog(), "محاضرات");
        assertEquals("محاضرات", realmUser.where(GroupInfoRealm.class).equalTo("group_id", 2).findFirst().getGroupName());

        row(activity, "محاضرات").findViewById(R.id.delete).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, realmUser.where(GroupInfoRealm.class).equalTo("group_id", 2).count());
        // Deleting the group also removes its row from the shown list.
        assertNull(findRow(activity, "محاضرات"));
    }

    @Test
    public void mainGroupsCannotBeEditedDeletedOrNamedAgain() {
        addToGroup(0, 0, 1000001);
        openScreen(activity, 3);
        // Editing or deleting either main group only shows the REFUSED toast; resetting the toasts
        // between tries makes each check see a fresh one.
        row(activity, "المفضلة").findViewById(R.id.edit).performClick();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row(activity, "المستمع إليها مؤخرا").findViewById(R.id.delete).performClick();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row(activity, "المستمع إليها مؤخرا").findViewById(R.id.edit).performClick();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // None of the refused tries opened an edit dialog.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.add).performClick();
        answer(latestDialog(), "المفضلة");
        // A name that a main group already uses is refused, so the count stays at the two main
        // groups.
        assertEquals(2, realmUser.where(GroupInfoRealm.class).count());
    }

    @Test
    public void playlistLecturesCollapseExpandPlayTheirGroupAndAreRemoved() {
        // Two lectures in group 0 give it a list to collapse and to play from.
        addToGroup(0, 0, 1000001);
        addToGroup(1, 0, 1000002);
        openScreen(activity, 3);
        View arrow = row(activity, "المفضلة").findViewById(R.id.arrow);
        // Lecture rows start collapsed, and the group's arrow toggles them open and shut.
        assertEquals(View.GONE, row(activity, ADAM).findViewById(R.id.expanded_item).getVisibility());
        arrow.performClick();
        assertEquals(View.VISIBLE, row(activity, ADAM).findViewById(R.id.expanded_item).getVisibility());
        arrow.performClick();
        assertEquals(View.GONE, row(activity, ADAM).findViewById(R.id.expanded_item).getVisibility());

        row(activity, NOOH).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutPlayingSong).getVisibility());
        assertEquals(NOOH + " - " + HASSAN, ((TextView) activity.findViewById(R.id.textNowPlaying)).getText().toString());
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(IslamicVServiceV2.class.getName(), service.getComponent().getClassName());
        // Playing from a group loads that group's two lectures as the player's list.
        assertEquals(2, PlayerConstants.Courses_LIST.size());

        // On a playlist row the heart removes the lecture from the group; its row disappears while
        // the other row stays.
        row(activity, NOOH).findViewById(R.id.fav).performClick();
        idle();
        assertEquals(0, realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", 1000002).count());
        assertNull(findRow(activity, NOOH));
        assertNotNull(findRow(activity, ADAM));
    }

    @Test
    public void shareSendsTitleSheekAndUrl() {
        row(activity, HASSAN).performClick();
        idle();
        row(activity, ADAM).findViewById(R.id.share).performClick();
        // Sharing starts a chooser that wraps a send intent, whose text must hold the title, the
        // HASSAN name and the lecture's catalogue URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(ADAM) && text.contains(HASSAN) && text.contains("http://audio.example.org/hassan/adam.mp3"));
    }

    private void addGroup(int id, String name) {
        realmUser.beginTransaction();
        realmUser.createObject(GroupInfoRealm.class, id).setGroupName(name);
        realmUser.commitTransaction();
    }

    private void addToGroup(int playlistId, int group, int lecture) {
        realmUser.beginTransaction();
        // playlistId is the entry's primary key; group and lecture are the ids it links.
        PlayListInfoRealm item = realmUser.createObject(PlayListInfoRealm.class, playlistId);
        item.setGroupID(group);
        item.setLectureID(lecture);
        realmUser.commitTransaction();
    }

    private static AlertDialog latestDialog() {
        // Runs the posted work first, so a dialog shown by the preceding click exists.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling before the click lets the dialog finish showing so its buttons exist; idling
        // after it runs the click's work.
        idle();
        dialog.getButton(button).performClick();
        idle();
    }

    private static void answer(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
