/*
 * Shows three subscription plans (one, six and twelve months) with prices, starts purchases
 * through the anjlab BillingProcessor, and checks which plans the user owns. onCreateView fills in
 * cached prices and creates the processor. When BillingCallbacks.onBillingInitialized fires, it
 * refreshes prices from the store, caches them and calls VerfiyTrancations. That method keeps the
 * locally valid owned subscriptions and sends each one to DoMoreProccessPayment for a server
 * check. When the last reply arrives, it stores "isPurchased" and switches ads through
 * CommunicatorMainActivity; after a payment it also saves "oldProducId", so later taps switch
 * plans instead of subscribing again.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import quaritia.mnf.islamicstoriesvoice.utiltes.DoMoreProccessPayment;
import quaritia.mnf.islamicstoriesvoice.utiltes.DoWaiting;
import quaritia.mnf.islamicstoriesvoice.utiltes.SubscriptionData;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

/**
 * Serves as the click listener for all three plan buttons; onClick picks the plan by view id.
 */
public class InAppPurchaseFragment extends Fragment implements View.OnClickListener {
    /**
     * These ids are sent to the store, compared against productId in replies and saved as
     * "oldProducId", so each must match the store listing exactly.
     */
    private static final String PRODUCT_SUB_1M_ID = "quaritia.mnf.islamicstoriesvoice";
    private static final String PRODUCT_SUB_6M_ID = "quaritia.mnf.islamicstoriesvoice6";
    private static final String PRODUCT_SUB_12M_ID = "quaritia.mnf.islamicstoriesvoice12";

    /**
     * Subscriptions that passed the local checks in the latest VerfiyTrancations run; the
     * server-check loop reads this list.
     */
    List<SubscriptionData> subscriptionDatas;
    TextView txt1month;
    TextView txt6month;
    TextView txt12month;
    /**
     * Renewal-date lines for each plan, hidden until a server check confirms that plan.
     */
    TextView txtSubsDis;
    TextView txtSubsDis6;
    TextView txtSubsDis12;

    /**
     * Set from service availability in onCreateView and set true in onBillingInitialized; onClick
     * ignores taps while it is false.
     */
    private boolean readyToPurchase = false;
    /**
     * Created in each onCreateView and released in onDetach; BillingCallbacks reaches it through
     * getBillingProcessor.
     */
    private BillingProcessor bp;
    Button btn1month, btn6month, btn12month;
    /**
     * Set in onAttach by casting the host, so the host activity must implement
     * CommunicatorMainActivity or the cast throws ClassCastException; it is cleared in onDetach,
     * which is why each use checks for null.
     */
    private CommunicatorMainActivity communicatorMainActivity;
    private Activity activity;

    @Override
    public void onResume() {
        super.onResume();
        // The title is taken from index 10 of the host's titleArray, and only when the host is
        // MainActivity.
        if (activity != null) {
            if (activity instanceof MainActivity) {
                activity.setTitle(((MainActivity) activity).titleArray[10]);
            }
        }
    }

    public static InAppPurchaseFragment newInstance() {
        InAppPurchaseFragment fragment = new InAppPurchaseFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here as well as in onAttach, so the toasts and billing calls below use the current
        // host.
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_in_app_purchase, container, false);

        subscriptionDatas = new ArrayList<>();

        txt1month = view.findViewById(R.id.txt1month);
        txt6month = view.findViewById(R.id.txt6month);
        txt12month = view.findViewById(R.id.txt12month);

        txtSubsDis = view.findViewById(R.id.txtSubsDis);
        txtSubsDis6 = view.findViewById(R.id.txtSubsDis6);
        txtSubsDis12 = view.findViewById(R.id.txtSubsDis12);

        // Shows prices that onBillingInitialized cached on an earlier run; the literal defaults
        // appear until the first store reply has been saved.
        txt1month.setText(getString(R.string.sub1month) + " " + MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("sub1month", "2.99$"));
        txt6month.setText(getString(R.string.sub6month) + " " + MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("sub6month", "13.99$"));
        txt12month.setText(getString(R.string.sub12month) + " " + MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("sub12month", "24.99$"));

        btn1month = view.findViewById(R.id.btn1month);
        btn6month = view.findViewById(R.id.btn6month);
        btn12month = view.findViewById(R.id.btn12month);

