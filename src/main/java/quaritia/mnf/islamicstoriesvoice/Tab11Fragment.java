/*
 * Shows a list of lecture rows from the shared database, scoped by a sheek_id and a parent row.
 * The user can open folder rows, play lecture rows, and download, group or share any row. A row
 * whose url is "#" is a folder: clicking it reloads the list under that row and raises level, and
 * getBack steps back using tempParent and tempTitle. Every reload goes through updateCursor, which
 * swaps the adapter's cursor, so the click, download, favourite and share handlers read positions
 * from whatever list is showing. Downloads keep their state in static fields of UtilFunctions: a
 * map from download id to row id, a map from row id to its views, the manager and one
 * notification.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import quaritia.mnf.islamicstoriesvoice.CursorAdapter.CursorsData;
import quaritia.mnf.islamicstoriesvoice.CursorAdapter.getCoursesDataAdapter;
import quaritia.mnf.islamicstoriesvoice.Player.Communicator;
import quaritia.mnf.islamicstoriesvoice.Player.MediaItem;
import quaritia.mnf.islamicstoriesvoice.Player.UtilFunctions;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DefaultRetryPolicy;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadRequest;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadStatusListenerV1;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.ThinDownloadManager;
import quaritia.mnf.islamicstoriesvoice.util.DatabaseHelper;
import quaritia.mnf.islamicstoriesvoice.util.DownloadInfo;

/**
 * onAttach casts the host activity to Communicator, so any activity hosting this fragment must
 * implement it or attaching throws ClassCastException.
 */
public class Tab11Fragment extends Fragment implements AdapterView.OnItemClickListener {
	public getCoursesDataAdapter adapter;
	public ListView lv;
	/**
	 * Last text-filter constraint, or null when none; reloads pass it back to updateCursor so the
	 * filter survives refreshes and back steps.
	 */
	String filterText = null;
	Activity activity;
	/**
	 * _id of the folder row whose children are listed; 0 means the top level, which getBack
	 * restores from level 2.
	 */
	private int parent;
	/**
	 * Starts at 162 and is replaced in onCreateView from the intent extra or the "islamicSh"
	 * preferences; opening a folder replaces it with that row's sheek_id.
	 */
	private int sheek_id = 162;
	/**
	 * Navigation depth: set to 1 in onCreateView, raised on each folder click and lowered by
	 * getBack.
	 */
	private int level;

	private Context context;

	private Communicator communicator;

