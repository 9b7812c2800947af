/*
 * Opens the user and app Realms, fills the drawer with the SCREENS entries of titleArray, and
 * shows the ad banner unless isPurchased is set. It puts a MainPlayer in player_frame and, on a
 * fresh start, the first screen in content_frame. Drawer picks clear the back stack, while lecture
 * lists, library searches and the purchase screen are pushed onto it. Search, partial-search and
 * sort actions are routed to whatever fragment fills content_frame. The three player entry points
 * reduce their rows to lectures of the app Realm before calling MainPlayer.StartPlayer.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import quaritia.mnf.islamicstoriesvoice.lecturers.LecturersDownloadedFragment;
import quaritia.mnf.islamicstoriesvoice.lecturers.LecturersFavFragment;
import quaritia.mnf.islamicstoriesvoice.lecturers.LecturersFragment;
import quaritia.mnf.islamicstoriesvoice.player.MainPlayer;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.ListFavItemInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.sheeks.SheekFavFragment;
import quaritia.mnf.islamicstoriesvoice.sheeks.SheekFragment;

/**
 * The launcher: a drawer of the screens, the search and sort actions, and the player panel below
 * the content.
 */
public class MainActivity extends AppCompatActivity implements CommunicatorMainActivity {
    /** The titleArray entries of the drawer's screens, in drawer order. */
    private static final int[] SCREENS = {1, 2, 3, 5, 6, 8, 10};