        btn1month.setOnClickListener(this);
        btn6month.setOnClickListener(this);
        btn12month.setOnClickListener(this);

        // A missing connection only triggers a warning here and setup goes on; onClick checks the
        // network again before buying.
        if (!Utilites.haveNetworkConnection(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("الرجاء الاتصال بالانترنت");
                }
            });
        }

        // readyToPurchase follows service availability here, but onBillingInitialized later sets
        // it to true without checking availability.
        if (!BillingProcessor.isIabServiceAvailable(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
                }
            });
            readyToPurchase = false;
        } else {
            readyToPurchase = true;
        }

        // BillingCallbacks keeps this fragment as its owner, so store callbacks can update these
        // views and start verification.
        bp = new BillingProcessor(activity, "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingCallbacks(this));
        // connect and initialize start the binding; the processor may only be queried once
        // onBillingInitialized has fired.
        if (!bp.isInitialized()) {
            bp.connect(requireActivity());
            bp.initialize();
        }


        return view;
    }

    /**
     * isPayment is true only when onProductPurchased calls this, and then oldProductId is the
     * product just bought; onBillingInitialized passes false and null. The result is applied
     * later, inside the server-check callbacks.
     */
    private void VerfiyTrancations(final boolean isPayment, final String oldProductId) {

        // Cleared on each run so a plan found in an earlier run is not counted twice.
        if (subscriptionDatas == null) {
            subscriptionDatas = new ArrayList<>();
        } else {
            subscriptionDatas.clear();
        }


        // Refreshes the processor's cache of owned purchases, which the three lookups below read.
        bp.loadOwnedPurchasesFromGoogle();

        TransactionDetails details1m = bp.getSubscriptionTransactionDetails(PRODUCT_SUB_1M_ID);
        TransactionDetails details6m = bp.getSubscriptionTransactionDetails(PRODUCT_SUB_6M_ID);


        TransactionDetails details12m = bp.getSubscriptionTransactionDetails(PRODUCT_SUB_12M_ID);

        // A plan is kept only if it has purchase info, its state is PurchasedSuccessfully and
        // bp.isValidTransactionDetails accepts it; otherwise it is skipped without notice, so the
        // list ends up with zero to three entries.
        if (details1m != null && details1m.purchaseInfo != null) {

            if (details1m.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully)
                if (bp.isValidTransactionDetails(details1m)) {
                    subscriptionDatas.add(new SubscriptionData(details1m));
                }
        }

        if (details6m != null && details6m.purchaseInfo != null) {

            if (details6m.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully)
                if (bp.isValidTransactionDetails(details6m)) {
                    subscriptionDatas.add(new SubscriptionData(details6m));
                }
        }

        if (details12m != null && details12m.purchaseInfo != null) {

            if (details12m.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully)
                if (bp.isValidTransactionDetails(details12m)) {
                    subscriptionDatas.add(new SubscriptionData(details12m));
                }
        }

        // The list cannot be null after the reset above, so only its size chooses the branch.
        if (subscriptionDatas != null) {
            if (subscriptionDatas.size() > 0) {
                // Hides all detail lines first; only plans the server confirms are shown again in
                // the callback.
                txtSubsDis.setVisibility(View.GONE);
                txtSubsDis6.setVisibility(View.GONE);
                txtSubsDis12.setVisibility(View.GONE);
                txtSubsDis.setText("");
                txtSubsDis6.setText("");
                txtSubsDis12.setText("");


                // number of server checks still pending
                final int[] counter = {subscriptionDatas.size()};
                // A one-element array lets the anonymous callbacks share one count. For example,
                // with two plans the counter starts at 2, the first reply drops it to 1 and the
                // second to 0, which triggers the final decision. isValid gets one entry per reply
                // that did not error.
                final List<Boolean> isValid = new ArrayList<>();

                for (final SubscriptionData subs : subscriptionDatas) {
                    // Each subscription gets its own DoMoreProccessPayment, which reports back
                    // through onTaskCompleted with an error flag and the raw reply.
                    DoMoreProccessPayment doMoreProccessPayment = new DoMoreProccessPayment();
                    doMoreProccessPayment.check(subs.transactionDetails, new DoMoreProccessPayment.OnMainTaskCompleted() {
                        @Override
                        public void onTaskCompleted(boolean error, String jsonOutput) {
                            // Decremented before any branch, so replies that errored still count
                            // toward completion.
                            counter[0]--;

                            if (!error) {
                                // A reply counts as valid if its text contains "true" anywhere;
                                // the JSON is not parsed.
                                if (jsonOutput.contains("true")) {
                                    isValid.add(true);

                                    // The product id picks which button and detail line this reply
                                    // updates.
                                    if (subs.transactionDetails.purchaseInfo.purchaseData.productId.equals(PRODUCT_SUB_1M_ID)) {

                                        // An auto-renewing plan shows the subsNowDone label; a
                                        // plan that is not renewing shows subsNow again so the
                                        // user can resubscribe.
                                        if (subs.transactionDetails.purchaseInfo.purchaseData.autoRenewing)
                                            btn1month.setText(getString(R.string.subsNowDone));
                                        else
                                            btn1month.setText(getString(R.string.subsNow));

                                        // The shown date is purchaseTime plus one calendar month.
                                        // Calendar.add clamps the day, so a purchase on the 31st
                                        // of a month followed by a 30-day month shows the 30th.
                                        txtSubsDis.setText(getString(R.string.subsNowDoneDetails1) + ": " + addOneMonth(subs.transactionDetails.purchaseInfo.purchaseData.purchaseTime));
                                        txtSubsDis.setVisibility(View.VISIBLE);

                                    } else if (subs.transactionDetails.purchaseInfo.purchaseData.productId.equals(PRODUCT_SUB_6M_ID)) {
                                        if (subs.transactionDetails.purchaseInfo.purchaseData.autoRenewing)
                                            btn6month.setText(getString(R.string.subsNowDone));
                                        else
                                            btn6month.setText(getString(R.string.subsNow));

                                        txtSubsDis6.setText(getString(R.string.subsNowDoneDetails6) + ": " + add6Month(subs.transactionDetails.purchaseInfo.purchaseData.purchaseTime));
                                        txtSubsDis6.setVisibility(View.VISIBLE);
                                    } else if (subs.transactionDetails.purchaseInfo.purchaseData.productId.equals(PRODUCT_SUB_12M_ID)) {
                                        if (subs.transactionDetails.purchaseInfo.purchaseData.autoRenewing)
                                            btn12month.setText(getString(R.string.subsNowDone));
                                        else
                                            btn12month.setText(getString(R.string.subsNow));

                                        txtSubsDis12.setText(getString(R.string.subsNowDoneDetails12) + ": " + addOneYear(subs.transactionDetails.purchaseInfo.purchaseData.purchaseTime));
                                        txtSubsDis12.setVisibility(View.VISIBLE);
                                    }


                                } else {
                                    isValid.add(false);
                                }
                            } else {
                                // An errored reply is only logged; the counter has already
                                // dropped, so completion is still reached.
                                if (jsonOutput != null) {
                                    Log.e("error", jsonOutput);
                                } else {

                                    Log.e("error", "error unknown");
                                }
                            }

                            // True only for the last reply, so the final decision runs once.
                            if (counter[0] <= 0) {
                                DoWaiting.removeSimpleProgressDialog();
                                // If every reply errored, isValid is empty and nothing is saved or
                                // switched, so the earlier "isPurchased" value stays.
                                if (isValid.size() > 0) {
                                    // One true entry is enough: ads are hidden, "isPurchased"
                                    // becomes true and the return skips the not-purchased branch
                                    // below.
                                    for (Boolean valid : isValid) {
                                        if (valid) {
                                            if (communicatorMainActivity != null)
                                                communicatorMainActivity.showAdsOrNot(false);
                                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("isPurchased", true);

                                            // After a purchase, the bought product is saved as
                                            // "oldProducId", so a later onClick on another plan
                                            // calls updateSubscription from it. A dialog then
                                            // confirms the payment.
                                            if (isPayment) {
                                                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("oldProducId", oldProductId);

                                                AlertDialog.Builder builder;
                                                builder = new AlertDialog.Builder(getActivity());

                                                builder.setTitle(R.string.successPayTitle)
                                                        .setMessage(R.string.successPayMessage)
                                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (dialog != null) {
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                        });

                                                AlertDialog dialog = builder.create();
                                                dialog.show();
                                            }
                                            return;
                                        }
                                    }

                                    // Reached only when every recorded reply was false.
                                    if (communicatorMainActivity != null)
                                        communicatorMainActivity.showAdsOrNot(true);
                                    MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("isPurchased", false);
                                }
                            }
                        }
                    });
                }


            } else {


                // With no locally valid subscription, the server is never contacted: details are
                // hidden, ads are shown and "isPurchased" is stored as false.
                txtSubsDis.setVisibility(View.GONE);
                txtSubsDis6.setVisibility(View.GONE);
                txtSubsDis12.setVisibility(View.GONE);
                txtSubsDis.setText("");
                txtSubsDis6.setText("");
                txtSubsDis12.setText("");

                if (communicatorMainActivity != null)
                    communicatorMainActivity.showAdsOrNot(true);

                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("isPurchased", false);
            }
        }
    }


    /**
     * Adds one calendar month and formats in English as day, full month name and year, then a
     * 12-hour time with AM or PM.
     */
    public String addOneMonth(Date currentDate) {


        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.add(Calendar.MONTH, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy '-' h:mm a", new Locale("en"));
        return sdf.format(c.getTime());


    }


    /**
     * Same format, six calendar months later, with the same day clamping as addOneMonth.
     */
    public String add6Month(Date currentDate) {

        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.add(Calendar.MONTH, 6);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy '-' h:mm a", new Locale("en"));
        return sdf.format(c.getTime());


    }

    /**
     * Same format, one year later; a leap-day purchase shows the last day of February in the next
     * year.
     */
    public String addOneYear(Date currentDate) {


        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.add(Calendar.YEAR, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy '-' h:mm a", new Locale("en"));
        return sdf.format(c.getTime());

    }


    @Override
    public void onClick(View v) {

        // Taps do nothing until billing has been marked ready.
        if (!readyToPurchase) {
            return;
        }

        if (!Utilites.haveNetworkConnection(activity)) {
            showToast("الرجاء الاتصال  بالانترنت");
            return;
        }

        // "none" means no earlier subscription has been recorded.
        String oldProducId = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("oldProducId", "none");

        // Each case follows one rule. A recorded product that differs from the tapped plan goes to
        // updateSubscription; the same product, or none, goes to subscribe. For example, if the
        // stored id is the one-month id and the user taps twelve months, the call is
        // updateSubscription(one-month, twelve-month).
        switch (v.getId()) {
            case R.id.btn1month:

                if (!oldProducId.equals("none")) {
                    if (!oldProducId.equals(PRODUCT_SUB_1M_ID)) {
                        bp.updateSubscription(activity, oldProducId, PRODUCT_SUB_1M_ID);
                    } else {
                        bp.subscribe(activity, PRODUCT_SUB_1M_ID);
                    }
                } else {
                    bp.subscribe(activity, PRODUCT_SUB_1M_ID);
                }

                break;

            case R.id.btn6month:


                if (!oldProducId.equals("none")) {
                    if (!oldProducId.equals(PRODUCT_SUB_6M_ID)) {
                        bp.updateSubscription(activity, oldProducId, PRODUCT_SUB_6M_ID);
                    } else {
                        bp.subscribe(activity, PRODUCT_SUB_6M_ID);
                    }
                } else {
                    bp.subscribe(activity, PRODUCT_SUB_6M_ID);
                }

                break;
            case R.id.btn12month:


                if (!oldProducId.equals("none")) {
                    if (!oldProducId.equals(PRODUCT_SUB_12M_ID)) {
                        bp.updateSubscription(activity, oldProducId, PRODUCT_SUB_12M_ID);
                    } else {
                        bp.subscribe(activity, PRODUCT_SUB_12M_ID);
                    }
                } else {
                    bp.subscribe(activity, PRODUCT_SUB_12M_ID);
                }

                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // The billing processor handles the purchase-flow result first; any result it does not
        // claim goes to the Fragment default.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

    }

    //==============================================================================================
// Billing Handler Callbacks
//==============================================================================================

    private static class BillingCallbacks implements BillingProcessor.IBillingHandler {

        /**
         * The class is static, so the fragment is reached only through this explicit owner and the
         * static helpers below, not through an implicit outer reference.
         */
        final InAppPurchaseFragment owner;

        BillingCallbacks(InAppPurchaseFragment inst) {
            owner = inst;
        }

        @Override
        public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
            // Shows a blocking wait dialog; VerfiyTrancations removes it when the last server
            // check finishes.
            DoWaiting.showSimpleProgressDialog(getActivity(owner), "", owner.getString(R.string.wait), false);
            verifyTransactions(owner, true, productId);
        }

        /**
         * Billing errors are ignored and the user sees nothing.
         */
        @Override
        public void onBillingError(int errorCode, @Nullable Throwable error) {

        }


        @Override
        public void onBillingInitialized() {
            // Any exception during the price refresh or verification is only printed, so
            // verification may never run on this pass.
            try {
                setReadyToPurchase(owner, true);

                // Refresh subscriptions prices
                List<String> list = Arrays.asList(
                        PRODUCT_SUB_1M_ID
                        , PRODUCT_SUB_6M_ID
                        , PRODUCT_SUB_12M_ID);


                // Asks the store for the listing of all three ids; if the first answer is null, it
                // asks once more.
                List<SkuDetails> data = getBillingProcessor(owner).getSubscriptionListingDetails(new ArrayList<>(list));


                if (data == null) {
                    data = getBillingProcessor(owner).getSubscriptionListingDetails(new ArrayList<>(list));
                }

                // Each returned plan updates its label and caches price text, currency and numeric
                // price for the next onCreateView.
                if (data != null) {
                    for (SkuDetails detail : data) {
                        if (detail.productId.equals(PRODUCT_SUB_1M_ID)) {
                            owner.txt1month.setText(owner.getString(R.string.sub1month) + " " + detail.priceText);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub1month", detail.priceText);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub1monthcurrency", detail.currency);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub1monthprice", String.valueOf(detail.priceValue));

                        } else if (detail.productId.equals(PRODUCT_SUB_6M_ID)) {
                            owner.txt6month.setText(owner.getString(R.string.sub6month) + " " + detail.priceText);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub6month", detail.priceText);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub6monthcurrency", detail.currency);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub6monthprice", String.valueOf(detail.priceValue));

                        } else if (detail.productId.equals(PRODUCT_SUB_12M_ID)) {
                            owner.txt12month.setText(owner.getString(R.string.sub12month) + " " + detail.priceText);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub12month", detail.priceText);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub12monthcurrency", detail.currency);
                            MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("sub12monthprice", String.valueOf(detail.priceValue));

                        }
                    }
                }
                // Runs after the prices are updated, with isPayment false, so no dialog is shown
                // and "oldProducId" is not saved.
                verifyTransactions(owner, false, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPurchaseHistoryRestored() {
            // Saves each owned sku that is subscribed and auto-renewing as "oldProducId"; when
            // several qualify, the last in the list wins.
            List<String> subscriptions = getBillingProcessor(owner).listOwnedSubscriptions();
            for (String sku : subscriptions) {
                Log.d("", "Owned Subscription: " + sku);
                try {
                    // A failure for one sku, such as missing transaction details, is caught, so
                    // the loop goes on to the next one.
                    if (getBillingProcessor(owner).isSubscribed(sku) && getBillingProcessor(owner).getSubscriptionTransactionDetails(sku).purchaseInfo.purchaseData.autoRenewing) {
                        MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("oldProducId", sku);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private static void verifyTransactions(final InAppPurchaseFragment owner, final boolean isPayment, final String oldProductId) {
        owner.VerfiyTrancations(isPayment, oldProductId);
    }

    /**
     * Returns null when there is no owner; otherwise returns the fragment's stored activity.
     */
    private static Activity getActivity(final InAppPurchaseFragment owner) {

        return owner == null ? null : owner.activity;
    }

    /**
     * Returns null when there is no owner; otherwise returns the processor created in
     * onCreateView.
     */
    private static BillingProcessor getBillingProcessor(final InAppPurchaseFragment owner) {

        return owner == null ? null : owner.bp;
    }

    private static void setReadyToPurchase(final InAppPurchaseFragment owner, final boolean flag) {
        owner.readyToPurchase = flag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stores the host as activity and as CommunicatorMainActivity before any view is created.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            communicatorMainActivity = (CommunicatorMainActivity) context;


        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        communicatorMainActivity = null;
        // Releases the billing connection; the next onCreateView creates a new processor.
        if (bp != null) bp.release();
    }

    /**
     * Uses the activity field, so it only works while the fragment is attached.
     */
    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

}
