package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Utilities for working with files.
 */
public class JSAFileUtil {
	
	/**
	 * Binary multiples: BYTES_PER_MB = 1,048,576 and BYTES_PER_GB = 1,073,741,824.
	 */
	public static final long BYTES_PER_KB = 1024;
	public static final long BYTES_PER_MB = BYTES_PER_KB * 1024;
	public static final long BYTES_PER_GB = BYTES_PER_MB * 1024;
	
	/**
	 * @param components path components
	 * @return path
	 * 
	 * @deprecated use {@link #buildPath(String...)} instead.
	 */
	@Deprecated
	public static String buildLocalUrl(String... components) {
		return buildPath(components);
	}
	
	/**
	 * @param components path components
	 * @return path
	 */
	public static String buildPath(String... components) {
		StringBuilder sb = new StringBuilder();
		
		// Separators go only between components, never leading or trailing: ("a", "b", "c") gives
		// "a/b/c" where the separator is "/". An empty array gives "".
		for (int i = 0; i < components.length; i++) {
			sb.append(components[i]);
			
			if (i != components.length - 1) {
				sb.append(File.separator);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the path represented by <code>components</code> and creates any
	 * necessary intermediate folders.
	 * 
	 * @return the path represented by <code>components</code>, or
	 *         <code>null</code> if the path can not be created
	 */
	public static String buildFolderStructure(String... components) {
		String path = buildPath(components);
		File file = new File(path);
		
		// Only a missing path is created. An existing path is returned as it is, whether or not it
		// is a directory.
		if (!file.exists()) {
			boolean success = file.mkdirs();
			
			// mkdirs can create some parent folders before it fails. Those folders are left in
			// place.
			if (!success) {
				path = null;
			}
		}
		
		return path;
	}
	
	/**
	 * Like {@link #readFile(String)}, but any error is logged and
	 * <code>null</code> is returned instead.
	 * 
	 * @see #readFile(String)
	 */
	public static String readFileNoException(String fileName) {
		if (fileName == null) {
			throw new IllegalArgumentException();
		}
		
		return readFileNoException(new File(fileName));
	}
	
	/**
	 * Like {@link #readFile(File)}, but any error is logged and
	 * <code>null</code> is returned instead.
	 * 
	 * @see #readFile(File)
	 */
	public static String readFileNoException(File file) {
		if (file == null) {
			throw new IllegalArgumentException();
		}
		String fileData = null;
		
		// FileNotFoundException is a subclass of IOException, so it must be caught first. Both
		// branches log the same message, and null is returned on any failure.
		try {
			fileData = readFile(file);
		} catch (FileNotFoundException e) {
			JSALogUtil.e("error reading file: " + file, e);
		} catch (IOException e) {
			JSALogUtil.e("error reading file: " + file, e);
		}
		
		return fileData;
	}
	
	/**
	 * @see #readFile(File)
	 */
	public static String readFile(String fileName) throws FileNotFoundException,
			IOException {
		if (fileName == null) {
			throw new IllegalArgumentException();
		}
		return readFile(new File(fileName));
	}
	
	/**
	 * Reads data from the file represented by <code>file</code> and returns a
	 * String containing the data in the file.
	 * 
	 * @param file a File.
	 * @return a String containing the data in the given File.
	 * @throws FileNotFoundException if the file does not exist, is a
	 *         directory rather than a regular file, or for some other reason
	 *         cannot be opened for reading.
	 * @throws IOException if there is an error reading from the file.
	 */
	public static String readFile(File file) throws FileNotFoundException,
			IOException {
		if (file == null) {
			throw new IllegalArgumentException();
		}
		
		// The 1000 is only the starting capacity. FileReader decodes with the platform default
		// charset.
		StringBuffer fileData = new StringBuffer(1000);
		// Created outside the try, so if opening fails there is no reader to close.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		try {
			char[] buf = new char[1024];
			int numRead = 0;
			
			while ((numRead = reader.read(buf)) != -1) {
				fileData.append(buf, 0, numRead);
			}
		} finally {
			// A close failure is ignored so it cannot replace the data just read or an exception
			// from the loop.
			try {
				reader.close();
			} catch (IOException e) {
				
			}
		}
		
		return fileData.toString();
	}
	
	/**
	 * Reads bytes from <em>sourceStream</em> and appends them into a byte array
	 * stream.
	 * 
	 * @param sourceStream an InputStream
	 * @return a byte array stream containing <em>sourceStream</em>'s bytes.
	 * @throws IOException if there is an error reading from <em>sourceStream</em>
	 */
	public static ByteArrayOutputStream readFileStream(InputStream sourceStream)
			throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// Reads one byte per call. The source is always closed, even on success.
			for (int b = sourceStream.read(); b != -1; b = sourceStream.read()) {
				outputStream.write(b);
			}
		} catch (IOException e) {
			// Logged, then rethrown, so callers still receive the original exception.
			JSALogUtil.e("error reading file stream", e, JSAFileUtil.class);
			throw e;
		} finally {
			sourceStream.close();
		}
		
		return outputStream;
	}
	
