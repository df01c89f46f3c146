/*
 * SQLite store with two text-only tables: tracks keeps the path, name and type code of known
 * files, and excludedtracks keeps the path and name of files marked excluded. Every public method
 * opens the writable database itself, and logs and swallows any exception, returning false, zero
 * or an empty list instead. File types are stored as GetFileTypeAsString codes and come back
 * through StringToFileType.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserFile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	final static String 		strTrackTable = "tracks";
	final static String 		strColPath = "trackPath";
	final static String 		strColName = "trackName";
	final static String 		strColType = "trackType";
	
	final static String 		strExcludedTrackTable = "excludedtracks";
	
	final static String 		strDbName = "TrackBrowserDB";
	
	final private static String TAG = "DatabaseHelper";
	
	/**
	 * Returns the resource ID of the application label, not a numeric identity.
	 */
	public static int GetApplicationId(Context cnt)
	{
		   return cnt.getApplicationInfo().labelRes;
	
	}
	
	public DatabaseHelper(Context context) 
	{
		// Schema version 1; raising it runs onUpgrade, which drops both tables and all stored
		// exclusions.
		super(context, strDbName, null, 1);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Separate try blocks let the second table be created even if the first CREATE fails.
		try
		{
			String strSQL = "CREATE TABLE " + strTrackTable + " (" + strColPath + " TEXT, " + strColName + " TEXT, " + strColType + " TEXT)";
			db.execSQL(strSQL);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		

		try
		{
			String strSQL = "CREATE TABLE " + strExcludedTrackTable + " (" + strColPath + " TEXT, " + strColName + " TEXT)";
			db.execSQL(strSQL);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		db.execSQL("DROP TABLE IF EXISTS " + strTrackTable);
		db.execSQL("DROP TABLE IF EXISTS " + strExcludedTrackTable);
		onCreate(db);
	}
	

	/**
	 * Inserts one row per file with no duplicate check, so adding the same list twice doubles the
	 * rows; one ContentValues object is cleared and reused for each row.
	 */
	public void AddTracks(List<ParserFile> tracks) 
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			if(null != db)
			{
				ContentValues cv = new ContentValues();
			
				Iterator<ParserFile> iter = tracks.iterator();
				ParserFile 			  track = null;
				
				while(iter.hasNext())
				{
					cv.clear();
					
					track = iter.next();
					cv.put(strColPath, track.GetPath());
					cv.put(strColName, track.GetName());
					cv.put(strColType, track.GetFileTypeAsString());
					
					db.insert(strTrackTable, null, cv);
				}
				
				db.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		

		
	}

	
	/**
	 * There is no duplicate check here either; DeleteExcludedTrack's WHERE clause removes every
	 * matching row, so one include still undoes repeated excludes.
	 */
	public void AddExcludedTrack(ParserFile track) 
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			if(null != db)
			{
				ContentValues cv = new ContentValues();
				
				cv.clear();
				cv.put(strColPath, track.GetPath());
				cv.put(strColName, track.GetName());
				
				db.insert(strExcludedTrackTable, null, cv);
				
				db.close();
			}		
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}


	public void DeleteExcludedTrack(ParserFile track) 
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			if(null != db)
			{
				// Path and name are bound as ? arguments rather than spliced into the SQL.
				db.delete(strExcludedTrackTable, strColPath + "=? AND " + strColName + "=?", new String[] { track.GetPath(), track.GetName() });
			}		
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}	
	}


	public boolean ContainsExcludedTrack(ParserFile track) 
	{
		Cursor 		 cur = null;
		boolean		 bFound = false;
		
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			if(null != db)	
			{
				cur = db.rawQuery("Select * from " + strExcludedTrackTable + " WHERE " + strColPath + "=? AND " + strColName + "=?", new String[] { track.GetPath(), track.GetName() });
			
				if(null != cur)
				{
					// Any matching row counts; the row contents are not read.
					if(cur.moveToFirst())
					{
						bFound = true;
					}
					
					cur.close();
				}
				
				db.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		
		
		return bFound;
	}
	
	
	public int GetTrackCount() 
	{
		SQLiteDatabase db = null;
		Cursor 		   cur = null;
		int 		   iCount = 0;
		
		try
		{
			db = this.getWritableDatabase();
			// The count comes from fetching every row and reading the cursor size.
			cur = db.rawQuery("Select * from " + strTrackTable, null);
		
			if(null != db)
			{
				if(null != cur)
				{
					iCount = cur.getCount();
					cur.close();
				}
				
				db.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		
		
		return iCount;
	}

	/**
	 * Drops only the tracks table. onCreate then also tries to create excludedtracks, which still
	 * exists, so that CREATE fails and is logged, and the exclusions survive.
	 */
	public void DeleteTracks() 
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			if(null != db)
			{
				db.execSQL("DROP TABLE IF EXISTS " + strTrackTable);
				onCreate(db);
			}	
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}		
	}


	public List<ParserFile> GetAllTracks() 
	{
		List<ParserFile> tracks = new ArrayList<ParserFile>();
		String 			 strPath = null;
		String 			 strName = null;
		String 			 strType = null;
		Cursor 		 cur = null;
		ParserFile 		 track = null;
		
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			if(null != db)	
			{
				cur = db.rawQuery("Select * from " + strTrackTable, null);
			
				if(null != cur)
				{
					if(cur.moveToFirst())
					{
						do
						{
							// Columns are looked up by name, so column order in the table does not
							// matter.
							strPath = cur.getString(cur.getColumnIndex(strColPath));
							strName = cur.getString(cur.getColumnIndex(strColName));
							strType = cur.getString(cur.getColumnIndex(strColType));
							
							track = new ParserFile(strPath, strName, ParserFile.StringToFileType(strType));
							tracks.add(track);				
						}
						while (cur.moveToNext());
					}
					
					cur.close();
				}
				
				db.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		
		return tracks;
	}
}
