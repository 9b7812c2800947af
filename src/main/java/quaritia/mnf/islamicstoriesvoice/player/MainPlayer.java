/*
 * Fragment that shows the now-playing bar and turns its button taps into bus events, while the
 * playback state it reads lives in the static fields of PlayerConstants. StartPlayer stores a
 * lecture list and index there, then either starts IslamicVServiceV2 or, when it is already
 * running, posts a ChangeCourses event, and finally refreshes the title and buttons. The fragment
 * is registered on the bus only between onStart and onStop, and its subscriber methods redraw the
 * title, seek bar and time labels. A Realm instance opened in onCreateView serves the speaker-name
 * lookups and is closed in onDestroy.
 */
package quaritia.mnf.islamicstoriesvoice.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.Player.MediaItem;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;
import quaritia.mnf.islamicstoriesvoice.utiltes.BusProvider;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

public class MainPlayer extends Fragment {

Button btnPlay, btnPause, btnStop, btnNext, btnPrevious, btnShuffle, btnSpeedX;
/**
 * Held in static fields, so they are shared by every instance of the fragment and point at the
 * views of the most recently inflated layout.
 */
static SeekBar progressBar;
static TextView textBufferDuration, textDuration;
LinearLayout linearLayoutPlayingSong;
Activity activity;
TextView playingCourse;
/**
 * Speed steps cycled by speedPlaying: 1x, then 2x, then 3x, then back to 1x; changeButton maps
 * each step to its icon.
 */
enum PlayBackSpeedX{
    _1x,
    _2x,
    _3x
}
private Realm realmApp;
/**
 * Kept per fragment instance rather than in PlayerConstants, and reset to 1x by stopPlaying.
 */
private PlayBackSpeedX playBackSpeedX = PlayBackSpeedX._1x;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // One instance for the fragment's lifetime, however often its view is made again.
    if (realmApp == null)
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
    // Cached because StartPlayer and the click listeners need it; onAttach also sets it.
    activity = getActivity();

    View view = inflater.inflate(R.layout.fragment_main_player, container, false);
    // getViews must run before setListeners, because the listeners are attached to the fields it
    // fills.
    init(view);

    return view;
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
}

