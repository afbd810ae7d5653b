package nz.co.meldavia.android.download;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;

/**
 * Downloads a file from a URL and saves it to a location on the file system. <br>
 * <br>
 * The download process can be stopped through calling {@link #stop()} on this downloader. 
 * Download state can be checked by calling {@linkplain #getCurrentState()}.<br>
 * <br>
 * Allows a read timeout to be set for the file download. If reading from the server exceeds this 
 * timeout, an {@link java.net.SocketTimeoutException SocketTimeoutException} is thrown.
 * <br><br>
 * Optionally a list of acceptable content types can be set which can be used to ensure the content to download is 
 * in fact the expected data:
 * <pre>
 * {@code
 * JSAFileDownloader downloader = new JSAFileDownloader();
 * downloader.setPermittedContentTypes(new String[] {"text/html"});
 * try {
 * 	  downloader.download("http://www.google.com/", new File("google.html"));
 * } catch (InvalidContentTypeException e) {
 * 	  // swallow the exception or do something about it
 * }
 * }
 * </pre>
 * <br>
 * An output stream can also be passed to the downloader. It receives the response status line and headers 
 * followed by the downloaded data, and is closed when the download ends.
 * <br>
 * If a partial file download is critical (e.g. if this will be parsed for example, and corruption would lead to a crash) then it might be 
 * prudent to use a partial file. Calling {@linkplain #setUsePartFile(boolean)} to ensure no partial results are downloaded. 
 * This downloader will downoad to a new file which will be the same as the original except it is suffixed with ".part". 
 * If no valid download occurs, this file is ignored and can later be overwritten/ignored.<br>
 * <br>
 * Events can be used to monitor progress, completion etc. Register for them in order to do handle any necessary 
 * UI thread switching. EVENT_DOWNLOAD_START, EVENT_DOWNLOAD_PROGRESS_UPDATE, EVENT_DOWNLOAD_COMPLETE, 
 * EVENT_DOWNLOAD_STOPPED and EVENT_DOWNLOAD_ERROR events are fired.
 * The progress update event will fire if a download state change causes progress to move across a granularity value specified by setting 
 * {@linkplain #setEventProgressGranularity(double)} (by default this is 5% change in progress).
 */
public class JSAFileDownloader implements JSAICompositeEventListener<JSAFileDownloader.DownloadEvent> {
	
	/**
	 * State of the downloader
	 */
	public enum State {
		/**
		 * The downloader has not started downloading a file
		 */
		NOT_STARTED,
		/**
		 * The downloader has started downloading
		 */
		STARTED,
		/**
		 * The file was downlaoded without errors
		 */
		FINISHED,
		/**
		 * The file was not downloaded and a stop was requested
		 */
		STOPPED_ON_REQUEST,
		/**
		 * The file was not downlaoded and an exception occurred
		 */
		STOPPED_ON_EXCEPTION;
	}
	
	/**
	 * Indicates that a file download is starting
	 */
	public static final String EVENT_DOWNLOAD_START = "download_start";
	/**
	 * Indicates that some portion of a file has been downloaded
	 */
	public static final String EVENT_DOWNLOAD_PROGRESS_UPDATE = "download_progress_update";
	/**
	 * Indicates that a download has completed without errors
	 */
	public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
	/**
	 * Indicates that a file download has stopped at the request of ths downloader. 
	 * Partially downloaded files should be checked for consistency before they are used.
	 * Most loaders, parsers etc. have difficulty when dealing with partially downloaded files.
	 * It is best not to use partially downloaded files, or set this downloader to use part files 
	 * and only use full files once they have been copied to the real location.
	 * @see #setUsePartFile(boolean)
	 */
	public static final String EVENT_DOWNLOAD_STOPPED = "download_stopped";
	/**
	 * Indicates that a file download has stopped due to an exception
	 */
	public static final String EVENT_DOWNLOAD_ERROR = "download_error";
	
	/**
	 * A fraction of the whole download, where 1.0 is complete.
	 */
	private double mEventProgressGranularity = 0.05d;
	private String[] mPermittedContentTypes;
	private int mBufferSizeBytes = 1024;
	private boolean mUsePartFile;
	/**
	 * Milliseconds, as passed to setReadTimeout.
	 */
	private int mTimeoutDelay = 30000; // 30 seconds
	private State mCurrentState = State.NOT_STARTED;
	private volatile boolean mStop;
	
	private JSACompositeEventListener<DownloadEvent> mEventListener = new JSACompositeEventListener<DownloadEvent>();
	
	/**
	 * Constructor
	 */
	public JSAFileDownloader() {
		super();
	}
	
	/**
	 * Constructor
	 * @param timeoutDelay - the read timeout
	 */
	public JSAFileDownloader(int timeoutDelay) {
		this.mTimeoutDelay = timeoutDelay;
	}
	
