/*
 * Turns broadcast intents into events posted through BusProvider. Media keys and the custom play,
 * pause, next and previous actions become PlayPause or NextOrPrevCourse events. The delete action
 * stops IslamicVServiceV2 and finishes MainActivity.activity when it is set. Connectivity
 * broadcasts post NetWorksChanged only on the first connected state after a disconnect, tracked by
 * a static flag. An intent with no action but a nonzero notificationId cancels every OkDownload
 * task, posts UpdateFragmentViews and clears both DownloadInfo maps.
 */
package quaritia.mnf.islamicstoriesvoice.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.KeyEvent;

import com.liulishuo.okdownload.OkDownload;

import quaritia.mnf.islamicstoriesvoice.MainActivity;
import quaritia.mnf.islamicstoriesvoice.downloadmanager.DownloadInfo;
import quaritia.mnf.islamicstoriesvoice.player.PlayerConstants;
import quaritia.mnf.islamicstoriesvoice.utiltes.BusProvider;

public class NotificationBroadcast extends BroadcastReceiver {
    /**
     * Static so the value persists between onReceive calls. It is true until a connected broadcast
     * posts an event and is set back to true by a disconnected one, so repeated connected
     * broadcasts post only once.
     */
    private static boolean firstConnect = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

                KeyEvent event = (KeyEvent) intent.getExtras()
                        .get(Intent.EXTRA_KEY_EVENT);

                // A press arrives as a down and an up event; acting only on down makes one press
                // toggle once.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // Reads the shared pause flag: false means playback counts as running and
                        // a pause is posted, true posts play.
                        if (!PlayerConstants.COURSE_PAUSE) {
                            new BusProvider.PlayPause("pause").postEvent();
                        } else {
                            new BusProvider.PlayPause("play").postEvent();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Log.d("TAG", "TAG: KEYCODE_MEDIA_PREVIOUS");
                        new BusProvider.NextOrPrevCourse("prev").postEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Log.d("TAG", "TAG: KEYCODE_MEDIA_NEXT");
                        new BusProvider.NextOrPrevCourse("next").postEvent();
                        break;
                }
            } else if (intent.getAction().equals("quaritia.mnf.islamicstoriesvoice.play")) {
                new BusProvider.PlayPause("play").postEvent();
            } else if (intent.getAction().equals("quaritia.mnf.islamicstoriesvoice.pause")) {
                new BusProvider.PlayPause("pause").postEvent();
            } else if (intent.getAction().equals("quaritia.mnf.islamicstoriesvoice.next")) {
                new BusProvider.NextOrPrevCourse("next").postEvent();
            } else if (intent.getAction().equals("quaritia.mnf.islamicstoriesvoice.previous")) {
                new BusProvider.NextOrPrevCourse("prev").postEvent();
            } else if (intent.getAction().equals("quaritia.mnf.islamicstoriesvoice.delete")) {
                // The service is stopped first; the activity is finished only if the static
                // reference is set.
                context.stopService(new Intent(context, IslamicVServiceV2.class));
                if (MainActivity.activity != null) {
                    MainActivity.activity.finish();
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                try {
                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Connected means any active network exists, whatever its type.
                    boolean isConnected = cm.getActiveNetworkInfo() != null;
                    if (isConnected) {
                        if (firstConnect) {
                            Log.e("BROADCAST", "network change");
                            new BusProvider.NetWorksChanged().postEvent();
                            firstConnect = false;
                        }
                    } else {
                        firstConnect = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An intent with no action is handled as the download notification's intent. 0 is both
            // the default and the value for no id, so such intents are ignored.
            final int notificationId = intent.getIntExtra("notificationId", 0);
            if (notificationId == 0)
                return;

            // The cancel runs in its own try block, so a failure there still lets the views update
            // and the maps be cleared.
            try {
                OkDownload.with().downloadDispatcher().cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                new BusProvider.UpdateFragmentViews().postEvent();
                DownloadInfo.hashMapCourseID = null;
                DownloadInfo.hashMapDownloadInfo = null;

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    public String ComponentName() {
        return getClass().getName();
    }
}