public void init(View view){
    getViews(view);
    setListeners();
    // A TextView marquee only scrolls while the view is selected, so the title is selected once it
    // has been found.
    playingCourse.setSelected(true);
}
public void StartPlayer(RealmResults<LecturesInfoRealm> coursesList, int courseNumber){
    // Set Index of Tracks And List of Tracks
    try {
        // Returns quietly when the fragment is not attached, since getString and the service calls
        // below need a live activity.
        if (activity == null || !isAdded())
            return;
        linearLayoutPlayingSong.setVisibility(View.VISIBLE);
        // The shared list and index are stored before the range checks, so an empty or
        // out-of-range call still replaces them while CURRENT_COURSE keeps its old value.
        PlayerConstants.Courses_LIST = coursesList;
        PlayerConstants.Courses_NUMBER = courseNumber;
        if (PlayerConstants.Courses_LIST.size() <= 0)
            return;
        // Example: with 5 lectures, courseNumber 5 fails this check and nothing plays.
        if (PlayerConstants.Courses_LIST.size() <= courseNumber)
            return;
        PlayerConstants.CURRENT_COURSE = coursesList.get(courseNumber);
        Log.d("TAG", "TAG Tapped INOUT(IN)");
        PlayerConstants.COURSE_PAUSE = false;
        // The Intent carries no extras; the chosen lecture is left in PlayerConstants.
        if (!Utilites.isServiceRunning(IslamicVServiceV2.class.getName(), activity)) {
            // Start Service
            Intent playIntent = new Intent(activity, IslamicVServiceV2.class);
            activity.startService(playIntent);
        } else {
            // Both flags default to true. The note about resuming from the saved position is shown
            // once, and clearing showSaveCurrentPostionMessage first suppresses it on every later
            // call.
            if (MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("saveCurrentPostion", true) &&
                    MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("showSaveCurrentPostionMessage", true)){
                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("showSaveCurrentPostionMessage", false);
                Utilites.showMessage(getString(R.string.note), getString(R.string.messageCurrentPostionPlay), activity);
            }
            // Posted only in the running-service branch, to announce that a new list or index has
            // been set.
            new BusProvider.ChangeCourses().postEvent();
        }
        // Runs in both branches, so the title and the play/pause buttons match the new course.
        changeUI();
        Log.d("TAG", "TAG Tapped INOUT(OUT)");
    }catch (Exception e){
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}

/**
 * Plays lectures listed by the old SQL tabs: their ids are the app DB's lecture ids, so the same
 * lectures are looked up there and the tapped one is started.
 */
public void StartPlayer(ArrayList<MediaItem> list, int position){
    // Rejects a missing Realm, a null list and any position outside 0..size-1; in each of these
    // cases nothing plays.
    if (realmApp == null || list == null || position < 0 || position >= list.size())
        return;
    Integer[] ids = new Integer[list.size()];
    for (int i = 0; i < ids.length; i++)
        ids[i] = list.get(i).getID();
    // The results may come back in a different order from the list, and ids absent from the app DB
    // are dropped, so the tapped lecture is found again by id. Example: list ids [7, 3, 9] with
    // position 1 look for id 3; if the results are [3, 7, 9], playback starts at index 0.
    RealmResults<LecturesInfoRealm> results = realmApp.where(LecturesInfoRealm.class).in("id", ids).findAll();
    // If the tapped id is not among the results, the loop ends without starting anything.
    for (int i = 0; i < results.size(); i++)
        if (results.get(i).getID() == list.get(position).getID()) {
            StartPlayer(results, i);
            return;
        }
}

private void getViews(View view) {
    playingCourse = view.findViewById(R.id.textNowPlaying);
    btnPause = view.findViewById(R.id.btnPause);
    btnPlay = view.findViewById(R.id.btnPlay);
    linearLayoutPlayingSong = view.findViewById(R.id.linearLayoutPlayingSong);
    progressBar = view.findViewById(R.id.progressBar);
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && MyApplication.getInstance().getIsRTL()) // Mirror the seek bar for RTL on API 19 and below
        progressBar.setScaleX(-1);
    btnStop = view.findViewById(R.id.btnStop);
    textBufferDuration = view.findViewById(R.id.textBufferDuration);
    textDuration = view.findViewById(R.id.textDuration);
    btnNext = view.findViewById(R.id.btnNext);
    btnPrevious = view.findViewById(R.id.btnPrevious);
    btnShuffle = view.findViewById(R.id.btnShufflePlayer);
    btnSpeedX = view.findViewById(R.id.btnSpeedXPlayer);
}

private void setListeners() {
    btnShuffle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utilites.shuffleOnOff(btnShuffle);
        }
    });
    btnPlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Play and pause only post the request; changeButton then redraws from COURSE_PAUSE,
            // which these handlers do not change themselves.
            new BusProvider.PlayPause("play").postEvent();
            changeButton();
        }
    });
    btnPause.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new BusProvider.PlayPause("pause").postEvent();
            changeButton();
        }
    });
    btnNext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Next and previous are ignored while the service is not running, whereas play and
            // pause always post.
            if (!Utilites.isServiceRunning(IslamicVServiceV2.class.getName(), activity))
                return;
            new BusProvider.NextOrPrevCourse("next").postEvent();
        }
    });
    btnPrevious.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!Utilites.isServiceRunning(IslamicVServiceV2.class.getName(), activity))
                return;
            new BusProvider.NextOrPrevCourse("prev").postEvent();
        }
    });
    btnStop.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopPlaying();
        }
    });
    btnSpeedX.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speedPlaying();
        }
    });
    progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from the progress handler also trigger this listener, with
            // fromUser false, so only drags by the user are posted back, in the same units as the
            // bar's max.
            if (fromUser){
                new BusProvider.ChangeProgressBar(progress).postEvent();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    });
}