    /**
     * Set in onCreate and again in onResume, and cleared in onDestroy only while it still points
     * at this instance.
     */
    public static Activity activity;
    public String[] titleArray;
    public Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private MainPlayer mainPlayer;
    private AdView adView;
    /**
     * Opened in onCreate and closed in onDestroy. realmUser resolves playlist rows, realmApp holds
     * the lectures that are played.
     */
    private Realm realmUser, realmApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        MyApplication.currentActivty = this;
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
        titleArray = getResources().getStringArray(R.array.titleArray);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // A drawer position maps to titleArray through SCREENS: position 2 shows titleArray[3],
        // the new-courses list.
        String[] screens = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            screens[i] = titleArray[SCREENS[i]];
        }
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, screens));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            showScreen(position);
            drawerLayout.closeDrawers();
        });

        adView = findViewById(R.id.adView);
        // The preference defaults to false, so the banner is shown and loaded until a purchase is
        // recorded.
        showAdsOrNot(!MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("isPurchased", false));
        mainPlayer = new MainPlayer();
        // A new MainPlayer replaces whatever the frame held, including one restored after
        // recreation, so only one player fragment sits there.
        getSupportFragmentManager().beginTransaction().replace(R.id.player_frame, mainPlayer).commit();
        // After recreation the fragment manager restores content_frame itself, so the first screen
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            showScreen(0);
        }
    }

    private void showScreen(int position) {
        Fragment screen;
        // The switch is on the titleArray index, not the drawer position. Position 6 gives index
        // 10, which has no case and falls to the purchase screen.
        switch (SCREENS[position]) {
            case 1:
                screen = SheekFragment.newInstance();
                break;
            case 2:
                screen = SheekFavFragment.newInstance();
                break;
            case 3:
                screen = LecturersFragment.newInstance("new", -1, 0, null, getString(R.string.newcourses));
                break;
            case 5:
                screen = LecturersFavFragment.newInstance();
                break;
            case 6:
                screen = LecturersDownloadedFragment.newInstance();
                break;
            case 8:
                screen = SettingsFragment.newInstance();
                break;
            default:
                screen = InAppPurchaseFragment.newInstance();
        }
        // Popping inclusively empties the back stack, so Back from a drawer screen leaves the
        // activity instead of returning to a pushed list.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commit();
    }

    private void openOnBackStack(Fragment screen) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen).addToBackStack(null).commit();
    }

    /**
     * Search and sort decisions depend on which fragment fills content_frame at the moment of the
     * action.
     */
    private Fragment currentScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_partial_search).setChecked(MyApplication.getInstance().getLocalSharedManager()
                .GetValueFromSharedPrefsBoolean("isPartialSearch", false));
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false keeps SearchView's default handling, so searching runs only on
                // submit.
                return false;
            }
        });
        return true;
    }

    /** The sheeks and lectures screens search themselves; elsewhere the whole library is searched. */
    public void doSearch(String query) {
        Fragment current = currentScreen();
        if (current instanceof SheekFragment) {
            ((SheekFragment) current).doSearch(query);
        } else if (current instanceof LecturersFragment) {
            ((LecturersFragment) current).doSearch(query);
        } else {
            // Any other screen gets a pushed "all" list carrying the query, so Back returns to the
            // screen the search was made from.
            openOnBackStack(LecturersFragment.newInstance("all", -1, 0, query, getString(R.string.search)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment current = currentScreen();
        if (id == R.id.action_partial_search) {
            // The new state is saved for later screens, but only a lectures list already on screen
            // is told right away.
            item.setChecked(!item.isChecked());
            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("isPartialSearch", item.isChecked());
            if (current instanceof LecturersFragment) {
                ((LecturersFragment) current).isPartialSearch(item.isChecked());
            }
            return true;
        }
        // Each sort menu id maps to a mode string. The item is consumed even when the current
        // screen is not the sheeks list and nothing is sorted.
        String sort = id == R.id.sort_lectnumbers_des ? "lectnumbersDES" : id == R.id.sort_lectnumbers_asc ? "lectnumbersASC"
                : id == R.id.sort_name_des ? "nameDES" : id == R.id.sort_name_asc ? "nameASC" : null;
        if (sort != null) {
            if (current instanceof SheekFragment) {
                ((SheekFragment) current).updateSortMode(sort);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getLectures(int sheekId, int parentId, String screenType, String title) {
        openOnBackStack(LecturersFragment.newInstance(screenType, sheekId, parentId, null, title));
    }

    @Override
    public void addPlayerFragment(RealmResults<LecturesInfoRealm> lectures, int index) {
        mainPlayer.StartPlayer(lectures, index);
    }

    @Override
    public void addPlayerFragment2(RealmResults<ListFavItemInfoRealm> playlistRows, int lectureId) {
        // Each favourite row's playlist id is resolved to the lecture of the first
        // PlayListInfoRealm with that playlist_id. Rows without one are skipped.
        List<Integer> ids = new ArrayList<>();
        for (ListFavItemInfoRealm row : playlistRows) {
            PlayListInfoRealm item = realmUser.where(PlayListInfoRealm.class).equalTo("playlist_id", row.getPlayListID()).findFirst();
            if (item != null) {
                ids.add(item.getLectureID());
            }
        }
        playLectures(ids, lectureId);
    }

    @Override
    public void addPlayerFragment3(RealmResults<IsDownloadedInfoRealm> downloadRows, int lectureId) {
        List<Integer> ids = new ArrayList<>();
        for (IsDownloadedInfoRealm row : downloadRows) {
            ids.add(row.getLectureID());
        }
        playLectures(ids, lectureId);
    }

    /** Plays the lectures of these ids from the app DB, starting at the one tapped. */
    private void playLectures(List<Integer> ids, int lectureId) {
        // The query is unsorted, so the play order follows the app Realm, not the order of ids. A
        // lecture id listed twice still matches one lecture.
        RealmResults<LecturesInfoRealm> lectures = realmApp.where(LecturesInfoRealm.class)
                .in("id", ids.toArray(new Integer[0])).findAll();
        // If lectureId is not among the results, playback starts at index 0. For example, results
        // with ids 3, 7, 9 and lectureId 7 give index 1.
        int index = 0;
        for (int i = 0; i < lectures.size(); i++) {
            if (lectures.get(i).getID() == lectureId) {
                index = i;
            }
        }
        mainPlayer.StartPlayer(lectures, index);
    }

    @Override
    public void showAdsOrNot(boolean show) {
        // GONE frees the banner's space, and an ad is requested only when it is shown.
        adView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void gotoInAppPurchaseFragment() {
        openOnBackStack(InAppPurchaseFragment.newInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again because another activity may have replaced these statics while this one was in
        // the background.
        activity = this;
        MyApplication.currentActivty = this;
        adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The statics are cleared only if still this instance, so a newer instance that already
        // set itself keeps them.
        if (activity == this) {
            activity = null;
        }
        if (MyApplication.currentActivty == this) {
            MyApplication.currentActivty = null;
        }
        // Matches the two getInstance calls in onCreate.
        realmUser.close();
        realmApp.close();
    }
}
