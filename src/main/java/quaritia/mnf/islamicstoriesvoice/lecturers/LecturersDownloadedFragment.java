/*
 * Shows the lectures recorded as downloaded in the user Realm, sorted by lecture id, and lets the
 * user recover, export and delete those recordings. onCreate opens two Realm instances that the
 * rest of the fragment shares: the user Realm holds the download records, and the app Realm holds
 * the lecturer and lecture catalogue used to name rows and to match files. The recovery button
 * scans lecturer folders on storage and writes a record for each file that matches a catalogued
 * lecture. The export button opens a directory chooser for purchased users, and onActivityResult
 * copies folders there on a background thread. Each row's remove icon deletes the file and its
 * records. The list is refreshed through updateViews, which runs when the page becomes visible, on
 * bus events, and after each change.
 */
package quaritia.mnf.islamicstoriesvoice.lecturers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.greenrobot.eventbus.Subscribe;

import quaritia.mnf.islamicstoriesvoice.CommunicatorMainActivity;
import quaritia.mnf.islamicstoriesvoice.MainActivity;
import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.player.PlayerConstants;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.utiltes.BusProvider;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

/**
 * Both Realms are opened in onCreate and closed in onDestroy, so every UI-thread query in here
 * depends on them staying open between those two callbacks.
 */
public class LecturersDownloadedFragment extends Fragment {

    private RecyclerView realmRecyclerView;
    private LecturesRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Holds the current sorted result set. Each refresh replaces it and passes the new set to the
     * adapter through swap.
     */
    private RealmResults<IsDownloadedInfoRealm> isDownloadedInfoRealms;
    /**
     * Holds the download records. It is written only on the UI thread, inside short transactions.
     */
    private Realm realmUser;
    /**
     * Read-only catalogue used on the UI thread. The export worker threads open their own instance
     * instead of using this one.
     */
    private Realm realmApp;
    /**
     * Set in onAttach and again in onCreateView. It serves as the context for dialogs, the chooser
     * intent and messages.
     */
    private Activity activity;
    /**
     * Comes from a cast in onAttach, so a host activity that does not implement
     * CommunicatorMainActivity makes that cast throw. It is cleared in onDetach.
     */
    private CommunicatorMainActivity communicatorMainActivity;