	TextView headTvName;
	ViewGroup header;
	/**
	 * Parent and header title of the folder opened from the top level, saved when level reaches 2
	 * so getBack can return there from level 3.
	 */
	private int tempParent;
	private String tempTitle;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// adapter is only set in onCreateView, so a visibility change before the view exists does
		// nothing; afterwards the list is requeried with mode 0.
		if(isVisibleToUser && adapter != null){
			updateCursor(filterText,parent,sheek_id,0);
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
		if (context instanceof Activity) {
			activity = (Activity) context;
			communicator = (Communicator) activity;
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
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();
		View v;

		  // The themed wrapper is used for inflation, for the font asset and for opening the
		  // database, so views and queries share one context.
		  context = new ContextThemeWrapper(activity, R.style.AppTheme);

		header = (ViewGroup) inflater.inflate(R.layout.headlistbar2, lv, false);
		headTvName = (TextView) header.findViewById(R.id.headTvName);
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/geezapro.ttf");
		headTvName.setTypeface(face);
		LayoutInflater localInflater = inflater.cloneInContext(context);

		v = localInflater.inflate(R.layout.fragment_tab2, container, false);
		level=1;


		try{
			Intent i = activity.getIntent();
			// getExtras() returns null when the intent has no extras, which throws here and falls
			// through to the saved preference, also defaulting to 162.
			sheek_id = i.getExtras().getInt("sheek_id",162);
		}
		catch (Exception e) {
			if(context != null) {
			SharedPreferences prefs = context.getSharedPreferences("islamicSh", Context.MODE_PRIVATE);
			sheek_id = prefs.getInt("sheek_id", 162);
		}}
		// The writable database is opened once and kept in a static field, so other screens and
		// this one use the same handle.
		if(MyApplication.db == null)
			MyApplication.db = DatabaseHelper.getInstance(context).getMyWritableDatabase();

		// The first list has no filter, parent 0 and mode 0, which is the top level for the
		// current sheek_id.
		adapter = new getCoursesDataAdapter(context,
				CursorsData.getCursor(MyApplication.db,null,sheek_id,0,0), false,MyApplication.db);
		// Runs when the list's text filter changes; it records the constraint in filterText and
		// always queries with parent 0, so filtering searches the top level whatever folder is
		// open.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor c;
				if (constraint != null) {
					filterText = constraint.toString();
					c = CursorsData.getCursor(MyApplication.db,constraint.toString(),sheek_id,0,0);

				} else {
					filterText = null;
					c = CursorsData.getCursor(MyApplication.db,null,sheek_id,0,0);
				}
				return c;
			}
		});
		lv = (ListView) v.findViewById(R.id.SheekNamesListView1);
		// The header is added as not selectable and shifts every row by one position, which
		// onItemClick removes with getHeaderViewsCount.
		lv.addHeaderView(header, null, false);
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(this);

		
		return v;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
    }

	/**
	 * Single entry point for reloading: it queries with the given filter, parent, sheek_id and
	 * mode and hands the new cursor to the adapter.
	 */
	public void updateCursor(String str,int parent,int sheek_id,int mode){
		Cursor c = CursorsData.getCursor(MyApplication.db,str,sheek_id,parent,mode);
		adapter.changeCursor(c);
	}

	/**
	 * invalidateViews makes every visible row rebind, so icons and state changed outside the
	 * adapter show up.
	 */
	public void updateViews(){
		if(lv != null) {
			lv.invalidate();
			lv.invalidateViews();
		}
	}

	/**
	 * Reloads with the current filter, folder and sheek_id and then redraws.
	 */
	public void updatALl(){
		updateCursor(filterText,parent,sheek_id,0);
		updateViews();
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Cursor c = adapter.getCursor();
		
		// moveToFirst returning false means the list is empty, so nothing is done.
		if (c!=null && c.moveToFirst()) {
			// With one header, a click at list position 3 maps to cursor row 2.
			int cPos = position - lv.getHeaderViewsCount();
			if(cPos < 0)
				return;
			c.moveToPosition(cPos);
			
		// A url of "#" marks a folder row; anything else is treated as playable media.
		if(c.getString(c.getColumnIndex("url")).equals("#")){
			
			// The folder row supplies both the sheek_id and the parent for the child query.
			sheek_id = c.getInt(c.getColumnIndex("sheek_id"));
			parent = c.getInt(c.getColumnIndex("_id"));
			level ++;
			if(headTvName != null)
				headTvName.setText(c.getString(c.getColumnIndex("title"))+" - "+c.getString(c.getColumnIndex("name")));
			// Only the first folder opened from the top is remembered; deeper folders change the
			// header text but not tempParent or tempTitle.
			if(level == 2){
				tempParent = parent;	
				tempTitle = c.getString(c.getColumnIndex("title"))+" - "+c.getString(c.getColumnIndex("name"));
			}
			// Opening a folder queries without a filter, but filterText is kept and reapplied by
			// later refreshes and back steps.
			updateCursor(null,parent,sheek_id,0);
			lv.smoothScrollToPosition(0);
		
			
			
		   }
			else{
				
				// The playlist holds every row of the current cursor in cursor order, so the
				// clicked row's index in it equals cPos.
				ArrayList<MediaItem> getSongs = new ArrayList<MediaItem>();
				// Read before the loop below moves the cursor back to the first row.
				UtilFunctions.id = c.getInt(c.getColumnIndex("_id"));
				if(c.moveToFirst()) {
					do {
						String data = c.getString(c.getColumnIndex("url"));
						MediaItem songData = new MediaItem();
						String title = c.getString(c.getColumnIndex("title"));
						String artist = c.getString(c.getColumnIndex("name"));
						int ID = c.getInt(c.getColumnIndex("_id"));
						String composer = "الاسلامية";
						String album="المكتبة الصوتية";
						// Duration and album id are left at 0, and album and composer are fixed
						// strings for every item.
						long duration=0;
						long albumId=0;

						songData.setID(ID);
						songData.setTitle(title);
						songData.setAlbum(album);
						songData.setArtist(artist);
						songData.setDuration(duration);
						songData.setPath(data);
						songData.setAlbumId(albumId);
						songData.setComposer(composer);
					 
					
					// Save to the list
					getSongs.add(songData);
					} while (c.moveToNext());
				}
				if (getSongs.size() > 0 && communicator!=null){
					// Example: clicking the third row gives cPos 2, so playback starts at
					// getSongs.get(2).
					communicator.StartPlayer(getSongs,cPos);
					updateViews();
				}		
				}
			}
		}
	

	

	/**
	 * Steps one level up, passing mode to the reload; at level 1 it finishes the activity.
	 */
	public void getBack(int mode){
		Cursor c = adapter.getCursor();
		if (c != null) {

			 // This local copy shadows the field, so the reload uses the sheek_id of the first row
			 // shown; an empty folder keeps the field's, set when the folder was opened.
			 int sheek_id  = c.moveToFirst() ? c.getInt(c.getColumnIndex("sheek_id")) : this.sheek_id;
		// The header is first reset to the fixed top-level title; level 3 then replaces it with
		// tempTitle.
		if(headTvName != null)
			headTvName.setText("المحاضرات والدروس");
		// level is still decremented afterwards, to 0.
		if (level ==1) 
			activity.finish();

		else if (level ==2) {
			// From level 2 the list returns to the top level, parent 0.
			parent=0;
			updateCursor(filterText,0,sheek_id,mode);
			
		}
		else if (level ==3) {
			// From level 3 the list returns to the folder saved on reaching level 2. Example: open
			// A from the top (level 2, tempParent A), open B inside A (level 3); back shows A,
			// back again shows the top, back again finishes.
			parent=tempParent;
			if(headTvName != null){
				if(tempTitle.isEmpty())
					tempTitle = "المحاضرات والدروس";

				headTvName.setText(tempTitle);
			}
			updateCursor(filterText,tempParent,sheek_id,mode);
		}
		
		// With no cursor only the counter drops, and the list and header stay as they are.
		level--;
		}
		else
			level--;
	}

	/**
	 * Toggles the download of one row: v is that row's save button, its tag is the row's cursor
	 * position, and the row's progress bar sits under the button's grandparent view.
	 */
	public void DownloadMediaPlayerActivity(View v){

		if (!UtilFunctions.haveNetworkConnection(context))
			Toast.makeText(context, "الرجاء الاتصال بالانترنت!", Toast.LENGTH_SHORT).show();
		else {
			if(MyApplication.db == null)
				MyApplication.db = DatabaseHelper.getInstance(context).getMyWritableDatabase();

		{
			// Shared download state is created lazily because the completion and failure callbacks
			// set the maps back to null when the last download ends.
			if(UtilFunctions.hashMapDownloadInfo == null)
				UtilFunctions.hashMapDownloadInfo = new HashMap<Integer,DownloadInfo>();
			if(UtilFunctions.hashMapCourseID == null)
				UtilFunctions.hashMapCourseID = new HashMap<Integer,Integer>();
			if(UtilFunctions.downloadManager == null)
				UtilFunctions.downloadManager = new ThinDownloadManager(Runtime.getRuntime().availableProcessors());
			if(UtilFunctions.mNotifyManager == null)
				UtilFunctions.mNotifyManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			// The tag holds an Integer row position, so a missing tag fails here on unboxing.
			final int index = (int)v.getTag();

			View vp = (View) v.getParent().getParent();


			final ImageView btnSave= (ImageView)v;
			final ProgressBar progressBar = (ProgressBar)vp.findViewById(R.id.DownloadprogressBar);

			final Cursor cursor =adapter.getCursor();
			// The cursor may already be closed by a reload, so it is checked before being read.
			if(cursor != null && !cursor.isClosed() && cursor.moveToFirst())
			{
				cursor.moveToPosition(index);

				String url= cursor.getString(cursor.getColumnIndex("url"));
				String sheek_name = cursor.getString(cursor.getColumnIndex("name"));

				final int ids = cursor.getInt(cursor.getColumnIndex("_id"));

				// A tap on a row that is already downloading cancels it; the maps and views are
				// reset only when query then reports state 1, otherwise the entries stay.
				if (UtilFunctions.hashMapDownloadInfo.containsKey(ids)) {
					DownloadInfo downloadInfo = UtilFunctions.hashMapDownloadInfo.get(ids);

					UtilFunctions.downloadManager.cancel(downloadInfo.downlaod_id);
					int state = UtilFunctions.downloadManager.query(downloadInfo.downlaod_id);
					if (state == 1) {
						UtilFunctions.hashMapDownloadInfo.remove(ids);
						UtilFunctions.hashMapCourseID.remove(downloadInfo.downlaod_id);
						downloadInfo.progressBar.setVisibility(View.GONE);
						downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
						downloadInfo.progressBar.setProgress(0);
					}

					updateViews();
				} else {

					// Example: ".../x/lesson.mp3" gives "lesson.mp3", then "lesson", and the file
					// is stored as "lesson.ish".
					String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
					String fileNameWithoutExtn = fileName.substring(0, fileName.lastIndexOf('.'));
					File testPath = new File(MyApplication.getInstance().generalLocation);
					// If the base location is missing or not writable, MyApplication recomputes it
					// before the target paths are built from it.
					if (!(testPath.exists() && testPath.canWrite())) {
						MyApplication.getInstance().updatePath();
					}
					// Files download into a temporary folder per sheek name and are moved to the
					// final folder only on completion, so a partial file never sits in the final
					// folder.
					final String sheekLocation = MyApplication.getInstance().generalLocation + MyApplication.getInstance().Location + sheek_name + "/";
					final String tempsheekLocation = MyApplication.getInstance().tempLocation + sheek_name + "/";
					File ftempLocation = new File(MyApplication.getInstance().tempLocation);
					if (!ftempLocation.exists())
						ftempLocation.mkdirs();
					File fsheekLocation = new File(sheekLocation);
					if (!fsheekLocation.exists())
						fsheekLocation.mkdirs();
					File ftempsheekLocation = new File(tempsheekLocation);
					if (!ftempsheekLocation.exists())
						ftempsheekLocation.mkdirs();

					File n = new File(sheekLocation + fileNameWithoutExtn + ".ish");
					// If the final file already exists, no request is made and the row is only
					// marked downloaded.
					if (!n.exists()) {

						final DownloadInfo downloadInfo = new DownloadInfo();
						downloadInfo.Sheek_name = sheek_name;
						downloadInfo.download_name = fileNameWithoutExtn + ".ish";
						downloadInfo.btnSave = btnSave;
						downloadInfo.progressBar = progressBar;
						downloadInfo.progressBar.setVisibility(View.VISIBLE);
						downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_stop));


						Uri downloadUri = Uri.parse(url);
						Uri destinationUri = Uri.parse(tempsheekLocation + fileNameWithoutExtn + ".ish");
						DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
								.setRetryPolicy(new DefaultRetryPolicy())
								.setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
								.setStatusListener(new DownloadStatusListenerV1() {
									@Override
									public void onDownloadComplete(DownloadRequest request) {

										// The request carries only its download id, so the
										// callback maps it to the row id and then to that row's
										// views; the maps may already be null if the last download
										// finished first.
										if (UtilFunctions.hashMapDownloadInfo != null) {
											if (UtilFunctions.hashMapCourseID.containsKey(request.getDownloadId())) {
												int ids = UtilFunctions.hashMapCourseID.get(request.getDownloadId());
												if (UtilFunctions.hashMapDownloadInfo.containsKey(ids)) {
													DownloadInfo downloadInfo = UtilFunctions.hashMapDownloadInfo.get(ids);

													MyApplication.db.execSQL("update sheek_lectures_table set isDownloaded='true' where id=" + ids);
													String fullLocation = MyApplication.getInstance().tempLocation + downloadInfo.Sheek_name + "/";
													String newfullLocation = MyApplication.getInstance().generalLocation + MyApplication.getInstance().Location + downloadInfo.Sheek_name + "/";
													// Moves the finished file from the temporary folder
													// to the final one built from the same sheek name.
													UtilFunctions.moveFile(fullLocation, downloadInfo.download_name, newfullLocation);
													downloadInfo.progressBar.setVisibility(View.GONE);
													downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.save_gray));
													downloadInfo.progressBar.setProgress(0);
													UtilFunctions.hashMapCourseID.remove(request.getDownloadId());
													UtilFunctions.hashMapDownloadInfo.remove(ids);
												}
											}

											// When nothing is left downloading, the notification
											// is cancelled and the builder and maps are cleared,
											// so the next download starts a new notification with
											// a new id.
											if (UtilFunctions.hashMapDownloadInfo.size() <= 0) {
												if (UtilFunctions.downloadManager != null) {
													UtilFunctions.mNotifyManager.cancel(UtilFunctions.mNotificationId);
													UtilFunctions.mBuilder = null;
													UtilFunctions.hashMapCourseID = null;
													UtilFunctions.hashMapDownloadInfo = null;
												}
											} else if (UtilFunctions.mBuilder != null) {
												// Otherwise the notification text is updated with
												// the number of downloads still running.
												UtilFunctions.mBuilder.setContentText(" جاري تحميل: " + UtilFunctions.hashMapDownloadInfo.size() + " ملفات ");
												UtilFunctions.mNotifyManager.notify(UtilFunctions.mNotificationId, UtilFunctions.mBuilder.build());

											}
										}
									}

									@Override
									public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
										if (UtilFunctions.hashMapDownloadInfo != null) {
											if (UtilFunctions.hashMapCourseID.containsKey(request.getDownloadId())) {
												int ids = UtilFunctions.hashMapCourseID.get(request.getDownloadId());
												// A failure drops both mappings; the partial file in
												// the temporary folder is left in place.
												UtilFunctions.hashMapCourseID.remove(request.getDownloadId());
												if (UtilFunctions.hashMapDownloadInfo.containsKey(ids)) {
													UtilFunctions.hashMapDownloadInfo.remove(ids);

												}
											}

											if (UtilFunctions.hashMapDownloadInfo.size() <= 0) {
												if (UtilFunctions.downloadManager != null) {
													UtilFunctions.mNotifyManager.cancel(UtilFunctions.mNotificationId);
													UtilFunctions.mBuilder = null;
													UtilFunctions.hashMapCourseID = null;
													UtilFunctions.hashMapDownloadInfo = null;
												}
											} else if (UtilFunctions.mBuilder != null) {
												UtilFunctions.mBuilder.setContentText(" جاري تحميل: " + UtilFunctions.hashMapDownloadInfo.size() + " ملفات ");
												UtilFunctions.mNotifyManager.notify(UtilFunctions.mNotificationId, UtilFunctions.mBuilder.build());

											}
										}
										// These are the views captured when the request was made,
										// reset even when the shared maps are already null.
										progressBar.setVisibility(View.GONE);
										btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
										progressBar.setProgress(0);
									}

									@Override
									public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
										// Progress is shown only while the bar's tag equals this
										// request's id; the tag is set just after the request is
										// queued.
										if (Integer.valueOf(request.getDownloadId()).equals(progressBar.getTag()))
											progressBar.setProgress(progress);
									}
								});
						// The manager assigns the id, so both maps are filled only after the
						// request is added.
						int downloadId = UtilFunctions.downloadManager.add(downloadRequest);

						UtilFunctions.hashMapCourseID.put(downloadId, ids);

						downloadInfo.downlaod_id = downloadId;
						progressBar.setTag(downloadId);

						UtilFunctions.hashMapDownloadInfo.put(ids, downloadInfo);
						// The first active download creates the notification builder with a random
						// id below 10000, an indeterminate progress bar and a delete intent built
						// for that id.
						if (UtilFunctions.mBuilder == null) {

							UtilFunctions.mNotificationId = new Random().nextInt(10000);
							UtilFunctions.mBuilder = new NotificationCompat.Builder(context)
									.setContentTitle(getString(R.string.app_name))
									.setSmallIcon(R.mipmap.ic_action_download)
									.setProgress(100, 50, true)
									.setDeleteIntent(UtilFunctions.createOnDismissedIntent(context, UtilFunctions.mNotificationId));
						}
						if (UtilFunctions.mBuilder != null) {
							UtilFunctions.mBuilder.setContentText(" جاري تحميل: " + UtilFunctions.hashMapDownloadInfo.size() + " ملفات ");
							UtilFunctions.mNotifyManager.notify(UtilFunctions.mNotificationId, UtilFunctions.mBuilder.build());

						}
					} else {
						// The file was already in the final folder, so the row is marked
						// downloaded and shown as saved.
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

	/**
	 * Toggles a row's group link: a row already linked is unlinked at once, otherwise a dialog
	 * asks for a group and remembers the chosen spinner position in the "spinnerFav" preferences.
	 */
	public void favortie(View v) {
		SharedPreferences prefs = activity.getSharedPreferences("spinnerFav", Context.MODE_PRIVATE);
		int selecteditem = prefs.getInt("id", 0);

		final Cursor cursor =adapter.getCursor();
		if(cursor != null && cursor.moveToFirst()) {


			int index = (int) v.getTag();
			cursor.moveToPosition(index);
			// A non-zero gl_id from the list query is the link row's id, so it can be deleted
			// directly.
			if(cursor.getInt(cursor.getColumnIndex("gl_id")) != 0) {

				MyApplication.db.execSQL("delete from groups_lectures_table where _id =? ;", new Object[]{cursor.getInt(cursor.getColumnIndex("gl_id"))});
				updateCursor(filterText,parent,sheek_id,0);

			}else
			{
				final int course_id = cursor.getInt(cursor.getColumnIndex("_id"));

				LayoutInflater li = activity.getLayoutInflater();
				View promptView = li.inflate(R.layout.selectgroupname, null);
				// group_id is aliased to _id because SimpleCursorAdapter requires an _id column;
				// group 1 is left out of the choices.
				final Cursor c = MyApplication.db.rawQuery("SELECT group_id as _id, group_name FROM groups_table where group_id != 1", null);
				String[] from = new String[]{"group_name"};
				int[] to = new int[]{android.R.id.text1};
				// This local adapter feeds only the spinner; the updateCursor call in the dialog
				// still uses the fragment's list adapter.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, c, from, to, SimpleCursorAdapter.FLAG_AUTO_REQUERY);
				adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				adapter.setViewResource(R.layout.spinner_item);

				final Spinner groupSpinner = (Spinner) promptView.findViewById(R.id.spinnerGetGroupsName);
				groupSpinner.setAdapter(adapter);
				try {
					// The saved position can be past the end if groups were removed, in which case
					// the first group is selected.
					if (selecteditem < groupSpinner.getCount())
						groupSpinner.setSelection(selecteditem);
					else
						groupSpinner.setSelection(0);
				}
				catch (java.lang.IllegalStateException e)
				{ groupSpinner.setSelection(0); }
				final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
				alertDialogBuilder.setView(promptView);


				alertDialogBuilder.setCancelable(false)
						.setTitle("اختيار المجموعة")
						.setMessage("الرجاء اختيار المجموعة من القائمة")
						.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The spinner's selected item is its cursor moved to the chosen
								// row, so _id is read from it.
								Cursor selectedGroup = (Cursor) groupSpinner.getSelectedItem();
								if (selectedGroup != null) {
									SharedPreferences.Editor editor =
											activity.getSharedPreferences("spinnerFav", Context.MODE_PRIVATE).edit();
									editor.putInt("id", groupSpinner.getSelectedItemPosition());

									editor.apply();

									// If the lecture already has a link, its group is changed;
									// otherwise a new link is inserted, so this dialog leaves the
									// lecture linked to the chosen group.
									Cursor countCursor = MyApplication.db.rawQuery("select count(*) as isalready from groups_lectures_table where lecture_id =?", new String[]{String.valueOf(course_id)});
									countCursor.moveToFirst();
									int count = 0;
									if (countCursor.getCount() > 0)
										count = countCursor.getInt(countCursor.getColumnIndex("isalready"));
									if (count > 0) {
										MyApplication.db.execSQL("update groups_lectures_table set group_id =? where lecture_id =?", new Object[]{selectedGroup.getInt(selectedGroup.getColumnIndex("_id")), course_id});
									} else
										MyApplication.db.execSQL("insert into groups_lectures_table values(null,?,?)", new Object[]{selectedGroup.getInt(selectedGroup.getColumnIndex("_id")), course_id});

									countCursor.close();
									selectedGroup.close();
									updateCursor(filterText, parent, sheek_id, 0);
								}
								// The group cursor is closed on confirm and on cancel.
								c.close();


							}
						})
						.setNegativeButton("الغاء الامر",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										c.close();
										dialog.cancel();

									}
								});
				androidx.appcompat.app.AlertDialog alert = alertDialogBuilder.create();
				alert.show();

			}
		}
	}
	/**
	 * Shares the row at v's tag as plain text built from its title, sheek name and url plus a
	 * store link from resources, through the system chooser.
	 */
	public void ShareLecture(View v){
		Cursor cursor = adapter.getCursor();
		if (cursor != null && cursor.moveToFirst()) {

			int index = (int) v.getTag();
			cursor.moveToPosition(index);


			String url = cursor.getString(cursor.getColumnIndex("url"));
			String sheek_name = cursor.getString(cursor.getColumnIndex("name"));
			String title = cursor.getString(cursor.getColumnIndex("title"));

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sharingIntent.setType("text/plain");
			// Add data to the intent, the receiving app will decide
			// what to do with it.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + "للشيخ: " + sheek_name + "\n\n" + url + "\n\n" + "https://play.google.com/store/apps/details?id=" + context.getResources().getString(R.string.applink));
			context.startActivity(Intent.createChooser(sharingIntent, "مشاركة عبر"));
		}
	}
}