	/**
	 * Sets the read timeout used when reading from the server.
	 * @param timeoutDelay - the read timeout
	 */
	public void setTimeoutDelay(int timeoutDelay) {
		this.mTimeoutDelay = timeoutDelay;
	}

	/**
	 * Sets the granularity of the progres change event. The default is 0.05 which means an event will be fired 
	 * every time the progress jumps 5%
	 * @param eventProgressGranularity - the downlaod progress change in decimal format that is required to fire the progress event. 
	 * default 0.05 (5%)
	 */
	public void setEventProgressGranularity(double eventProgressGranularity) {
		this.mEventProgressGranularity = eventProgressGranularity;
	}
	
	/**
	 * Sets the permitted response content types. All other types are excluded. 
	 * Most HTTP servers send content type information in the headers. 
	 * By giving a list of acceptable types the downlaoder 
	 * can ensure malformed data (e.g. login or server error page html etc.) 
	 * or other unexpected data is not downloaded. 
	 * @param permittedContentTypes - the acceptable content types. Checks if the returned content type contains any of these type 
	 * strings. e.g. "text/html" is a match for the passed value "text"
	 */
	public void setPermittedContentTypes(String[] permittedContentTypes) {
		this.mPermittedContentTypes = permittedContentTypes;
	}
	
	/**
	 * Indicates if a temporary file should be downloaded to and then renamed to the download location. 
	 * Use this to avoid corrupted partial downloads where necessary
	 * @param usePartFile - whether to use a temp file during downlaod
	 */
	public void setUsePartFile(boolean usePartFile) {
		this.mUsePartFile = usePartFile;
	}
	
	/**
	 * Sets the buffer size in bytes used when downloading a file
	 * @param bufferSizeBytes - the buffer size in bytes, default 1024 (1KB)
	 */
	public void setBufferSizeBytes(int bufferSizeBytes) {
		mBufferSizeBytes = bufferSizeBytes;
	}

	/**
	 * @return the current state of the downloader 
	 */
	public State getCurrentState() {
		return mCurrentState;
	}
	
	/**
	 * stops the current download process
	 */
	public void stop() {
		// Only sets a flag, which the download loop checks between reads.
		mStop = true;
	}
	
	/**
	 * Downloads a file from the given URL to the given file location.
	 * @param location - the URL where the file is located
	 * @param to - the location to save the file to
	 * @throws IOException
	 * @throws InvalidContentTypeException
	 * @see #download(String, File, OutputStream, List)
	 * @deprecated use {@link #download(String, File)} instead
	 */
	@Deprecated
	public boolean download(String location, String to) throws IOException, InvalidContentTypeException {
		return download(location, to, null);
	}
	
	/**
	 * Downloads a file from the given URL to the given file location.
	 * @param location - the URL where the file is located
	 * @param out - an output stream to place the data into
	 * @throws IOException
	 * @throws InvalidContentTypeException
	 * @see #download(String, File, OutputStream, List)
	 * @deprecated use {@link #download(String, File)} instead
	 */
	@Deprecated
	public boolean download(String location, String to, OutputStream out) throws IOException, InvalidContentTypeException {
		return download(location, to, out, null);
	}
	
	/**
	 * Downloads a file from the given URL to the given file location.
	 * @param location - the URL where the file is located
	 * @param to - the location to save the file to
	 * @param out - an output stream to place the data into
	 * @param requestHeaders - any request headers to apply to the connection
	 * @throws IOException
	 * @throws InvalidContentTypeException
	 * @deprecated use {@link #download(String, File)} instead
	 */
	@Deprecated
	public boolean download(String location, String to, OutputStream out, List<Header> requestHeaders) throws IOException, InvalidContentTypeException {
		return download(location, new File(to), out, requestHeaders);
	}
	
	/**
	 * Downloads a file from the given URL to the given file location.
	 * @param location - the URL where the file is located
	 * @param to - the location to save the file to
	 * @throws IOException
	 * @throws InvalidContentTypeException
	 * @see #download(String, File, OutputStream, List)
	 */
	public boolean download(String location, File to) throws IOException, InvalidContentTypeException {
		return download(location, to, null);
	}
	
	/**
	 * Downloads a file from the given URL to the given file location.
	 * @param location - the URL where the file is located
	 * @param out - an output stream to place the data into
	 * @throws IOException
	 * @throws InvalidContentTypeException
	 * @see #download(String, File, OutputStream, List)
	 */
	public boolean download(String location, File to, OutputStream out) throws IOException, InvalidContentTypeException {
		return download(location, to, out, null);
	}
	
