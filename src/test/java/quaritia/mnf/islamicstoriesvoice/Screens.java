package quaritia.mnf.islamicstoriesvoice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import quaritia.mnf.islamicstoriesvoice.Player.UtilFunctions;
import quaritia.mnf.islamicstoriesvoice.player.PlayerConstants;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;
import quaritia.mnf.islamicstoriesvoice.util.DatabaseHelper;

/** What the screen tests share: running the main looper, laying screens out and finding their rows. */
final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while work on other threads reports back to it, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static void layout(Activity activity) {
        idle();
        layout(activity.getWindow().getDecorView());
    }

    /** Opens the screen at that position of MainActivity's drawer. */
    static void openScreen(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    /** The shown row of MainActivity's current list whose name is this text, or null. */
    static View findRow(MainActivity activity, String text) {
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getView().findViewById(R.id.realm_recycler_view);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null && text.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown row of MainActivity's current list whose name is this text; it must be there. */
    static View row(MainActivity activity, String text) {
        View row = findRow(activity, text);
        assertNotNull("no row " + text, row);
        return row;
    }

    /** The older screen's SQLite handles and downloads are static and would outlive the previous test's files. */
    static void forgetOldDatabase() throws Exception {
        MyApplication.db = null;
        for (String name : new String[]{"mInstance", "myWritableDb"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        UtilFunctions.hashMapDownloadInfo = null;
    }

    /** The default bus and the player's statics outlive a test. */
    static void forgetPlayer() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        PlayerConstants.Courses_LIST = null;
        PlayerConstants.CURRENT_COURSE_ID = -1;
        PlayerConstants.COURSE_PAUSE = true;
    }

    /** Tells the app whether the player service runs, as the system's list of running services would. */
    static void setServiceRunning(Context context, boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, IslamicVServiceV2.class);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /** Taps the title of that page in the older lecture screen's tab strip. */
    static void page(Activity activity, int position) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(position).performClick();
        layout(activity);
    }

    /** The older lecture screen's row of the lecture with this title. */
    static View row(AbsListView list, String title) {
        idle();
        layout(list.getRootView());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.lectureTitleTextView);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + title);
    }
}