    /**
     * Takes no arguments and puts nothing in a bundle, so a new instance needs no setup before it
     * is added.
     */
    public static LecturersDownloadedFragment newInstance() {
        return new LecturersDownloadedFragment();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateViews();
        }
    }

    /**
     * Queries every download record again, sorted ascending by lecture_id, and hands the result to
     * the adapter. The null check also keeps realmUser from being touched before onCreate, because
     * the adapter only exists after onCreateView.
     */
    public void updateViews() {
        if (recyclerViewAdapter != null) {
            isDownloadedInfoRealms = realmUser.where(IsDownloadedInfoRealm.class).findAll()
                    .sort("lecture_id", Sort.ASCENDING);

            recyclerViewAdapter.swap(isDownloadedInfoRealms);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);

        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();

        View view = inflater.inflate(R.layout.fragment_downloaded_lecturers, container, false);

        realmRecyclerView = view.findViewById(R.id.realm_recycler_view);


        RecyclerView.ItemDecoration dividerItemDecoration = new HorizontalDividerItemDecoration.Builder(activity)
                .drawable(R.drawable.dividorfull)
                .build();
        realmRecyclerView.addItemDecoration(dividerItemDecoration);




        // This query has to run before the adapter is built, because the constructor takes
        // isDownloadedInfoRealms as its data.
        getDownloadedData();

        recyclerViewAdapter = new LecturesRecyclerViewAdapter(activity, isDownloadedInfoRealms);



        realmRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        realmRecyclerView.setAdapter(recyclerViewAdapter);

        Button updateFiles = view.findViewById(R.id.btnUpdateFiles);
        // Recovery rebuilds download records from files already on storage, so recordings whose
        // records were lost show up again.
        updateFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File.canWrite returns false for a path that does not exist, so updatePath is
                // called whenever the base folder is missing. The path is then read again below.
                File f = new File(MyApplication.getInstance().generalLocation);
                if(!f.exists()){
                    if(!f.canWrite()){
                        MyApplication.getInstance().updatePath();
                    }
                }
                // The two stored parts are joined by plain concatenation, so any separator between
                // them has to come from the stored values.
                File directory = new File(MyApplication.getInstance().generalLocation+MyApplication.getInstance().Location);
                // get all the files from a directory

                File[] fList = directory.listFiles();

                // listFiles returns null when the path is not a readable directory. In that case
                // nothing is scanned, but the list is still refreshed and the done message is
                // still shown.
                if(fList!=null) {
                    for (File file : fList) {
                        // Every subfolder except "temp" is treated as one lecturer, named by the
                        // folder's name.
                        if (file.isDirectory() && !file.getName().equals("temp")) {
                            String pathLocation = file.getPath();

                            File directoryAll = new File(pathLocation);
                            // get all the files from a directory

                            File[] fListAll = directoryAll.listFiles();

                            if (fListAll != null) {
                                for (File fileAll : fListAll) {
                                    try {
                                        String fileName = fileAll.getName();
                                        // pos must be above zero, so names with no dot, or whose
                                        // only dot is the first character, are skipped. For
                                        // example "lesson 3.ish" gives the base name "lesson 3".
                                        int pos = fileName.lastIndexOf(".");
                                        if (pos > 0) {

                                            String realFileName = fileName.substring(0, pos);

                                            // The lecturer is found by an exact match of its
                                            // catalogue name with the folder name. A folder with
                                            // no match adds nothing.
                                            SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class)
                                                    .equalTo("name", file.getName()).findFirst();

                                            if (sheekInfoRealm != null) {
                                                IsDownloadedInfoRealm isDownloadedInfoRealm = new IsDownloadedInfoRealm();

                                                // A file matches the lecture of that lecturer whose
                                                // url contains "/" + base name + ".mp3". For example
                                                // "lesson 3.ish" matches a url ending in "/lesson
                                                // 3.mp3", whatever the file's own extension is.
                                                LecturesInfoRealm lecturesInfoRealm = realmApp.where(LecturesInfoRealm.class)
                                                        .equalTo("sheek_id", sheekInfoRealm.getID())
                                                        .contains("url", "/" + realFileName + ".mp3")
                                                        .findFirst();

                                                // an unknown file must not leave a transaction open
                                                if (lecturesInfoRealm != null) {
                                                    // Each matched file gets its own short transaction.
                                                    // Both ids are set to the catalogue lecture id, so
                                                    // scanning the same file again writes the same
                                                    // values through copyToRealmOrUpdate.
                                                    realmUser.beginTransaction();
                                                    isDownloadedInfoRealm.setDownloadedID(lecturesInfoRealm.getID());
                                                    isDownloadedInfoRealm.setLectureID(lecturesInfoRealm.getID());

                                                    realmUser.copyToRealmOrUpdate(isDownloadedInfoRealm);
                                                    realmUser.commitTransaction();
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A failure on one file is logged, and the loop goes on
                                        // with the next file.
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }


                // The result set is fetched fresh after the scan, so records written above appear
                // in the list.
                isDownloadedInfoRealms = realmUser.where(IsDownloadedInfoRealm.class).findAll()
                        .sort("lecture_id", Sort.ASCENDING);

                recyclerViewAdapter.swap(isDownloadedInfoRealms);

                updateViews();

                // The completion message is shown even when no file matched.
                Utilites.showMessage(getString(R.string.recoveryfiles), getString(R.string.recoveryfilesdone) , activity);

            }
        });


        btnRewardsAds = (Button) view.findViewById(R.id.btnRewardsAds);

        btnRewardsAds.setVisibility(View.GONE);

        Boolean isPurchased = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("isPurchased", false);
        if (isPurchased)
            btnRewardsAds.setVisibility(View.GONE);

        btnRewardsAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnConvertFiles = (Button) view.findViewById(R.id.btnConvertFiles);

        // The purchase flag is read on every click, so a purchase made after the view was built
        // still takes effect.
        btnConvertFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isPurchased = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("isPurchased", false);
                if (isPurchased) {

                    final Intent chooserIntent = new Intent(activity, DirectoryChooserActivity.class);

                    // The chooser lets the user pick a read-only directory or create and rename a
                    // new one.
                    final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                            .newDirectoryName("DirChooserSample")
                            .allowReadOnlyDirectory(true)
                            .allowNewDirectoryNameModification(true)
                            .build();

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);

                    // The fragment's own startActivityForResult is used, so the result comes back
                    // to this fragment's onActivityResult under REQUEST_DIRECTORY.
                    startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
                } else {
                    try {
                        // Users who have not purchased get a dialog. Its positive button opens the
                        // purchase screen only while the fragment is still attached.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.proonlymessage))
                                .setTitle(getString(R.string.proonlytitle))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (communicatorMainActivity != null)
                                            communicatorMainActivity.gotoInAppPurchaseFragment();

                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }

                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        });

        // Only the first view creation shows this notice. After that the "pro" preference is
        // stored as true, and later creations skip it.
        Boolean isPro = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("pro", false);

        if(!isPro) {
            Utilites.showMessage(getString(R.string.profeature), getString(R.string.profeaturemessage), activity);

            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("pro", true);
        }

        return view;
    }

    private Button btnRewardsAds, btnConvertFiles;

    /**
     * Pairs the chooser launch with the branch in onActivityResult that handles its result.
     */
    private static final int REQUEST_DIRECTORY = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DIRECTORY) {
            // Only a chosen directory is handled. Any other code, including a cancelled chooser,
            // does nothing.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                try {
                    String location = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);

                    // mkdir creates only this last level. The chosen parent directory was returned
                    // by the chooser.
                    location = location + "/Islamic Library mp3";
                    final File fileDestination = new File(location);
                    if (!fileDestination.exists())
                        fileDestination.mkdir();

                    if (checked_items.size() > 0) {
                        // The blocking progress dialog is shown on the UI thread before the worker
                        // starts.
                        final ProgressDialog progressDialog = ProgressDialog.show(activity, getString(R.string.wait), getString(R.string.waitmore), true);
                        Thread actionThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Realm instances are bound to the thread that opens them, so the
                                // worker opens its own app Realm and closes it when done.
                                Realm localRealmApp = Realm.getInstance(MyApplication.getInstance().appConfig);


                                for (final File file : checked_items) {
                                    // Entries whose files no longer exist are skipped without
                                    // notice.
                                    if (file.exists())
                                        Utilites.ExportSelectedDirectoryOneLocationToAnotherLocation(activity, file, fileDestination, localRealmApp);
                                }


                                if (progressDialog != null)
                                    progressDialog.dismiss();

                                if (localRealmApp != null)
                                    localRealmApp.close();

                                // Dialogs must be shown from the main thread, so the done message
                                // is posted back there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilites.showMessage(getString(R.string.done), getString(R.string.expmess), activity);
                                    }
                                });
                            }
                        });

                        actionThread.start();
                    } else {
                        final ProgressDialog progressDialog = ProgressDialog.show(activity, getString(R.string.wait), getString(R.string.waitmore), true);
                        Thread actionThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Realm localRealmApp = Realm.getInstance(MyApplication.getInstance().appConfig);

                                // Uses the same base path and the same "temp" exclusion as the
                                // recovery scan, and exports each lecturer folder in turn.
                                File directory = new File(MyApplication.getInstance().generalLocation+MyApplication.getInstance().Location);
                                // get all the files from a directory

                                File[] fList = directory.listFiles();

                                if(fList!=null) {
                                    for (File file : fList) {

                                        if (file.isDirectory() && !file.getName().equals("temp")) {
                                            Utilites.ExportDirectoryOneLocationToAnotherLocation(activity, file, fileDestination, localRealmApp);
                                        }
                                    }
                                }

                                if (progressDialog != null)
                                    progressDialog.dismiss();

                                if (localRealmApp != null)
                                    localRealmApp.close();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilites.showMessage(getString(R.string.done), getString(R.string.expmess), activity);
                                    }
                                });
                            }
                        });

                        actionThread.start();
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs the same query as updateViews but does not swap, because it fills the field before the
     * adapter exists.
     */
    private void getDownloadedData() {

        isDownloadedInfoRealms = realmUser.where(IsDownloadedInfoRealm.class).findAll()
                .sort("lecture_id", Sort.ASCENDING);
    }

    /**
     * Files chosen for export. When the list is empty, export covers every lecturer folder.
     */
    private List<File> checked_items = new ArrayList<File>();


    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside it. On confirm
     * it finds the lecture, then its lecturer, deletes the stored file, removes the records and
     * refreshes the list.
     */
    private void deleteLecture(final IsDownloadedInfoRealm downloadRecord) {
        if (downloadRecord == null)
            return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setCancelable(false).setTitle("حذف الدرس")
                    .setMessage("تأكيد حذف الدرس؟")
                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                RealmQuery<LecturesInfoRealm> lecturesInfoQuery = realmApp.where(LecturesInfoRealm.class).
                                        equalTo("id", downloadRecord.getLectureID());

                                // If the lecture or its lecturer is not in the catalogue, nothing
                                // is deleted, neither the file nor the record.
                                if (lecturesInfoQuery != null && lecturesInfoQuery.isValid() && lecturesInfoQuery.count() > 0) {

                                    LecturesInfoRealm lecturesInfoRealm = lecturesInfoQuery.findFirst();

                                    RealmQuery<SheekInfoRealm> sheekInfoQuery = realmApp.where(SheekInfoRealm.class).
                                            equalTo("id", lecturesInfoRealm.getSheekID());

                                    if (sheekInfoQuery != null && sheekInfoQuery.isValid() && sheekInfoQuery.count() > 0) {
                                        SheekInfoRealm sheekInfoRealm = sheekInfoQuery.findFirst();

                                        int LectureId = lecturesInfoRealm.getID();

                                        String sheekName = sheekInfoRealm.getName();

                                        String fullUrl = lecturesInfoRealm.getUrl();
                                        try {
                                            // The stored file name comes from the url. For a url
                                            // ending in "/my lesson.mp3" this gives "my lesson",
                                            // then "mylesson", and the path becomes base +
                                            // Location + lecturer name + "/mylesson.ish".
                                            fullUrl = fullUrl.substring(fullUrl.lastIndexOf('/') + 1, fullUrl.length());
                                            fullUrl = fullUrl.substring(0, fullUrl.lastIndexOf('.'));
                                            fullUrl = fullUrl.replaceAll(" ", "").trim();
                                            String url = MyApplication.getInstance().generalLocation+MyApplication.getInstance().Location + sheekName+ "/" +fullUrl+".ish";
                                            File f = new File(url);
                                            // The result of delete is ignored, so the records
                                            // below are removed even when the file was already
                                            // gone.
                                            f.delete();

                                        } catch (Resources.NotFoundException ex) {
                                            ex.printStackTrace();
                                        }

                                        // Every record carrying this lecture_id is removed in a
                                        // single transaction, which also covers duplicates.
                                        realmUser.beginTransaction();

                                        RealmResults<IsDownloadedInfoRealm> lectures = realmUser.where(IsDownloadedInfoRealm.class).
                                                equalTo("lecture_id", LectureId).findAll();

                                        lectures.deleteAllFromRealm();


                                        realmUser.commitTransaction();

                                        // The list is refreshed at once so the deleted row
                                        // disappears.
                                        updateViews();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("الغاء الامر", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity =(Activity) context;
            this.communicatorMainActivity = (CommunicatorMainActivity) context;

        }
    }

    @Override
    public void onDetach() {
        // Only the communicator is cleared here. The activity reference is kept.
        super.onDetach();
        this.communicatorMainActivity = null;

    }

    @Subscribe
    public void updateVeiwsEvent(BusProvider.UpdateFragmentViews updateFragmentViews) {
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so events stop while the fragment
        // is not started.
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

        Tracker t = MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER);
        if (t != null) {
            t.setScreenName(getString(R.string.app_package) + ".MainActivity." + this.getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if(activity != null && activity instanceof MainActivity){
            activity.setTitle(((MainActivity)activity).titleArray[6]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realmRecyclerView != null)
            realmRecyclerView.setAdapter(null);

        if (realmUser != null && !realmUser.isClosed()) {
            realmUser.close();
        }
        if (realmApp != null && !realmApp.isClosed()) {
            realmApp.close();
        }

    }


    /**
     * The rows are download records. Binding reads the app Realm through the outer fragment, so
     * the adapter only works while the fragment's Realms are open.
     */
    public class LecturesRecyclerViewAdapter extends RealmRecyclerViewAdapter
            <IsDownloadedInfoRealm, LecturesRecyclerViewAdapter.ViewHolder> {
        Context context;

        RealmResults<IsDownloadedInfoRealm> realmResults;

        LecturesRecyclerViewAdapter(Context context, RealmResults<IsDownloadedInfoRealm> realmResults) {
            // Passing true asks the base class to update automatically from the result set it
            // receives. getItemCount and binding read the separate realmResults field instead.
            super(realmResults, true);
            this.context = context;
            this.realmResults = realmResults;
        }

        /**
         * Replaces the set that count and binding read, then rebinds every row.
         */
        void swap(RealmResults<IsDownloadedInfoRealm> newData) {
            realmResults = null;
            realmResults = newData;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return realmResults.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView name;
            public TextView sheek;
            public ImageView remove;
            public ImageView playonoff;

            public ViewHolder(View v) {
                super(v);

                name = (TextView) v.findViewById(R.id.name);
                sheek = (TextView) v.findViewById(R.id.sheek);
                remove = (ImageView) v.findViewById(R.id.remove);
                playonoff = (ImageView) v.findViewById(R.id.playonoff);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lectures_downloded, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            try {
                // A position past the end of the current set calls swap with the same data, which
                // makes the list rebind against its real size.
                if (position < realmResults.size()) {
                    final IsDownloadedInfoRealm downloadRecord = realmResults.get(position);

                    final LecturesInfoRealm lecture = realmApp.where(LecturesInfoRealm.class).equalTo("id", downloadRecord.getLectureID()).findFirst();

                    SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", lecture.getSheekID()).findFirst();

                    holder.name.setText(lecture.getTitle());

                    holder.sheek.setVisibility(View.VISIBLE);
                    holder.sheek.setText(sheekInfoRealm.getName());

                    if (holder.playonoff != null) {
                        // The lecture whose id equals PlayerConstants.CURRENT_COURSE_ID gets the
                        // playing icon and pink title text. Every other row gets the plain icon
                        // and dark text.
                        if (lecture.getID() == PlayerConstants.CURRENT_COURSE_ID) {
                            holder.playonoff.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.soundfileplay));
                            holder.name.setTextColor(Color.parseColor("#ff4081"));

                        } else {
                            holder.playonoff.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.soundfile));
                            holder.name.setTextColor(Color.parseColor("#212121"));
                        }
                    }


                    // Each bind gives the listener a new closure over this row's record, so a
                    // recycled view deletes the right record.
                    holder.remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteLecture(downloadRecord);
                        }
                    });

                    // The lecture id stored as the view's tag is read back on click and passed to
                    // the player together with the whole result list.
                    holder.itemView.setTag(lecture.getID());

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            communicatorMainActivity.addPlayerFragment3(realmResults, (Integer) v.getTag());
                        }
                    });

                } else {
                    swap(realmResults);
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }
        }


    }
}
