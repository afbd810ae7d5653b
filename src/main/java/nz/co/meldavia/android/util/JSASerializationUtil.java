package nz.co.meldavia.android.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Saves and loads serializable objects in the application's files directory.
 * 
 */
public class JSASerializationUtil {

	/**
	 * @param object the object to write
	 * @param context the context whose files directory holds the file
	 * @param filename the file name
	 * @param atomic true to write a temporary file first and rename it over the file, so a failed
	 *            save never leaves a partial file
	 */
	public static void saveSerializableToFile(Serializable object, Context context, String filename, boolean atomic) throws IOException {
		File file = context.getFileStreamPath(filename);
		File target = atomic ? new File(file.getPath() + ".tmp") : file;
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}

		if (atomic && !target.renameTo(file)) {
			throw new IOException("could not rename " + target + " to " + file);
		}
	}

	/**
	 * @return the object read from the file in the context's files directory
	 * @throws IOException when the file is missing or unreadable
	 * @throws ClassNotFoundException when the file names a class that can't be found
	 */
	public static Serializable loadSerializableFromFile(Context context, String filename) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))));
		try {
			return (Serializable) in.readObject();
		} finally {
			in.close();
		}
	}
}