/**
 * Advances one step and posts its factor: from 1x it posts 2, from 2x it posts 3, and from 3x it
 * wraps to 1x and posts the default of 1.
 */
private void speedPlaying(){
    float speedX = 1;
    if (playBackSpeedX == PlayBackSpeedX._1x){
        playBackSpeedX = PlayBackSpeedX._2x;
        speedX = 2;
    }else if (playBackSpeedX == PlayBackSpeedX._2x){
        playBackSpeedX = PlayBackSpeedX._3x;
        speedX = 3;
    }else if (playBackSpeedX == PlayBackSpeedX._3x){
        playBackSpeedX = PlayBackSpeedX._1x;
    }
    new BusProvider.SpeedPlay(speedX).postEvent();
    changeButton();
}
/**
 * Resets the speed and marks the course paused before the service is stopped, so the final
 * changeButton shows the play button and the 1x icon. The StopPlayerUI subscriber also runs it.
 */
public void stopPlaying() {
    playBackSpeedX = PlayBackSpeedX._1x;
    PlayerConstants.COURSE_PAUSE = true;
    linearLayoutPlayingSong.setVisibility(View.GONE);
    Intent playIntent = new Intent(activity, IslamicVServiceV2.class);
    activity.stopService(playIntent);
    progressBar.setProgress(0);
    textBufferDuration.setText("00:00");
    textDuration.setText("00:00");
    changeButton();
}

public void updateUI() {
    try {
        // Returns early when the list is still null or the index is out of range, for example
        // before the first StartPlayer.
        if (PlayerConstants.Courses_LIST == null || PlayerConstants.Courses_NUMBER < 0 || PlayerConstants.Courses_NUMBER >= PlayerConstants.Courses_LIST.size())
            return;
        // The shuffle flag (default on) is reloaded from preferences into the service's static
        // field on every refresh, and the shuffle icon follows it.
        IslamicVServiceV2.isShuffle = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("isShuffle", true);
        if (IslamicVServiceV2.isShuffle)
            btnShuffle.setBackgroundResource(R.mipmap.shuffle_green);
        else
            btnShuffle.setBackgroundResource(R.mipmap.shuffle_white);
        // The speaker name comes from a Realm lookup by the course's sheek id; when no match is
        // found, the title ends with " - " and no name.
        SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", PlayerConstants.CURRENT_COURSE.getSheekID()).findFirst();
        playingCourse.setText(PlayerConstants.CURRENT_COURSE.getTitle() + " - " + (sheekInfoRealm != null ? sheekInfoRealm.getName() : ""));
        progressBar.setProgress(0);
        textBufferDuration.setText("00:00");
        textDuration.setText("00:00");
    }catch (Exception e){
        e.printStackTrace();
    }
}

public void changeButton() {
    // COURSE_PAUSE picks which one of play and pause is visible; the other is hidden.
    if (PlayerConstants.COURSE_PAUSE) {
        btnPause.setVisibility(View.GONE);
        btnPlay.setVisibility(View.VISIBLE);
    } else {
        btnPause.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.GONE);
    }
    if (playBackSpeedX == PlayBackSpeedX._1x)
        btnSpeedX.setBackgroundResource(R.mipmap.ic_1x_speed);
    else if (playBackSpeedX == PlayBackSpeedX._2x)
        btnSpeedX.setBackgroundResource(R.mipmap.ic_2x_speed);
    else if (playBackSpeedX == PlayBackSpeedX._3x)
        btnSpeedX.setBackgroundResource(R.mipmap.ic_3x_speed);
}

public void changeUI() {
    updateUI();
    changeButton();
}

