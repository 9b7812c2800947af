/*
 * Shows the user's playlist groups and their saved lectures as one flat RecyclerView of group
 * header rows and lecture rows. getFavData rebuilds a table of ListFavItemInfoRealm rows in the
 * user Realm from the groups and their playlist entries, on view creation and after each add,
 * delete or unfavourite. The inner adapter draws type 0 rows as group headers with rename, delete
 * and collapse controls, and type 1 rows as lectures joined against the app Realm. Both Realm
 * handles are opened in onCreate and closed in onDestroy, so binding and the dialogs only work
 * between those calls. Each group's collapse state is kept in shared preferences under the key
 * "<groupID>_group".
 */
package quaritia.mnf.islamicstoriesvoice.lecturers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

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
import quaritia.mnf.islamicstoriesvoice.realm.ListFavItemInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.utiltes.BusProvider;
import quaritia.mnf.islamicstoriesvoice.utiltes.ExpandableLayout;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

public class LecturersFavFragment extends Fragment {
    private LecturesRecyclerViewAdapter recyclerViewAdapter;
    private Activity activity;
    /**
     * realmUser holds the groups, playlist entries, downloaded flags and the flat list rows, and
     * this class writes to it; realmApp supplies the lecture and sheek catalogue, which this class
     * only reads.
     */
    private Realm realmUser, realmApp;
    /**
     * Set by casting the host in onAttach and cleared in onDetach; a lecture row click uses it to
     * open the player.
     */
    private CommunicatorMainActivity communicatorMainActivity;
    private RecyclerView realmRecyclerView;

    public LecturersFavFragment() {
    }

