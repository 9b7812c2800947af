/*
 * Shows the downloaded lectures from the shared database in a list, lets the user rescan the
 * storage folders to mark lecture files as downloaded, and lets them pick a storage volume and
 * move the files there. The list is fed by a cursor adapter built in onCreateView with query mode
 * 2 and re-queried through updateCursor whenever the tab becomes visible, a rescan finishes or a
 * lecture is removed. onAttach must run first so that the host activity is known as a
 * Communicator, because onItemClick hands it the whole list as a playlist. State is shared through
 * MyApplication: the database handle, the base folder generalLocation and the sub-path Location,
 * all of which the rescan, move and removal code use to build file paths.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import quaritia.mnf.islamicstoriesvoice.CursorAdapter.CursorsData;
import quaritia.mnf.islamicstoriesvoice.CursorAdapter.getDownloadedDataAdapter;
import quaritia.mnf.islamicstoriesvoice.Player.Communicator;
import quaritia.mnf.islamicstoriesvoice.Player.MediaItem;
import quaritia.mnf.islamicstoriesvoice.Player.UtilFunctions;
import quaritia.mnf.islamicstoriesvoice.util.DatabaseHelper;
import quaritia.mnf.islamicstoriesvoice.utiltes.DoWaiting;
import quaritia.mnf.islamicstoriesvoice.utiltes.StorageUtil;
import quaritia.mnf.islamicstoriesvoice.util.StorgesInfo;

/**
 * Acts as its own item click listener for the list view wired in openAndQueryDatabase.
 */
