package quaritia.mnf.islamicstoriesvoice.downloadmanager;

import android.net.Uri;

import java.io.File;

/**
 * One file to fetch: where from, where to (a file path or file: uri), how urgent, and who hears
 * about it. The id is given by ThinDownloadManager.add.
 */
public class DownloadRequest {
	public enum Priority {
		LOW, NORMAL, HIGH
	}

	final Uri uri;
	Uri destinationURI;
	Priority priority = Priority.NORMAL;
	DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
	DownloadStatusListenerV1 listener;
	int downloadId = -1;
	File partFile;
	volatile boolean cancelled;

	public DownloadRequest(Uri uri) {
		this.uri = uri;
	}

	public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		return this;
	}

	public DownloadRequest setDestinationURI(Uri destinationURI) {
		this.destinationURI = destinationURI;
		return this;
	}

	public DownloadRequest setPriority(Priority priority) {
		this.priority = priority;
		return this;
	}

	public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
		this.listener = listener;
		return this;
	}

	public int getDownloadId() {
		return downloadId;
	}
}
