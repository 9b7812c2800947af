/*
 * Binds the downloaded lectures, CursorsData.getCursor mode 2, to the downloaded_item layout,
 * showing the title and sheek name. The remove button sends command 4 for tab 3 through
 * CursorsData.send, with the adapter's cursor at tap time.
 */
package quaritia.mnf.islamicstoriesvoice.CursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import quaritia.mnf.islamicstoriesvoice.R;

/**
 * Rows of the downloaded lectures (Tab33Fragment). The remove button's tag holds the row's cursor
 * position.
 */
public class getDownloadedDataAdapter extends CursorAdapter {
	SQLiteDatabase db;

	public getDownloadedDataAdapter(Context context, Cursor c, boolean autoRequery, SQLiteDatabase db) {
		super(context, c, autoRequery);
		this.db = db;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.downloaded_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.lectureTitleTextView)).setText(cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.lectureSheekTextView)).setText(cursor.getString(cursor.getColumnIndex("name")));
		View remove = view.findViewById(R.id.lectureRemoveImageView);
		// The tag is rewritten on every bind because the view may be recycled from another row. A
		// stale tag would send the wrong row to the handler.
		remove.setTag(cursor.getPosition());
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CursorsData.send(v, 4, 3, getCursor());
			}
		});
	}
}
