/*
 * Serves track files to other applications through a read-only content provider that takes a URI's
 * path as an absolute file path on the device. Each reading operation first checks that the file
 * exists and that InTrackFolder accepts it. Otherwise getType and query return null and openFile
 * throws. query reports the file's name and size, openFile hands out a read-only descriptor, and
 * delete, insert and update change nothing.
 */
package com.taldenor.TrackBrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This content provider serves existing files of the track folders to other applications, read only.
 */
public class TrackProvider extends ContentProvider {
	
	private static final String		 		TAG = "TrackProvider";				/// Logging tag

	/**
	 * Must equal the authority of the requesting URI for openFile to serve the file.
	 */
	public static final String				m_AUTHORITY = "com.taldenor.TrackBrowserPlus.TrackProvider";		/// Content provider authority
	
	private UriMatcher						m_uriMatcher;		/// Used to match uri to operations
	 
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		// Nothing is ever deleted, so 0 rows are reported.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String		filePath	= uri.getPath();
		String		strResult	= null;
		
		File		file		= new File(filePath);
		
		if( file.exists() && InTrackFolder(file) ) {
		
			// Only a dot after the first character counts. The extension is logged, but every
			// served file gets the same generic binary MIME type.
			int iLastPeriodPos = filePath.lastIndexOf('.');
			if ( iLastPeriodPos > 0 ) {
				String ext = filePath.substring(iLastPeriodPos + 1, filePath.length());
				
				Log.v(TAG, "Extension: " + ext);
			}
			
			strResult = "application/octet-stream";	
		}
		
		// Null for files that are missing or lie outside the track folders.
		return strResult;
	}

	/**
	 * Tells whether the file lies inside the folders that the track scan searches ("#" stands for
	 * the external storage and its alternates), so that no other file of the device or of this
	 * app is served.
	 */
	private boolean InTrackFolder(File file) {
		// Reads the source_folder preference: "#" selects the four folders that TrackScanner
		// searches, and any other value selects that single folder. A TrackScanner is built here
		// only to read its folder fields.
		String strFolder = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("source_folder", "#");
		TrackScanner scanner = new TrackScanner();
		File[] folders = strFolder.contentEquals("#") ? new File[] { scanner.m_defaultDir, scanner.m_AlternateDir1,
				scanner.m_AlternateDir2, scanner.m_AlternateDir3 } : new File[] { new File(strFolder) };
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix test, so a path
			// such as folder/../other is compared by where it really points.
			String strPath = file.getCanonicalPath();
			for (File folder : folders) {
				String strInside = folder.getCanonicalPath();
				// The separator is appended so that folder /a/b does not accept /a/bc/x; the
				// folder path itself also fails, so only entries inside it pass.
				if (strPath.startsWith(strInside.endsWith(File.separator) ? strInside : strInside + File.separator))
					return true;
			}
		} catch (IOException e) {
			// A path that cannot be resolved means the file is rejected.
			Log.e(TAG, e.toString());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// not supported
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		m_uriMatcher.addURI(m_AUTHORITY, "*", 1);
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#openFile(android.net.Uri, java.lang.String)
	 */
	@Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {		

		// provide file handle to required file so that applications can access it
		String		filePath	= uri.getPath();
		File		file		= new File(filePath);
		
		// The mode argument is ignored; the descriptor is always read-only.
		if( uri.getAuthority().contentEquals(m_AUTHORITY) && file.exists() && InTrackFolder(file) )
		{
	        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		
		Log.v(TAG, "Unsupported uri: '" + uri );
		// Thrown for a foreign authority, a missing file or a file outside the track folders.
		throw new FileNotFoundException("Unsupported uri: " + uri.toString());		
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		String	strFilePath  = uri.getPath();
		
		MatrixCursor	matrixCursor	= null;
		
		// check to make sure the file exists
		File file = new File(strFilePath );
		if (file.exists() && InTrackFolder(file)) {
			long size = file.length(); 			  
			
			// A caller may ask for just the display name or just the size column

			if( projection != null && projection.length == 1)
			{
				if( projection[0].contentEquals(MediaStore.MediaColumns.DISPLAY_NAME) )
				{
					// return just the display name
					matrixCursor = new MatrixCursor( new String [] {MediaStore.MediaColumns.DISPLAY_NAME} );
					// The display name is the URI's last path segment, not read from the file.
					matrixCursor.addRow( new Object[] { uri.getLastPathSegment() } );	
				}
				else if( projection[0].contentEquals(MediaStore.MediaColumns.SIZE) )
				{
					// return just the size of the file
					matrixCursor = new MatrixCursor( new String [] {MediaStore.MediaColumns.SIZE} );	        	
					matrixCursor.addRow(new Object[] { new Long(size) });	
				}
			}
			else {
		        matrixCursor = new MatrixCursor( new String [] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE  } );
		        matrixCursor.addRow( new Object[] { uri.getLastPathSegment(), new Long(size) } );
			}
		}

		return matrixCursor;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// No rows are ever updated.
		return 0;
	}

}