public class Tab33Fragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Holds the AppTheme wrapper made in onCreateView and is used for the font asset and the
	 * toasts; being static, it holds the wrapper from the most recent onCreateView of any
	 * instance.
	 */
	public static Context context;
	public ListView lv;
	Activity activity;
	private Communicator communicator;
	/**
	 * Stays null until onCreateView builds it, which is why setUserVisibleHint and onDetach check
	 * it before use.
	 */
	public getDownloadedDataAdapter adapter;
	// filter passed to updateCursor when the list is refreshed
	private String filterText = null;

	/**
	 * When the tab becomes visible, the list is re-queried and redrawn so that rows marked
	 * downloaded while the tab was hidden show up; the check skips this if the hint arrives before
	 * the view exists.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (adapter != null) {
				updateCursor(filterText, 2);
				updateViews();
			}
		}
	}

	

	/**
	 * Forces the visible rows to rebind from the adapter's current cursor without querying again.
	 */
	public void updateViews() {
		if (lv != null) {
			lv.invalidateViews();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * The cast throws ClassCastException if the host activity does not implement Communicator;
	 * onItemClick relies on communicator being set here.
	 */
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

	private void updateList() {
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {

		super.onResume();

	}

	/**
	 * Must run after the adapter field is built, because lv.setAdapter reads it at this point;
	 * only SQLiteException is caught.
	 */
	private void openAndQueryDatabase(LayoutInflater inflater, View v) {
		try {
			// One typeface is loaded and shared by both buttons.
			Typeface face = Typeface.createFromAsset(context.getAssets(),
					"fonts/geezapro.ttf");
			Button btnupdateFiles = (Button) v.findViewById(R.id.btnUpdateFiles);
			btnupdateFiles.setTypeface(face);
			btnupdateFiles.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// If the current base folder is missing, updatePath is asked to choose one
					// before the scan builds paths from generalLocation.
					File testPath = new File(MyApplication.getInstance().generalLocation);
					if (!testPath.exists() && !testPath.canWrite()) {
						MyApplication.getInstance().updatePath();
					}

					// Expects base + Location to hold one folder per sheek name, each holding that
					// sheek's files; the temp folder is skipped.
					File ff = new File(MyApplication.getInstance().generalLocation
							+ MyApplication.getInstance().Location);
					File[] files = ff.listFiles();
					if (files != null) {
						for (File inFile : files) {
							if (inFile.isDirectory()
									&& !inFile.getName().equals("temp")) {
								File[] fileR = inFile.listFiles();
								if (fileR != null) {
									for (File aFile : fileR) {
										String name = aFile.getName();
										// pos > 0 skips names with no dot and names that start
										// with one. For example, "talk7.ish" becomes "talk7",
										// which matches any url containing "/talk7.mp3" for that
										// sheek.
										int pos = name.lastIndexOf(".");
										if (pos > 0) {
											name = name.substring(0, pos);
											// The sheek id is looked up by folder name once for
											// every file, so a folder of ten files runs the same
											// query ten times.
											Cursor cursor = MyApplication.db.rawQuery(
													"select id as sheek_id from sheek_names_table where name =?;",
													new String[]{inFile.getName()});
											// A folder whose name is no sheek's marks nothing.
											if (cursor.moveToFirst())
											MyApplication.db
													.execSQL("update sheek_lectures_table set isDownloaded ='true' where sheek_id =? and url like ? ;",
															new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("sheek_id"))),
																	"%/" + name + ".mp3" + "%"});
											// The cursor is closed whether or not a matching sheek
											// row was found.
											cursor.close();
										}
									}
								}
							}
						}
					}
					// Re-queries with no filter and redraws so the newly marked rows appear.
					updateCursor(null, 2);
					updateViews();
				}
			});
			Button btnsavefileslocation = (Button) v
					.findViewById(R.id.btnSaveFilesLocation);
			btnsavefileslocation.setTypeface(face);
			btnsavefileslocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Three paths by API level: Lollipop and later list writable media dirs,
					// KitKat only shows two toasts, and older versions list the mounts from
					// StorageUtil.
					final int sdkVersion = Build.VERSION.SDK_INT;

					if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
						// getExternalMediaDirs can hold null entries for volumes that are not
						// available, hence the null check in the loop.
						File[] storges = context.getExternalMediaDirs();
						final List<StorgesInfo> storagesToArray = new ArrayList<StorgesInfo>();
						// The primary external storage root is always the first choice and is
						// added without a writability check; space keeps the total bytes as a
						// string, which StoragesAdapter.getView parses back.
						StorgesInfo storgesInfoInternalPublic = new StorgesInfo();
						storgesInfoInternalPublic.sname = "الذاكرة الداخلية (عامة)";
						storgesInfoInternalPublic.spath = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						storgesInfoInternalPublic.space = String.valueOf(Environment
								.getExternalStorageDirectory().getTotalSpace());
						storagesToArray.add(storgesInfoInternalPublic);
						for (File testPath : storges) {
							if (testPath != null && testPath.exists()&& testPath.canWrite()) {
								StorgesInfo storgesInfoOthersPublic = new StorgesInfo();
								storgesInfoOthersPublic.sname = "ذاكرة";
								storgesInfoOthersPublic.spath = testPath.getAbsolutePath();
								storgesInfoOthersPublic.space = String.valueOf(testPath.getTotalSpace());
								storagesToArray.add(storgesInfoOthersPublic);
							}
						}
						// This local adapter shadows the list adapter field, so inside the dialog
						// callbacks adapter means the storage list.
						final StoragesAdapter adapter = new StoragesAdapter(
								activity, R.layout.storge_info_item, storagesToArray);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity, android.R.style.Theme_Holo_Light_Dialog);
						builder.setTitle("مكان الحفظ")
								.setAdapter(adapter,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d,
															int which) {
												// The old location comes from preferences,
												// defaulting to the primary storage root; if it is
												// missing or not writable, nothing is moved and
												// updatePath is called instead.
												final SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(activity);
												final String oldLocation = preferences
														.getString(
																"generalLocation",
																Environment
																		.getExternalStorageDirectory()
																		.getAbsolutePath());
												File testoldLocation = new File(oldLocation);
												if (testoldLocation != null && testoldLocation.exists()
														&& testoldLocation.canWrite()) {
													
													File testpath = new File(adapter.getItem(which).spath);

													if (testpath != null && testpath.exists()
															&& testpath.canWrite()) {
														// The in-memory location switches at once, while the
														// preference is written only after the copy thread
														// finishes; picking the current location leaves the
														// value unchanged and just shows a toast.
														MyApplication.getInstance().generalLocation = 
																testpath.getAbsolutePath();
														if (!MyApplication.getInstance().generalLocation
																.equals(oldLocation)) {
															DoWaiting.showSimpleProgressDialog(
																	activity,"", "جاري نقل الملفات٫..",false);
														// Copies the tree first, deletes the old one only
														// after the copy call returns, then saves the new
														// path and closes the progress dialog; if the
														// process ends mid-move, the preference still names
														// the old location.
														new Thread(new Runnable() {
															
															@Override
															public void run() {
																UtilFunctions
																.copyDirectoryOneLocationToAnotherLocation(
																		new File(oldLocation
																				+ MyApplication
																				.getInstance().Location),
																		new File(
																				MyApplication
																				.getInstance().generalLocation
																				+ MyApplication
																				.getInstance().Location));
																UtilFunctions
																.deleteRecursive(new File(
																		oldLocation
																		+ MyApplication
																		.getInstance().Location));
																// make sure to save new
																// location in preferences
																SharedPreferences.Editor edit = preferences.edit();
																edit.putString(
																		"generalLocation",
																		adapter.getItem(which).spath);
																edit.apply();
																
																DoWaiting.removeSimpleProgressDialog();
															}
														}).start();
														} else
															Toast.makeText(activity,
																	"لقد اخترت نفس المكان الحالي",
																	Toast.LENGTH_LONG)
																	.show();

													} else
														Toast.makeText(
																activity,
																"لا يمكن نقل الملفات قم بتجريب نقل التطبيق الي الذاكرة الخارجية باستخدام مدير التطبيقات",
																Toast.LENGTH_LONG).show();

												} else
													MyApplication.getInstance().updatePath();
											}
										});
						// Cancelling the dialog leaves the location and files untouched.
						builder.setCancelable(true).create().show();
					} else if (sdkVersion == Build.VERSION_CODES.KITKAT) {
						Toast.makeText(
								context,
								"نظام اندرويد ٤٫٤ لايدعم الكتابة على الذاكرة الخارجية بسبب قيود من النظام نفسه",
								Toast.LENGTH_LONG).show();

						Toast.makeText(context,
								"تطبيق الموسوعة الاسلامية يدعم نقل التطبيق ككل الي الذاكرة الخارجية",
								Toast.LENGTH_LONG).show();

					} else if (sdkVersion < Build.VERSION_CODES.KITKAT) {
						// Converts the mount list to an array so it can be walked like the media
						// dirs in the Lollipop branch.
						String[] storges = StorageUtil.getExternalMounts().toArray(
								new String[StorageUtil.getExternalMounts().size()]);
						final List<StorgesInfo> storagesToArray = new ArrayList<StorgesInfo>();
						StorgesInfo storgesInfoInternalPublic = new StorgesInfo();
						storgesInfoInternalPublic.sname = "الذاكرة الداخلية (عامة)";
						storgesInfoInternalPublic.spath = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						storgesInfoInternalPublic.space = String.valueOf(Environment
								.getExternalStorageDirectory().getTotalSpace());
						storagesToArray.add(storgesInfoInternalPublic);
						// Unlike the Lollipop branch, entries are not null-checked, and each is
						// wrapped in a File before the existence and write checks.
						for (String storge : storges) {
							File testPath = new File(storge);
							if (testPath.exists() && testPath.canWrite()) {
								StorgesInfo storgesInfoOthersPublic = new StorgesInfo();
								storgesInfoOthersPublic.sname = "ذاكرة";
								storgesInfoOthersPublic.spath = testPath.getAbsolutePath();
								storgesInfoOthersPublic.space = String.valueOf(testPath
										.getTotalSpace());
								storagesToArray.add(storgesInfoOthersPublic);
							}

						}
						final StoragesAdapter adapter = new StoragesAdapter(
								activity, R.layout.storge_info_item, storagesToArray);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity, android.R.style.Theme_Holo_Light_Dialog);
						builder.setTitle("مكان الحفظ")
								.setAdapter(adapter,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d,
															int which) {
												final SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(activity);
												final String oldLocation = preferences
														.getString(
																"generalLocation",
																Environment
																		.getExternalStorageDirectory()
																		.getAbsolutePath());
												File testoldLocation = new File(oldLocation);
												if (testoldLocation != null && testoldLocation.exists()
														&& testoldLocation.canWrite()) {
													
													File testpath = new File(adapter.getItem(which).spath);

													if (testpath != null && testpath.exists()
															&& testpath.canWrite()) {
														// Stores spath as listed rather than its absolute
														// form, so it is compared with oldLocation exactly
														// as the user chose it.
														MyApplication.getInstance().generalLocation = adapter
																.getItem(which).spath;
														if (!MyApplication.getInstance().generalLocation
																.equals(oldLocation)) {
														DoWaiting.showSimpleProgressDialog(
																activity,"", "جاري نقل الملفات٫..",false);
														new Thread(new Runnable() {
															
															@Override
															public void run() {
																UtilFunctions
																.copyDirectoryOneLocationToAnotherLocation(
																		new File(oldLocation
																				+ MyApplication
																				.getInstance().Location),
																		new File(
																				MyApplication
																				.getInstance().generalLocation
																				+ MyApplication
																				.getInstance().Location));
																UtilFunctions
																.deleteRecursive(new File(
																		oldLocation
																		+ MyApplication
																		.getInstance().Location));
																// make sure to save new
																// location in preferences
																SharedPreferences.Editor edit = preferences.edit();
																edit.putString(
																		"generalLocation",
																		adapter.getItem(which).spath);
																edit.apply();
																
																DoWaiting.removeSimpleProgressDialog();
															}
														}).start();
														} else
															Toast.makeText(activity,
																	"لقد اخترت نفس المكان الحالي",
																	Toast.LENGTH_LONG)
																	.show();
	 
													} else
														Toast.makeText(
																activity,
																"لا يمكن نقل الملفات قم بتجريب نقل التطبيق الي الذاكرة الخارجية باستخدام مدير التطبيقات",
																Toast.LENGTH_LONG).show();

												} else
													MyApplication.getInstance().updatePath();
											}
										});
						builder.setCancelable(true).create().show();
					}
				}
			});
			// Text filtering on the list goes through the FilterQueryProvider set in onCreateView.
			lv = (ListView) v.findViewById(R.id.SheekNamesListView1);
			lv.setFastScrollEnabled(true);
			lv.setAdapter(adapter);
			lv.setTextFilterEnabled(true);
			lv.setOnItemClickListener(this);
		} catch (SQLiteException se) {
			Log.e(getClass().getSimpleName(),
					"Could not create or Open the database");
		}
	}

	/**
	 * Dismisses the shared progress dialog if DoWaiting still holds one, such as one shown while
	 * files are being moved.
	 */
	@Override
    public void onDestroy() {
             super.onDestroy();
             ProgressDialog d=DoWaiting.getDialog();
             if(d!=null)
            	 d.dismiss();
            
     }
	
	 /**
	  * Zero or negative input returns "0" with no unit. Otherwise one decimal with grouping is
	  * kept: 500 gives digitGroups 0 and "500" with units[0], and 1048576 gives digitGroups 2 and
	  * "1" with units[2].
	  */
	 public String getFileSize(long bytes) {
			String sizeToRet; 
			
			if (bytes <= 0) {
			sizeToRet = "0";
			} else {
			final String[] units = new String[] { "بايت", "كيلو بايت", "ميجا بايت",
			"جيجا بايت", "تيرا بايت" };
			// digitGroups picks the unit index from the power of 1024. For example, bytes = 1536 gives
			// log10(1536)/log10(1024) ≈ 1.06, so 1, and 1536/1024 = 1.5 formats as "1.5" with
			// units[1]. units holds indexes 0 to 4 only.
			int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
			sizeToRet = new DecimalFormat("#,##0.#").format(bytes
			/ Math.pow(1024, digitGroups))
			+ " " + units[digitGroups];
			}
			return sizeToRet;
			}
	
	/**
	 * Returns a new array holding first's elements and then second's; either argument being null
	 * throws NullPointerException.
	 */
	private String[] concat(String[] first, String[] second) {
		int firstLen = first.length;
		int secondLen = second.length;
		String[] result = new String[firstLen + secondLen];
		System.arraycopy(first, 0, result, 0, firstLen);
		System.arraycopy(second, 0, result, firstLen, secondLen);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Order matters here: the themed context and database must exist before the adapter is built,
	 * and the adapter before openAndQueryDatabase attaches it to the list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

		// Cloning the inflater in the wrapper makes the inflated views use AppTheme.
		View v = inflater.cloneInContext(context).inflate(R.layout.fragment_tab33, container, false);
		// The database is opened lazily and shared through MyApplication.db; every query in this
		// class assumes it is non-null from here on.
		if(MyApplication.db==null)
			MyApplication.db=DatabaseHelper.getInstance(context).getMyWritableDatabase();
		adapter = new getDownloadedDataAdapter(context,CursorsData.getCursor(MyApplication.db,
				null, 0, 0, 2) , false,MyApplication.db); 
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint runs the same unfiltered mode-2 query as the initial cursor.
				return constraint!=null?CursorsData.getCursor(MyApplication.db,
						constraint.toString(), 0, 0, 2):CursorsData.getCursor(MyApplication.db,
								null, 0, 0, 2); 
			}
		}); 
		openAndQueryDatabase(inflater, v);
		return v;

	}

	/**
	 * Header rows are subtracted from the position: with one header, position 3 gives index 2, the
	 * third cursor row. Every cursor row becomes a playlist item, and index tells the player where
	 * to start.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

		int index = position - lv.getHeaderViewsCount();
		if (index >= 0) {
			Cursor c = adapter.getCursor();
			if (c != null) {
				// moveToFirst guards an empty cursor before moving to the clicked row to record
				// its _id in UtilFunctions.id.
				if (c.moveToFirst()) {
					c.moveToPosition(index);

					UtilFunctions.id = c.getInt(c.getColumnIndex("_id"));
					String url;
					String title;
					String artist;
					long duration;
					long albumId;
					String composer;
					String album;
					int ID;
					ArrayList<MediaItem> getSongs = new ArrayList<MediaItem>();
					// Rewinds to the first row so that all rows are collected, not just those
					// after the clicked one.
					if (c.moveToFirst()) {
						do {
							url = c.getString(c.getColumnIndex("url"));
							MediaItem songData = new MediaItem();
							title = c.getString(c.getColumnIndex("title"));
							artist = c.getString(c.getColumnIndex("name"));
							ID = c.getInt(c.getColumnIndex("_id"));
							// Album and composer are fixed labels, and duration and albumId are
							// left at 0 for every item.
							album = "المكتبة الصوتية";
							duration = 0;
							albumId = 0;
							composer = "الاسلامية";

							songData.setID(ID);
							songData.setTitle(title);
							songData.setAlbum(album);
							songData.setArtist(artist);
							songData.setDuration(duration);
							songData.setPath(url);
							songData.setAlbumId(albumId);
							songData.setComposer(composer);
							getSongs.add(songData);

						} while (c.moveToNext());
					}

					if (getSongs.size() > 0) {
						communicator.StartPlayer(getSongs, index);
						updateViews();
							
					}
				}}
		}
	}

	/**
	 * Replaces the adapter's cursor with a fresh query; needs the adapter and MyApplication.db, so
	 * it is only safe to call after onCreateView.
	 */
	public void updateCursor(String filter, int mode) {
			Cursor cursor = CursorsData.getCursor(
					MyApplication.db,filter, 0, 0,
					mode);
			adapter.changeCursor(cursor);
	}

	/**
	 * The view's tag must be an Integer index into the adapter's current cursor. The file to
	 * delete is rebuilt from the row's url and sheek name, for example a url ending in
	 * "/talk7.mp3" for sheek S gives base + Location + "S/talk7.ish".
	 */
	public void RemoveLecture(View v) {
		
		int index =((Integer) v.getTag());
			Cursor cursor = adapter.getCursor();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.moveToPosition(index);
					int _id = cursor
							.getInt(cursor.getColumnIndex("_id"));
					String sheek_name = cursor.getString(cursor
							.getColumnIndex("name"));
					String url = cursor.getString(cursor
							.getColumnIndex("url"));

					String fileName;
					try {
						// If the url contains no '/', lastIndexOf returns -1, so the whole url is
						// used as the file name.
						fileName = url.substring(url.lastIndexOf('/') + 1,
								url.length());
						String fileNameWithoutExtn = fileName.substring(0,
								fileName.lastIndexOf('.'));
						File lectureFile = new File(
								MyApplication.getInstance().generalLocation
										+ MyApplication.getInstance().Location
										+ sheek_name + "/" + fileNameWithoutExtn
										+ ".ish");
						// The result of delete is not checked, so the row is marked not downloaded
						// even if no file was removed.
						lectureFile.delete();
					} catch (Resources.NotFoundException e) {
					}

					// Marks only this row by its _id, and the refresh then re-queries with the
					// current filter.
					MyApplication.db.execSQL("update sheek_lectures_table set isDownloaded='false' where id="
							+ _id);
					updateCursor(filterText, 2);
				}
			}
		
	}

	/**
	 * Lists the storage choices for the location dialog, showing each name with its formatted
	 * total size and a radio button that marks the current location.
	 */
	public class StoragesAdapter extends ArrayAdapter<StorgesInfo> {
		Activity context;
		private final List<StorgesInfo> items;
		int layoutId;

		public StoragesAdapter(Activity context, int layoutId,
				List<StorgesInfo> items) {
			super(context, layoutId, items);
			this.context = context;
			this.items = items;
			this.layoutId = layoutId;
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated for every call, and convertView is not reused.
			View row = inflater.inflate(layoutId, null);
			TextView storgeInfotextview = (TextView) row
					.findViewById(R.id.storgeInfotextview);
			// Parses back the byte count that the dialog code stored as a string.
			long space = Long.valueOf(items.get(pos).space);
			storgeInfotextview.setText(items.get(pos).sname + " حجمها: "
					+ getFileSize(space));

			RadioButton storgeInfoRadioButton = (RadioButton) row
					.findViewById(R.id.storgeInfoRadioButton);
			// The check is an exact string match with generalLocation, so a path written in
			// another form stays unchecked.
			if (MyApplication.getInstance().generalLocation
					.equals(items.get(pos).spath)) {
				storgeInfoRadioButton.setChecked(true);
			} else {
				storgeInfoRadioButton.setChecked(false);
			}

			return row;
		}
	}

}
