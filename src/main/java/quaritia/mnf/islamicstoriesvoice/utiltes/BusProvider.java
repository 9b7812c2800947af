/*
 * Wraps the default greenrobot EventBus: components register and unregister through static
 * methods, and each nested event class is a plain data holder whose postEvent publishes it on that
 * same bus. A subscriber must be registered before an event is posted in order to receive it.
 */
package quaritia.mnf.islamicstoriesvoice.utiltes;

import org.greenrobot.eventbus.EventBus;

import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;

/**
 * Events Bus Provider
 */
public class BusProvider {

    /**
     * Private so the class is used only through its static methods.
     */
    private BusProvider() {
    }

    public static void register(Object object) {
        // The object needs at least one @Subscribe method, or EventBus rejects it with an
        // exception.
        EventBus.getDefault().register(object);
    }

    public static void unregister(Object object) {
        EventBus.getDefault().unregister(object);
    }


    public static class Event {
        /**
         * Posts the event on the default bus, where subscribers are matched by its class.
         */
        public void postEvent() {
            EventBus.getDefault().post(this);
        }
    }

    public static class NextOrPrevCourse extends Event {
        public String nextOrPrev;

        public NextOrPrevCourse(String nextOrPrev) {
            this.nextOrPrev = nextOrPrev;
        }
    }

    public static class PlayPause extends Event {
        public String playOrPause;

        public PlayPause(String playOrPause) {
            this.playOrPause = playOrPause;
        }
    }

    public static class ChangeProgressBar extends Event {
        public int progress;

        public ChangeProgressBar(int progress) {
            this.progress = progress;
        }
    }

    public static class StopPlayerUI extends Event {
    }

    public static class UpdatePlayerUI extends Event {
        public LecturesInfoRealm lecturesInfoRealm;

        public UpdatePlayerUI(LecturesInfoRealm lecturesInfoRealm) {
            this.lecturesInfoRealm = lecturesInfoRealm;
        }
    }

    public static class UpdatePlayerProgress extends Event {
        public boolean isMainProgress;
        public int timeElapsed;
        public int finalTime;

        public UpdatePlayerProgress(boolean isMainProgress, int timeElapsed, int finalTime) {
            this.isMainProgress = isMainProgress;
            this.timeElapsed = timeElapsed;
            this.finalTime = finalTime;
        }


    }

    public static class NetWorksChanged extends Event {
    }

    public static class UpdateFragmentViews extends Event {
    }

    public static class SpeedPlay extends Event {
        public float speed;

        public SpeedPlay(float speed) {
            this.speed = speed;

        }
    }

    /**
     * The no-argument constructor leaves all three fields at null or 0; callers set them directly
     * before posting.
     */
    public static class ChangeCourses extends Event {
        public int postion;
        public String nextOrPrev;
        public String sound_list;

        public ChangeCourses() {
        }
    }
}
