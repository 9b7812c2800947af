/*
 * Starts, cancels and finishes lecture downloads tied to a list row's save button and progress
 * bar. DownloadMediaPlayerActivity2 checks the network and write permission, then does one of
 * three things: it cancels a running download for the lecture, records a file already present as
 * downloaded, or fetches the lecture link and queues an OkDownload task into a temp folder. Each
 * running download is a DownloadInfo kept in two static maps, lecture ID to info and task id to
 * lecture ID. The listener uses these maps on completion to write an IsDownloadedInfoRealm record,
 * move the file to its final folder and reset the row. Both maps are set to null when the last
 * entry leaves.
 */
package quaritia.mnf.islamicstoriesvoice.downloadmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

/**
 * One instance describes one running download and the row views it updates; the static members
 * hold all running downloads at once.
 */
public class DownloadInfo {
    /**
     * OkDownload task id, set just before the task is queued; it is the key for this download in
     * hashMapCourseID.
     */
    public int downlaod_id = 0;
    /**
     * Lecture record id, used on completion to look the lecture up again in the app Realm.
     */
    public int lectures_id = 0;
    /**
     * Full path of the partial file in the temp folder; the cancel path deletes this file and then
     * sets the field to an empty string.
     */
    public String path;
    /**
     * Folder name under both the temp and final locations; on completion, this name and
     * download_name tell the file move where to look and where to put the file.
     */
    public String Sheek_name;
    public String download_name;
    /**
     * Row views captured when the download starts; the listener and the cancel path reset their
     * icon, visibility and progress through these references.
     */
    public ImageView btnSave;
    public ProgressBar progressBar;
    /**
     * Lecture ID to running download, so a second tap on the same lecture finds and cancels it.
     * Null whenever no download is active; it is recreated on demand.
     */
    public static HashMap<Integer, DownloadInfo> hashMapDownloadInfo;
    /**
     * Task id to lecture ID, the reverse link the listener needs, since taskEnd only receives the
     * task. Entries are added and removed together with hashMapDownloadInfo.
     */
    public static HashMap<Integer, Integer> hashMapCourseID;

    /**
     * Realms used by the completion callback: either the ones passed in or fresh instances opened
     * when those were already closed.
     */
    static Realm realmUserM;
    static Realm realmAppM;

    /**
     * Scales the byte offset onto the bar's range: 50 of 200 bytes on a bar with max 100 gives
     * 0.25 * 100 = 25. The division is done in float, so large long values do not overflow.
     */
    public static void calcProgressToView(ProgressBar progressBar, long soFarBytes, long totalBytes) {
        progressBar.setProgress(
                (int) (soFarBytes / (float) totalBytes * progressBar.getMax()));
    }


