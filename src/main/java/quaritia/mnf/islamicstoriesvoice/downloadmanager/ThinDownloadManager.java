/*
 * Downloads each request on a fixed thread pool whose PriorityBlockingQueue orders waiting tasks
 * by Task.compareTo. add assigns the id and part file and records the request as pending. A Task
 * marks the request running, streams the body into the part file through download, renames it over
 * the destination and posts the outcome through finish. requests, states and the volatile
 * cancelled flag are shared between the pool threads, the main thread and callers of cancel and
 * query. cancel drops the entries at once, and the later steps check the flag and stand down.
 */
package quaritia.mnf.islamicstoriesvoice.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads over HttpURLConnection on a fixed number of threads, higher priority first. Each file
 * is written next to its destination (creating the folders) as "<destination>.<id>.part" and
 * renamed to the destination once complete; progress and the end are reported on the main thread.
 */
public class ThinDownloadManager {
	/**
	 * Values returned by query; the cancel error code goes to onDownloadFailed.
	 */
	private static final int STATUS_NOT_FOUND = 1;
	private static final int STATUS_PENDING = 2;
	private static final int STATUS_RUNNING = 4;
	private static final int ERROR_DOWNLOAD_CANCELLED = 1008;

	private final ThreadPoolExecutor executor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Ids start at 1, so -1 in a request means it was never added.
	 */
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<Integer, DownloadRequest>();
	/**
	 * An entry exists only while the request is pending or running; a missing entry reads as not
	 * found.
	 */
	private final Map<Integer, Integer> states = new ConcurrentHashMap<Integer, Integer>();

	public ThinDownloadManager(int threads) {
		int count = Math.max(1, threads);
		// Core equals maximum, so the pool never grows. A task is queued, and ordered by priority,
		// only while all threads are busy; otherwise it starts on a fresh thread at once. Tasks go
		// in through execute, so the queue compares Task objects directly.
		executor = new ThreadPoolExecutor(count, count, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
				r -> {
					Thread thread = new Thread(r, "ThinDownloadManager");
					// Daemon threads don't keep the process alive on their own.
					thread.setDaemon(true);
					return thread;
				});
	}

	/** Queues the request and returns its id. */
	public int add(DownloadRequest request) {
		int id = nextId.getAndIncrement();
		request.downloadId = id;
		// Destination /x/a.ish with id 7 gives /x/a.ish.7.part, so two requests for one
		// destination never share a part file.
		request.partFile = new File(destination(request).getPath() + "." + id + ".part");
		// Both entries are written before execute, so a worker's running state can't be
		// overwritten by pending.
		requests.put(id, request);
		states.put(id, STATUS_PENDING);
		executor.execute(new Task(request));
		return id;
	}

	/**
	 * Stops the download and deletes its partial file; its listener then hears onDownloadFailed
	 * (on the main thread) and nothing else. Returns 1 if it was queued or running, else 0.
	 */
	public int cancel(int id) {
		// Unknown and finished ids find nothing here and return 0.
		DownloadRequest request = requests.remove(id);
		states.remove(id);
		if (request == null)
			return 0;
		// Set before anything else so the worker stops at its next chunk and finish drops its
		// report.
		request.cancelled = true;
		request.partFile.delete();
		if (request.listener != null)
			mainHandler.post(() -> request.listener.onDownloadFailed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled"));
		return 1;
	}

	/** 2 while queued, 4 while running, 1 once it is done, failed, cancelled or unknown. */
	public int query(int id) {
		Integer state = states.get(id);
		return state == null ? STATUS_NOT_FOUND : state;
	}

	private class Task implements Runnable, Comparable<Task> {
		final DownloadRequest request;

		Task(DownloadRequest request) {
			this.request = request;
		}

		@Override
		public int compareTo(Task other) {
			// Compares other against this, so higher priority sorts first (HIGH before NORMAL);
			// equal priorities keep id order, earliest first.
			int byPriority = other.request.priority.compareTo(request.priority);
			return byPriority != 0 ? byPriority : Integer.compare(request.downloadId, other.request.downloadId);
		}

		@Override
		public void run() {
			// Cancelled while still queued.
			if (request.cancelled)
				return;
			states.put(request.downloadId, STATUS_RUNNING);
			File file = destination(request);
			File part = request.partFile;
			// With a retry count of 1, attempts 0 and 1 run, so there are two tries in total.
			for (int attempt = 0; ; attempt++) {
				try {
					download(request, part);
					if (request.cancelled) {
						part.delete();
						return;
					}
					// If the first rename fails, an existing destination is deleted and the rename
					// tried once more; a failure here counts as an IOException and retries the
					// download.
					if (!part.renameTo(file) && !(file.delete() && part.renameTo(file)))
						throw new IOException("cannot write " + file);
					finish(() -> request.listener.onDownloadComplete(request), file);
					return;
				} catch (HttpError e) {
					finish(() -> request.listener.onDownloadFailed(request, e.code, e.getMessage()), null);
					return;
				} catch (IOException e) {
					part.delete();
					if (request.cancelled)
						return;
					if (attempt >= request.retryPolicy.getRetryCount()) {
						finish(() -> request.listener.onDownloadFailed(request, -1, e.toString()), null);
						return;
					}
				}
			}
		}

		/** Ends the download and, unless it was cancelled meanwhile, tells the listener. */
		private void finish(Runnable report, File file) {
			mainHandler.post(() -> {
				// A cancel that arrives between the rename and this post deletes the finished
				// file; failures pass null.
				if (request.cancelled) {
					if (file != null)
						file.delete();
					return;
				}
				requests.remove(request.downloadId);
				states.remove(request.downloadId);
				if (request.listener != null)
					report.run();
			});
		}
	}

	private static File destination(DownloadRequest request) {
		// A file: uri gives its path; anything else, such as a bare "/sdcard/a.ish" with no
		// scheme, is used as the path as it stands.
		String path = "file".equals(request.destinationURI.getScheme()) ? request.destinationURI.getPath()
				: request.destinationURI.toString();
		return new File(path);
	}

	private void download(DownloadRequest request, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		int code = connection.getResponseCode();
		// Any status outside 200–299 becomes an HttpError carrying that code.
		if (code < 200 || code >= 300) {
			String message = connection.getResponseMessage();
			connection.disconnect();
			throw new HttpError(code, message);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		// -1 when the server sends no length.
		long total = connection.getContentLengthLong();
		long done = 0;
		int lastProgress = -1;
		long lastReport = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Leaves the partial file for run, which sees the flag and deletes it.
				if (request.cancelled)
					return;
				out.write(buffer, 0, read);
				done += read;
				// 5000 of 20000 bytes gives 25; with an unknown size progress stays 0 and reports
				// come every 500 ms.
				int progress = total > 0 ? (int) (done * 100 / total) : 0;
				long now = System.currentTimeMillis();
				if (progress != lastProgress || (total <= 0 && now - lastReport >= 500)) {
					lastProgress = progress;
					lastReport = now;
					reportProgress(request, total, done, progress);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	private void reportProgress(final DownloadRequest request, final long total, final long done, final int progress) {
		mainHandler.post(() -> {
			if (!request.cancelled && request.listener != null)
				request.listener.onProgress(request, total, done, progress);
		});
	}

	private static class HttpError extends IOException {
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
