/*
 * Robolectric tests of the sheek list, the favourites, the lecture folders and the lecture search,
 * driven through MainActivity's toolbar menu and search view, the drawer (via Screens.openScreen)
 * and the back dispatcher. Every assertion reads the RecyclerView in content_frame through list(),
 * which lays out the activity first so the rows have view holders. Some tests change data by
 * writing straight into the appConfig Realm, either with addSheeks or by deleting an entry, and
 * the open screens then show the change without a restart.
 */
package quaritia.mnf.islamicstoriesvoice;

import static quaritia.mnf.islamicstoriesvoice.Screens.idle;
import static quaritia.mnf.islamicstoriesvoice.Screens.layout;
import static quaritia.mnf.islamicstoriesvoice.Screens.openScreen;
import static quaritia.mnf.islamicstoriesvoice.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;

@RunWith(RobolectricTestRunner.class)
public class SheeksTest {

    @Test
    public void sheeksAreListedSortedSearchedAndKeepTheirScrollPosition() throws Exception {
        // a fifth lecture for the first sheek makes each of the four orders different
        addSheeks(new JSONArray("[{\"id\": 1, \"lectnumbers\": 5}]"));
        MainActivity activity = start();
        // Before any sort is chosen, the sheek with five lectures comes first, then the one with
        // four, then the one with two.
        assertEquals(Arrays.asList("محمد حسان 5", "نبيل العوضي 4", "عمرو خالد 2"), rows(activity, R.id.name, R.id.number));
        menu(activity, R.id.sort_name_asc);
        assertEquals(Arrays.asList("عمرو خالد", "محمد حسان", "نبيل العوضي"), rows(activity, R.id.name));
        menu(activity, R.id.sort_name_des);
        assertEquals(Arrays.asList("نبيل العوضي", "محمد حسان", "عمرو خالد"), rows(activity, R.id.name));
        menu(activity, R.id.sort_lectnumbers_asc);
        assertEquals(Arrays.asList("عمرو خالد", "نبيل العوضي", "محمد حسان"), rows(activity, R.id.name));
        // The search keeps the two names that contain this letter, in the current lecture-count
        // order.
        search(activity, "م");
        assertEquals(Arrays.asList("عمرو خالد", "محمد حسان"), rows(activity, R.id.name));
        // Choosing a sort while a search is active shows all three sheeks again.
        menu(activity, R.id.sort_lectnumbers_des);
        assertEquals(Arrays.asList("محمد حسان", "نبيل العوضي", "عمرو خالد"), rows(activity, R.id.name));

        JSONArray more = new JSONArray();
        // Forty more sheeks, ids 10 to 49, make the list long enough to scroll.
        for (int i = 10; i < 50; i++) {
            more.put(new JSONObject().put("id", i).put("name", "شيخ " + i).put("lectnumbers", 1));
        }
        addSheeks(more);
        list(activity).scrollToPosition(12);
        int first = firstVisible(activity);
        // A first visible position above 0 proves the scroll moved before the test leaves the
        // screen.
        assertTrue(first > 0);
        openScreen(activity, 2);
        // Going to another drawer screen and back must restore the same first visible row.
        openScreen(activity, 0);
        assertEquals(first, firstVisible(activity));
    }

    @Test
    public void favouriteSheeksAreAddedListedNewestFirstAndRemoved() {
        MainActivity activity = start();
        // Tapping fav on two sheeks, then opening drawer screen 1, lists them newest first, so the
        // second one tapped is on top.
        row(activity, "نبيل العوضي").findViewById(R.id.fav).performClick();
        row(activity, "عمرو خالد").findViewById(R.id.fav).performClick();
        openScreen(activity, 1);
        assertEquals(Arrays.asList("عمرو خالد 2", "نبيل العوضي 4"), rows(activity, R.id.name, R.id.number));
        // Unfavouriting on the favourites screen removes the row at once.
        row(activity, "عمرو خالد").findViewById(R.id.fav).performClick();
        assertEquals(Arrays.asList("نبيل العوضي 4"), rows(activity, R.id.name, R.id.number));

        Realm realm = Realm.getInstance(MyApplication.getInstance().appConfig);
        realm.beginTransaction();
        // Sheek 2 is deleted while it is still a favourite. The screen then shows a placeholder
        // name with count 0 for it.
        realm.where(SheekInfoRealm.class).equalTo("id", 2).findFirst().deleteFromRealm();
        realm.commitTransaction();
        realm.close();
        openScreen(activity, 1);
        assertEquals(Arrays.asList("غير متوفر 0"), rows(activity, R.id.name, R.id.number));
    }