	/**
	 * @param sourceFileName the name of the file to read.
	 * @param destinationFile the name of the file to write.
	 * @throws FileNotFoundException if <code>sourceFileName</code> cannot be found or
	 *         opened for reading.
	 * @throws IOException if <code>destinationFile</code> does not exist but cannot be
	 *         created.
	 * 
	 * @see #copyFile(File, File)
	 */
	public static void copyFile(String sourceFileName, String destinationFile)
			throws IOException {
		File source = new File(sourceFileName);
		File dest = new File(destinationFile);
		
		copyFile(source, dest);
	}
	
	/**
	 * Copies bytes from <code>sourceFile</code> to <code>destinationFile</code>.
	 * 
	 * @param sourceFile the name of the file to read.
	 * @param destinationFile the name of the file to write.
	 * @throws FileNotFoundException if <code>sourceFile</code> cannot be found or
	 *         opened for reading.
	 * @throws IOException if <code>destinationFile</code> does not exist but cannot be
	 *         created.
	 */
	public static void copyFile(File sourceFile, File destinationFile)
			throws IOException {
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
		try {
			// Opening the FileOutputStream truncates an existing destination, so the copy replaces
			// its old contents.
			if (!destinationFile.exists()) {
				destinationFile.createNewFile();
			}
			
			FileInputStream sourceStream = new FileInputStream(sourceFile);
			
			sourceChannel = sourceStream.getChannel();
			destinationChannel = new FileOutputStream(destinationFile)
					.getChannel();
			
			// The source size is read once. Bytes added to the source after this point are not
			// copied, and the destination is written from position 0.
			destinationChannel.transferFrom(sourceChannel, 0, sourceChannel
					.size());
		} catch (IOException e) {
			JSALogUtil.e("error copying file", e, JSAFileUtil.class);
			throw e;
		} finally {
			if (sourceChannel != null) {
				sourceChannel.close();
			}
			
			if (destinationChannel != null) {
				destinationChannel.close();
			}
		}
	}
	
	/**
	 * Copies bytes from <code>sourceStream</code> to <code>destinationFile</code>.
	 * 
	 * @param sourceStream the InputStream to read from.
	 * @param destinationFile the name of the file to write.
	 * @throws IOException if <code>destinationFile</code> cannot be opened or
	 *         there is an error reading or writing.
	 */
	public static void copyFile(InputStream sourceStream, String destinationFile)
			throws IOException {
		// The caller hands over sourceStream: it is closed here on success and on failure. The
		// loop stops at the first read that returns 0 or -1.
		OutputStream out = null;
		
		try {
			out = new FileOutputStream(destinationFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = sourceStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			JSALogUtil.e("error copying file", e, JSAFileUtil.class);
			throw e;
		} finally {
			// The source is closed first, then the destination is flushed before it is closed.
			if (sourceStream != null) {
				sourceStream.close();
			}
			
			if (out != null) {
				out.flush();
			}
			
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Copies bytes from <code>sourceStream</code> to
	 * <code>destinationStream</code>, then closes both streams.
	 * 
	 * @param sourceStream the InputStream to read from.
	 * @param destinationStream the OutputStream to write to.
	 * @throws IOException if there is an error reading from
	 *         <code>sourceStream</code> or writing to
	 *         <code>destinationStream</code>.
	 */
	public static void copyFile(InputStream sourceStream,
			OutputStream destinationStream) throws IOException {
		
		// Both streams are closed here whatever the outcome, so neither may be used after this
		// call.
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = sourceStream.read(buf)) > 0) {
				destinationStream.write(buf, 0, len);
			}
		} catch (IOException e) {
			JSALogUtil.e("error copying file", e, JSAFileUtil.class);
			throw e;
		} finally {
			if (sourceStream != null) {
				sourceStream.close();
			}
			if (destinationStream != null) {
				destinationStream.flush();
			}
			if (destinationStream != null) {
				destinationStream.close();
			}
		}
	}
	
