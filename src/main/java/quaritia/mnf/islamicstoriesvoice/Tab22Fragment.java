/*
 * Shows playlist groups as an expandable list whose children are lectures, and handles playback,
 * download, removal and sharing for those lectures. The list is fed by a CursorsData cursor in
 * mode 1 and reloaded through updateCursor when the tab becomes visible or a lecture is removed. A
 * child click turns the clicked group's cursor into MediaItems for the host's Communicator.
 * Downloads share static state in UtilFunctions: two maps, the download manager and one
 * notification. This code creates them lazily, and the download listener nulls them once no
 * download is left.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import quaritia.mnf.islamicstoriesvoice.CursorAdapter.CursorsData;
import quaritia.mnf.islamicstoriesvoice.CursorAdapter.getGroupsDataAdapter;
import quaritia.mnf.islamicstoriesvoice.Player.Communicator;
import quaritia.mnf.islamicstoriesvoice.Player.MediaItem;
import quaritia.mnf.islamicstoriesvoice.Player.UtilFunctions;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DefaultRetryPolicy;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadRequest;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadStatusListenerV1;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.ThinDownloadManager;
import quaritia.mnf.islamicstoriesvoice.util.DatabaseHelper;
import quaritia.mnf.islamicstoriesvoice.util.DownloadInfo;

public class Tab22Fragment extends Fragment implements ExpandableListView.OnChildClickListener{
    /**
     * Static, so every instance of this fragment shares the last themed context built in
     * onCreateView; the download, share and toast code all use it.
     */
    public static Context context;
    public ExpandableListView lv;
    public getGroupsDataAdapter adapter;
    private Communicator communicator;
    /**
     * Passed to updateCursor when the tab becomes visible; nothing in this class assigns it, so
     * that refresh loads the unfiltered list.
     */
    private String searchText=null ;
    Activity activity ;

    /**
     * The visibility hint can arrive before onCreateView has built the adapter, hence the null
     * check; once built, each time the tab shows, the cursor is reloaded and visible rows are
     * redrawn so download icons match the shared state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && adapter!=null) {

            updateCursor(searchText,1);
            updateViews();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Communicator, because the cast throws
        // ClassCastException otherwise; onChildClick relies on this reference to start the player.
        if(context instanceof Activity){
            activity = (Activity) context;
            communicator = (Communicator)activity;
        }

    }
    @Override
    public void onDetach() {
        super.onDetach();
        // The list's cursor is closed with its screen, not left to the finalizer.
        if (adapter != null)
            adapter.changeCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflaterorg, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        // Wraps the host in AppTheme so the inflater clone below and the adapter build their views
        // with that theme, whatever theme the host carries.
        context = new ContextThemeWrapper(activity, R.style.AppTheme);
        View v ;
        LayoutInflater inflater = inflaterorg.cloneInContext(context);
        v = inflater.inflate(R.layout.fragment_tab22, container, false);

        // The database handle is shared through MyApplication and opened here only if no other
        // screen has opened it yet.
        if (MyApplication.db == null)
            MyApplication.db = DatabaseHelper.getInstance(context).getMyWritableDatabase();

        // The initial cursor uses no search text and mode 1, the same arguments the filter
        // provider uses for a null constraint, so clearing a filter returns the list to its first
        // state.
        adapter = new getGroupsDataAdapter(CursorsData.getCursor(MyApplication.db,null,0,0,1), context, false,MyApplication.db);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Text filtering is routed through CursorsData, so a filter runs a fresh database
                // query with the typed text instead of filtering rows in memory.
                return constraint != null ? CursorsData.getCursor(MyApplication.db,constraint.toString(),0,0,1) : CursorsData.getCursor(MyApplication.db,null,0,0,1);

            }


        });
        Typeface face= Typeface.createFromAsset(context.getAssets(), "fonts/geezapro.ttf");
        Button btnNewGroup=(Button)v.findViewById(R.id.btnAddPlayList);
        btnNewGroup.setTypeface(face);
        btnNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the shared name dialog for creating a new group; it receives the adapter
                // and database so it can act on the list directly.
                UtilFunctions.showEditGroupNameDialog(2,0,adapter,MyApplication.db,activity);

            }

        });
        lv =(ExpandableListView) v.findViewById(R.id.SheekNamesListView1) ;
        lv.setFastScrollEnabled(true);
        lv.setAdapter(adapter);
        lv.setTextFilterEnabled(true);
        lv.setOnChildClickListener(this);
        // Expands each group that exists at this point, so lectures show without a tap; the loop
        // runs once, when the view is created.
        for(int i=0; i < adapter.getGroupCount(); i++)
            lv.expandGroup(i);
        return v;
    }
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
        Cursor c = adapter.getChild(groupPosition, childPosition);
        // moveToFirst rejects an empty child cursor; only then is the cursor moved to the clicked
        // row so its _id can be stored in UtilFunctions.id before the loop rewinds.
        if ( c !=null && c.moveToFirst()) {
            c.moveToPosition(childPosition);
            UtilFunctions.id = c.getInt(c.getColumnIndex("_id"));
            ArrayList<MediaItem> getSongs=new ArrayList<MediaItem>();
            // Rewinds after reading the clicked row so the loop collects all rows in cursor order,
            // which keeps childPosition pointing at the same lecture inside the queue.
            if (c.moveToFirst()) {
                do {
                    String data = c.getString(c.getColumnIndex("url"));
                    MediaItem songData = new MediaItem();
                    String title = c.getString(c.getColumnIndex("title"));
                    String artist = c.getString(c.getColumnIndex("name"));
                    int ID = c.getInt(c.getColumnIndex("_id"));
                    // Album and composer are fixed labels, and duration and album id are 0 for
                    // every item, because the cursor supplies only url, title, name and _id.
                    String album = "المكتبة الصوتية";
                    long duration =0;
                    long albumId = 0;
                    String composer = "الاسلامية";
                    songData.setID(ID);
                    songData.setTitle(title);
                    songData.setAlbum(album);
                    songData.setArtist(artist);
                    songData.setDuration(duration);
                    songData.setPath(data);
                    songData.setAlbumId(albumId);
                    songData.setComposer(composer);
                    getSongs.add(songData);

                }while (c.moveToNext());
            }
            if(getSongs.size()>0) {
                communicator.StartPlayer(getSongs,childPosition);
				updateViews();
            }
        }
        // Returning false leaves the click unconsumed, so the list still runs its default
        // child-click handling.
        return false;
    }
    /**
     * Runs a fresh query and swaps it into the adapter; callers pass null text and mode 1 to
     * reload the full list.
     */
    public void updateCursor(String searchText, int mode){
        Cursor cursor=CursorsData.getCursor(MyApplication.db, searchText, 0, 0, mode);
        adapter.changeCursor(cursor);
    }
    /**
     * Toggles the download of one lecture. v is the save icon, its tag is the row index in cursor,
     * and its grandparent holds that row's progress bar. A lecture already in hashMapDownloadInfo
     * is cancelled; otherwise the file is fetched into a temp folder and moved into place when it
     * completes.
     */
    public void DownloadMediaPlayerActivity(View v,Cursor cursor ){
        if(!UtilFunctions.haveNetworkConnection(context))
            Toast.makeText(context,"الرجاء الاتصال بالانترنت!", Toast.LENGTH_SHORT).show();
        else{

            if (MyApplication.db == null)
                MyApplication.db = DatabaseHelper.getInstance(context).getMyWritableDatabase();

            // Both maps are nulled by the listener when the last download ends, so each new
            // download recreates them here before using them.
            if(UtilFunctions.hashMapDownloadInfo==null)
                UtilFunctions.hashMapDownloadInfo = new HashMap<>();

            if(UtilFunctions.hashMapCourseID==null)
                UtilFunctions.hashMapCourseID = new HashMap<>();

            // The download manager gets one worker per available processor and is then kept in
            // UtilFunctions for later calls.
            if(UtilFunctions.downloadManager==null)
                UtilFunctions.downloadManager= new ThinDownloadManager(Runtime.getRuntime().availableProcessors());

            if(UtilFunctions.mNotifyManager==null)
               UtilFunctions.mNotifyManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int index =(int)v.getTag();
            // The row layout is assumed to nest the icon two levels below the view that owns
            // DownloadprogressBar; another nesting makes this lookup fail.
            View vp =(View)v.getParent().getParent();
            ImageView btnSave =(ImageView)v;
            final ProgressBar progressBar =(ProgressBar)vp.findViewById(R.id.DownloadprogressBar);

            if(cursor!=null && !cursor.isClosed()){
                if(cursor.moveToFirst())
                {
                    cursor.moveToPosition(index);
                    String url= cursor.getString( cursor.getColumnIndex("url"));
                    String sheek_name= cursor.getString( cursor.getColumnIndex("name"));
                    final int ids= cursor.getInt( cursor.getColumnIndex("_id"));
                    // A lecture that is already downloading is cancelled instead of started again,
                    // so a second tap on the same icon acts as stop.
                    if(UtilFunctions.hashMapDownloadInfo.containsKey(ids)){
                        final DownloadInfo downloadInfo=UtilFunctions.hashMapDownloadInfo.get(ids);
                        UtilFunctions.downloadManager.cancel(downloadInfo.downlaod_id);
                        // The entry is cleared and the row reset only when query returns 1 after
                        // the cancel; any other result leaves the entry and its views unchanged.
                        if(UtilFunctions.downloadManager.query(downloadInfo.downlaod_id)== 1){
                            UtilFunctions.hashMapDownloadInfo.remove(ids);
                            UtilFunctions.hashMapCourseID.remove(downloadInfo.downlaod_id);
                            downloadInfo.progressBar.setVisibility(View.GONE);
                            downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
                            downloadInfo.progressBar.setProgress(0);
                        }
                        updateViews();

                    }
                    else{
                        // Takes the text after the last slash as the file name and drops its last
                        // extension. For example, a url ending in /talks/lecture12.mp3 gives
                        // lecture12, saved as lecture12.ish. The name must contain a dot, or the
                        // substring below throws.
                        final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                        final String fileNameWithoutExtn = fileName.substring(0, fileName.lastIndexOf('.'));

                        File testPath = new File(MyApplication.getInstance().generalLocation);
                        // Recomputes the storage root when the current one is missing or not
                        // writable; this must run before generalLocation is read on the following
                        // lines.
                        if (!testPath.exists() || !testPath.canWrite()) {
                            MyApplication.getInstance().updatePath();
                        }
                        // Finished files go under the storage root in a folder per speaker name,
                        // and partial files go into a matching folder under tempLocation, so the
                        // final folder only ever receives complete files.
                        String sheekLocation= MyApplication.getInstance().generalLocation+ MyApplication.getInstance().Location +sheek_name+"/";
                        String tempsheekLocation= MyApplication.getInstance().tempLocation+sheek_name+"/";
                        File ftempLocation=new File(MyApplication.getInstance().tempLocation);
                        if(!ftempLocation.exists())
                            ftempLocation.mkdirs();
                        File fsheekLocation=new File(sheekLocation);
                        if(!fsheekLocation.exists())
                            fsheekLocation.mkdirs();
                        File ftempsheekLocation=new File(tempsheekLocation);
                        if(!ftempsheekLocation.exists())
                            ftempsheekLocation.mkdirs();
                        // An existing .ish file in the final folder counts as already downloaded,
                        // so the else branch only marks the database row instead of fetching the
                        // file again.
                        File file = new File(sheekLocation +fileNameWithoutExtn+ ".ish");
                        if(!file.exists()){
                            final DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.Sheek_name = sheek_name;
                            downloadInfo.download_name = fileNameWithoutExtn+ ".ish";
                            downloadInfo.btnSave = btnSave;
                            downloadInfo.progressBar = progressBar;
                            downloadInfo.progressBar.setVisibility(View.VISIBLE);
                            downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_stop));
                            Uri downloadUri = Uri.parse(url);
                            // The request writes into the temp folder; onDownloadComplete moves
                            // the file to the speaker folder computed above.
                            Uri destinationUri = Uri.parse(tempsheekLocation + fileNameWithoutExtn+ ".ish");
                            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                                    .setRetryPolicy(new DefaultRetryPolicy())
                                    .setDestinationURI(destinationUri)
                                    .setPriority(DownloadRequest.Priority.HIGH)
                                    .setStatusListener(new DownloadStatusListenerV1() {
                                        @Override
                                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                                            if(UtilFunctions.hashMapDownloadInfo!=null){
                                                if(UtilFunctions.hashMapCourseID.containsKey(downloadRequest.getDownloadId())) {
                                                    int ids=UtilFunctions.hashMapCourseID.get(downloadRequest.getDownloadId());
                                                    if(UtilFunctions.hashMapDownloadInfo.containsKey(ids)){
                                                        DownloadInfo downloadInfo=UtilFunctions.hashMapDownloadInfo.get(ids);
                                                        MyApplication.db.execSQL("update sheek_lectures_table set isDownloaded='true' where id=" + ids);
                                                        UtilFunctions.moveFile( MyApplication.getInstance().tempLocation+downloadInfo.Sheek_name+"/", downloadInfo.download_name, MyApplication.getInstance().generalLocation+ MyApplication.getInstance().Location +downloadInfo.Sheek_name+"/");
                                                        downloadInfo.progressBar.setVisibility(View.GONE);
                                                        downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.save_gray));
                                                        downloadInfo.progressBar.setProgress(0);
                                                        UtilFunctions.hashMapCourseID.remove(downloadRequest.getDownloadId());
                                                        UtilFunctions.hashMapDownloadInfo.remove(ids);
                                                    }
                                                }
                                                // When no download is left, the notification is
                                                // cancelled and the builder and both maps are
                                                // nulled, so the next download starts with a new
                                                // notification id. Otherwise the notification text
                                                // shows the remaining count.
                                                if (UtilFunctions.hashMapDownloadInfo.size() <= 0) {
                                                    if (UtilFunctions.downloadManager != null){
                                                        UtilFunctions.mNotifyManager.cancel(UtilFunctions.mNotificationId);
                                                        UtilFunctions.mBuilder = null;
                                                        UtilFunctions.hashMapCourseID=null;
                                                        UtilFunctions.hashMapDownloadInfo = null;
                                                    }
                                                }
                                                else
                                                {
                                                    if (UtilFunctions.mBuilder != null) {
                                                        UtilFunctions.mBuilder.setContentText(" جاري تحميل: " + UtilFunctions.hashMapDownloadInfo.size() + " ملفات ");
                                                        UtilFunctions.mNotifyManager.notify(UtilFunctions.mNotificationId, UtilFunctions.mBuilder.build());
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                            if(UtilFunctions.hashMapDownloadInfo!=null){
                                                if(UtilFunctions.hashMapCourseID.containsKey(downloadRequest.getDownloadId())) {
                                                    int ids=UtilFunctions.hashMapCourseID.get(downloadRequest.getDownloadId());
                                                    UtilFunctions.hashMapCourseID.remove(downloadRequest.getDownloadId());
                                                    if(UtilFunctions.hashMapDownloadInfo.containsKey(ids)){
                                                        UtilFunctions.hashMapDownloadInfo.remove(ids);
                                                    }
                                                }
                                                if (UtilFunctions.hashMapDownloadInfo.size() <= 0) {
                                                    if (UtilFunctions.downloadManager != null){
                                                        UtilFunctions.mNotifyManager.cancel(UtilFunctions.mNotificationId);
                                                        UtilFunctions.mBuilder = null;
                                                        UtilFunctions.hashMapCourseID=null;
                                                        UtilFunctions.hashMapDownloadInfo = null;
                                                    }
                                                }
                                                else
                                                {
                                                    if (UtilFunctions.mBuilder != null) {
                                                        UtilFunctions.mBuilder.setContentText(" جاري تحميل: " + UtilFunctions.hashMapDownloadInfo.size() + " ملفات ");
                                                        UtilFunctions.mNotifyManager.notify(UtilFunctions.mNotificationId, UtilFunctions.mBuilder.build());
                                                    }
                                                }
                                            }
                                            // Resets the views captured when the request was
                                            // built, so the row shows the plain save icon again
                                            // even if the maps were already nulled.
                                            downloadInfo.progressBar.setVisibility(View.GONE);
                                            downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
                                            downloadInfo.progressBar.setProgress(0);
                                        }

                                        @Override
                                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                            // The progress bar is tagged with its download id, so
                                            // a bar that has since been given another download's
                                            // id is not updated by this one.
                                            if(Integer.valueOf(downloadRequest.getDownloadId()).equals(downloadInfo.progressBar.getTag())){
                                                downloadInfo.progressBar.setProgress(progress);
                                            }
                                        }
                                    });
                            // The manager assigns the download id, so both maps and the bar tag
                            // can only be filled after add returns.
                            int downloadId = UtilFunctions.downloadManager.add(downloadRequest);
                            // Maps download id to lecture _id so the listener can find the
                            // lecture, while hashMapDownloadInfo maps lecture _id to its views so
                            // a second tap can cancel it.
                            UtilFunctions.hashMapCourseID.put(downloadId, ids);
                            downloadInfo.downlaod_id = downloadId;
                            downloadInfo.progressBar.setTag(downloadId);
                            UtilFunctions.hashMapDownloadInfo.put(ids, downloadInfo);
                            // One notification serves all downloads. It is built only when none
                            // exists, with an id drawn from 0 to 9999 and an indeterminate
                            // progress bar, so the 100 and 50 are not shown as a ratio.
                            if (UtilFunctions.mBuilder == null) {
                                UtilFunctions.mNotificationId = new Random().nextInt(10000);
                                UtilFunctions.mBuilder = new NotificationCompat.Builder(context)
                                        .setContentTitle(getString(R.string.app_name))
                                        .setSmallIcon(R.mipmap.ic_action_download)
                                        .setProgress(100, 50, true)
                                        .setDeleteIntent(UtilFunctions.createOnDismissedIntent(context, UtilFunctions.mNotificationId));
                            }
                            // The text reports how many downloads are active, counted from
                            // hashMapDownloadInfo. For example, three queued lectures show a count
                            // of 3.
                            if(UtilFunctions.mBuilder != null ) {
                                UtilFunctions.mBuilder.setContentText(" جاري تحميل: "+UtilFunctions.hashMapDownloadInfo.size()+" ملفات ");
                                UtilFunctions.mNotifyManager.notify(UtilFunctions.mNotificationId, UtilFunctions.mBuilder.build());
                            }
                        }
                        else{
                            // Marks the row in sheek_lectures_table from the existing file alone
                            // and shows the gray icon, without any network request.
                            MyApplication.db.execSQL("update sheek_lectures_table set isDownloaded='true' where id=" + ids);
                            btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_gray));
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                        }
                    }
                }
            }
        }
    }
    public void favortie(View v){
        // The view's tag holds the _id of the groups_lectures_table row, so this removes the
        // lecture from its group only; the lecture row itself is untouched.
        MyApplication.db.execSQL("delete from groups_lectures_table where _id =? ;",new Object[]{(int)v.getTag()});
        // Reloads the unfiltered list so the removed child disappears at once.
        updateCursor(null, 1);
    }
    /**
     * Reads the row at the index stored in the view's tag and shares its title, speaker name, url
     * and the app's store page as plain text.
     */
    public void ShareLecture(View v,Cursor cursor){
        if(cursor!=null && cursor.moveToFirst()){
            int index =(int)v.getTag();
            cursor.moveToPosition(index);
            String url= cursor.getString( cursor.getColumnIndex("url"));
            String sheek_name= cursor.getString( cursor.getColumnIndex("name"));
            String title= cursor.getString( cursor.getColumnIndex("title"));
            Intent share = new Intent(Intent.ACTION_SEND);
            // NEW_TASK is set because the intent is started from the themed context field rather
            // than directly from the activity.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setType("text/plain");
            // The store address is built from the applink string resource, so it follows whatever
            // package name that resource holds.
            share.putExtra(Intent.EXTRA_TEXT,(title+"\n\n"+"للشيخ: "+sheek_name+"\n\n"+url+"\n\n"+"https://play.google.com/store/apps/details?id="+context.getResources().getString(R.string.applink)));
            try {
                // The chooser lets the user pick a target each time; if no app can take the text,
                // ActivityNotFoundException is caught and a toast is shown.
                context.startActivity(Intent.createChooser(share, "مشاركة عبر"));
            }catch(ActivityNotFoundException e){
                Toast.makeText(context, "لا يوجد تطبيق للمشاركة", Toast.LENGTH_SHORT).show();
            }
        }
    }

/**
 * Redraws the list and rebuilds its visible rows, so download icons and progress bars reflect the
 * shared state after a play, download or cancel; does nothing before the list exists.
 */
public void updateViews(){
    if(lv!=null){
        lv.invalidate();
    lv.invalidateViews();
    }
}
}
