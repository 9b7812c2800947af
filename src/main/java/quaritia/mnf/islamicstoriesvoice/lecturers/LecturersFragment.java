/*
 * Shows a list of lectures from the app Realm, either those of one sheek under a given parent or
 * the results of a text search, with a header row above them. getCoursesData builds an async
 * query, through search() for text and new-course modes, and registers the fragment as that
 * query's change listener. onChange then hands the loaded results to LecturesRecyclerViewAdapter.
 * The adapter binds file rows with play, favourite, share and download controls, and folder rows
 * that open a nested list. Favourites and download flags live in a separate user Realm; both
 * Realms are opened in onCreate and closed in onDestroy. Row clicks go to the host through
 * CommunicatorMainActivity, while bus events, the visibility hint and doSearch rebind rows or
 * re-run the query.
 */
package quaritia.mnf.islamicstoriesvoice.lecturers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import org.greenrobot.eventbus.Subscribe;

import quaritia.mnf.islamicstoriesvoice.CommunicatorMainActivity;
import quaritia.mnf.islamicstoriesvoice.MainActivity;
import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadInfo;
import quaritia.mnf.islamicstoriesvoice.player.PlayerConstants;
import quaritia.mnf.islamicstoriesvoice.realm.GroupInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.utiltes.BusProvider;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;
import quaritia.mnf.islamicstoriesvoice.utiltes.ViewTargets;

public class LecturersFragment extends Fragment implements RealmChangeListener {
    /**
     * Argument bundle keys, read back in onCreate.
     */
    private static final String SHEEK_ID = "SHEEK_ID";
    private static final String SCREEN_TYPE2 = "allFav";
    private static final String SEARCH_TEXT = "SEARCH_TEXT";
    private static final String TITLE_TEXT = "TITLE_TEXT";
    private static final String PARENT_ID = "PARENT_ID";
    /**
     * A positive value restricts the list to one sheek and parent. Zero or negative means search
     * mode, and only a negative value shows the sheek name on each row and the search-style
     * header.
     */
    private int MSHEEK_ID;
    /**
     * Parent lecture id used for folder navigation; the header is named after the sheek only while
     * this is below 1.
     */
    private int MPARENT_ID = 0;
    private String MSCREEN_TYPE2;
    private String MTITLE_TEXT;
    private Activity activity;
    private String searchText;
    /**
     * True means plain substring matching on the title; false means each space-separated word must
     * appear as a whole word.
     */
    private boolean isPartialSearch = false;
    private FloatingActionButton btn_fab;
    /**
     * Result count written into the new-courses header. While it is 0, the header is rewritten on
     * every bind; once set, the text stays fixed.
     */
    private int headCounter = 0;
    /**
     * Results of the current query, replaced on each getCoursesData call. The adapter only sees a
     * new set when onChange fires.
     */
    private RealmResults<LecturesInfoRealm> lecturesInfoRealms;
    private LecturesRecyclerViewAdapter recyclerViewAdapter;
    /**
     * User Realm holding playlist entries, favourite groups and downloaded flags.
     */
    private Realm realmUser;
    /**
     * Catalogue Realm holding lectures and sheeks.
     */
    private Realm realmApp;
    private RecyclerView realmRecyclerView;
    private CommunicatorMainActivity communicatorMainActivity;
    /**
     * Lecture ids strictly above this value count as new courses in every "new" query.
     */
    private static int newCoursesCount = 1142987;

    public LecturersFragment() {
    }

    /**
     * screenType containing "new" limits results to ids above newCoursesCount; searchText and
     * titleText may be null. Note that parentId and searchText are stored in a different order
     * than they are listed.
     */
    public static LecturersFragment newInstance(String screenType, int sheekId, int parentId, String searchText, String titleText) {
        LecturersFragment fragment = new LecturersFragment();
        Bundle args = new Bundle();
        args.putString(SCREEN_TYPE2, screenType);
        args.putInt(SHEEK_ID, sheekId);
        args.putString(SEARCH_TEXT, searchText);
        args.putString(TITLE_TEXT, titleText);
        args.putInt(PARENT_ID, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Rebinds rows each time the fragment becomes visible, so icons changed elsewhere are
        // redrawn.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateViews();
        }
    }

