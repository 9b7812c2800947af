/*
 * Binds the lecture rows that CursorsData.getCursor returns in mode 0 to the lecture_item layout.
 * Each row shows the title and sheek name, a filled or gray heart from gl_id and the save state
 * from CursorsData.showSaveState. A tap on the heart, save or share button goes through
 * CursorsData.send as command 1, 2 or 3 for tab 1. The adapter's current cursor goes with it, and
 * the button's tag says which row.
 */
package quaritia.mnf.islamicstoriesvoice.CursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import quaritia.mnf.islamicstoriesvoice.R;

/**
 * Rows of a sheek's lectures and folders (Tab11Fragment). The buttons' tags hold the row's cursor
 * position; a folder row (url "#") has no buttons.
 */
public class getCoursesDataAdapter extends CursorAdapter {
	SQLiteDatabase db;

	public getCoursesDataAdapter(Context context, Cursor c, boolean autoRequery, SQLiteDatabase db) {
		super(context, c, autoRequery);
		this.db = db;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.lecture_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		((TextView) view.findViewById(R.id.lectureTitleTextView)).setText(cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.lectureSheekTextView)).setText(cursor.getString(cursor.getColumnIndex("name")));
		ImageView fav = (ImageView) view.findViewById(R.id.lectureFavImageView);
		ImageView save = (ImageView) view.findViewById(R.id.lectureSaveImageView);
		ImageView share = (ImageView) view.findViewById(R.id.lectureShareImageView);
		ProgressBar bar = (ProgressBar) view.findViewById(R.id.DownloadprogressBar);
		// Recycled row views may have been a folder or a lecture before, so all three buttons have
		// their visibility set again on every bind.
		int buttons = "#".equals(cursor.getString(cursor.getColumnIndex("url"))) ? View.GONE : View.VISIBLE;
		fav.setVisibility(buttons);
		save.setVisibility(buttons);
		share.setVisibility(buttons);
		// A folder row stops here. The bar is hidden because the recycled view may still show
		// another row's download.
		if (buttons == View.GONE) {
			bar.setVisibility(View.GONE);
			return;
		}
		// gl_id is non-zero only when the lecture is linked to a group other than group 1, the
		// recently played.
		fav.setImageDrawable(ContextCompat.getDrawable(context,
				cursor.getInt(cursor.getColumnIndex("gl_id")) != 0 ? R.mipmap.fav : R.mipmap.fav_gray));
		// isDownloaded is stored as text, so only the exact string "true" counts as saved.
		CursorsData.showSaveState(context, save, bar, cursor.getInt(cursor.getColumnIndex("_id")),
				"true".equals(cursor.getString(cursor.getColumnIndex("isDownloaded"))));
		// The position is stored at bind time because by the time of a tap the cursor may have
		// been moved by binding other rows.
		final int position = cursor.getPosition();
		fav.setTag(position);
		save.setTag(position);
		share.setTag(position);
		fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCursor() is read at tap time, so the handler gets whatever cursor the adapter
				// then holds, together with the position in the tag.
				CursorsData.send(v, 1, 1, getCursor());
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CursorsData.send(v, 2, 1, getCursor());
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CursorsData.send(v, 3, 1, getCursor());
			}
		});
	}
}
