package quaritia.mnf.islamicstoriesvoice.CursorAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import quaritia.mnf.islamicstoriesvoice.Player.Communicator;
import quaritia.mnf.islamicstoriesvoice.Player.UtilFunctions;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.util.DownloadInfo;

/**
 * The queries behind the three tabs. Every lecture row has the columns _id (lecture id), url,
 * title, name (the sheek's name), sheek_id, isDownloaded and gl_id (the groups_lectures_table _id
 * linking the lecture to a group other than 1, the recently played, which the heart leaves out; or 0).
 */
public class CursorsData {

	private static final String LECTURE_COLUMNS = "select l.id as _id, l.url, l.title, n.name, l.sheek_id, l.isDownloaded, ";

	/**
	 * mode 0: a sheek's lectures under parent. text "s1..." searches the rest of the text in the
	 * titles of the whole sheek, at every level; "s2..." searches the titles of the whole library (an
	 * empty rest leaves the sheek's list as it is). mode 1: the groups (_id, group_name). mode 2:
	 * the downloaded lectures. In modes 1 and 2 a text filters the names or titles.
	 */
	public static Cursor getCursor(SQLiteDatabase db, String text, int sheekId, int parent, int mode) {
		String search = text == null ? "" : text;
		boolean all = search.startsWith("s2");
		if (search.startsWith("s1") || all)
			search = search.substring(2);
		ArrayList<String> args = new ArrayList<String>();
		String sql;
		if (mode == 1) {
			sql = "select group_id as _id, group_name from groups_table";
			if (search.length() > 0) {
				sql += " where group_name like ?";
				args.add("%" + search + "%");
			}
			sql += " order by group_id";
		} else {
			sql = LECTURE_COLUMNS + "ifnull((select g._id from groups_lectures_table g where g.lecture_id = l.id and g.group_id != 1 order by g._id limit 1), 0) as gl_id"
					+ " from sheek_lectures_table l left join sheek_names_table n on n.id = l.sheek_id where ";
			if (mode == 2) {
				sql += "l.isDownloaded = ?";
				args.add("true");
			} else if (all && search.length() > 0) {
				sql += "1";
			} else if (search.length() > 0) {
				sql += "l.sheek_id = ?";
				args.add(String.valueOf(sheekId));
			} else {
				sql += "l.sheek_id = ? and l.parent = ?";
				args.add(String.valueOf(sheekId));
				args.add(String.valueOf(parent));
			}
			if (search.length() > 0) {
				sql += " and l.title like ?";
				args.add("%" + search + "%");
			}
			sql += mode == 2 ? " order by l.sheek_id, l.id" : " order by l.id";
		}
		return db.rawQuery(sql, args.toArray(new String[0]));
	}

	/** The lectures of one group, in the order they were added, with gl_id of their link. */
	public static Cursor getGroupLecturesCursor(SQLiteDatabase db, int groupId) {
		return db.rawQuery(LECTURE_COLUMNS + "g._id as gl_id from groups_lectures_table g"
				+ " join sheek_lectures_table l on l.id = g.lecture_id left join sheek_names_table n on n.id = l.sheek_id"
				+ " where g.group_id = ? order by g._id", new String[]{String.valueOf(groupId)});
	}

	/** The activity behind a (possibly theme-wrapped) context, if it is a Communicator. */
	static Communicator communicator(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return context instanceof Communicator ? (Communicator) context : null;
	}

	/** Sends a row button's tap to the activity. */
	static void send(View v, int com, int fragid, Cursor cursor) {
		Communicator communicator = communicator(v.getContext());
		if (communicator != null)
			communicator.doFavDownShare(v, com, fragid, cursor);
	}

	/**
	 * Shows the save button and progress bar of a lecture row: a running download takes over these
	 * views, otherwise the icon tells whether the lecture is saved.
	 */
	static void showSaveState(Context context, ImageView save, ProgressBar bar, int lectureId, boolean downloaded) {
		DownloadInfo info = UtilFunctions.hashMapDownloadInfo != null ? UtilFunctions.hashMapDownloadInfo.get(lectureId) : null;
		if (info != null) {
			info.btnSave = save;
			info.progressBar = bar;
			bar.setTag(info.downlaod_id);
			bar.setVisibility(View.VISIBLE);
			save.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_stop));
		} else {
			bar.setTag(null);
			bar.setVisibility(View.GONE);
			bar.setProgress(0);
			save.setImageDrawable(ContextCompat.getDrawable(context, downloaded ? R.mipmap.save_gray : R.mipmap.save));
		}
	}
}
