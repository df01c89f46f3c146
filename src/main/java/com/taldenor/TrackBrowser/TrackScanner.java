/*
 * Collects supported track files into a sorted list of ParserFile entries, searching either one
 * folder or the default external storage plus three fixed alternate folders. Listing a directory
 * runs the FilenameFilter, which accepts matching files. When subfolder search is on, the filter
 * also calls AddFilesToList on each subdirectory, so the filter and the lister together walk the
 * tree. ScanForParserFiles must set m_bSubs and m_cb before any listing, since the filter reads
 * both. The callback's cancel flag stops acceptance and empties the result.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserCallbackInterface;
import Parser.ParserFile;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Searches the external memory of the device for all supported track files
 * and collects them in a sorted list.
 *
 */
public class TrackScanner {

	private final static String 		TAG = "TrackScanner";				/// Logging tag

	File								m_defaultDir = Environment.getExternalStorageDirectory();
	File								m_AlternateDir1 = new File("/mnt/extsd");
	File								m_AlternateDir2 = new File("/mnt/sdcard-ext");
	File								m_AlternateDir3 = new File("/mnt/extSdCard");
	/**
	 * Cleared only on cancel, so repeated scans with one instance add to the same list.
	 */
	List<ParserFile>					m_Files			= new ArrayList<ParserFile>();
	private boolean						m_bSubs			= false;
	ParserCallbackInterface				m_cb			= null;

	/**
	 * Searches the given folder on the device for all supported GPS files,
	 * allocating one ParserFile object for each file found.
	 * 
	 * @param strFolder Contains the folder to search, if this is set to # then the default folder
	 * and 3 alternate folders used on some models of android device are searched
	 * @param bSubs If set to true the subfolders are also searched
	 * @param cb Callback used to check whether the scan was cancelled, may be null
	 * @return List of Parser file objects, empty if the scan was cancelled
	 */
	public List<ParserFile> ScanForParserFiles( String strFolder, boolean bSubs, ParserCallbackInterface cb ) {
		m_cb = cb;
		
		try{
			
			if ( strFolder.contentEquals("#")  ) {
				// The default folders are always searched with subfolders, whatever bSubs says.
				m_bSubs = true;
				if(m_defaultDir.exists())
					AddFilesToList( m_defaultDir);
				if(m_AlternateDir1.exists())
					AddFilesToList( m_AlternateDir1);
				if(m_AlternateDir2.exists())
					AddFilesToList( m_AlternateDir2);
				if(m_AlternateDir3.exists())
					AddFilesToList( m_AlternateDir3);
			}
			else {
				m_bSubs = bSubs;
				File customDir = new File(strFolder);
				if(customDir.exists())
					AddFilesToList( customDir);
			}
			
			// Sorting uses ParserFile's natural ordering. If an exception is thrown before this
			// line, the entries found so far are returned unsorted.
			Collections.sort( m_Files );
			
		}
		
		catch(Exception e)
		{
			Log.e( TAG, e.getMessage() );
		}
		catch(Error e)
		{
			Log.e( TAG, e.toString() );
		}
		
		// A cancel seen at the end discards everything found.
		if ( m_cb != null && m_cb.CheckCancel() == true ) {
			m_Files.clear();
		}
		
		return m_Files;
	}
 
	/**
	 * Accepts files with a supported extension. Subdirectories are searched
	 * through AddFilesToList when subfolder searching is enabled.
	 */
	private final FilenameFilter m_filter = new FilenameFilter() {				
		@Override
	    public boolean accept(File dir, String filename) {
	    	
			boolean bMatch = false;
			
			// Once cancelled, every name is rejected and no further directory is entered, so the
			// walk ends quickly.
			if ( m_cb == null || m_cb.CheckCancel() == false ) {
		    
				/* obtain a file object to the directory for relative info */
				File sel = new File(dir, filename);
				// Directories are never accepted as entries. Their matching files reach m_Files
				// through the recursive call, before the current folder's own files are added.
				if(sel.isDirectory() )
				{
					// System and cache folders are skipped by exact name.
					if( filename.contentEquals("LOST.DIR") == false && filename.contentEquals(".android_secure") == false 
							&& filename.contentEquals("cache") == false && m_bSubs == true) {
						
						/* subdirectory, search for files here */
						AddFilesToList( sel );
					}
				}
				else if ( filename.endsWith(".igc") || filename.endsWith(".gpx") || 
						filename.endsWith(".kml") || filename.endsWith(".kmz") || filename.endsWith(".IGC") 
						|| filename.endsWith(".GPX") || filename.endsWith(".KML") || filename.endsWith(".KMZ") 
						|| filename.endsWith(".nmea") || filename.endsWith(".NMEA") || filename.endsWith(".gps")
						|| filename.endsWith(".GPS") )
				{
					// Only all-lowercase or all-uppercase extensions reach here; a name ending in
					// .Gpx is rejected.
					bMatch = true;  // file extension matches so allow through
				}
			}
			return bMatch;
	    }
	};
	
	/**
	 * Searches given directory for all supported files
	 * and adds them to the m_Files list.  Can be called recursively to search
	 * the entire directory tree for all files.
	 * 
	 * @param file
	 */
	private void AddFilesToList( File file ) {
		String	files[];
		
		// list returns null when the path is not a readable directory, and that case adds nothing.
		files = file.list( m_filter );
		
		if( files != null ) {
			
			for( int i = 0; i < files.length; i ++ ) {
				// Names here have already passed the filter, so each maps to a type: .kmz shares
				// the KML type and .gps the NMEA type.
				if (files[i].endsWith(".gpx") || files[i].endsWith(".GPX")) 
					m_Files.add(new ParserFile(file.getAbsolutePath(), files[i], ParserFile.FileType.FILE_TYPE_GPX));
				else if(files[i].endsWith(".igc") || files[i].endsWith(".IGC")) 
					m_Files.add(new ParserFile(file.getAbsolutePath(), files[i], ParserFile.FileType.FILE_TYPE_IGC));
				else if(files[i].endsWith(".kml") || files[i].endsWith(".KML")) 
					m_Files.add(new ParserFile(file.getAbsolutePath(), files[i], ParserFile.FileType.FILE_TYPE_KML));
				else if(files[i].endsWith(".kmz") || files[i].endsWith(".KMZ")) 
					m_Files.add(new ParserFile(file.getAbsolutePath(), files[i], ParserFile.FileType.FILE_TYPE_KML));
				else if(files[i].endsWith(".nmea") || files[i].endsWith(".NMEA")) 
					m_Files.add(new ParserFile(file.getAbsolutePath(), files[i], ParserFile.FileType.FILE_TYPE_NMEA));
				else if(files[i].endsWith(".gps") || files[i].endsWith(".GPS")) 
					m_Files.add(new ParserFile(file.getAbsolutePath(), files[i], ParserFile.FileType.FILE_TYPE_NMEA));
			}			
		}
	}
}