    @Test
    public void aSheeksLecturesAndFoldersOpenAndBackReturns() {
        MainActivity activity = start();
        List<String> lectures = Arrays.asList("نبيل العوضي", "قصص الصحابة", "قصة يوسف عليه السلام");
        row(activity, "نبيل العوضي").performClick();
        // A sheek's list begins with a header row holding its name, followed by its folders and
        // lectures. A folder opens the same way.
        assertEquals(lectures, rows(activity, R.id.name));
        row(activity, "قصص الصحابة").performClick();
        assertEquals(Arrays.asList("قصص الصحابة", "قصة أبي بكر الصديق", "قصة عمر بن الخطاب"), rows(activity, R.id.name));
        // Each back press goes up one level.
        back(activity);
        assertEquals(lectures, rows(activity, R.id.name));
        back(activity);
        assertEquals(Arrays.asList("محمد حسان", "نبيل العوضي", "عمرو خالد"), rows(activity, R.id.name));
    }

    @Test
    public void lecturesAreSearchedByWordStartsAnywhereOrWithinSheeksAndNewCoursesCounted() {
        MainActivity activity = start();
        openScreen(activity, 1);
        search(activity, "عمر&");
        // Each result list begins with the results header row, and the rows after it are the
        // matches.
        assertEquals(Arrays.asList("نتائج البحث", "قصة عمر بن الخطاب"), rows(activity, R.id.name));
        search(activity, "قصة&");
        assertEquals(Arrays.asList("نتائج البحث", "قصة عمر بن الخطاب"), rows(activity, R.id.name));
        search(activity, "قصة عمر");
        assertEquals(Arrays.asList("نتائج البحث", "قصة عمر بن الخطاب"), rows(activity, R.id.name));
        search(activity, "بر");
        // A plain "بر" matches nothing, while the "#" form finds it inside two titles.
        assertEquals(Arrays.asList("نتائج البحث"), rows(activity, R.id.name));
        search(activity, "#بر");
        assertEquals(Arrays.asList("نتائج البحث", "قصة ابراهيم عليه السلام", "غزوة بدر الكبرى"), rows(activity, R.id.name));
        // A term after "&" narrows the search to that sheek's lectures, which here gives three
        // titles.
        search(activity, "قصة&العوضي");
        assertEquals(Arrays.asList("نتائج البحث", "قصة أبي بكر الصديق", "قصة عمر بن الخطاب", "قصة يوسف عليه السلام"),
                rows(activity, R.id.name));

        openScreen(activity, 2);
        // Screen 2 lists the newest courses under a header that carries their count, 2.
        assertEquals(Arrays.asList("احدث الدورات المضافة عدد الدروس: 2", "قصة الهجرة النبوية", "غزوة بدر الكبرى"),
                rows(activity, R.id.name));
        search(activity, "قصة");
        List<String> found = rows(activity, R.id.name);
        // subList(1, …) skips the header row, so only the single matching title is compared.
        assertEquals(Arrays.asList("قصة الهجرة النبوية"), found.subList(1, found.size()));
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void addSheeks(JSONArray sheeks) {
        Realm realm = Realm.getInstance(MyApplication.getInstance().appConfig);
        realm.beginTransaction();
        // createOrUpdateAllFromJson updates ids that already exist, so the id-1 entry changes its
        // lecture count and keeps its other fields.
        realm.createOrUpdateAllFromJson(SheekInfoRealm.class, sheeks);
        realm.commitTransaction();
        realm.close();
    }

    /** The shown list, after the main looper has run and the screen is laid out. */
    private static RecyclerView list(MainActivity activity) {
        layout(activity);
        return activity.findViewById(R.id.content_frame).findViewById(R.id.realm_recycler_view);
    }

    /** Each row's texts of these views, joined by spaces. */
    private static List<String> rows(MainActivity activity, int... ids) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This needs a bound holder at every position, which holds for the short lists rows()
            // is used on here.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static int firstVisible(MainActivity activity) {
        return ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static void menu(MainActivity activity, int itemId) {
        // list() first runs the looper and lays out the screen, so the menu matches the current
        // fragment before the item is chosen.
        list(activity);
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(itemId));
    }

    private static void search(MainActivity activity, String query) {
        // Calling list() first lets the screen settle before the query goes in; passing true
        // submits the query the way the keyboard's search key would.
        list(activity);
        ((SearchView) activity.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Idling lets the back stack pop before the next assertion reads the list.
        idle();
    }
}