    /**
     * Rebinds every row so the play highlight, favourite and download icons match current state.
     * Both fields are set only in onCreateView, so before the view exists this does nothing.
     */
    public void updateViews() {
        if (this.recyclerViewAdapter != null) {
            this.realmRecyclerView.invalidate();
            this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read once here. Both Realm instances stay open for the fragment's lifetime
        // and are released in onDestroy.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            MSCREEN_TYPE2 = getArguments().getString(SCREEN_TYPE2);
            MSHEEK_ID = getArguments().getInt(SHEEK_ID);
            MPARENT_ID = getArguments().getInt(PARENT_ID);
            MTITLE_TEXT = getArguments().getString(TITLE_TEXT);
            searchText = getArguments().getString(SEARCH_TEXT);
        }
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_lecturers, container, false);
        // The saved search mode is reread every time the view is created, replacing any value set
        // earlier through isPartialSearch(boolean).
        isPartialSearch = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("isPartialSearch", false);
        // This must run before the adapter is built, because the adapter is constructed around
        // lecturesInfoRealms.
        getCoursesData(searchText, MPARENT_ID);
        realmRecyclerView = (RecyclerView) rootView.findViewById(R.id.realm_recycler_view);
        realmRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(activity)
                        .drawable(R.drawable.dividorfull)
                        .build());
        recyclerViewAdapter = new LecturesRecyclerViewAdapter(activity, lecturesInfoRealms);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        realmRecyclerView.setLayoutManager(mLayoutManager);
        realmRecyclerView.setAdapter(recyclerViewAdapter);
        // Hides the scroll-to-top button once the last row is on screen. Example: 40 rows with the
        // first visible at 32 and 8 visible gives 40 >= 40, so the button is hidden; with the
        // first visible at 20 the sum is 28, so it is shown.
        realmRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
                    btn_fab.setVisibility(View.GONE);
                else
                    btn_fab.setVisibility(View.VISIBLE);
            }
        });
        // Assigned after the scroll listener is registered; the listener only reads it when a
        // scroll actually happens.
        btn_fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        btn_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the header row.
                realmRecyclerView.smoothScrollToPosition(0);
            }
        });
        // Only search-mode screens, those with no positive sheek id, offer the search tutorial.
        if (MSHEEK_ID <= 0) {
            showSearchTutorial();
        }
        return rootView;
    }

    /**
     * Picks the query for the current mode. With text and a sheek, the title must contain the text
     * within that sheek and parent. With "title&name" and no sheek, the lecture is limited to
     * sheeks whose name contains the part after '&'. Otherwise search() handles it. If the text
     * does not split into exactly two parts, for example "abc&" yields only one,
     * lecturesInfoRealms keeps its previous query; a fresh screen searches the title part alone.
     */
    private void getCoursesData(String strText, int parentId) {
        if (strText != null && !strText.isEmpty()) {
            // A positive sheek id takes priority. The text is matched as a plain substring within
            // that sheek and parent, ignoring isPartialSearch and any '&'.
            if (MSHEEK_ID > 0) {
                lecturesInfoRealms = realmApp.where(LecturesInfoRealm.class).equalTo("sheek_id", MSHEEK_ID).equalTo("parent", parentId).contains("title", strText).findAllAsync();
            } else if (strText.contains("&")) {
                // Example: "sabr&ali" gives parts "sabr" and "ali"; the second part selects sheeks
                // by name.
                String[] parts = strText.split("&");
                if (parts.length == 2) {
                    // Synchronous findAll, because the ids are needed right away to build the
                    // lecture query.
                    RealmResults<SheekInfoRealm> sheekInfoRealmRealmResults = realmApp.where(SheekInfoRealm.class).contains("name", parts[1]).findAll();
                    // Matching sheek ids are collected into an array for Realm's in() condition.
                    Integer[] sheekID = new Integer[sheekInfoRealmRealmResults.size()];
                    for (int i = 0; i < sheekInfoRealmRealmResults.size(); i++) {
                        sheekID[i] = sheekInfoRealmRealmResults.get(i).getID();
                    }
                    // Both branches pass the full text including '&'. search() cuts it down to the
                    // title part and, when the id array is empty, builds a query that matches
                    // nothing.
                    if (sheekID.length > 0) {
                        if (MSCREEN_TYPE2.contains("new"))
                            lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, sheekID, true);
                        else
                            lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, sheekID, false);

                    } else {
                        if (MSCREEN_TYPE2.contains("new"))
                            lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, new Integer[]{}, true);
                        else
                            lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, new Integer[]{}, false);

                    }
                } else if (lecturesInfoRealms == null) {
                    // parts can be empty when the text is only ampersands: "&&" splits to zero
                    // parts, so the empty title makes search() return all lectures, or all new
                    // ones.
                    lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, parts.length > 0 ? parts[0] : "", "title", isPartialSearch, new Integer[]{}, MSCREEN_TYPE2.contains("new"));
                }
            } else {
                // No '&' and no sheek: a plain title search.
                if (MSCREEN_TYPE2.contains("new"))
                    lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, new Integer[]{}, true);
                else
                    lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, new Integer[]{}, false);
            }
        } else {
            // Empty text: with a sheek, this lists that folder level; otherwise search() with
            // empty text returns every lecture, or every new one.
            if (MSHEEK_ID > 0) {
                lecturesInfoRealms = realmApp.where(LecturesInfoRealm.class).equalTo("sheek_id", MSHEEK_ID).equalTo("parent", parentId).findAllAsync();
            } else {
                if (MSCREEN_TYPE2.contains("new"))
                    lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, new Integer[]{}, true);
                else
                    lecturesInfoRealms = search(realmApp, LecturesInfoRealm.class, strText, "title", isPartialSearch, new Integer[]{}, false);

            }
        }
        // Removing the listener first stops it from being registered twice when the previous
        // results object is kept and reused.
        lecturesInfoRealms.removeChangeListener(this);
        lecturesInfoRealms.addChangeListener(this);
    }

    /**
     * Builds an async query on field for text. A non-empty sheekId adds an in("sheek_id", ...)
     * limit, and isNewQuery adds id > newCoursesCount. The results start unloaded and notify their
     * listeners once filled.
     */
    public <T extends RealmObject> RealmResults<T> search(Realm realm, Class<T> clazz, String text, String field, boolean isPartialQuery, Integer[] sheekId, boolean isNewQuery) {
        // Null or empty text returns every row, or only new ones; sheekId is ignored on this path.
        if (TextUtils.isEmpty(text))
            if (isNewQuery)
                return realm.where(clazz).greaterThan("id", newCoursesCount).findAllAsync();
            else
                return realm.where(clazz).findAllAsync();
        // Every '#' is removed, not just the leading one: "#a#b" becomes "ab". The prefix also
        // forces substring matching.
        if (text.startsWith("#")) {
            text = text.replace("#", "");
            isPartialQuery = true;
        }

        // "title&sheek" form: with no matching sheek ids the query matches nothing (sheek_id -1)
        final boolean hasAmpersand = text.contains("&");

        // Keeps only the title part: "sabr&ali" becomes "sabr". Sheek filtering arrives through
        // sheekId instead.
        if (text.contains("&")) {
            text = text.split("&")[0];
        }

        RealmQuery<T> query;

        // Substring mode uses a single contains on field, plus whichever id and sheek limits
        // apply.
        if (isPartialQuery) {
            if (isNewQuery && sheekId.length > 0)
                query = realm.where(clazz).contains(field, text).greaterThan("id", newCoursesCount).in("sheek_id", sheekId);
            else if (isNewQuery)
                if (hasAmpersand)
                    query = realm.where(clazz).equalTo("sheek_id", -1);
                else
                    query = realm.where(clazz).contains(field, text).greaterThan("id", newCoursesCount);
            else
                if (sheekId.length > 0)
                    query = realm.where(clazz).contains(field, text).in("sheek_id", sheekId);
                else
                if (hasAmpersand)
                    query = realm.where(clazz).equalTo("sheek_id", -1);
                else
                    query = realm.where(clazz).contains(field, text);
        } else {
            // Whole-word mode gives each space-separated word its own OR group, and the groups are
            // joined by AND, so every word must occur. Example: "good patience" requires both
            // "good" and "patience", each at the start, at the end, or next to a space.
            final String[] words = text.split(" ");
            if (isNewQuery && sheekId.length > 0) {
                query = realm.where(clazz);
                for (String word : words) {
                    // A title that equals the word matches through beginsWith; "x word y" matches
                    // through the space-prefixed contains.
                    query = query.beginGroup().beginsWith(field, word)
                            .or().contains(field, " " + word)
                            .or().contains(field, word + " ")
                            .or().endsWith(field, word)
                            .endGroup();
                }
                // The id and sheek limits are appended after the word groups and combine with them
                // by AND.
                query.greaterThan("id", newCoursesCount).in("sheek_id", sheekId);
            } else if (isNewQuery)
                if (hasAmpersand)
                    query = realm.where(clazz).equalTo("sheek_id", -1);
                else {
                    query = realm.where(clazz);
                    for (String word : words) {
                        query = query.beginGroup().beginsWith(field, word)
                                .or().contains(field, " " + word)
                                .or().contains(field, word + " ")
                                .or().endsWith(field, word)
                                .endGroup();
                    }
                    query.greaterThan("id", newCoursesCount);
                }
            else
            if (sheekId.length > 0) {
                query = realm.where(clazz);
                for (String word : words) {
                    query = query.beginGroup().beginsWith(field, word)
                            .or().contains(field, " " + word)
                            .or().contains(field, word + " ")
                            .or().endsWith(field, word)
                            .endGroup();
                }
                query.in("sheek_id", sheekId);
            } else if (hasAmpersand)
                query = realm.where(clazz).equalTo("sheek_id", -1);
            else {
                query = realm.where(clazz);
                for (String word : words) {
                    query = query.beginGroup().beginsWith(field, word)
                            .or().contains(field, " " + word)
                            .or().contains(field, word + " ")
                            .or().endsWith(field, word)
                            .endGroup();
                }
            }
        }
        // Every branch ends in an async query, so callers receive results that fill in later.
        return query.findAllAsync();
    }

    @Override
    public void onChange(Object element) {
        // Runs when async results load or change. It swaps in the fragment's current
        // lecturesInfoRealms, which may be a newer query than the one that fired. The adapter is
        // null until onCreateView runs, so that case is skipped.
        if (recyclerViewAdapter != null && lecturesInfoRealms != null) {
            recyclerViewAdapter.swap(lecturesInfoRealms);
        }
    }

    /**
     * Shows a one-time hint pointing at the toolbar's navigation button. Only the hint's own
     * button clears the preference; dismissing it by touching outside leaves the flag set, so the
     * hint returns the next time the view is created.
     */
    private void showSearchTutorial() {
        if (MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("showcaseViewSearch", true)) {
            try {
                final ShowcaseView sv;
                // The cast requires a MainActivity host. Any failure here or below is printed, and
                // the hint is skipped.
                Point p = ViewTargets.navigationButtonViewTarget(((MainActivity) activity).toolbar).getPoint();
                // Mirrors the x coordinate across the screen: with a width of 1080 and p.x at 60,
                // the target becomes 1020.
                p.x = getScreenWidthSize() - p.x;
                // Fixed-point target; p is effectively final, so the anonymous class can capture
                // it.
                Target target = new Target() {
                    @Override
                    public Point getPoint() {
                        return p;
                    }
                };
                sv = new ShowcaseView.Builder(activity).withMaterialShowcase().setTarget(target).setStyle(R.style.CustomShowcaseTheme2).setContentText(getString(R.string.searchclicks)).hideOnTouchOutside().build();
                sv.show();
                sv.overrideButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("showcaseViewSearch", false);
                        sv.hide();
                    }

                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Width of the default display in pixels, used to mirror the tutorial target.
     */
    private int getScreenWidthSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        return screenWidth;
    }

    /**
     * Shows a header at position 0 followed by one row per result, so adapter position i maps to
     * result i - 1. It counts and binds from its own realmResults reference, which swap()
     * replaces.
     */
    public class LecturesRecyclerViewAdapter extends RealmRecyclerViewAdapter<LecturesInfoRealm, LecturesRecyclerViewAdapter.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM_FILES = 1;
        private static final int TYPE_ITEM_FOLDERS = 2;
        Context context;
        RealmResults<LecturesInfoRealm> realmResults;
        /**
         * Shared header text view. It is set by whichever holder inflates a header, and
         * onBindViewHolder writes to it directly rather than through the holder.
         */
        private TextView headerName;

        LecturesRecyclerViewAdapter(Context context, RealmResults<LecturesInfoRealm> realmResult) {
            super(realmResult, true);
            this.context = context;
            this.realmResults = realmResult;
        }

        /**
         * Replaces the results and redraws every row; a null argument leaves the adapter with no
         * results and skips notifying.
         */
        void swap(RealmResults<LecturesInfoRealm> realmResult) {
            this.realmResults = null;
            this.realmResults = realmResult;
            if (this.realmResults != null) {
                this.notifyDataSetChanged();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is stored in the view's tag so the ViewHolder constructor can tell
            // which child views to look up.
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lectures_head, parent, false);
                v.setTag(viewType);
                return new ViewHolder(v);
            } else if (viewType == TYPE_ITEM_FILES) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lectures_files_list, parent, false);
                v.setTag(viewType);
                return new ViewHolder(v);
            } else if (viewType == TYPE_ITEM_FOLDERS) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lectures_folders_list, parent, false);
                v.setTag(viewType);
                return new ViewHolder(v);
            }
            // Unreached for the three types getItemViewType returns.
            return null;
        }

        @Override
        public int getItemCount() {
            // With no results yet, this asks the fragment to build its query and reports zero
            // rows, not even the header. Otherwise the +1 accounts for the header.
            if (realmResults == null) {
                getCoursesData(searchText, MPARENT_ID);
                return 0;
            } else
                return realmResults.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Lectures whose url is exactly "#" are folders that open child lectures; any other
            // url is a playable file. getUrl() must be non-null for this equals call.
            if (isPositionHeader(position))
                return TYPE_HEADER;
            else if (realmResults.get(position - 1).getUrl().equals("#"))
                return TYPE_ITEM_FOLDERS;
            else
                return TYPE_ITEM_FILES;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            // Shifts past the header: adapter position 1 binds result 0, and the header itself
            // gives -1.
            int position = i - 1;
            if (position < realmResults.size()) {
                if (holder.Holderid == TYPE_ITEM_FILES || holder.Holderid == TYPE_ITEM_FOLDERS) {
                    final LecturesInfoRealm lecturesInfoRealm = realmResults.get(position);
                    // Looked up on every bind; used for the sheek label, the on-disk file check
                    // and sharing. It may be null.
                    final SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();
                    holder.name.setText(lecturesInfoRealm.getTitle());

                    // The sheek name appears only in negative-id search mode, where rows can come
                    // from different sheeks.
                    if (MSHEEK_ID < 0) {
                        if (sheekInfoRealm != null) {
                            holder.sheek.setText(sheekInfoRealm.getName());
                            holder.sheek.setVisibility(View.VISIBLE);
                        } else {
                            holder.sheek.setVisibility(View.GONE);
                        }
                    } else {
                        holder.sheek.setVisibility(View.GONE);
                    }
                    if (holder.Holderid == TYPE_ITEM_FILES) {
                        if (holder.playonoff != null) {
                            // The playing lecture gets the play icon and highlight colour, and
                            // every other row is reset. The reset matters because holders are
                            // recycled.
                            if (lecturesInfoRealm.getID() == PlayerConstants.CURRENT_COURSE_ID) {
                                holder.playonoff.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.soundfileplay));
                                holder.name.setTextColor(Color.parseColor("#ff4081"));

                            } else {

                                holder.playonoff.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.soundfile));
                                holder.name.setTextColor(Color.parseColor("#212121"));
                            }
                        }
                        if (holder.fav != null) {
                            // Favourite state is queried from the user Realm on every bind.
                            if (isFavAdded(lecturesInfoRealm.getID())) {
                                holder.fav.setImageResource(R.mipmap.ic_interset);
                            } else {
                                holder.fav.setImageResource(R.mipmap.ic_non_interstet);
                            }
                            // The tag is the adapter position, including the header offset, which
                            // favortie later passes to notifyItemChanged.
                            holder.fav.setTag(i);
                            holder.fav.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LecturersFragment.this.favortie(v, lecturesInfoRealm);
                                }
                            });
                        }

                        if (holder.share != null) {
                            holder.share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utilites.ShareLecture(getActivity(), lecturesInfoRealm, sheekInfoRealm);
                                }
                            });
                        }

                        if (holder.download != null) {
                            holder.download.setTag(i);
                            holder.download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DownloadInfo.DownloadMediaPlayerActivity2(activity, v, context, lecturesInfoRealm, realmUser, realmApp);
                                }
                            });
                            // Clears progress state left over from the holder's previous row; an
                            // active download re-shows it below.
                            if (holder.progressBar != null) {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.progressBar.setProgress(0);
                                holder.progressBar.setTag(i);
                            }

                            if (isDownloaded(lecturesInfoRealm.getID())) {
                                holder.download.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_gray));
                            } else if (sheekInfoRealm != null && Utilites.CheckFileExist(lecturesInfoRealm.getUrl(), sheekInfoRealm.getName())) {
                                realmUser.beginTransaction();
                                IsDownloadedInfoRealm isDownloadedInfoRealm = new IsDownloadedInfoRealm();
                                isDownloadedInfoRealm.setDownloadedID(lecturesInfoRealm.getID());
                                isDownloadedInfoRealm.setLectureID(lecturesInfoRealm.getID());
                                realmUser.copyToRealmOrUpdate(isDownloadedInfoRealm);
                                realmUser.commitTransaction();
                                holder.download.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_gray));
                            } else {
                                holder.download.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
                            }
                        }

                        // A running download for this lecture is re-pointed at this row's button
                        // and progress bar, so its updates land on the holder now showing it. The
                        // progress bar's tag then holds the download id instead of the position.
                        if (DownloadInfo.hashMapDownloadInfo != null && DownloadInfo.hashMapDownloadInfo.containsKey(lecturesInfoRealm.getID())) {
                            DownloadInfo info = DownloadInfo.hashMapDownloadInfo.get(lecturesInfoRealm.getID());
                            info.btnSave = holder.download;
                            info.progressBar = holder.progressBar;
                            holder.download.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_stop));
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.progressBar.setTag(info.downlaod_id);
                        }
                    }
                    // The row tag is the result index, without the header offset, and is handed to
                    // the player as the starting item.
                    holder.itemView.setTag(position);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (lecturesInfoRealm.getUrl().equals("#")) {
                                // Opening a folder asks the host for lectures whose parent is this
                                // lecture's id. If the sheek row is missing, it falls back to the
                                // lecture's own sheek id.
                                int sheekId = (sheekInfoRealm != null) ? sheekInfoRealm.getID() : lecturesInfoRealm.getSheekID();
                                int parentID = lecturesInfoRealm.getID();
                                communicatorMainActivity.getLectures(sheekId, parentID, MSCREEN_TYPE2, lecturesInfoRealm.getTitle());
                            } else {
                                communicatorMainActivity.addPlayerFragment(realmResults, (int) v.getTag());
                            }
                        }
                    });


                } else if (holder.Holderid == TYPE_HEADER) {
                    // In search mode the header shows either a new-courses count or a fixed label.
                    if (MSHEEK_ID < 0) {
                        if (MSCREEN_TYPE2.contains("new")) {
                            // Example: 25 results set the text and headCounter to 25, and later
                            // binds keep that text. While the results are still empty, headCounter
                            // stays 0 and the text is rewritten on the next bind.
                            if (headCounter == 0) {
                                headerName.setText(getString(R.string.headtextnew) + " " + getString(R.string.countcourses) + ": " + realmResults.size());
                                headCounter = realmResults.size();
                            }
                        } else
                            headerName.setText(getString(R.string.headtext));
                    } else {
                        // The header binds at i = 0, so this reads the first lecture and names the
                        // header after its sheek at top level. Nested levels keep the title set
                        // when the holder was created.
                        if (i < realmResults.size()) {
                            LecturesInfoRealm lecturesInfoRealm = realmResults.get(i);
                            SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();
                            if (sheekInfoRealm != null) {
                                if (MPARENT_ID < 1)
                                    headerName.setText(sheekInfoRealm.getName());
                            } else
                                headerName.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // A position beyond the current results redraws every row through swap.
                this.swap(realmResults);
            }
        }

        /**
         * Caches child views by view type. Folder rows only have name and sheek, so the other
         * fields stay null and binding checks Holderid first.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name, sheek;
            public ImageView playonoff, fav, download, share;
            public ProgressBar progressBar;
            int Holderid;

            public ViewHolder(View itemView) {
                super(itemView);
                // The tag must already hold the view type, as onCreateViewHolder sets it before
                // construction.
                int viewType = (int) itemView.getTag();
                if (viewType == TYPE_ITEM_FILES) {
                    name = (TextView) itemView.findViewById(R.id.name);
                    sheek = (TextView) itemView.findViewById(R.id.sheek);
                    share = (ImageView) itemView.findViewById(R.id.share);
                    download = (ImageView) itemView.findViewById(R.id.download);
                    playonoff = (ImageView) itemView.findViewById(R.id.playonoff);
                    fav = (ImageView) itemView.findViewById(R.id.fav);
                    progressBar = (ProgressBar) itemView.findViewById(R.id.DownloadprogressBar);
                    Holderid = TYPE_ITEM_FILES;
                } else if (viewType == TYPE_ITEM_FOLDERS) {
                    name = (TextView) itemView.findViewById(R.id.name);
                    sheek = (TextView) itemView.findViewById(R.id.sheek);
                    Holderid = TYPE_ITEM_FOLDERS;
                } else if (viewType == TYPE_HEADER) {
                    // A header holder takes over the shared headerName field and starts it at the
                    // title passed to newInstance.
                    headerName = (TextView) itemView.findViewById(R.id.name);
                    headerName.setText(MTITLE_TEXT);
                    Holderid = TYPE_HEADER;
                }
            }
        }
    }

    /**
     * Re-runs the query with new text under the current parent, and the list updates once the new
     * results load through onChange. searchText is not updated, so getItemCount's fallback still
     * uses the original text.
     */
    public void doSearch(String strText) {
        getCoursesData(strText, MPARENT_ID);
    }

    /**
     * Takes effect on the next getCoursesData call; the current results stay unchanged.
     */
    public void isPartialSearch(boolean isPartialSearch) {
        this.isPartialSearch = isPartialSearch;
    }

    /**
     * A lecture counts as a favourite if it has a playlist entry in any group other than group 1.
     */
    private boolean isFavAdded(int lectureID) {
        RealmResults<PlayListInfoRealm> realmResults = realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", lectureID).notEqualTo("group_id", 1).findAll();
        return realmResults.size() > 0;
    }

    /**
     * A lecture counts as downloaded once an IsDownloadedInfoRealm row exists with its id.
     */
    private boolean isDownloaded(int lectureID) {
        RealmResults<IsDownloadedInfoRealm> realmResults = realmUser.where(IsDownloadedInfoRealm.class).equalTo("lecture_id", lectureID).findAll();
        return realmResults.size() > 0;
    }

    /**
     * Toggles a favourite. If the lecture is not one, a dialog lets the user pick a group (group 1
     * excluded) and a playlist entry is stored on confirm. Otherwise every playlist entry for the
     * lecture is deleted, group 1 included. The view's tag must hold the adapter position of the
     * row to refresh.
     */
    public void favortie(final View view, final LecturesInfoRealm lecturesInfoRealm) {
        if (!isFavAdded(lecturesInfoRealm.getID())) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.custom_select_group, null);
            // A one-element array, so the spinner callback can record the chosen group from inside
            // the anonymous class.
            final GroupInfoRealm[] group = new GroupInfoRealm[1];
            RealmResults<GroupInfoRealm> realmResults = realmUser.where(GroupInfoRealm.class).notEqualTo("group_id", 1).findAll();

            int selectedIndex = 0;
            // The last chosen spinner position, stored as a string; an empty value means none was
            // saved.
            String savedIndex = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("selectedFav", "");
            if (savedIndex.equals("")) {
                selectedIndex = 0;
            } else {
                selectedIndex = Integer.parseInt(savedIndex);
            }
            final FavSpinAdapter adapter = new FavSpinAdapter(activity, android.R.layout.simple_spinner_item, realmResults);
            final Spinner mySpinner = (Spinner) dialoglayout.findViewById(R.id.spinnerGetGroupsName);
            mySpinner.setAdapter(adapter);
            mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    group[0] = adapter.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            try {
                // Restores the last position if it is still in range: a saved 3 with only 2 groups
                // falls back to 0.
                if (selectedIndex < mySpinner.getCount()) {
                    mySpinner.setSelection(selectedIndex);
                } else {
                    mySpinner.setSelection(0);
                }
            } catch (IllegalStateException ex) {
                mySpinner.setSelection(0);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialoglayout);
            builder.setCancelable(false).setTitle("اختيار المجموعة").setMessage("الرجاء اختيار المجموعة من القائمة").setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Saves the chosen position for the next time the dialog opens.
                    MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("selectedFav", String.valueOf(mySpinner.getSelectedItemPosition()));
                    PlayListInfoRealm playListInfoRealm = new PlayListInfoRealm();
                    int i = 0;
                    try {
                        // The next id is the largest playlist_id plus one, or 0 when no entries
                        // exist: with ids up to 7, the new entry gets 8. If the lookup throws
                        // either caught exception, i stays 0.
                        Number currentIdNum = realmUser.where(PlayListInfoRealm.class).max("playlist_id");
                        int nextID;
                        if (currentIdNum == null) {
                            nextID = i;
                        } else {
                            nextID = currentIdNum.intValue() + 1;
                        }
                        i = nextID;
                    } catch (ArrayIndexOutOfBoundsException ea) {
                    } catch (NullPointerException es) {
                    }
                    playListInfoRealm.setPlayListID(i);
                    playListInfoRealm.setGroupID(group[0].getGroupID());
                    playListInfoRealm.setLectureID(lecturesInfoRealm.getID());
                    // The write runs inside an explicit transaction, as Realm requires for
                    // changes.
                    realmUser.beginTransaction();
                    realmUser.copyToRealmOrUpdate(playListInfoRealm);
                    realmUser.commitTransaction();
                    // Refreshes only this row, so its favourite icon updates.
                    recyclerViewAdapter.notifyItemChanged((int) view.getTag());
                    Utilites.sendEvent("fav", "click", lecturesInfoRealm.getTitle());

                }
            }).setNegativeButton("الغاء الامر", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            // Deletes all entries in one transaction, then redraws the row through its tagged
            // position.
            RealmResults<PlayListInfoRealm> playListInfoRealms = realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", lecturesInfoRealm.getID()).findAll();
            realmUser.beginTransaction();
            for (PlayListInfoRealm playListInfoRealm : playListInfoRealms) {
                playListInfoRealm.deleteFromRealm();

            }
            realmUser.commitTransaction();
            recyclerViewAdapter.notifyItemChanged((int) view.getTag());
        }
    }

    @Subscribe
    public void updateVeiwsEvent(BusProvider.UpdateFragmentViews event) {
        // Posted on the bus to refresh every row, for example after state changes elsewhere in the
        // app.
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events reach this fragment only between onStart and onStop.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view on every resume, when the tracker is available.
        Tracker mTracker = MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER);
        if (null != mTracker) {
            mTracker.setScreenName(getString(R.string.app_package) + ".MainActivity." + this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Only the search and new-courses screens set the activity title. MTITLE_TEXT must be
        // non-null here.
        if (MTITLE_TEXT.equals(getString(R.string.search)) || MTITLE_TEXT.equals(getString(R.string.newcourses))) {
            if (activity != null) {
                if (activity instanceof MainActivity) {
                    activity.setTitle(MTITLE_TEXT);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement CommunicatorMainActivity; the cast throws otherwise.
        if (context instanceof Activity) {
            activity = (Activity) context;
            communicatorMainActivity = (CommunicatorMainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        communicatorMainActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (realmRecyclerView != null) {
                // The adapter is detached before the Realms close, so the list stops reading
                // results from a Realm that is about to close.
                this.realmRecyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Closes the Realms only when both were opened, and each only if it is still open.
        if (realmApp != null && realmUser != null) {
            if (!realmUser.isClosed()) {
                realmUser.close();
            }
            if (!realmApp.isClosed()) {
                realmApp.close();
            }
        }
    }
}
