/*
 * Copies each of the app's databases into a folder and opens a chooser to send the copies as
 * attachments of one ACTION_SEND_MULTIPLE intent. Two shorter overloads build a "temp" folder path
 * under external storage and pass it on. Separate helpers close a Cursor or SQLiteOpenHelper on a
 * new thread, logging any failure instead of throwing it.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class JSADatabaseUtil {
	
	public static boolean emailDatabase(Context context) {
		String toPath = JSAFileUtil.buildFolderStructure(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
		
		return emailDatabase(context, toPath, null);
	}
	
	public static boolean emailDatabase(Context context, String from) {
		String toPath = JSAFileUtil.buildFolderStructure(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
		
		return emailDatabase(context, toPath, from);
	}
	
	/**
	 * Returns true only once the chooser has been started. Any exception while copying or sending
	 * is logged and gives false, and copies made before the failure stay in the folder.
	 */
	public static boolean emailDatabase(Context context, String copyToPath, String from){
        boolean ok = false;

        try {
        	File
	        	folder = new File(copyToPath),
	        	file;
        	
        	ArrayList<Uri>uris = new ArrayList<Uri>();
        	for(String databaseName : context.databaseList()){
	        	file = context.getDatabasePath(databaseName);
	        	
	        	File f = new File(JSAFileUtil.buildPath(folder.getAbsolutePath(), file.getName()));
	        	
	        	JSAFileUtil.copyFile(file, f);
	        	
	        	uris.add(Uri.fromFile(f));
        	}
        	
        	Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        	i.setType("*/*");
        	
        	final String subject = (context.getPackageName() + " database files");
        	i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        	// EXTRA_EMAIL holds the recipient addresses, so a non-null from is preset as a
        	// recipient; null leaves it empty.
        	if(from != null){
        		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{from});
        	}
        	i.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        	
        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	
        	Intent chooserIntent = Intent.createChooser(i, "send email");
        	// Starting an activity from a Context that is not an Activity needs
        	// FLAG_ACTIVITY_NEW_TASK.
        	chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(chooserIntent);

        	ok = true;
        }
        catch(Exception ex) {
        	JSALogUtil.e("error emailing databases", ex, JSADatabaseUtil.class);
        }

        return ok;
    }
	
	/**
	 * Returns before the close finishes, so the caller must not use the cursor after this call.
	 */
	public static void closeCursorOnNewThread(final Cursor cursor) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					cursor.close();
				}
				catch(Exception ex) {
					JSALogUtil.e("error closing cursor", ex, JSADatabaseUtil.class);
				}
			}
		}).start();
	}
	
	public static void closeDatabaseOnNewThread(final SQLiteOpenHelper helper) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					helper.close();
				}
				catch(Exception ex) {
					JSALogUtil.e("error closing database", ex, JSADatabaseUtil.class);
				}
			}
		}).start();
	}
	
}
