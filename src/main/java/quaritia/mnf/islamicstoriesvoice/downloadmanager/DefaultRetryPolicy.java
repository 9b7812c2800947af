package quaritia.mnf.islamicstoriesvoice.downloadmanager;

/**
 * How many more times a download that broke off (a network error, not an HTTP error status) is
 * started again.
 */
public class DefaultRetryPolicy {
	public int getRetryCount() {
		return 1;
	}
}