	/**
	 * Downloads a file from the given URL to the given file location.
	 * @param location - the URL where the file is located
	 * @param to - the location to save the file to
	 * @param out - an output stream to place the data into
	 * @param requestHeaders - any request headers to apply to the connection
	 * @throws IOException
	 * @throws InvalidContentTypeException
	 */
	@SuppressLint("NewApi")
	public boolean download(String location, File to, OutputStream out, List<Header> requestHeaders) throws IOException, InvalidContentTypeException {
		
		// Rejected before the state changes, so no event fires and the state stays as it was.
		if (location == null || to == null) {
			throw new IllegalArgumentException("url and to properties must be non-null: " + location + ", " + to);
		}
		
		OutputStream os = null;
		InputStream is = null;
		File partFile = null;
		
		mCurrentState = State.STARTED;
		// a stop asked of an earlier download does not carry over to this one
		mStop = false;
		
		try {
			
			try {
				if (mUsePartFile) {
					partFile = generateTempFile(to);
				}
				
				// The output file is opened before connecting, so it is created or truncated even
				// when the request or the content type check fails. With part files only the
				// ".part" file is touched and the target is left as is.
				os = new BufferedOutputStream((mUsePartFile) ? new FileOutputStream(partFile) : new FileOutputStream(to), mBufferSizeBytes);
				
				HttpURLConnection connection = openConnection(location);
				// Only the read timeout is set. Connecting uses the connection's own default.
				connection.setReadTimeout(mTimeoutDelay);
				
				// Request headers and the timeout must be applied before anything that connects
				// (getContentType, getResponseCode, getContentLength, getInputStream).
				// HttpURLConnection rejects request properties once connected.
				if (requestHeaders != null) {
					for (Header h : requestHeaders) {
						connection.addRequestProperty(h.getName(), h.getValue());
					}
				}
				
				// The content type is only fetched when a filter is set. With no filter, null is
				// passed and contentTypePermitted returns true without reading it.
				String contentType = (mPermittedContentTypes != null) ? connection.getContentType() : null;
				if (!contentTypePermitted(contentType)) {
					throw new InvalidContentTypeException(contentType);
				}
				
				// The status line and headers are written before any body bytes, so this stream
				// does not hold the raw file.
				if (out != null) {
					appendResponseHeadersToOutputStream(connection, out);
				}
				
				int totalBytes = connection.getContentLength();
				int bytesRead;
				byte[] buf = new byte[mBufferSizeBytes];
				int totalBytesWritten = 0;
				// The first progress event waits for the first granularity step. The start event
				// covers progress 0.
				double eventThreshold = mEventProgressGranularity;
				
				mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_START, 0d));
				
				is = connection.getInputStream();
				// The read happens before the stop flag is checked, so a chunk read after stop()
				// is called is dropped and not written. A stop request takes effect only once the
				// current read returns, which can take up to the read timeout.
				while((bytesRead = is.read(buf)) != -1 && !mStop) {
					os.write(buf, 0, bytesRead);
					if (out != null) {
						out.write(buf, 0, bytesRead);
					}
					totalBytesWritten += bytesRead;
					double progress = (double) totalBytesWritten / (double) totalBytes;
					// Fires only when progress reaches the next multiple of the granularity,
					// however many steps a single read skips. For example, with 0.05 and progress
					// jumping to 0.12, one event fires and the next threshold becomes 0.05 *
					// ((int) 2.4 + 1) = 0.15.
					if (!(progress < eventThreshold)) {
						mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_PROGRESS_UPDATE, progress));
						// multiplying by mEventProgressGranularity to remove any potential cumulative fp rounding error
						eventThreshold = (mEventProgressGranularity * (((int) (progress / mEventProgressGranularity)) + 1)); 
					}
				}
				// A stopped download returns false instead of throwing. The finally block still
				// closes all streams, including the caller's.
				if (mStop) {
					mCurrentState = State.STOPPED_ON_REQUEST;
					double progress = (double) totalBytesWritten / (double) totalBytes;
					mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_STOPPED, progress));
					return false;
				} else {
					// The target only receives the data after the loop ends without a stop, so
					// with part files it never holds a partial download.
					if (mUsePartFile) {
						partFile.renameTo(to);
					}
					mCurrentState = State.FINISHED;
					mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_COMPLETE, 1d));
				}
			} catch (Exception e) {
				// The error event fires before rethrowing, for every exception type, and carries
				// progress 0.
				mCurrentState = State.STOPPED_ON_EXCEPTION;
				mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));
				if (e instanceof InvalidContentTypeException) {
					throw (InvalidContentTypeException) e;
				} else if (e instanceof IOException) {
					throw (IOException) e;
				} else {
					// Any other exception, including runtime ones, is rethrown as IOException, so
					// callers only handle the two declared types.
					throw (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? new IOException(e) : new IOException(e.getMessage()); // IOException(Throwable) is only available from API level 9
				}
			}
			
		} finally {
			// Each stream is closed in its own try, so a failure on one still lets the others
			// close. These failures are only logged, never thrown, and cannot replace an exception
			// already propagating.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
				}
			}
			if (os != null) {
				try {
					os.flush();
				} catch (Exception e) {
					JSALogUtil.e("error flushing file output stream", e, JSAFileDownloader.class);
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					JSALogUtil.e("error closing file output stream", e, JSAFileDownloader.class);
				}
			}
			// The caller's stream is always closed here, on success, stop or error, so it cannot
			// be reused after download returns.
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
					JSALogUtil.e("error flushing output stream", e, JSAFileDownloader.class);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					JSALogUtil.e("error closing output stream", e, JSAFileDownloader.class);
				}
			}
		}
		
		// Reached only after a full download. A stop returns false above and errors throw.
		return true;
		
	}
	
	/**
	 * @param urlStr - the file location
	 * @return an HttpURLConnection
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	protected HttpURLConnection openConnection(String urlStr) throws MalformedURLException, IOException {
		// Subclasses can override this to supply the connection. A URL whose connection is not an
		// HttpURLConnection fails the cast, and download rethrows that as IOException.
		URL url = new URL(urlStr);
		return (HttpURLConnection) url.openConnection();
	}
	
	private void appendResponseHeadersToOutputStream(HttpURLConnection connection, OutputStream out) throws IOException {

		StringBuilder headers = new StringBuilder();
		// The version is always written as HTTP/1.1, whatever the server used.
		headers.append("HTTP/1.1 " + Integer.toString(connection.getResponseCode()) + " " + connection.getResponseMessage() + "\n"); // status line of the response
		Map<String,List<String>> fields = connection.getHeaderFields();
		for(String h : fields.keySet()) {
			// Values are written via List.toString, e.g. "Content-Type: [text/html]".
			headers.append(h).append(": ").append(fields.get(h)).append("\n");
		}
		headers.append("\n");
		// Encoded with the platform default charset.
		byte[] buffer = headers.toString().getBytes();
		out.write(buffer, 0, buffer.length);
		
	}
	
	/**
	 * @param file - the final file location
	 * @return a temp file that can be used while downloading the final file
	 */
	protected File generateTempFile(File file) {
		// The part file sits beside the target, e.g. "/data/a.zip" becomes "/data/a.zip.part", so
		// the final rename stays in the same directory.
		return new File(generateTempFileName(file.getAbsolutePath()));
	}
	
	/**
	 * @param fileName - the final file's name
	 * @return a name for a temp file that can be used while downloading the final file
	 * @deprecated use {@link #generateTempFile(File)} instead
	 */
	@Deprecated
	protected String generateTempFileName(String fileName) {
		return fileName + ".part";
	}
	
	private boolean contentTypePermitted(String contentType) {
		boolean passed = true;
		if (mPermittedContentTypes != null) {
			passed = false;
			for (String type : mPermittedContentTypes) {
				// Substring match: "text" and "html" both accept "text/html; charset=UTF-8".
				if (contentType != null && contentType.contains(type)) {
					passed = true;
					break;
				}
			}
		}
		return passed;
	}
	
	/**
	 * Thrown when the content type of the received data is unexpected
	 */
	public static final class InvalidContentTypeException extends Exception {
		private static final long serialVersionUID = 696814324888478685L;
		private String mContentType;
		private InvalidContentTypeException(String contentType, String detailMessage) {
			super(detailMessage);
			this.mContentType = contentType;
		}
		private InvalidContentTypeException(String contentType) {
			this(contentType, "invalid content type: " + contentType);
		}
		/**
		 * @return the invalid content type
		 */
		public String getContentType() {
			return mContentType;
		}
	}

	@Override
	public boolean isListenerRegistered(JSAOnEventListener<DownloadEvent> listener) {
		return mEventListener.isListenerRegistered(listener);
	}

	@Override
	public boolean registerListener(JSAOnEventListener<DownloadEvent> listener) {
		return mEventListener.registerListener(listener);
	}

	@Override
	public boolean unregisterListener(JSAOnEventListener<DownloadEvent> listener) {
		return mEventListener.unregisterListener(listener);
	}
	
	/**
	 * Download event
	 */
	public static final class DownloadEvent extends JSAEvent {
		private String mType;
		private double mProgress;
		private DownloadEvent(String type, double progress) {
			this.mType = type;
			this.mProgress = progress;
		}
		/**
		 * Progress stays 0.0. This constructor is used only for error events.
		 */
		private DownloadEvent(String type) {
			this.mType = type;
		}
		/**
		 * @return the type of event that occurred
		 */
		public String getType() {
			return mType;
		}
		/**
		 * @return the download progress in decimal format (5% would be 0.05), 
		 * not set on the EVENT_DOWNLOAD_ERROR event
		 */
		public double getProgress() {
			return mProgress;
		}
	}

}
