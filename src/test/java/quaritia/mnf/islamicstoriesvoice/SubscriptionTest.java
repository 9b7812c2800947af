/*
 * Robolectric tests of the subscription screen, the ad banner, and exporting downloaded lectures,
 * which needs the isPurchased preference. Tests set that flag or fill BillingProcessor's static
 * owned map, reached by reflection, before startup. They then check that the activity shows the
 * banner and clears the flag in each case tested. Export goes through DirectoryChooserActivity:
 * export() takes the started intent, returns a temp folder as its result, and polls the looper
 * until the completion message appears.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import quaritia.mnf.islamicstoriesvoice.utiltes.LocalSharedManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Drawer positions passed to open().
     */
    private static final int DOWNLOADED = 4;
    private static final int SUBSCRIPTION = 6;

    @Test
    public void subscriptionScreenShowsThePlansAndBuyingEndsUnpaid() {
        // A stored price replaces the six-month default, while the other two plans keep 2.99$ and
        // 24.99$.
        prefs().SaveValueToSharedPrefsString("sub6month", "14.49$");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(activity, SUBSCRIPTION);
        assertEquals(activity.getString(R.string.sub1month) + " 2.99$", text(screen, R.id.txt1month));
        assertEquals(activity.getString(R.string.sub6month) + " 14.49$", text(screen, R.id.txt6month));
        assertEquals(activity.getString(R.string.sub12month) + " 24.99$", text(screen, R.id.txt12month));
        assertUnpaid(activity);

        screen.findViewById(R.id.btn1month).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertUnpaid(activity);
        // Tapping buy leaves the app unpaid and starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aStaleFlagOrARefusedPurchaseTurnsTheAdsBackOn() throws Exception {
        prefs().SaveValueToSharedPrefsBoolean("isPurchased", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With isPurchased set before startup the banner starts hidden, and opening the
        // subscription screen turns it back on and clears the flag.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        open(activity, SUBSCRIPTION);
        assertUnpaid(activity);

        Map<String, TransactionDetails> owned = owned();
        // Even with an owned entry for the package's product id, set to purchased successfully,
        // the flag is cleared again.
        owned.put("quaritia.mnf.islamicstoriesvoice", new TransactionDetails(new PurchaseInfo(new PurchaseData(
                "quaritia.mnf.islamicstoriesvoice", new Date(), PurchaseState.PurchasedSuccessfully, true))));
        try {
            prefs().SaveValueToSharedPrefsBoolean("isPurchased", true);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
            open(activity, SUBSCRIPTION);
            assertUnpaid(activity);
        } finally {
            // owned is static, so the purchase is removed in finally to keep it out of later
            // tests.
            owned.clear();
        }
    }

    @Test
    public void exportIsForSubscribersAndWritesMp3FilesNamedByTitle() throws Exception {
        File lecture = downloaded("محمد حسان/adam.ish");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(activity, DOWNLOADED).findViewById(R.id.btnConvertFiles).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Without the flag, export only shows the pro-only dialog, and its positive button opens
        // InAppPurchaseFragment.
        assertEquals(activity.getString(R.string.proonlymessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InAppPurchaseFragment);

        prefs().SaveValueToSharedPrefsBoolean("isPurchased", true);
        File chosen = export(activity);
        // The exported file has the same bytes as the .ish download, renamed to the lecture title
        // with .mp3 and placed under "Islamic Library mp3/" and the sheek's folder.
        assertArrayEquals(Files.readAllBytes(lecture.toPath()),
                Files.readAllBytes(new File(chosen, "Islamic Library mp3/محمد حسان/قصة آدم عليه السلام.mp3").toPath()));
    }

    @Test
    public void exportLeavesOutTheTempFolderAndOtherFiles() throws Exception {
        downloaded("temp/nooh.ish");
        downloaded("محمد حسان/notes.txt");
        downloaded("محمد حسان/lost.ish");
        prefs().SaveValueToSharedPrefsBoolean("isPurchased", true);
        File chosen = export(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The temp folder and the .txt file are not exported. A .ish file with no matching title
        // keeps its own base name, giving lost.mp3.
        assertEquals("[محمد حسان]", Arrays.toString(new File(chosen, "Islamic Library mp3").list()));
        assertEquals("[lost.mp3]", Arrays.toString(new File(chosen, "Islamic Library mp3/محمد حسان").list()));
    }

    /** Taps export on the downloaded screen and picks a fresh folder in the chooser; waits for the end. */
    private static File export(MainActivity activity) throws Exception {
        open(activity, DOWNLOADED).findViewById(R.id.btnConvertFiles).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        File chosen = RuntimeEnvironment.getTempDirectory().create("music").toFile();
        // Returns request code 1 with the "selected_dir" extra, the way the chooser reports its
        // pick.
        shadowOf(activity).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", chosen.getPath()));
        String done = activity.getString(R.string.expmess);
        // Polls up to 300 times with 20 ms sleeps, about six seconds, because the copy ends off
        // the test's thread.
        for (int i = 0; i < 300 && !done.equals(latestMessage()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, latestMessage());
        return chosen;
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until some alert dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static File downloaded(String path) throws Exception {
        // The path is plain string concatenation of generalLocation, Location and the relative
        // path.
        File file = new File(MyApplication.getInstance().generalLocation + MyApplication.getInstance().Location + path);
        file.getParentFile().mkdirs();
        // Each file holds its own path bytes, so the contents differ from file to file.
        Files.write(file.toPath(), path.getBytes("UTF-8"));
        return file;
    }

    private static void assertUnpaid(MainActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The getter's default is true, so this passes only if false was actually written.
        assertFalse(prefs().GetValueFromSharedPrefsBoolean("isPurchased", true));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, TransactionDetails> owned() throws Exception {
        Field field = BillingProcessor.class.getDeclaredField("owned");
        field.setAccessible(true);
        // get(null) works because the field is static; the unchecked cast matches how the test
        // then uses the map.
        return (Map<String, TransactionDetails>) field.get(null);
    }

    private static View open(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        // Idling commits the fragment switch before content_frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static LocalSharedManager prefs() {
        return MyApplication.getInstance().getLocalSharedManager();
    }
}
