package quaritia.mnf.islamicstoriesvoice.Player;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import quaritia.mnf.islamicstoriesvoice.CursorAdapter.CursorsData;
import quaritia.mnf.islamicstoriesvoice.CursorAdapter.getGroupsDataAdapter;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.ThinDownloadManager;
import quaritia.mnf.islamicstoriesvoice.services.NotificationBroadcast;
import quaritia.mnf.islamicstoriesvoice.util.DownloadInfo;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

/**
 * State shared by the tabs: the lecture last tapped, the page that started the player, and the
 * running downloads with their notification.
 */
public class UtilFunctions extends Utilites {
	/** Lecture id of the row last tapped to play. */
	public static int id;
	/** Pager page that last started the player. */
	public static int CurrentFragmentID;
	/** Lecture id to the row views of its running download. */
	public static HashMap<Integer, DownloadInfo> hashMapDownloadInfo;
	/** Download id to lecture id. */
	public static HashMap<Integer, Integer> hashMapCourseID;
	public static ThinDownloadManager downloadManager;
	public static NotificationManager mNotifyManager;
	public static NotificationCompat.Builder mBuilder;
	public static int mNotificationId;

	/**
	 * The intent sent when the download notification is swiped away: an action-less broadcast to
	 * NotificationBroadcast carrying the notification's id.
	 */
	public static PendingIntent createOnDismissedIntent(Context context, int notificationId) {
		Intent intent = new Intent(context, NotificationBroadcast.class);
		intent.putExtra("notificationId", notificationId);
		return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Asks for a group name. Mode 2 adds a new group by that name and reloads the groups list.
	 */
	public static void showEditGroupNameDialog(final int mode, int groupId, final getGroupsDataAdapter adapter,
			final SQLiteDatabase db, Activity activity) {
		final EditText editText = new EditText(activity);
		editText.setHint("اسم المجموعة");
		new AlertDialog.Builder(activity)
				.setTitle("مجموعة جديدة")
				.setView(editText)
				.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = editText.getText().toString().trim();
						if (mode == 2 && name.length() > 0) {
							db.execSQL("insert into groups_table (group_name) values (?)", new Object[]{name});
							adapter.changeCursor(CursorsData.getCursor(db, null, 0, 0, 1));
						}
					}
				})
				.setNegativeButton("الغاء الامر", null)
				.show();
	}
}
