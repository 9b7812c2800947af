/*
 * Lists rows of sheek_names_table (name, lectNumbers, isFav) in a ListView with a header row,
 * through a CursorAdapter held in a static field. getCursor returns either the whole table or a
 * name LIKE match, ordered by the static sort code. The adapter's FilterQueryProvider and favortie
 * both reuse it, and favortie flips isFav in MyApplication.db and then requeries. Clicking a row
 * stores its id in the "islamicSh" preferences and starts SlidingTabItemsActivity2 with that id.
 * The shared database is opened lazily the first time a view is created.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import quaritia.mnf.islamicstoriesvoice.util.DatabaseHelper;

public class Tab1Fragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Overwritten by each query method from the sort code, and kept unchanged for an unknown code:
	 * sort 2 sets " lectNumbers Asc", and a later sort 9 still orders ascending by lecture count.
	 */
	static String orderyby = " lectNumbers desc";
	ListView lv;
	/**
	 * Read when requerying after a favourite toggle or an empty cursor, so the list keeps
	 * whichever name filter is stored here.
	 */
	public static String filterText = null;
	/**
	 * Static and shared by all instances; each onCreateView swaps it for a new adapter bound to
	 * the new view.
	 */
	public static getDataFromCursorAdapter adapter;
	Context contextThemeWrapper;
	/**
	 * Sort code 1 to 5, mapped to an ORDER BY clause in the query methods.
	 */
	public static int sort = 1;
	Activity activity;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAttach(Context a) {
		super.onAttach(a);
		if (a instanceof Activity) {
			this.activity = (Activity) a;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		// Inflating through a cloned inflater applies AppTheme to this layout whatever the host's
		// theme is.
		contextThemeWrapper = new ContextThemeWrapper(activity,
				R.style.AppTheme);
		// Inflate the layout for this fragment
		LayoutInflater localInflater = inflater
				.cloneInContext(contextThemeWrapper);
		View v = localInflater.inflate(R.layout.fragment_tab1, container, false);
		if (MyApplication.db == null) {
			MyApplication.db = DatabaseHelper
					.getInstance(contextThemeWrapper).getMyWritableDatabase();
		}
		// The static adapter of an earlier view is dropped with its cursor.
		if (adapter != null)
			adapter.changeCursor(null);
		// autoRequery false means the adapter does not requery on content changes; the code
		// replaces cursors itself with changeCursor.
		adapter = new getDataFromCursorAdapter(contextThemeWrapper,
				getCursor(MyApplication.db, null, sort, activity), false);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null or empty constraint returns the whole table, because getCursor treats an
				// empty string as no filter.
				if (constraint != null) {
					return getCursor(MyApplication.db, constraint
							.toString(), sort, activity);
				} else {
					return getCursor(MyApplication.db, null, sort, activity);
				}
			}
		});
		ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.headlistbar, lv, false);
		TextView headTvName = (TextView) header
				.findViewById(R.id.headTvName);
		TextView headTvNum = (TextView) header.findViewById(R.id.headTvNum);
		Typeface tf = Typeface.createFromAsset(
				contextThemeWrapper.getAssets(), "fonts/geezapro.ttf");
		headTvName.setTypeface(tf);
		headTvNum.setTypeface(tf);
		lv = (ListView) v.findViewById(R.id.SheekNamesListView);
		// The header cannot be selected, and it shifts list positions by one relative to cursor
		// rows, which onItemClick corrects for.
		lv.addHeaderView(header, null, false);
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(this);
		return v;
	}

	/**
	 * v's tag holds the cursor position set in bindView. isFav is compared as the text "true" or
	 * "false"; for example, "false" on id 7 shows the filled icon and runs update isFav='true'
	 * where id=7.
	 */
	public void favortie(View v) {
		Cursor cursor = adapter.getCursor();
		// moveToFirst fails on an empty cursor, so nothing is toggled.
		if (cursor != null && cursor.moveToFirst()) {
			int index = (Integer) v.getTag();
			cursor.moveToPosition(index);
			int sheek_id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			String isFav = cursor.getString(cursor
					.getColumnIndex("isFav"));
			Log.e("fav", "fav: " + isFav);
			Log.e("sheek_id", "sheek_id: " + sheek_id);
			ImageView fav = (ImageView) v.findViewById(R.id.favImageView);
			if (isFav.equals("false")) {
				fav.setImageDrawable(ContextCompat.getDrawable(activity,
						R.mipmap.fav));
				MyApplication.db
						.execSQL("update sheek_names_table set isFav='true' where id="
								+ sheek_id);
			} else {
				fav.setImageDrawable(ContextCompat.getDrawable(activity,
						R.mipmap.fav_gray));
				MyApplication.db
						.execSQL("update sheek_names_table set isFav='false' where id="
								+ sheek_id);
			}
			// Requerying with the current filterText and sort redraws the icon state; changeCursor closes
			// the previous cursor.
			cursor = getCursor(MyApplication.db, filterText, sort, activity);
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		Cursor cursor = adapter.getCursor();
		if (cursor != null && cursor.moveToFirst()) {
			SharedPreferences.Editor prefs = contextThemeWrapper
					.getSharedPreferences("islamicSh", Context.MODE_PRIVATE)
					.edit();
			if (cursor.getCount() <= 0) {
				if (filterText != null) {
					cursor = getCursor(MyApplication.db, filterText, sort, activity);
				} else {
					cursor = getCursor(MyApplication.db, null, sort, activity);
				}
				adapter.changeCursor(cursor);
			}
			// list positions include the header row
			cursor.moveToPosition(position - lv.getHeaderViewsCount());

			int sheek_id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			prefs.putInt("sheek_id", sheek_id);
			// Stores -1 under lastplayed alongside the chosen id before starting the activity.
			prefs.putInt("lastplayed", -1);
			prefs.apply();
			Intent myInt = new Intent(contextThemeWrapper,
					SlidingTabItemsActivity2.class);
			// CLEAR_TOP finishes any activities above an existing SlidingTabItemsActivity2 in the
			// task instead of stacking a second copy on top.
			myInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myInt.putExtra("sheek_id", sheek_id);
			startActivity(myInt);
		}

	}

	class getDataFromCursorAdapter extends CursorAdapter implements
			Filterable {

		TextView txt_index;
		TextView txt_titels;
		Typeface tf;

		@SuppressWarnings("deprecation")
		public getDataFromCursorAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
			tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/geezapro.ttf");
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.sheeknameslist, parent, false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Views are looked up on every bind, and the field references are overwritten row by
			// row.
			txt_titels = (TextView) view.findViewById(R.id.textView);
			txt_index = (TextView) view.findViewById(R.id.textView2);
			ImageView favImageView = (ImageView) view
					.findViewById(R.id.favImageView);
			txt_titels.setTypeface(tf);
			txt_index.setTypeface(tf);
			txt_titels.setText(cursor.getString(cursor
					.getColumnIndex("name")));
			int lectureCount = cursor.getInt(cursor
					.getColumnIndex("lectNumbers"));
			txt_index.setText(String.valueOf(lectureCount));
			String isFav = cursor.getString(cursor
					.getColumnIndex("isFav"));
			if (isFav.equals("true")) {
				favImageView.setImageDrawable(ContextCompat.getDrawable(context,
						R.mipmap.fav));
			} else {
				favImageView.setImageDrawable(ContextCompat.getDrawable(context,
						R.mipmap.fav_gray));
			}
			// The tag stores the row's cursor position so a click can find the row again in
			// favortie.
			favImageView.setTag(cursor.getPosition());
			favImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Tab1Fragment.this.favortie(v);
				}
			});
		}

	}

	/**
	 * Repeats onCreateView's database, adapter, header and list setup, but logs an SQLiteException
	 * instead of letting it propagate; it returns v either way.
	 */
	private View openAndQueryDatabase(LayoutInflater inflater, View v) {
		try {
			if (MyApplication.db == null) {
				MyApplication.db = DatabaseHelper
						.getInstance(contextThemeWrapper).getMyWritableDatabase();
			}
			adapter = new getDataFromCursorAdapter(contextThemeWrapper,
					getCursor(MyApplication.db, null, sort, activity), false);
			adapter.setFilterQueryProvider(new FilterQueryProvider() {

				@Override
				public Cursor runQuery(CharSequence constraint) {
					if (constraint != null) {
						return getCursor(MyApplication.db, constraint
								.toString(), sort, activity);
					} else {
						return getCursor(MyApplication.db, null, sort, activity);
					}
				}
			});
			ViewGroup header = (ViewGroup) inflater.inflate(
					R.layout.headlistbar, lv, false);
			TextView headTvName = (TextView) header
					.findViewById(R.id.headTvName);
			TextView headTvNum = (TextView) header.findViewById(R.id.headTvNum);
			Typeface tf = Typeface.createFromAsset(
					contextThemeWrapper.getAssets(), "fonts/geezapro.ttf");
			headTvName.setTypeface(tf);
			headTvNum.setTypeface(tf);
			lv = (ListView) v.findViewById(R.id.SheekNamesListView);
			lv.addHeaderView(header, null, false);
			lv.setAdapter(adapter);
			lv.setTextFilterEnabled(true);
			lv.setOnItemClickListener(this);

		} catch (SQLiteException se) {
			Log.e(getClass().getSimpleName(), "Could not create or Open the database");
		}
		return v;
	}

	private static Cursor getSheekNamesAll(SQLiteDatabase theDB, int sort,
			Activity a) {
		if (sort == 1) {
			orderyby = " lectNumbers desc";
		} else if (sort == 2) {
			orderyby = " lectNumbers Asc";
		} else if (sort == 3) {
			orderyby = " name desc";
		} else if (sort == 4) {
			orderyby = " name Asc";
		} else if (sort == 5) {
			orderyby = " isFav desc";
		}
		// id is aliased to _id because CursorAdapter requires a column with that name.
		return theDB.query("sheek_names_table", new String[] { "id as _id",
				"name", "lectNumbers", "isFav" }, null, null, null, null,
				orderyby);
	}

	private static Cursor getSheekNamesStr(SQLiteDatabase theDB, String str,
			int sort, Activity a) {
		if (sort == 1) {
			orderyby = " lectNumbers desc";
		} else if (sort == 2) {
			orderyby = " lectNumbers Asc";
		} else if (sort == 3) {
			orderyby = " name desc";
		} else if (sort == 4) {
			orderyby = " name Asc";
		} else if (sort == 5) {
			orderyby = " isFav desc";
		}
		// The search text is a bound argument wrapped in %, so "ab" becomes "%ab%" and matches
		// names containing ab anywhere.
		return theDB.query("sheek_names_table", new String[] { "id as _id",
				"name", "lectNumbers", "isFav" }, "name LIKE ?",
				new String[] { "%" + str + "%" }, null, null, orderyby);
	}

	public static Cursor getCursor(SQLiteDatabase theDB, String str, int sort,
			Activity a) {
		Cursor myCursor = null;
		// A null or zero-length str selects the whole table; any other string selects the LIKE
		// query.
		if (str != null && str.length() != 0) {
			myCursor = getSheekNamesStr(theDB, str, sort, a);
		} else {
			myCursor = getSheekNamesAll(theDB, sort, a);
		}
		return myCursor;
	}
}
