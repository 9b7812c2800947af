/*
 * Implemented by MainActivity, which opens a lectures list, starts its player panel, toggles the
 * ad banner and opens the purchase screen. The three player calls differ in their second argument:
 * an index into the lectures, or a lecture id to start at.
 */
package quaritia.mnf.islamicstoriesvoice;

import io.realm.RealmResults;

import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.ListFavItemInfoRealm;

/**
 * What the main version's screens ask of their host activity.
 */
public interface CommunicatorMainActivity {
    void getLectures(int sheekId, int parentId, String screenType, String title);

    void addPlayerFragment(RealmResults<LecturesInfoRealm> lectures, int index);

    /**
     * Each playlist row is first resolved to a lecture id through the user Realm; lectureId is
     * then looked up among the resulting lectures.
     */
    void addPlayerFragment2(RealmResults<ListFavItemInfoRealm> playlistRows, int lectureId);

    void addPlayerFragment3(RealmResults<IsDownloadedInfoRealm> downloadRows, int lectureId);

    void showAdsOrNot(boolean show);

    void gotoInAppPurchaseFragment();
}
