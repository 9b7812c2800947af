/*
 * Shows a scrollable list of sheek records read from the app Realm, sorted by lecture count or by
 * name, optionally filtered by name, and lets the user mark or unmark each one as a favourite in a
 * separate user Realm. onCreate opens both Realms, then onCreateView reads the saved sort mode,
 * builds the query through getSheekData, binds it to the inner adapter and restores the saved
 * scroll position. doSearch and updateSortMode rerun the same query and swap the results into the
 * adapter. A row tap hands the sheek's ID and name to the host activity. onDestroy saves the first
 * visible position and closes both Realms, and the adapter reads the fragment's realmUser,
 * recyclerViewAdapter and communicatorMainActivity fields directly.
 */
package quaritia.mnf.islamicstoriesvoice.sheeks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import quaritia.mnf.islamicstoriesvoice.CommunicatorMainActivity;
import quaritia.mnf.islamicstoriesvoice.MainActivity;
import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekIsFavInfoRealm;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

/**
 * Fragment listing sheeks
 */
public class SheekFragment extends Fragment {

    private RecyclerView realmRecyclerView;
    private FloatingActionButton btn_fab;
    /**
     * Key for getSheekData's switch, one of lectnumbersDES, lectnumbersASC, nameDES or nameASC; it
     * is persisted in shared prefs under "sortType".
     */
    private String sortType;
    private SheeksRecyclerViewAdapter recyclerViewAdapter;
    private RealmResults<SheekInfoRealm> sheekInfoRealms;
    /**
     * realmUser holds the favourite rows and realmApp the sheek catalogue; both are opened in
     * onCreate and closed in onDestroy, so queries work only between those two callbacks.
     */
    private Realm realmUser;
    private Realm realmApp;

    private CommunicatorMainActivity communicatorMainActivity;

    private Activity activity;

    public SheekFragment() {
    }

