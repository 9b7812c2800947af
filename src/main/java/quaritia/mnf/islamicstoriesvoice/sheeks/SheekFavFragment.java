/*
 * Fragment listing the favourite sheeks: SheekIsFavInfoRealm rows come from the user Realm, and
 * each row's sheek id is looked up in the app Realm for the name and lecture count. Both Realms
 * are opened in onCreate and closed in onDestroy; the adapter's binds and click handlers use them
 * in between. Tapping a row asks the host through CommunicatorMainActivity to open that sheek's
 * lectures. Tapping the heart deletes the favourite and requeries through getSheekData, which also
 * switches between the list and the empty message. The first visible position is saved on destroy
 * and restored on the next view creation.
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

public class SheekFavFragment extends Fragment {
    private RecyclerView realmRecyclerView;
    private SheeksRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Set in onAttach and set again from getActivity in onCreateView.
     */
    private Activity activity;
    private Realm realmUser;
    private Realm realmApp;
    /**
     * Unsorted live query result; the adapter keeps its own copy sorted by fav_id.
     */
    private RealmResults<SheekIsFavInfoRealm> sheekIsFavInfoRealms;
    private TextView emptyView;
    /**
     * Cast from the host in onAttach, which throws ClassCastException if the host does not
     * implement it; cleared in onDetach.
     */
    private CommunicatorMainActivity communicatorMainActivity;

    public static SheekFavFragment newInstance() {
        return new SheekFavFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a MainActivity host gets its title, entry 2 of its titleArray.
        if (activity != null && activity instanceof MainActivity) {
            activity.setTitle(((MainActivity) activity).titleArray[2]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The analytics tracker is configured on every creation: 300 second session timeout,
        // screen name set to the class's simple name.
        Tracker tracker = MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER);
        tracker.setSessionTimeout(300L);
        tracker.enableAutoActivityTracking(true);
        tracker.setScreenName(getClass().getSimpleName());
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableExceptionReporting(true);

        super.onCreate(savedInstanceState);
        // Opened here because onCreateView and the adapter query both Realms; they stay open until
        // onDestroy.
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_sheek, container, false);

        realmRecyclerView = (RecyclerView) view.findViewById(R.id.realm_recycler_view);
        // The divider is dividorrtl when getIsRTL is false and dividor when it is true.
        if (!MyApplication.getInstance().getIsRTL()) {
            realmRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(activity)
                    .drawable(R.drawable.dividorrtl).build());
        } else {
            realmRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(activity)
                    .drawable(R.drawable.dividor).build());
        }
        emptyView = (TextView) view.findViewById(R.id.empty_view);

        // Must run before the adapter is built, because it fills sheekIsFavInfoRealms. With no
        // adapter yet it only sets the visibility of the list and the empty view.
        getSheekData();

        recyclerViewAdapter = new SheeksRecyclerViewAdapter(activity, sheekIsFavInfoRealms);
        realmRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        realmRecyclerView.setAdapter(recyclerViewAdapter);
        // Scrolls only for a saved position from 1 up to the item count. For example, a saved 12
        // with 10 favourites is ignored and a saved 5 scrolls; 0 needs no scroll.
        int scrollPositione = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsInt("last_scrollPostion", 0);
        if (scrollPositione > 0 && scrollPositione <= realmRecyclerView.getAdapter().getItemCount()) {
            realmRecyclerView.scrollToPosition(scrollPositione);
        }

        return view;
    }


    /**
     * Requeries every favourite, hands the result to the adapter when one exists, and shows the
     * list or emptyView depending on whether any row is left. It needs realmRecyclerView and
     * emptyView from onCreateView.
     */
    private void getSheekData() {
        sheekIsFavInfoRealms = realmUser.where(SheekIsFavInfoRealm.class).findAll();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.swap(sheekIsFavInfoRealms);
            realmRecyclerView.invalidate();
        }
        if (sheekIsFavInfoRealms.isEmpty()) {
            realmRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            realmRecyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.communicatorMainActivity = (CommunicatorMainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.communicatorMainActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (realmRecyclerView != null) {
                // The cast relies on the LinearLayoutManager set in onCreateView. The first
                // visible position is stored under last_scrollPostion for the next onCreateView.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) realmRecyclerView.getLayoutManager();
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsInt("last_scrollPostion", firstVisibleItem);
                // Removing the adapter first stops further binds, which query realmApp, before the
                // Realms are closed below.
                realmRecyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes each Realm opened in onCreate, and only if it is still open.
        if (realmUser != null && !realmUser.isClosed())
            realmUser.close();
        if (realmApp != null && !realmApp.isClosed())
            realmApp.close();
    }

    /**
     * The base class gets the unsorted results with auto-update on. getItemCount and
     * onBindViewHolder read the separate realmResults field instead, sorted with the highest
     * fav_id first.
     */
    public class SheeksRecyclerViewAdapter extends RealmRecyclerViewAdapter<SheekIsFavInfoRealm, SheeksRecyclerViewAdapter.ViewHolder> {
        RealmResults<SheekIsFavInfoRealm> realmResults;
        Context context;

        SheeksRecyclerViewAdapter(Context context, RealmResults<SheekIsFavInfoRealm> realmResults) {
            super(realmResults, true);
            // sort returns a new ordered result; for example fav_ids 3, 7, 5 are shown as 7, 5, 3.
            this.realmResults = realmResults.sort("fav_id", Sort.DESCENDING);
            this.context = context;
        }

        /**
         * Swaps in a freshly sorted list and redraws every row. It is called from getSheekData
         * after a delete and from a posted runnable when a bind finds a position past the end.
         */
        void swap(RealmResults<SheekIsFavInfoRealm> newRealmResults) {
            this.realmResults = null;
            this.realmResults = newRealmResults.sort("fav_id", Sort.DESCENDING);
            notifyDataSetChanged();
        }


        @Override
        public SheeksRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sheeks_list, parent, false);
            return new SheeksRecyclerViewAdapter.ViewHolder(v);
        }


        @Override
        public int getItemCount() {
            // Counts the sorted copy, so it must stay in step with the rows being bound.
            return realmResults.size();
        }

        @Override
        public void onBindViewHolder(final SheeksRecyclerViewAdapter.ViewHolder holder, int position) {
            // A position past the end means rows were deleted since layout. The results are
            // swapped again to refresh the list, once this layout is over.
            if (position < realmResults.size()) {
                final SheekIsFavInfoRealm sheekIsFavInfoRealm = realmResults.get(position);
                // The sheek is looked up again on every bind. Null means the app Realm has no
                // sheek with that id, and the else branch shows a placeholder.
                SheekInfoRealm sheek = realmApp.where(SheekInfoRealm.class).equalTo("id", sheekIsFavInfoRealm.getSheekID()).findFirst();
                if (sheek != null) {
                    holder.name.setText(sheek.getName());
                    holder.number.setText(String.valueOf(sheek.getLectnumbers()));
                    // The position is kept as a tag, so the row click uses the position this
                    // holder was last bound to.
                    holder.itemView.setTag(position);
                    holder.fav.setImageResource(R.mipmap.ic_interset);
                    // The fav_id is kept on the heart, so the click deletes by id rather than by
                    // position; every row with that fav_id is removed in one transaction.
                    holder.fav.setTag(sheekIsFavInfoRealm.getFavID());
                    holder.fav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RealmResults<SheekIsFavInfoRealm> sheeksFav = realmUser.where(SheekIsFavInfoRealm.class).equalTo("fav_id", (Integer) view.getTag()).findAll();
                            realmUser.beginTransaction();
                            for (SheekIsFavInfoRealm sheekIsFavInfoRealm : sheeksFav) {
                                sheekIsFavInfoRealm.deleteFromRealm();
                            }
                            realmUser.commitTransaction();
                            // Requeried so the empty message shows once the last one is gone.
                            getSheekData();
                        }
                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the tagged position from the sorted list and looks the sheek
                            // up again at click time.
                            SheekIsFavInfoRealm clickedFav = realmResults.get((Integer) holder.itemView.getTag());
                            SheekInfoRealm clickedSheekItem = realmApp.where(SheekInfoRealm.class).equalTo("id",
                                    clickedFav.getSheekID()).findFirst();
                            // Passes the sheek id, 0, the label fav and the name to the host, then
                            // sends a selected/click analytics event with the name.
                            communicatorMainActivity.getLectures(clickedSheekItem.getID(), 0,
                                    "fav", clickedSheekItem.getName());
                            Utilites.sendEvent("selected", "click", clickedSheekItem.getName());
                        }
                    });
                } else {
                    try {
                        // When no sheek is found the row shows placeholder text and a count of 0.
                        // The heart stays active, so such a favourite can still be removed.
                        holder.name.setText("غير متوفر");
                        holder.number.setText("0");
                        // A recycled row must not keep another sheek's click.
                        holder.itemView.setOnClickListener(null);
                        holder.fav.setTag(sheekIsFavInfoRealm.getFavID());
                        holder.fav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RealmResults<SheekIsFavInfoRealm> sheeksFav = realmUser.where(SheekIsFavInfoRealm.class).equalTo("fav_id", (Integer) view.getTag()).findAll();
                                realmUser.beginTransaction();
                                for (SheekIsFavInfoRealm sheekIsFavInfoRealm : sheeksFav) {
                                    sheekIsFavInfoRealm.deleteFromRealm();
                                }
                                realmUser.commitTransaction();
                                getSheekData();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                realmRecyclerView.post(() -> swap(realmResults));
            }
        }

        /**
         * Holds the name, count and heart views of one item_sheeks_list row, looked up once when
         * the row is inflated.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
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