    public static LecturersFavFragment newInstance() {
        return new LecturersFavFragment();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateViews();
        }
    }

    /** Does nothing until onCreateView has built the list. */
    public void updateViews() {
        if (recyclerViewAdapter != null) {
            // notifyDataSetChanged rebinds every row, so the play icon and highlight, which
            // compare against PlayerConstants.CURRENT_COURSE_ID, and the download icons are worked
            // out again.
            realmRecyclerView.invalidate();
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened once per fragment instance and closed in onDestroy; Realm handles are confined to
        // the thread that opened them, so all queries here run on the main thread.
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get Activity
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_fav_lecturers, container, false /* attachToRoot */);
        Button add = rootView.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action 2 creates a new group; the view and header arguments are read only by the
                // rename path (action 1), so null is passed here.
                AddEditPlayList(null, null, 2);
            }
        });
        realmRecyclerView = rootView.findViewById(R.id.realm_recycler_view);
        // getFavData writes to the user Realm, so each time the view is created the flat list
        // table is rebuilt from scratch.
        recyclerViewAdapter = new LecturesRecyclerViewAdapter(activity, getFavData());
        realmRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        realmRecyclerView.setAdapter(recyclerViewAdapter);
        return rootView;
    }

    /**
     * Wipes every ListFavItemInfoRealm row, then for each group appends a type 0 header row
     * followed by one type 1 row per playlist entry of that group, sorted by lecture_id. Ids are
     * the current maximum plus one, so they rise in creation order. Example: group 0 holding
     * lectures 5 and 3, and an empty group 1, give id 0 header g0, id 1 lecture 3, id 2 lecture 5,
     * id 3 header g1.
     */
    private RealmResults<ListFavItemInfoRealm> getFavData() {
        List<GroupInfoRealm> Groups = realmUser.where(GroupInfoRealm.class).findAll();
        realmUser.beginTransaction();
        // Clearing the table first lets ids restart at 0 and drops rows of entries or groups
        // removed since the last rebuild.
        realmUser.where(ListFavItemInfoRealm.class).findAll().deleteAllFromRealm();
        realmUser.commitTransaction();
        for (GroupInfoRealm groupInfoRealm : Groups) {
            realmUser.beginTransaction();
            int headerId;
            try {
                // On an empty table Realm's max returns null, so intValue throws
                // NullPointerException and the catch starts the ids at 0.
                headerId = realmUser.where(ListFavItemInfoRealm.class).max("id").intValue() + 1;
            } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                headerId = 0;
            }
            ListFavItemInfoRealm headerRow = realmUser.createObject(ListFavItemInfoRealm.class, headerId);
            headerRow.setGroupID(groupInfoRealm.getGroupID());
            headerRow.setType(0);
            realmUser.copyToRealmOrUpdate(headerRow);
            realmUser.commitTransaction();
            // Entries are matched to their group by group_id and ordered by lecture id, not by the
            // order in which they were added.
            RealmResults<PlayListInfoRealm> realmResults = realmUser.where(PlayListInfoRealm.class).equalTo("group_id", groupInfoRealm.getGroupID()).findAll();
            realmResults = realmResults.sort("lecture_id", Sort.ASCENDING);
            for (PlayListInfoRealm playListInfoRealm : realmResults) {
                realmUser.beginTransaction();
                int entryId;
                try {
                    // Same max-plus-one rule as the header: for a header stored at id 4, the
                    // group's first entry gets 5.
                    entryId = realmUser.where(ListFavItemInfoRealm.class).max("id").intValue() + 1;
                } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                    entryId = 0;
                }
                ListFavItemInfoRealm entryRow = realmUser.createObject(ListFavItemInfoRealm.class, entryId);
                entryRow.setPlayListID(playListInfoRealm.getPlayListID());
                entryRow.setType(1);
                entryRow.setGroupID(groupInfoRealm.getGroupID());
                realmUser.copyToRealmOrUpdate(entryRow);
                realmUser.commitTransaction();
            }
        }
        // These are live results over the whole table; the adapter indexes them by position and
        // reads each row's type to pick the layout.
        RealmResults<ListFavItemInfoRealm> listFavItemInfoRealms = realmUser.where(ListFavItemInfoRealm.class).findAll();
        return listFavItemInfoRealms;
    }

    private boolean isDownloaded(int lectureID) {
        // Any IsDownloadedInfoRealm row with this lecture_id counts as downloaded; the adapter
        // adds such rows when it finds the file on disk.
        RealmResults<IsDownloadedInfoRealm> isDownloadedInfoRealmRealmResults = realmUser.where(IsDownloadedInfoRealm.class).equalTo("lecture_id", lectureID).findAll();
        return isDownloadedInfoRealmRealmResults.size() > 0;
    }

    private boolean isFavAdded(int lectureID) {
        // True when the lecture sits in any group's playlist, not only in the group of the row
        // being drawn.
        RealmResults<PlayListInfoRealm> playListInfoRealms = realmUser.where(PlayListInfoRealm.class).equalTo("lecture_id", lectureID).findAll();
        return playListInfoRealms.size() > 0;
    }

    /**
     * Removes one lecture from its group: the playlist entry, matched by playlist_id, and the flat
     * row, matched by id, are deleted in a single transaction, and the list is rebuilt only when
     * both deletes removed something. On any exception the list is rebuilt anyway.
     */
    public void unFavortie(ListFavItemInfoRealm listFavItemInfoRealm) {
        try {
            realmUser.beginTransaction();
            // The playlist id is read from the row before the second query deletes that same
            // managed row, which could not be read once deleted.
            boolean deletedPlayList = realmUser.where(PlayListInfoRealm.class).equalTo("playlist_id", listFavItemInfoRealm.getPlayListID()).findAll().deleteAllFromRealm();
            boolean deletedFavItem = realmUser.where(ListFavItemInfoRealm.class).equalTo("id", listFavItemInfoRealm.getID()).findAll().deleteAllFromRealm();
            realmUser.commitTransaction();
            if (deletedPlayList && deletedFavItem) {
                // The old results would be empty after getFavData deletes their rows, so the
                // adapter must be handed the new results.
                recyclerViewAdapter.swap(getFavData());
            }
        } catch (Exception e) {
            e.printStackTrace();
            recyclerViewAdapter.swap(getFavData());
        }
    }

    /**
     * Shows a name dialog. Action 1 renames the group of headerItem and refreshes the row whose
     * position is stored in v's tag; action 2 creates a new group and rebuilds the list; any other
     * action only shows the dialog. Empty input saves nothing, and the reserved name also checked
     * in the adapter is refused.
     */
    private void AddEditPlayList(View v, final ListFavItemInfoRealm headerItem, final int action) {
        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
        // No parent is given because the dialog takes ownership of this view through setView.
        View view = layoutInflaterAndroid.inflate(R.layout.custom_edit_group_name, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(view);
        String title = "اضافة مجموعة جديدة";
        // Only action 1 gets the rename title; every other action keeps the add title.
        if (action == 1) title = "تعديل اسم المجموعة";
        final EditText userInputDialogEditText = view.findViewById(R.id.edittext);
        dialog
                .setCancelable(false)
                .setTitle(title)
                .setMessage("الرجاء ادخال الاسم")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (userInputDialogEditText.getText().length() > 0) {
                            // The dialog still closes on this button, so a reserved name is
                            // dropped without any message.
                            if (userInputDialogEditText.getText().toString().equals("المفضلة"))
                                return;
                        }
                        if (action == 1) {
                            if (userInputDialogEditText.getText().length() > 0) {
                                realmUser.beginTransaction();
                                GroupInfoRealm groupInfoRealm = realmUser.where(GroupInfoRealm.class).equalTo("group_id", headerItem.getGroupID()).findFirst();
                                groupInfoRealm.setGroupName(userInputDialogEditText.getText().toString());
                                realmUser.commitTransaction();
                                // A rename changes only the group's name and no flat rows, so
                                // redrawing the single header at the position taken from the edit
                                // button's tag is enough.
                                recyclerViewAdapter.notifyItemChanged(((Integer) v.getTag()));
                            }
                        } else if (action == 2) {
                            if (userInputDialogEditText.getText().length() > 0) {
                                int ID;
                                try {
                                    // Read outside the transaction; for groups 0, 1 and 4 the new
                                    // group gets 5. With no groups at all, max is null and the new
                                    // group gets id 0, which the adapter treats as a protected
                                    // main group.
                                    ID = realmUser.where(GroupInfoRealm.class).max("group_id").intValue() + 1;
                                } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                                    ID = 0;
                                }
                                realmUser.beginTransaction();
                                GroupInfoRealm groupInfoRealm = realmUser.createObject(GroupInfoRealm.class, ID);
                                groupInfoRealm.setGroupName(userInputDialogEditText.getText().toString());
                                realmUser.commitTransaction();
                                // A new group needs a new header row, so the whole flat table is
                                // rebuilt rather than one item being notified.
                                recyclerViewAdapter.swap(getFavData());
                            }
                        }

                    }
                })
                .setNegativeButton("الغاء الامر",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialogAndroid = dialog.create();
        alertDialogAndroid.show();
    }

    /**
     * Asks for confirmation, then deletes the group's playlist entries, the group itself and its
     * header row in one transaction. The list is rebuilt only when each of the three deletes
     * removed at least one row.
     */
    private void deletePlayList(final ListFavItemInfoRealm headerItem) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog
                .setCancelable(false)
                .setTitle("حذف المجموعة")
                .setMessage("تأكيد حذف المجموعة؟")
                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        realmUser.beginTransaction();
                        // Resets this group id's collapse flag to true, the collapsed state, so a
                        // group later created with the same id starts collapsed.
                        MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean(headerItem.getGroupID() + "_group", true);
                        boolean deletedPlayLists = realmUser.where(PlayListInfoRealm.class).equalTo("group_id", headerItem.getGroupID()).findAll().deleteAllFromRealm();
                        boolean deletedGroup = realmUser.where(GroupInfoRealm.class).equalTo("group_id", headerItem.getGroupID()).findAll().deleteAllFromRealm();
                        boolean deletedFavItem = realmUser.where(ListFavItemInfoRealm.class).equalTo("id", headerItem.getID()).findAll().deleteAllFromRealm();
                        realmUser.commitTransaction();
                        if (deletedGroup && deletedFavItem && deletedPlayLists)
                            recyclerViewAdapter.swap(getFavData());
                    }
                })
                .setNegativeButton("الغاء الامر",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialogAndroid = dialog.create();
        alertDialogAndroid.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
            communicatorMainActivity = (CommunicatorMainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        communicatorMainActivity = null;
    }

    @Subscribe
    public void updateVeiwsEvent(BusProvider.UpdateFragmentViews event) {
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so a stopped fragment gets no view refresh events.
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
        // Get tracker.
        Tracker t = MyApplication.getInstance().getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        // The tracker can be null, and then no screen view is sent.
        if (t != null) {
            // Set screen name.
            String screenName = getString(R.string.app_package) + ".MainActivity." +
                    this.getClass().getSimpleName();
            t.setScreenName(screenName);
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
        if (activity != null) {
            // Only a MainActivity host supplies titleArray; entry 5 becomes the title, and any
            // other host keeps its own title.
            if (activity instanceof MainActivity)
                activity.setTitle(((MainActivity) activity).titleArray[5]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter queries realmUser and realmApp while binding, so it is detached before those
        // handles are closed below.
        if (realmRecyclerView != null) {
            realmRecyclerView.setAdapter(null);
        }
        if (realmUser != null) {
            if (!realmUser.isClosed())
                realmUser.close();
        }
        if (realmApp != null) {
            if (!realmApp.isClosed())
                realmApp.close();
        }
    }

    /**
     * Built with auto-update on, but it also keeps its own realmResults, and getItemCount,
     * getItemViewType and onBindViewHolder all read that field. That makes swap the way new data
     * reaches the screen.
     */
    public class LecturesRecyclerViewAdapter extends RealmRecyclerViewAdapter<ListFavItemInfoRealm, LecturesRecyclerViewAdapter.ViewHolder> {
        Context context;
        RealmResults<ListFavItemInfoRealm> realmResults;

        LecturesRecyclerViewAdapter(Context context, RealmResults<ListFavItemInfoRealm> realmResults) {
            super(realmResults, true);
            this.context = context;
            this.realmResults = realmResults;
        }


        /**
         * Replaces only this class's field and redraws every row; the results held by the
         * superclass are left as they were.
         */
        void swap(RealmResults<ListFavItemInfoRealm> realmResults) {
            this.realmResults = null;
            this.realmResults = realmResults;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return realmResults.size();
        }

        @Override
        public int getItemViewType(int position) {
            ListFavItemInfoRealm listItem = realmResults.get(position);
            return listItem.getType();
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            ViewHolder viewHolder = null;
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_lectures_group, parent, false);
                v.setTag(viewType);
                viewHolder = new ViewHolder(v);
            } else if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_lectures_files_fav_list, parent, false);
                v.setTag(viewType);
                viewHolder = new ViewHolder(v);
            }
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                final ListFavItemInfoRealm headerItem = realmResults.get(position);
                // The header shows the group's current name from GroupInfoRealm, so a rename shows
                // up after notifyItemChanged without rebuilding the flat rows.
                final GroupInfoRealm groupInfoRealm = realmUser.where(GroupInfoRealm.class).equalTo("group_id", headerItem.getGroupID()).findFirst();
                holder.name.setText(groupInfoRealm.getGroupName());
                // The position is kept in the tag so that the rename path can call
                // notifyItemChanged for this row.
                holder.edit.setTag(position);
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Groups 0 and 1 (favourites and recently played) and groups carrying the
                        // reserved name are protected. The same check guards delete below.
                        if (headerItem.getGroupID() != 0 && headerItem.getGroupID() != 1 && !groupInfoRealm.getGroupName().equals("المفضلة"))
                            AddEditPlayList(v, headerItem, 1);
                        else
                            Toast.makeText(context, "لا يمكن تعديل او حذف مجموعة رئيسية", Toast.LENGTH_SHORT).show();
                    }
                });

                holder.delete.setTag(position);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (headerItem.getGroupID() != 0 && headerItem.getGroupID() != 1 && !groupInfoRealm.getGroupName().equals("المفضلة"))
                            deletePlayList(headerItem);
                        else
                            Toast.makeText(context, "لا يمكن تعديل او حذف مجموعة رئيسية", Toast.LENGTH_SHORT).show();
                    }
                });

                holder.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the collapse flag, which defaults to true (collapsed). Example:
                        // group 2 collapsed (true), tap, and the arrow points down, false is
                        // saved, and the full redraw expands its entries because each entry calls
                        // setExpanded with the negated flag.
                        boolean value = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean(headerItem.getGroupID() + "_group", true);
                        if (!value) {
                            // In right-to-left layouts the collapsed arrow points left, otherwise
                            // right.
                            if (MyApplication.getInstance().getIsRTL())
                                holder.arrow.setImageResource(R.mipmap.ic_keyboard_arrow_left_black_24dp);
                            else
                                holder.arrow.setImageResource(R.mipmap.ic_keyboard_arrow_right_black_24dp);
                        } else {
                            holder.arrow.setImageResource(R.mipmap.ic_keyboard_arrow_down_black_24dp);
                        }
                        holder.arrow.setColorFilter(
                                ContextCompat.getColor(context, R.color.backgroundLightWhite));
                        MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean(headerItem.getGroupID() + "_group", !value);
                        notifyDataSetChanged();
                    }
                });
                // On every bind the arrow is drawn again from the saved flag, since the holder may
                // be recycled from another group.
                boolean value = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean(headerItem.getGroupID() + "_group", true);
                if (value) {
                    if (MyApplication.getInstance().getIsRTL())
                        holder.arrow.setImageResource(R.mipmap.ic_keyboard_arrow_left_black_24dp);
                    else
                        holder.arrow.setImageResource(R.mipmap.ic_keyboard_arrow_right_black_24dp);
                } else {
                    holder.arrow.setImageResource(R.mipmap.ic_keyboard_arrow_down_black_24dp);
                }
                holder.arrow.setColorFilter(
                        ContextCompat.getColor(context, R.color.backgroundLightWhite));
            } else if (type == 1) {
                final ListFavItemInfoRealm playListItems = realmResults.get(position);
                // Entry rows read their group's flag: true, the default, keeps them collapsed, so
                // a new group's lectures stay hidden until its header is tapped.
                boolean value = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean(playListItems.getGroupID() + "_group", true);
                holder.expandableLayout.setExpanded(!value, true);
                // The entry is resolved in steps: the playlist entry in the user Realm, then the
                // lecture and its sheek in the app Realm by id; each step is skipped when its
                // lookup finds nothing.
                final PlayListInfoRealm playListInfoRealm = realmUser.where(PlayListInfoRealm.class).equalTo("playlist_id", playListItems.getPlayListID()).findFirst();
                if (playListInfoRealm != null) {
                    final LecturesInfoRealm lecturesInfoRealm = realmApp.where(LecturesInfoRealm.class).equalTo("id", playListInfoRealm.getLectureID()).findFirst();
                    if (lecturesInfoRealm != null) {
                        SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();
                        holder.name.setText(lecturesInfoRealm.getTitle());
                        holder.sheek.setVisibility(View.VISIBLE);
                        if (sheekInfoRealm != null)
                            holder.sheek.setText(sheekInfoRealm.getName());
                        if (holder.playonoff != null) {
                            // The lecture now playing gets the play icon and the accent colour;
                            // every other row is reset to the plain icon and dark text, because
                            // holders are reused.
                            if (lecturesInfoRealm.getID() == PlayerConstants.CURRENT_COURSE_ID) {
                                Drawable myIcon = ContextCompat.getDrawable(context, R.mipmap.soundfileplay);
                                holder.playonoff.setImageDrawable(myIcon);
                                holder.name.setTextColor(Color.parseColor("#ff4081"));
                            } else {
                                Drawable myIcon = ContextCompat.getDrawable(context, R.mipmap.soundfile);
                                holder.playonoff.setImageDrawable(myIcon);
                                holder.name.setTextColor(Color.parseColor("#212121"));
                            }

                        }
                        if (holder.fav != null) {
                            // The heart shows whether the lecture is in any playlist, while a tap
                            // always removes only this row's playlist entry.
                            if (isFavAdded(lecturesInfoRealm.getID()))
                                holder.fav.setImageResource(R.mipmap.ic_interset);
                            else
                                holder.fav.setImageResource(R.mipmap.ic_non_interstet);
                            holder.fav.setTag(position);
                            holder.fav.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    unFavortie(playListItems);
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
                        // Hidden and reset on every bind because holders are reused; the
                        // active-download block below shows it again when needed.
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.progressBar.setProgress(0);
                            holder.progressBar.setTag(position);
                        }
                        if (holder.download != null) {
                            holder.download.setTag(position);
                            holder.download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DownloadInfo.DownloadMediaPlayerActivity2(activity, v, context, lecturesInfoRealm, realmUser, realmApp);
                                }
                            });
                            // The stored flag is checked first; otherwise, when a sheek is known,
                            // the file is looked for on disk by URL and sheek name. When found, a
                            // flag row is written with both ids set to the lecture id, so later
                            // binds take the first branch.
                            if (isDownloaded(lecturesInfoRealm.getID())) {
                                Drawable myIcon = ContextCompat.getDrawable(context, R.mipmap.save_gray);
                                holder.download.setImageDrawable(myIcon);
                            } else {
                                if (sheekInfoRealm != null) {
                                    if (Utilites.CheckFileExist(lecturesInfoRealm.getUrl(), sheekInfoRealm.getName())) {
                                        realmUser.beginTransaction();
                                        IsDownloadedInfoRealm isDownloadedInfoRealm = new IsDownloadedInfoRealm();
                                        isDownloadedInfoRealm.setDownloadedID(lecturesInfoRealm.getID());
                                        isDownloadedInfoRealm.setLectureID(lecturesInfoRealm.getID());
                                        realmUser.copyToRealmOrUpdate(isDownloadedInfoRealm);
                                        realmUser.commitTransaction();
                                        Drawable myIcon = ContextCompat.getDrawable(context, R.mipmap.save_gray);
                                        holder.download.setImageDrawable(myIcon);
                                    } else {
                                        Drawable myIcon = ContextCompat.getDrawable(context, R.mipmap.save);
                                        holder.download.setImageDrawable(myIcon);
                                    }
                                } else {
                                    Drawable myIcon = ContextCompat.getDrawable(context, R.mipmap.save);
                                    holder.download.setImageDrawable(myIcon);
                                }
                            }

                        }
                        // For a download in progress in the shared map, the DownloadInfo is
                        // pointed at this holder's button and progress bar so its updates land on
                        // the row now on screen. The stop icon is shown, and the progress tag
                        // becomes the download id instead of the position.
                        if (DownloadInfo.hashMapDownloadInfo != null && DownloadInfo.hashMapDownloadInfo.containsKey(lecturesInfoRealm.getID())) {
                            DownloadInfo downloadInfo = DownloadInfo.hashMapDownloadInfo.get(lecturesInfoRealm.getID());
                            downloadInfo.btnSave = holder.download;
                            downloadInfo.progressBar = holder.progressBar;
                            Drawable myIcon = ContextCompat.getDrawable(context, R.mipmap.save_stop);
                            holder.download.setImageDrawable(myIcon);
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.progressBar.setTag(downloadInfo.downlaod_id);
                        }
                        holder.itemView.setTag(position);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position comes from the row's tag. Every non-header row
                                // sharing that row's group_id is passed with the tapped lecture id
                                // to the host's player. Example: tapping a lecture in group 3
                                // hands over all type 1 rows whose group_id is 3.
                                RealmResults<ListFavItemInfoRealm> groupItems = LecturesRecyclerViewAdapter.this.realmResults.where().equalTo("group_id", LecturesRecyclerViewAdapter.this.realmResults.get((Integer) v.getTag()).getGroupID()).notEqualTo("type", 0).findAll();
                                communicatorMainActivity.addPlayerFragment2(groupItems, lecturesInfoRealm.getID());
                            }
                        });
                    } else {
                        // The playlist entry points to a lecture missing from the catalogue, so a
                        // placeholder is shown, and the heart still removes the entry.
                        holder.name.setText("غير متوفر");
                        holder.sheek.setText("غير متوفر");
                        holder.fav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                unFavortie(playListItems);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Only the views of the holder's own type are looked up and the rest stay null, which is
         * why the lecture branch of onBindViewHolder checks its optional views for null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name, sheek;
            public ImageView playonoff, fav, share, download, edit, delete, arrow;
            public ProgressBar progressBar;
            public ExpandableLayout expandableLayout;

            public ViewHolder(View view) {
                super(view);
                // The tag must be the Integer view type set in onCreateViewHolder; any other tag
                // makes this cast fail.
                int type = (int) view.getTag();
                if (type == 1) {
                    expandableLayout = view.findViewById(R.id.expanded_item);
                    name = view.findViewById(R.id.name);
                    sheek = view.findViewById(R.id.sheek);
                    share = view.findViewById(R.id.share);
                    download = view.findViewById(R.id.download);
                    playonoff = view.findViewById(R.id.playonoff);
                    fav = view.findViewById(R.id.fav);
                    progressBar = view.findViewById(R.id.DownloadprogressBar);
                } else if (type == 0) {
                    name = view.findViewById(R.id.name);
                    edit = view.findViewById(R.id.edit);
                    delete = view.findViewById(R.id.delete);
                    arrow = view.findViewById(R.id.arrow);
                }
            }
        }
    }
}