    public static SheekFragment newInstance() {
        return new SheekFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracker t = MyApplication.getInstance().getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        if (t != null) {
            t.setScreenName(getString(R.string.app_package) + ".MainActivity." + this.getClass().getSimpleName());
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

        }
        // This screen's title is the second entry of MainActivity's titleArray.
        if (activity != null && activity instanceof MainActivity)
            activity.setTitle(((MainActivity) activity).titleArray[1]);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before onCreateView runs, because getSheekData there queries realmApp and each
        // row bind queries realmUser through isFavAdded.
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
        setHasOptionsMenu(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_sheek, container, false);
        sortType = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("sortType", "");
        // An empty string means no sort preference has been saved yet, so the list falls back to
        // descending lecture count.
        if (sortType.equals("")) {
            sortType = "lectnumbersDES";
        }
        realmRecyclerView = (RecyclerView) view.findViewById(R.id.realm_recycler_view);

        if (!MyApplication.getInstance().getIsRTL()) {
            realmRecyclerView.addItemDecoration(
                    new HorizontalDividerItemDecoration.Builder(activity).drawable(R.drawable.dividorrtl)
                            .build());
        } else {
            realmRecyclerView.addItemDecoration(
                    new HorizontalDividerItemDecoration.Builder(activity).drawable(R.drawable.dividor)
                            .build());
        }
        // Fills sheekInfoRealms; on first creation recyclerViewAdapter is still null, so no swap
        // happens and the adapter is built from these results on the next line.
        getSheekData(sortType, null);
        recyclerViewAdapter = new SheeksRecyclerViewAdapter(activity, sheekInfoRealms);
        realmRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        realmRecyclerView.setAdapter(recyclerViewAdapter);

        int last_scrollPostion = MyApplication.getInstance().getLocalSharedManager().
                GetValueFromSharedPrefsInt("last_scrollPostion", 0);
        // The saved position is used only when it is above 0 and no larger than the item count, so
        // a saved 12 with 10 items is skipped, and so is the -1 that onDestroy can store.
        if (last_scrollPostion > 0 && last_scrollPostion <= realmRecyclerView.getAdapter().getItemCount())
            realmRecyclerView.scrollToPosition(last_scrollPostion);

        btn_fab = (FloatingActionButton) view.findViewById(R.id.fab);
        btn_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button scrolls the list back to the first row.
                realmRecyclerView.smoothScrollToPosition(0);
            }
        });

        return view;
    }


    /**
     * get sheeks from database with sort depend on sortType
     *
     * @param sortType
     * @param textSearch
     */
    private void getSheekData(String sortType, String textSearch) {
        // These defaults also cover any sortType the switch does not match, because it has no
        // default branch; for example "foo" sorts by lectnumbers descending.
        Sort sortOrder = Sort.DESCENDING;
        String sortField = "lectnumbers";
        switch (sortType) {
            case "lectnumbersDES":
                sortOrder = Sort.DESCENDING;
                sortField = "lectnumbers";
                break;
            case "lectnumbersASC":
                sortOrder = Sort.ASCENDING;
                sortField = "lectnumbers";
                break;
            case "nameDES":
                sortOrder = Sort.DESCENDING;
                sortField = "name";
                break;
            case "nameASC":
                sortOrder = Sort.ASCENDING;
                sortField = "name";
                break;
        }
        // A null textSearch means no filter; otherwise only sheeks whose name contains the text
        // are returned, using the same sort.
        if (textSearch == null) {
            sheekInfoRealms = realmApp.where(SheekInfoRealm.class).findAll().sort(sortField, sortOrder);
        } else {
            sheekInfoRealms = realmApp.where(SheekInfoRealm.class).contains("name", textSearch).findAll().sort(sortField, sortOrder);

        }
        // The adapter is null only during the first call from onCreateView; later calls from
        // search or sort changes push the new results into it so the list redraws.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.swap(sheekInfoRealms);
            realmRecyclerView.invalidate();
        }

    }

    /**
     * search sheeks whose name contains the text
     *
     * @param contain
     */
    public void doSearch(String contain) {
        // Keeps the current sort mode and filters by name; passing null shows the whole list
        // again.
        getSheekData(sortType, contain);

    }

    /**
     * update sort mode for getting data
     *
     * @param sorttype
     */
    public void updateSortMode(String sorttype) {
        // The mode is saved before querying so the next onCreateView restores it; the query passes
        // null, so any active search filter is dropped.
        sortType = sorttype;
        MyApplication.getInstance().getLocalSharedManager().
                SaveValueToSharedPrefsString("sortType", sortType);
        getSheekData(sorttype, null);
    }

    /**
     * check if the sheek is add to fav
     *
     * @param id
     */
    private boolean isFavAdded(int id) {
        // A sheek counts as a favourite when at least one user-Realm row has its sheek_id; this
        // query runs once for every row bind.
        RealmResults<SheekIsFavInfoRealm> filtered = realmUser.where(SheekIsFavInfoRealm.class).
                equalTo("sheek_id", id).findAll();
        return filtered.size() > 0;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement CommunicatorMainActivity, or this cast throws
        // ClassCastException.
        if (context instanceof Activity) {
            activity = (Activity) context;
            communicatorMainActivity = (CommunicatorMainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Row clicks reach the host only while the fragment is attached.
        communicatorMainActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An exception while reading or saving the scroll position is printed and swallowed, so
        // the Realms below still get closed.
        try {
            if (realmRecyclerView != null) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) realmRecyclerView.getLayoutManager();
                // findFirstVisibleItemPosition returns -1 when nothing is visible; that value is
                // saved and then ignored by the range check in onCreateView.
                int last_scrollPostion = linearLayoutManager.findFirstVisibleItemPosition();
                MyApplication.getInstance().getLocalSharedManager().
                        SaveValueToSharedPrefsInt("last_scrollPostion", last_scrollPostion);
                // The adapter is detached from the RecyclerView before its Realm is closed.
                realmRecyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (realmApp != null && realmUser != null) {
            if (!realmUser.isClosed())
                realmUser.close();

            if (!realmApp.isClosed())
                realmApp.close();
        }
    }

    /**
     * recycview adapter for get and show sheeks
     */
    public class SheeksRecyclerViewAdapter extends
            RealmRecyclerViewAdapter<SheekInfoRealm, SheeksRecyclerViewAdapter.ViewHolder> {

        /**
         * The adapter's own copy of the results, which swap replaces; the item count and every
         * bind read this field.
         */
        private RealmResults<SheekInfoRealm> realmResults;
        private final Context context;

        SheeksRecyclerViewAdapter(Context context, RealmResults<SheekInfoRealm> realmResults) {
            // Passing true turns on the base adapter's automatic updates for the results given
            // here.
            super(realmResults, true);
            this.context = context;
            this.realmResults = realmResults;
        }

        /**
         * refresh list data
         *
         * @param realmResults
         */
        void swap(RealmResults<SheekInfoRealm> realmResults) {
            // Replaces the results and forces a full rebind of every visible row.
            this.realmResults = null;
            this.realmResults = realmResults;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return realmResults.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sheeks_list, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // A position past the end of the current results gets no data; swap is called with the
            // same results to refresh the list.
            if (position < realmResults.size()) {
                final SheekInfoRealm sheekInfoRealm = realmResults.get(position);

                viewHolder.name.setText(sheekInfoRealm.getName());
                viewHolder.number.setText(String.valueOf(sheekInfoRealm.getLectnumbers()));

                // The position is stored as a tag because the click handlers below read it back to
                // find this row's sheek.
                viewHolder.itemView.setTag(position);

                if (isFavAdded(sheekInfoRealm.getID())) {
                    viewHolder.fav.setImageResource(R.mipmap.ic_interset);
                } else {
                    viewHolder.fav.setImageResource(R.mipmap.ic_non_interstet);
                }
                viewHolder.fav.setTag(position);


                viewHolder.fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SheekIsFavInfoRealm favInfoRealm = new SheekIsFavInfoRealm();

                        int pos = (int) view.getTag();
                        SheekInfoRealm infoRealm = realmResults.get(pos);
                        if (!isFavAdded(infoRealm.getID())) {
                            // The new favourite's ID is the largest fav_id plus one, so existing
                            // IDs 0 and 3 give 4; with no favourites max returns null, intValue
                            // throws NullPointerException, and the ID stays 0.
                            int maxID = 0;
                            try {
                                Number max = realmUser.where(SheekIsFavInfoRealm.class).max("fav_id");
                                maxID = max.intValue() + 1;
                            }
                            catch (ArrayIndexOutOfBoundsException  | NullPointerException n){
                            }
                            favInfoRealm.setFavID(maxID);
                            favInfoRealm.setSheekID(infoRealm.getID());

                            // Realm writes must happen inside a transaction.
                            realmUser.beginTransaction();
                            realmUser.copyToRealmOrUpdate(favInfoRealm);
                            realmUser.commitTransaction();
                            // A full refresh makes isFavAdded rerun, so this row's icon switches
                            // to the favourite image.
                            recyclerViewAdapter.notifyDataSetChanged();
                            Utilites.sendEvent("fav", "click", infoRealm.getName());
                        } else {
                            // Deletes every favourite row for this sheek, including any
                            // duplicates, in one transaction.
                            RealmResults<SheekIsFavInfoRealm> filtered = realmUser.where(SheekIsFavInfoRealm.class).
                                    equalTo("sheek_id", infoRealm.getID()).findAll();
                            realmUser.beginTransaction();
                            for (SheekIsFavInfoRealm realmInfo : filtered) {
                                realmInfo.deleteFromRealm();
                            }
                            realmUser.commitTransaction();
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }

                });
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (int) viewHolder.itemView.getTag();
                        SheekInfoRealm infoRealm = realmResults.get(pos);

                        // Opens this sheek's lectures through the host activity, passing its ID
                        // and name.
                        communicatorMainActivity.getLectures(infoRealm.getID(), 0, "all", infoRealm.getName());
                        Utilites.sendEvent("selected", "click", infoRealm.getName());

                    }
                });

            } else {
                swap(realmResults);
            }
        }

        /**
         * Caches the name, number and favourite views of one item_sheeks_list row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public TextView number;
            public ImageView fav;

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                number = (TextView) itemView.findViewById(R.id.number);
                fav = (ImageView) itemView.findViewById(R.id.fav);

            }
        }
    }
}
