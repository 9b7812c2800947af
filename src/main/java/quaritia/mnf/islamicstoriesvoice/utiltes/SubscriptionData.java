package quaritia.mnf.islamicstoriesvoice.utiltes;

import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * A subscription found among the owned purchases.
 */
public class SubscriptionData {
    public TransactionDetails transactionDetails;

    public SubscriptionData(TransactionDetails transactionDetails) {
        this.transactionDetails = transactionDetails;
    }
}
