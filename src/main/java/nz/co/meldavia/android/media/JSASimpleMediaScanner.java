package nz.co.meldavia.android.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * A class that wraps the boilerplate code involved with
 * {@link android.media.MediaScannerConnection.MediaScannerConnectionClient MediaScannerConnectionClient}.
 * E.g. the below code scans a single path.
 * 
 * <pre>
 * private void scanMedia() {
 * 
 *     final String path = "";
 * 
 *     mScanner = new JSASimpleMediaScanner(new SimpleMediaScannerConnectionClient() {
 *         public void onScanCompleted(String path, Uri uri) {
 *             Toast.makeText(YourActivity.this, "Media scan completed", Toast.LENGTH_SHORT).show();
 *             // now we can view it in the default activity
 *             // that way user can choose what to use to view the media
 *             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
 *             startActivity(intent);
 *         }
 * 
 *         public void onScansCompleted(String[] paths, Uri[] uris) {
 *         }
 *     }, this, path, null);
 *     mScanner.scan();
 * }
 * </pre>
 */
public class JSASimpleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * To listen for when the simple media scanner has completed its job.
	 */
	public interface SimpleMediaScannerConnectionClient {

		/**
		 * Called when the media item is scanned. Note that this is called  once
		 * for each path the simple media scanner scans.
		 * @param path the path to the resource. Example path might be
		 *             /storage/sdcard1/coolpics/picture01.jpg
		 * @param uri the content URI of the resource if it was able
		 *            to be inserted into the media store. Null is returned if
		 *            the resource was not recognized or there was an
		 *            error accessing the resource. Example of returned content URI:
		 *            content://media/external/audio/media/13
		 */
		public void onScanCompleted(String path, Uri uri);

		/**
		 * Called when all scans have completed.
		 * @param paths paths[0] is the path for component 0 of {@code uris}
		 */
		public void onScansCompleted(String[] paths, Uri[] uris);
	}

	protected Context mContext;
	protected SimpleMediaScannerConnectionClient mClient;
	protected String[] mPaths;
	protected String[] mMimeTypes;
	protected MediaScannerConnection mConnection;
	protected List<String> mCompletedPaths;
	protected List<Uri> mCompletedUris;

	/**
	 * Create a simple media scanner that can scan a single resource.
	 * @param context an application context or activity context
	 * @param client the client that will be notified when the scan has completed.
	 * @param path path of the resource
	 * @param mimeType describe the mime type of the content being scanned.
	 */
	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
								  String path, String mimeType) {

		this(client, context, new String[]{ path }, new String[] { mimeType });
	}

	/**
	 * Create a simple media scanner that can scan multiple resources.
	 * @param context an application context or activity context
	 * @param client the client that will be notified when the scan has completed.
	 * @param paths paths of the resources
	 * @param mimeType describe the mime type of the content being scanned.
	 */
	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
								 String[] paths, String mimeType) {

		this(client, context, paths, new String[] { mimeType });
	}

	/**
	 * Create a simple media scanner that can scan multiple resources.
	 * @param context an application context or activity context
	 * @param client the client that will be notified when the scan has completed.
	 * @param paths paths of the resources
	 * @param mimeTypes describe the mime types of the content being scanned. This must
	 *                  be the same length as paths and the path and mime type should be
	 *                  at the same index, or contain a single mime type used for every path.
	 *                  You can also pass in null for the mime types.
	 *                  If null is passed in, then no mime type is passed into the scanner
	 *                  instead content providers scanner will determine it.
	 */
	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
								 String[] paths, String[] mimeTypes) {

		// client and mimeTypes may be null. With a null client, scans still run but nothing is
		// reported.
		if ((context == null) || (paths == null)) { throw new IllegalArgumentException(); }
		// Holding the application context keeps a long scan from retaining an activity.
		this.mContext = context.getApplicationContext();
		this.mClient = client;
		this.mPaths = paths;
		mMimeTypes = mimeTypes;
	}

	/**
	 * Create a {@link android.media.MediaScannerConnection MediaScannerConnection} and
	 * get it to do the media scan.
	 */
	public void scan() {

		// mConnection doubles as the already-scanned flag. A second scan would rescan into the
		// same completion lists, so the count check would no longer line up with the path count.
		if (this.mConnection != null) {
			throw new IllegalArgumentException("the simple media scanner can only be scanned once");
		}

		this.mConnection = new MediaScannerConnection(this.mContext, this);
		// connect returns at once; the actual scan requests go out from onMediaScannerConnected.
		this.mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {

		// All paths are requested together. Results arrive one by one through onScanCompleted.
		for (int i = 0; i < this.mPaths.length; i += 1) {

			String mimeType = null;
			// Mime type rules: null means none for every path; a single entry is shared by all
			// paths. Otherwise the array is indexed by path position and must be at least as long
			// as mPaths.
			if (mMimeTypes == null) {
				mimeType = null;
			} else if (mMimeTypes.length == 1) {
				mimeType = mMimeTypes[0];
			} else {
				mimeType = mMimeTypes[i];
			}

			this.mConnection.scanFile(this.mPaths[i], mimeType);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {

		// Completions are recorded with or without a client, so the connection is closed after the
		// last one.
		if (this.mClient != null) {
			this.mClient.onScanCompleted(path, uri);
		}

		if (this.mCompletedPaths == null) {
			this.mCompletedPaths = new ArrayList<String>();
		}
		if (this.mCompletedUris == null) {
			this.mCompletedUris = new ArrayList<Uri>();
		}

		this.mCompletedPaths.add(path);
		// uri is null when the file was not recognised or could not be read. It is stored
		// anyway so paths and uris stay index-aligned.
		this.mCompletedUris.add(uri);

		// Fires once, when the completion count reaches the number of requested paths. With an
		// empty paths array no scan completes, so this never fires.
		if (this.mCompletedPaths.size() == this.mPaths.length) {

			this.mConnection.disconnect();

			if (this.mClient != null) {
				// Both arrays are in completion order rather than request order, but element i of
				// each belongs to the same scan.
				String[] paths = JSAArrayUtil.toArray(this.mCompletedPaths, String.class);
				Uri[] uris = JSAArrayUtil.toArray(this.mCompletedUris, Uri.class);

				this.mClient.onScansCompleted(paths, uris);
			}
		}
	}
}
