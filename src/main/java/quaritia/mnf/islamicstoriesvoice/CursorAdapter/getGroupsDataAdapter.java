/*
 * Binds the two-level groups list. The group cursor comes from CursorsData.getCursor mode 1, and
 * each group's lectures are queried on demand by getChildrenCursor through
 * CursorsData.getGroupLecturesCursor. Lecture rows reuse lecture_item and showSaveState as in the
 * lectures tab, and their buttons send commands 1 to 3 for tab 2. Unlike the other adapters, each
 * click passes the child cursor the row was bound from, because a tree adapter's getCursor() gives
 * the group cursor.
 */
package quaritia.mnf.islamicstoriesvoice.CursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import quaritia.mnf.islamicstoriesvoice.R;

/**
 * The groups and, under each, its lectures (Tab22Fragment). A lecture's favourite button is tagged
 * with its groups_lectures_table _id; its save and share buttons with its position in the group's
 * cursor, which they pass along.
 */
public class getGroupsDataAdapter extends CursorTreeAdapter {
	SQLiteDatabase db;

	public getGroupsDataAdapter(Cursor cursor, Context context, boolean autoRequery, SQLiteDatabase db) {
		super(cursor, context, autoRequery);
		this.db = db;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// In mode 1, _id is group_id, so each group's children are the link rows with that
		// group_id, in the order of the link rows' _id.
		return CursorsData.getGroupLecturesCursor(db, groupCursor.getInt(groupCursor.getColumnIndex("_id")));
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		((TextView) view.findViewById(R.id.groupNameTextView)).setText(cursor.getString(cursor.getColumnIndex("group_name")));
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.lecture_item, parent, false);
	}

	@Override
	protected void bindChildView(View view, Context context, final Cursor cursor, boolean isLastChild) {
		((TextView) view.findViewById(R.id.lectureTitleTextView)).setText(cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.lectureSheekTextView)).setText(cursor.getString(cursor.getColumnIndex("name")));
		ImageView fav = (ImageView) view.findViewById(R.id.lectureFavImageView);
		ImageView save = (ImageView) view.findViewById(R.id.lectureSaveImageView);
		ImageView share = (ImageView) view.findViewById(R.id.lectureShareImageView);
		ProgressBar bar = (ProgressBar) view.findViewById(R.id.DownloadprogressBar);
		// Here gl_id is the link row's own _id from the join, not the ifnull lookup of the
		// lectures tab. Lectures under group 1 are therefore shown with a filled heart too.
		fav.setImageDrawable(ContextCompat.getDrawable(context,
				cursor.getInt(cursor.getColumnIndex("gl_id")) != 0 ? R.mipmap.fav : R.mipmap.fav_gray));
		CursorsData.showSaveState(context, save, bar, cursor.getInt(cursor.getColumnIndex("_id")),
				"true".equals(cursor.getString(cursor.getColumnIndex("isDownloaded"))));
		// The heart carries the link row id, not a position, so the handler can identify the link
		// without moving the cursor.
		fav.setTag(cursor.getInt(cursor.getColumnIndex("gl_id")));
		// The save and share buttons carry the position inside this group's cursor. The cursor
		// passed on click must be moved there before reading, since later binds move it.
		save.setTag(cursor.getPosition());
		share.setTag(cursor.getPosition());
		fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cursor captured at bind time is this group's children cursor. Its position
				// at tap time is whatever the last bind left.
				CursorsData.send(v, 1, 2, cursor);
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CursorsData.send(v, 2, 2, cursor);
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CursorsData.send(v, 3, 2, cursor);
			}
		});
	}
}