	/**
	 * Copies bytes from a list of asset files to
	 * <code>destinationFileName</code>.
	 * 
	 * @param context a Context.
	 * @param assetFileNames the names of the asset files to combine.
	 * @param destinationFileName the name of the file to write.
	 * @throws IllegalArgumentException if <code>context</code>,
	 *         <code>assetFileNames</code>, or <code>destinationFileName</code>
	 *         is null.
	 * @throws IOException if there is an error creating or writing
	 *         <code>destinationFileName</code>
	 * 
	 * @see #copySplitAssetFile(Context, String[], File)
	 */
	public static void copySplitAssetFile(Context context,
			String[] assetFileNames, String destinationFileName)
			throws IOException {
		copySplitAssetFile(context, assetFileNames, new File(
				destinationFileName));
	}
	
	/**
	 * Copies bytes from the asset files listed in <code>assetFileNames</code>
	 * to <code>destinationFile</code>.
	 * 
	 * @param context a Context.
	 * @param assetFileNames the names of the asset files to combine.
	 * @param destinationFile the file to write.
	 * @throws IllegalArgumentException if <code>context</code>,
	 *         <code>assetFileNames</code>, or <code>destinationFile</code>
	 *         is null.
	 * @throws IOException if there is an error creating or writing
	 *         <code>destinationFile</code>
	 */
	public static void copySplitAssetFile(Context context,
			String[] assetFileNames, File destinationFile) throws IOException {
		if (context == null || assetFileNames == null
				|| destinationFile == null) {
			throw new IllegalArgumentException();
		}
		
		AssetManager assetManager = context.getAssets();
		// Opened before any asset, so an existing destination is truncated even if the first asset
		// fails to open. Parts are appended in array order, and an empty array leaves an empty
		// file.
		OutputStream out = new FileOutputStream(destinationFile);
		
		try {
			for (String assetName : assetFileNames) {
				InputStream in = assetManager.open(assetName,
						AssetManager.ACCESS_RANDOM);
				
				// Each part is closed before the next one is opened, so at most one asset stream
				// is open at a time.
				try {
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * @param components path components
	 * @return true if the file specified by <code>components</code> exists
	 */
	public static boolean exists(String... components) {
		String path = buildPath(components);
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * @param path a path
	 * @return <code>path</code> if it is an existing directory, otherwise its
	 *         parent path if that is a directory, otherwise null
	 */
	public static String resolveWorkingDirectory(String path) {
		File dir = new File(path);
		
		// String.split takes a regex, so a backslash separator must be escaped. Example:
		// "/sdcard/dir/file.txt" splits to ["", "sdcard", "dir", "file.txt"]. Dropping the last
		// item rebuilds "/sdcard/dir", and the leading empty item keeps the root slash. Trailing
		// empty items are discarded by split, so "/a/b/" resolves to "/a".
		if (!dir.exists() || !dir.isDirectory()) {
			String separator = File.separatorChar == '\\' ? "\\\\" : File.separator;
			List<String> components = JSAArrayUtil.toArrayList(path
					.split(separator));
			components.remove(components.size() - 1);
			String parentPath = buildPath(components
					.toArray(new String[] {}));
			File parent = new File(parentPath);
			
			if (parent.isDirectory()) {
				path = parentPath;
			} else {
				path = null;
			}
		}
		
		return path;
	}
	
	/**
	 * @param components path components
	 * @return true if the file specified by <code>components</code> was
	 *         successfully deleted, false if a failure occurred
	 * 
	 * @see File#delete()
	 */
	public static boolean deleteFile(String... components) {
		String path = buildPath(components);
		File file = new File(path);
		// Fails for a non-empty directory and for a path that does not exist.
		return file.delete();
	}
	
	/**
	 * Deletes <code>file</code>.<br/>
	 * If <code>file</code> is a directory, then its contents will be recursively
	 * deleted.
	 * 
	 * @param file a File
	 * 
	 * @see File#delete()
	 */
	public static void deleteFileOrDirectory(File file) {
		// Children are deleted first so each directory is empty by the time delete is called on
		// it. The results of the delete calls are ignored.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// null when the directory can't be listed; the delete below then fails as well
			if (files != null) {
				for (File f : files) {
					deleteFileOrDirectory(f);
				}
			}
		}
		
		file.delete();
	}
	
	/**
	 * Like {@link #writeFile(String, String)}, but any error is logged and
	 * <code>false</code> is returned instead.
	 * 
	 * @see #writeFile(String, String)
	 */
	public static boolean writeFileNoException(String fileName, String data) {
		if (fileName == null || data == null) {
			throw new IllegalArgumentException();
		}
		
		return writeFileNoException(new File(fileName), data);
	}
	
	/**
	 * Like {@link #writeFile(File, String)}, but any error is logged and
	 * <code>false</code> is returned instead.
	 * 
	 * @see #writeFile(File, String)
	 */
	public static boolean writeFileNoException(File file, String data) {
		if (file == null || data == null) {
			throw new IllegalArgumentException();
		}
		boolean success = true;
		
		try {
			writeFile(file, data);
		} catch (IOException e) {
			JSALogUtil.e("error writing file: " + file, e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Writes <code>data</code> into <code>fileName</code>, overwriting any data
	 * previously contained in the file.
	 * 
	 * @param fileName the name of the file to write to.
	 * @param data the data to write to the file
	 * @throws FileNotFoundException if <code>fileName</code> exists, but is a directory
	 *         rather than a regular file, does not exist but cannot be created,
	 *         or cannot be opened for any other reason
	 * 
	 * @throws IOException if the data can't be written
	 * 
	 * @see #writeFile(File, String)
	 */
	public static void writeFile(String fileName, String data)
			throws IOException {
		if (fileName == null || data == null) {
			throw new IllegalArgumentException();
		}
		
		writeFile(new File(fileName), data);
	}
	
	/**
	 * Writes <code>data</code> into the file specified by <code>file</code>,
	 * overwriting any data previously contained in the file.
	 * 
	 * @param file the file to write to.
	 * @param data the data to write to the file.
	 * @throws FileNotFoundException if <code>file</code> exists, but is a directory
	 *         rather than a regular file, does not exist but cannot be created,
	 *         or cannot be opened for any other reason
	 * @throws IOException if the data can't be written
	 */
	public static void writeFile(File file, String data)
			throws IOException {
		if (file == null || data == null) {
			throw new IllegalArgumentException();
		}
		
		// Truncates an existing file and encodes with the platform default charset.
		PrintWriter out = new PrintWriter(file);
		
		try {
			out.write(data);
		} finally {
			if (out != null) {
				out.close();
			}
		}
		// PrintWriter records write errors instead of throwing them
		if (out.checkError()) {
			throw new IOException("error writing file: " + file);
		}
	}
	
	public static long getExternalStorageBytes() {
		File dir = Environment.getExternalStorageDirectory();
		return getByteCount(dir);
	}
	
	public static double getFreeExternalStorageKilobytes() {
		// Dividing as double keeps the fraction: 1,572,864 bytes / BYTES_PER_MB = 1.5.
		return getFreeExternalStorageBytes() / (double) BYTES_PER_KB;
	}
	
	public static double getFreeExternalStorageMegabytes() {
		return getFreeExternalStorageBytes() / (double) BYTES_PER_MB;
	}
	
	public static double getFreeExternalStorageGigabytes() {
		return getFreeExternalStorageBytes() / (double) BYTES_PER_GB;
	}
	
	public static long getFreeExternalStorageBytes() {
		File dir = Environment.getExternalStorageDirectory();
		return getFreeByteCount(dir);
	}
	
	public static long getInternalStorageBytes() {
		File dir = Environment.getDataDirectory();
		return getByteCount(dir);
	}
	
	public static long getFreeInternalStorageBytes() {
		File dir = Environment.getDataDirectory();
		return getFreeByteCount(dir);
	}
	
	public static long getByteCount(File dir) {
		// dir must exist, or an IllegalArgumentException is thrown before StatFs is built.
		if (dir == null || !dir.exists()) {
			throw new IllegalArgumentException();
		}
		
		StatFs stat = new StatFs(dir.getPath());
		// Cast to long before multiplying, because the int product overflows on large volumes:
		// 4,000,000 blocks × 4,096 bytes = 16,384,000,000, far beyond Integer.MAX_VALUE.
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}
	
	public static long getFreeByteCount(File dir) {
		if (dir == null || !dir.exists()) {
			throw new IllegalArgumentException();
		}
		
		StatFs stat = new StatFs(dir.getPath());
		// Counts only blocks available to this app, which can be fewer than the free blocks on the
		// volume.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