    /**
     * Handles a tap on a row's save button, where view is the button itself. Depending on state,
     * the tap starts, cancels or just records a download for lecturesInfoRealm. realmUser stores
     * download records and realmApp holds lecture and sheek data.
     */
    public static void DownloadMediaPlayerActivity2(final Activity activity, View view, final Context context, final LecturesInfoRealm lecturesInfoRealm, Realm realmUser, Realm realmApp) {
        // With no connection, only a toast is shown, and no state or views change.
        if (!Utilites.haveNetworkConnection(context)) {
            Toast.makeText(context, "الرجاء الاتصال بالانترنت!", Toast.LENGTH_SHORT).show();
        } else {


            // Without storage write permission, a dialog asks the user to grant it, and the
            // download is not started.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("تمكين ميزة")
                            .setMessage("الرجاء تمكين ميزة الكتابة على ذاكرة الهاتف حتى يتم تفعيل تحميل الدروس والخطب")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        // Request code 1. The result goes to the activity's own
                                        // permission callback, not to this method.
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                    } else {
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                    }

                                }
                            });
                    AlertDialog alertDailogObj = alertDialogBuilder.create();
                    alertDailogObj.show();


                } catch (Exception e) {
                    e.printStackTrace();
                    Utilites.sendEvent("download2", "failed2", "error no write permission");
                }

                // Returning here means the user has to tap again once permission is granted.
                return;
            }


            // The maps are nulled after the last download ends, so they are created again on
            // demand here.
            if (hashMapDownloadInfo == null)
                hashMapDownloadInfo = new HashMap<>();
            if (hashMapCourseID == null)
                hashMapCourseID = new HashMap<>();

            // The save button sits two levels below the row layout that holds the progress bar, so
            // the bar is looked up from the grandparent view.
            View parentView = (View) view.getParent().getParent();
            ImageView btnSave = (ImageView) view;

            ProgressBar progressBar = (ProgressBar) parentView.findViewById(R.id.DownloadprogressBar);

            // A null lecture leaves the row unchanged.
            if (lecturesInfoRealm != null) {
                // The sheek name found here becomes the subfolder under both the temp and final
                // locations.
                final SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class)
                        .equalTo("id", lecturesInfoRealm.getSheekID()).findFirst();

                String lectureUrl = lecturesInfoRealm.getUrl();
                String SheekName = sheekInfoRealm.getName();

                // The lecture ID is the key for hashMapDownloadInfo throughout this method.
                int ID = lecturesInfoRealm.getID();

                // A second tap on a running download cancels it and removes the partial file
                if (hashMapDownloadInfo.containsKey(ID)) {
                    final DownloadInfo downloadInfo = hashMapDownloadInfo.get(ID);
                    try {
                        int id = downloadInfo.downlaod_id;
                        // The cancel comes first, and the saved breakpoint is then removed, so a
                        // later tap downloads from byte zero instead of resuming the partial file
                        // deleted below.
                        OkDownload.with().downloadDispatcher().cancel(id);
                        OkDownload.with().breakpointStore().remove(id);
                        try {
                            final File file = new File(downloadInfo.path);
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both map entries are removed and the row is reset here, because the
                    // listener's taskEnd does nothing for a cause other than completed or error.
                    hashMapDownloadInfo.remove(ID);
                    hashMapCourseID.remove(downloadInfo.downlaod_id);
                    downloadInfo.progressBar.setVisibility(View.GONE);
                    downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
                    downloadInfo.progressBar.setProgress(0);
                    downloadInfo.path = "";
                    return;
                }

                String fileName = lectureUrl.substring(lectureUrl.lastIndexOf('/') + 1,
                        lectureUrl.length());
                // This drops the extension and any spaces. A name without '.' makes substring
                // throw. "a/b c.mp3" gives "bc", the name the rest of the app looks for.
                final String fileNameWithOutExt = fileName.substring(0, fileName.lastIndexOf('.')).replaceAll(" ", "").trim();

                // If the general folder is missing or not writable, the path is refreshed before
                // any folder string is built, because the lines below read generalLocation again.
                final File folder = new File(MyApplication.getInstance().generalLocation);
                if (!folder.exists() || !folder.canWrite()) {
                    MyApplication.getInstance().updatePath();
                }


                // Files are downloaded into the temp folder and moved into the final folder only
                // after completion. For example, sheek "X" downloads to tempLocation + "X/" and
                // ends in generalLocation + Location + "X/".
                final String sheekLocation = MyApplication.getInstance().generalLocation + MyApplication.getInstance().Location + SheekName + "/";
                final String tempsheekLocation = MyApplication.getInstance().tempLocation + SheekName + "/";

                // The temp root and both sheek folders are created up front so the task has a
                // directory to write into.
                File temp = new File(MyApplication.getInstance().tempLocation);
                if (!temp.exists()) {
                    temp.mkdirs();
                }

                File outputDir = new File(sheekLocation);
                if (!outputDir.exists())
                    outputDir.mkdirs();

                File tempDir = new File(tempsheekLocation);
                if (!tempDir.exists())
                    tempDir.mkdirs();


                // Only the final folder is checked, so a partial file left in the temp folder does
                // not count as downloaded.
                final File f = new File(sheekLocation + fileNameWithOutExt + ".ish");
                if (!f.exists()) {

                    // The row switches to the stop icon at once, before the link is known. The
                    // callback below reverts the row if no link comes back.
                    final DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.Sheek_name = SheekName;
                    downloadInfo.download_name = fileNameWithOutExt + ".ish";
                    downloadInfo.btnSave = btnSave;
                    downloadInfo.progressBar = progressBar;
                    downloadInfo.lectures_id = lecturesInfoRealm.getID();
                    downloadInfo.progressBar.setVisibility(View.VISIBLE);
                    downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_stop));
                    // The actual download URL comes from an asynchronous lookup by lecture id, and
                    // every later step runs inside this callback.
                    Utilites.getLectureLink(lecturesInfoRealm.getID(), new Utilites.LectureURLInterface() {
                        @Override
                        public void GetLectureURLInterface(Throwable t, String url) {


                            try {
                                // On an error or an empty URL, no task is started, nothing is
                                // added to the maps and the row is restored.
                                if (t == null && !url.isEmpty()) {
                                    // Spaces are escaped as %20 before parsing. A link such as "a
                                    // b.mp3" becomes "a%20b.mp3".
                                    final String finalURL = url.replaceAll(" ", "%20");
                                    Log.d("checkFileExists", " URL: " + finalURL);

                                    Uri uri = Uri.parse(finalURL);
                                    // totalLength is filled in infoReady and read by progress to
                                    // scale each offset.
                                    DownloadListener4WithSpeed listener4WithSpeed = new DownloadListener4WithSpeed() {
                                        private long totalLength;
                                        private String readableTotalLength;

                                        @Override
                                        public void taskStart(@NonNull DownloadTask task) {

                                        }

                                        @Override
                                        public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                                        }

                                        @Override
                                        public void connectEnd(@NonNull DownloadTask task, int blockIndex,
                                                               int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                                        }

                                        @Override
                                        public void infoReady(@NonNull DownloadTask task,
                                                              @NonNull BreakpointInfo info, boolean fromBreakpoint,
                                                              @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                                            // Only update the bar while it still belongs to this task
                                            if ((int) downloadInfo.progressBar.getTag() == task.getId()) {
                                                // The total is kept in a field because progress only
                                                // receives the current offset.
                                                totalLength = info.getTotalLength();
                                                readableTotalLength = humanReadableBytes(totalLength, true);
                                                calcProgressToView(downloadInfo.progressBar, info.getTotalOffset(), totalLength);
                                            }
                                        }

                                        @Override
                                        public void progressBlock(@NonNull DownloadTask task, int blockIndex,
                                                                  long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {

                                        }

                                        @Override
                                        public void progress(@NonNull DownloadTask task, long currentOffset,
                                                             @NonNull SpeedCalculator taskSpeed) {
                                            // The same tag check as in infoReady stops a task from
                                            // moving a bar that another task has taken over.
                                            if ((int) downloadInfo.progressBar.getTag() == task.getId()) {
                                                try {
                                                    calcProgressToView(downloadInfo.progressBar, currentOffset, totalLength);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info,
                                                             @NonNull SpeedCalculator blockSpeed) {
                                        }

                                        @Override
                                        public void taskEnd(final @NonNull DownloadTask task, @NonNull EndCause cause,
                                                            @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {

                                            // Any other end cause, such as the cancel done by a
                                            // second tap, needs no work here, because that tap
                                            // already cleared the maps and the row.
                                            if (cause == EndCause.COMPLETED) {


                                                // The row is found again through task id to lecture
                                                // ID, so the UI update uses the DownloadInfo now
                                                // stored in the map.
                                                if (hashMapDownloadInfo != null) {
                                                    if (hashMapCourseID.containsKey(task.getId())) {
                                                        int ID = hashMapCourseID.get(task.getId());
                                                        if (hashMapDownloadInfo.containsKey(ID)) {
                                                            final DownloadInfo downloadInfo = hashMapDownloadInfo.get(ID);

                                                            // The Realms passed in may have been closed by the
                                                            // time the download finishes. In that case fresh
                                                            // instances are opened from the application configs
                                                            // for this record.
                                                            if (realmUser != null) {
                                                                // A closed Realm is replaced by a new instance from
                                                                // the matching application config. The instance is
                                                                // closed again after the write.
                                                                if (realmUser.isClosed()) {
                                                                    realmUserM = Realm.getInstance(MyApplication.getInstance().userConfig);
                                                                } else
                                                                    realmUserM = realmUser;
                                                            }
                                                            if (realmApp != null) {
                                                                if (realmApp.isClosed()) {
                                                                    realmAppM = Realm.getInstance(MyApplication.getInstance().appConfig);
                                                                } else
                                                                    realmAppM = realmApp;
                                                            }

                                                            // Completion is recorded in the user Realm with both
                                                            // ids set to the lecture id. copyToRealmOrUpdate
                                                            // replaces an existing record with the same primary
                                                            // key.
                                                            realmUserM.beginTransaction();
                                                            IsDownloadedInfoRealm isDownloadedInfoRealm = new IsDownloadedInfoRealm();
                                                            // The lecture is read again from the app Realm by
                                                            // the stored id instead of using the object captured
                                                            // at the tap, which may belong to a closed Realm.
                                                            final LecturesInfoRealm lecturesInfoRealm = realmAppM.where(LecturesInfoRealm.class).equalTo("id", downloadInfo.lectures_id).findFirst();

                                                            isDownloadedInfoRealm.setDownloadedID(lecturesInfoRealm.getID());
                                                            isDownloadedInfoRealm.setLectureID(lecturesInfoRealm.getID());


                                                            realmUserM.copyToRealmOrUpdate(isDownloadedInfoRealm);
                                                            realmUserM.commitTransaction();
                                                            Utilites.sendEvent("download", "finish", lecturesInfoRealm.getTitle());
                                                            // Instances opened above are closed again.
                                                            if (realmUserM != realmUser)
                                                                realmUserM.close();
                                                            if (realmAppM != realmApp)
                                                                realmAppM.close();
                                                            // Move the finished file from the temp folder to its final folder
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    // The file move runs on a separate thread, from the
                                                                    // temp sheek folder into the final sheek folder,
                                                                    // under the same file name. The row is marked done
                                                                    // without waiting for the move.
                                                                    Utilites.moveFile(MyApplication.getInstance().tempLocation + downloadInfo.Sheek_name+ "/" , downloadInfo.download_name, MyApplication.getInstance().generalLocation + MyApplication.getInstance().Location + downloadInfo.Sheek_name + "/");
                                                                }
                                                            }).start();
                                                            // The gray save icon is the downloaded state, the
                                                            // same one set when the file already exists.
                                                            downloadInfo.progressBar.setVisibility(View.GONE);
                                                            downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_gray));
                                                            downloadInfo.progressBar.setProgress(0);
                                                            hashMapCourseID.remove(task.getId());
                                                            hashMapDownloadInfo.remove(ID);
                                                        }
                                                    }
                                                    // When no downloads remain, any queued tasks are
                                                    // cancelled and both maps are dropped to null. The
                                                    // next tap recreates the maps.
                                                    if (hashMapDownloadInfo.size() <= 0) {
                                                        try {
                                                            OkDownload.with().downloadDispatcher().cancelAll();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        hashMapCourseID = null;
                                                        hashMapDownloadInfo = null;
                                                    }
                                                }
                                            } else if (cause == EndCause.ERROR) {
                                                try {
                                                    // A message containing "404" is reported as a broken
                                                    // link and shown as file not available. Other errors
                                                    // show the cause's own text, and only while an
                                                    // activity is present.
                                                    if (activity != null && realCause != null) {
                                                        if (realCause.getMessage().contains("404")) {
                                                            Utilites.ReportBrokenLink("" + task.getUrl());
                                                            Utilites.showMessage("خطأ", "الملف غير متوفر!", activity);
                                                        } else
                                                            Utilites.showMessage("خطأ", realCause.getLocalizedMessage(), activity);
                                                    }
                                                    // An exception here, for example from a null cause
                                                    // or a null message, is caught, so the map cleanup
                                                    // below still runs.
                                                    Utilites.sendEvent("download2", "failed2", realCause.getMessage());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The failed task's entries are removed from both
                                                // maps, in the same order as on completion, and the
                                                // maps are nulled when empty.
                                                if (hashMapDownloadInfo != null) {
                                                    if (hashMapCourseID.containsKey(task.getId())) {
                                                        int ID = hashMapCourseID.get(task.getId());
                                                        hashMapCourseID.remove(task.getId());
                                                        if (hashMapDownloadInfo.containsKey(ID)) {
                                                            hashMapDownloadInfo.remove(ID);
                                                        }
                                                    }
                                                    if (hashMapDownloadInfo.size() <= 0) {
                                                        try {
                                                            OkDownload.with().downloadDispatcher().cancelAll();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        hashMapCourseID = null;
                                                        hashMapDownloadInfo = null;
                                                    }
                                                }
                                                // The row is reset through the DownloadInfo captured
                                                // when the tap happened, so the reset takes place
                                                // even if the map entry was already gone.
                                                downloadInfo.progressBar.setVisibility(View.GONE);
                                                downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
                                                downloadInfo.progressBar.setProgress(0);
                                            }
                                        }
                                    };

                                    // The task writes into the temp sheek folder with the .ish
                                    // name. It reports progress at most every 16 ms, uses a single
                                    // connection, and downloads again even if OkDownload considers
                                    // the task already completed.
                                    DownloadTask downloadTask = new DownloadTask.Builder(uri.toString(),
                                            tempsheekLocation, fileNameWithOutExt + ".ish").setMinIntervalMillisCallbackProcess(16)
                                            .setConnectionCount(1)
                                            .setPassIfAlreadyCompleted(false)
                                            .build();
                                    // The task id is read before queueing, so the maps and the bar
                                    // tag are in place before any listener callback looks them up.
                                    int id = downloadTask.getId();
                                    // Another download that ended meanwhile may have dropped both maps.
                                    if (hashMapDownloadInfo == null)
                                        hashMapDownloadInfo = new HashMap<>();
                                    if (hashMapCourseID == null)
                                        hashMapCourseID = new HashMap<>();
                                    hashMapCourseID.put(id, ID);
                                    downloadInfo.downlaod_id = id;
                                    // The bar is tagged with this task's id, and the listener
                                    // compares the tag on every progress update. This tag must be
                                    // set before enqueue, because the listener casts it to int.
                                    downloadInfo.progressBar.setTag(id);
                                    downloadInfo.path = tempsheekLocation + fileNameWithOutExt + ".ish";
                                    // Putting the entry in hashMapDownloadInfo marks the lecture
                                    // as downloading, so a later tap takes the cancel path.
                                    hashMapDownloadInfo.put(ID, downloadInfo);

                                    // The task is queued, and all further state changes happen in
                                    // the listener's taskEnd.
                                    downloadTask.enqueue(listener4WithSpeed);
                                } else {
                                    // No link or an error: the row goes back to the idle icon with
                                    // the bar hidden.
                                    downloadInfo.progressBar.setVisibility(View.GONE);
                                    downloadInfo.btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    });

                } else {
                    // The file is already in the final folder, so no download is started. Old
                    // records for the lecture are deleted first and one fresh record is written,
                    // inside a single transaction.
                    RealmResults<IsDownloadedInfoRealm> results = realmUser.where(IsDownloadedInfoRealm.class).equalTo("lecture_id", lecturesInfoRealm.getID()).findAll();
                    realmUser.beginTransaction();
                    for (IsDownloadedInfoRealm info : results) {
                        info.deleteFromRealm();
                    }
                    // The file in place is recorded as downloaded, as binding its row does.
                    IsDownloadedInfoRealm isDownloadedInfoRealm = new IsDownloadedInfoRealm();
                    isDownloadedInfoRealm.setDownloadedID(lecturesInfoRealm.getID());
                    isDownloadedInfoRealm.setLectureID(lecturesInfoRealm.getID());
                    realmUser.copyToRealmOrUpdate(isDownloadedInfoRealm);
                    realmUser.commitTransaction();
                    // The row shows the downloaded state right away, the same as at the end of a
                    // finished download.
                    btnSave.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.save_gray));
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }

            }

        }
    }


    /**
     * Formats a byte count with SI (1000) or binary (1024) prefixes and one decimal place. Values
     * below one unit, negatives included, are returned as plain bytes.
     */
    public static String humanReadableBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The exponent is the floor of the log in the chosen base. For example, 1,536,000 bytes
        // with SI gives log1000 ≈ 2.06, so exp is 2.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here, and a long never exceeds exp 6, so charAt(exp - 1) always stays
        // within the six prefix letters. Binary prefixes add "i", as in "Ki".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Locale.ENGLISH keeps the decimal point as '.', so 1,536,000 with SI gives "1.5 MB", and
        // 1,536 binary gives "1.5 KiB".
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
