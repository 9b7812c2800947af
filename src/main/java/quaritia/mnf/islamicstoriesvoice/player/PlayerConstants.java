/*
 * Static playback state that the player reads and writes: the lecture list, the index, the current
 * lecture, the pause flag, and the last elapsed and total times.
 */
package quaritia.mnf.islamicstoriesvoice.player;

import io.realm.RealmResults;

import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;

public class PlayerConstants {
    public static RealmResults<LecturesInfoRealm> Courses_LIST;
    public static int Courses_NUMBER = 0;
    public static boolean COURSE_PAUSE = true;
    public static int CURRENT_COURSE_ID = -1;
    public static LecturesInfoRealm CURRENT_COURSE;
    public static int timeElapsed = 0, finalTime = 0;
}
