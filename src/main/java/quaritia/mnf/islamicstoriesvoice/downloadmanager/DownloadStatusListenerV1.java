package quaritia.mnf.islamicstoriesvoice.downloadmanager;

/**
 * Called on the main thread. A cancelled download gets no more calls.
 */
public interface DownloadStatusListenerV1 {
	void onDownloadComplete(DownloadRequest downloadRequest);

	/** errorCode is the HTTP status for an HTTP error, or -1 for a network or file error. */
	void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

	/** progress is the percentage done, or 0 while the total size is unknown (-1). */
	void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
