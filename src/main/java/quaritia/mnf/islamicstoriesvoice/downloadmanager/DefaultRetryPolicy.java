package quaritia.mnf.islamicstoriesvoice.downloadmanager;

/**
 * How many more times a download that broke off (a network error, not an HTTP error status) is
 * started again.
 */
public class DefaultRetryPolicy {
	private final int retryCount;

	public DefaultRetryPolicy() {
		this(1);
	}

	public DefaultRetryPolicy(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getRetryCount() {
		return retryCount;
	}
}