@Override
public void onResume() {
    super.onResume();
    try {
        // While the course is paused, the bar and times are restored from the values the progress
        // handler last stored. While it is playing, updateUI leaves them at zero.
        if (Utilites.isServiceRunning(IslamicVServiceV2.class.getName(), activity)) {
            updateUI();
            if (PlayerConstants.COURSE_PAUSE) {
                progressBar.setMax(PlayerConstants.finalTime);
                progressBar.setProgress(PlayerConstants.timeElapsed);
                textBufferDuration.setText(Utilites.getDuration(PlayerConstants.timeElapsed));
                textDuration.setText(Utilites.getDuration(PlayerConstants.finalTime));
            }
        } else {
            // With no running service, the now-playing bar is hidden.
            linearLayoutPlayingSong.setVisibility(View.GONE);
        }
        changeButton();
    }catch (Exception e){
        e.printStackTrace();
    }
}

@Subscribe
public void updatePlayer(BusProvider.UpdatePlayerUI updatePlayerUI) {
    // An event that carries a lecture resets the title and times. Any other event only redraws the
    // buttons, and errors there are ignored.
    if (updatePlayerUI != null && updatePlayerUI.lecturesInfoRealm != null) {
        SheekInfoRealm sheekInfoRealm = realmApp.where(SheekInfoRealm.class).equalTo("id", updatePlayerUI.lecturesInfoRealm.getSheekID()).findFirst();
        playingCourse.setText(updatePlayerUI.lecturesInfoRealm.getTitle() + " - " + (sheekInfoRealm != null ? sheekInfoRealm.getName() : ""));
        progressBar.setProgress(0);
        textBufferDuration.setText("00:00");
        textDuration.setText("00:00");
    } else {
        try{
            changeButton();
        }catch (Exception e){}
    }
}

@Subscribe
public void stopPlayer(BusProvider.StopPlayerUI stopPlayerUI) {
    stopPlaying();
}

@Override
public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity)
        activity = (Activity) context;
}

@Override
public void onDetach() {
    super.onDetach();
}

@Override
public void onPause() {
    super.onPause();
}

@Override
public void onStart() {
    super.onStart();
    // Paired with the unregister in onStop, so the subscriber methods are registered only while
    // the fragment is started; onResume rebuilds the view from PlayerConstants.
    BusProvider.register(this);
}

@Override
public void onStop() {
    super.onStop();
    BusProvider.unregister(this);
}

@Override
public void onDestroy() {
    super.onDestroy();
    // Closes the Realm opened in onCreateView; the isClosed check avoids a second close.
    if (realmApp != null && !realmApp.isClosed())
        realmApp.close();
}
@Subscribe
public void UpdatePlayerProgress(BusProvider.UpdatePlayerProgress updatePlayerProgress) {
    if (updatePlayerProgress != null){
        // Max and position are updated separately, each skipped when negative, and saved to
        // PlayerConstants for onResume. Example: finalTime 200 and timeElapsed 50 put the thumb at
        // a quarter of the bar.
        if (updatePlayerProgress.isMainProgress){
            if (updatePlayerProgress.finalTime >= 0){
                progressBar.setMax(updatePlayerProgress.finalTime);
                textDuration.setText(Utilites.getDuration(updatePlayerProgress.finalTime));
                PlayerConstants.finalTime = updatePlayerProgress.finalTime;
            }
            if (updatePlayerProgress.timeElapsed >= 0) {
                textBufferDuration.setText(Utilites.getDuration(updatePlayerProgress.timeElapsed));
                progressBar.setProgress(updatePlayerProgress.timeElapsed);
                PlayerConstants.timeElapsed = updatePlayerProgress.timeElapsed;
            }
        }else{
            // Events that are not main progress reuse finalTime as the secondary progress, in the
            // same scale as the bar's max.
            progressBar.setSecondaryProgress(updatePlayerProgress.finalTime);
        }
    }
}
}
