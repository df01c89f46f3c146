/*
 * Process-wide, insertion-ordered list pairing each ParserFile with a parser set later, used to
 * step forward and back through files while skipping excluded ones and types missing from the
 * active filter. Include and exclude changes go to both the file's flag and DatabaseHelper, so
 * SetDb must be called before AddEntry, whose Entry constructor reads the stored exclusions.
 * Lookups use ParserFile.equals, which ParserFile does not override, so callers must pass the same
 * instances the cache holds, such as those from GetAllFiles or GetFile.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserFile;
import Parser.ParserFile.FileType;
import Parser.ParserInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Cache 
{
	private class Entry
	{
		private ParserFile 		m_file = null;
		private ParserInterface m_parser = null;
		
		public Entry(ParserFile file)
		{
			m_file = file;
			
			// Restores the persisted include state when the entry is created.
			if(m_db.ContainsExcludedTrack(m_file))
				m_file.Exclude();
			else
				m_file.Include();
				
		}

		public void SetParser(ParserInterface parser)
		{
			m_parser = parser;
		}
		

		public ParserInterface GetParser()
		{
			return m_parser;
		}

		public ParserFile GetFile()
		{
			return m_file;
		}

		/**
		 * Keeps the stored exclusion list and the in-memory flag in step.
		 */
		public void Include()
		{
			m_db.DeleteExcludedTrack(m_file);
			m_file.Include();
		}
		
		
		public void Exclude() 
		{
			m_db.AddExcludedTrack(m_file);
			m_file.Exclude();
		}
	}
	
	private Cache() 
	{
		
	}
	
	public	static 	Cache	GetInstance()
	{
		if(null == m_instance)
			m_instance = new Cache();
		
		return m_instance;
	}
	

	public	void	SetDb(DatabaseHelper db)
	{
		m_db = db;
	}

	public	DatabaseHelper GetDb()
	{
		return m_db;
	}

	
	
	public int GetNrOfItems() 
	{
		return m_cache.size();
	}

	public void AddEntry(ParserFile file) 
	{
		m_cache.add(new Entry(file));
	}
	
	
	/**
	 * There is no break, so every matching entry is updated; an unknown file is ignored silently.
	 */
	public void SetParser(ParserFile file, ParserInterface parser)
	{
		Iterator<Entry> iter = m_cache.iterator();
		Entry 			entry = null;
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			if(file.equals(entry.GetFile()))
			{
				entry.SetParser(parser);	
			}			
		}		
	}
	

	public void Exclude(ParserFile file) 
	{
		Iterator<Entry> iter = m_cache.iterator();
		Entry 			entry = null;
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			if(file.equals(entry.GetFile()))
			{
				entry.Exclude();
			}			
		}		
	}


	public void Include(ParserFile file) 
	{
		Iterator<Entry> iter = m_cache.iterator();
		Entry 			entry = null;
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			if(file.equals(entry.GetFile()))
			{
				entry.Include();
			}			
		}		
	}

	
	public	ParserInterface GetParser(ParserFile file)
	{
		Iterator<Entry> iter = m_cache.iterator();
		Entry 			entry = null;
		ParserInterface	parser = null;
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			if(file.equals(entry.GetFile()))
			{
				parser = entry.GetParser();
				break;
			}			
		}		
				
		
		return parser;
	}
	
	
	// Next included file of an active type after the given one
	public ParserFile GetNextItem(ParserFile file) 
	{
		Iterator<Entry> iter = m_cache.iterator();
		Entry 			entry = null;
		ParserFile		fileReturn = null;
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			// Once the file is found the same iterator continues, so null means the file is
			// absent, last, or followed only by filtered-out or excluded files.
			if(file.equals(entry.GetFile()))
			{	
				while(iter.hasNext())
				{
					entry = iter.next();
					
					if(m_ActiveFileFilter.contains(entry.GetFile().GetFileType()) && entry.GetFile().IsIncluded())
					{
						fileReturn = entry.GetFile();
						break;
					}
				}
				
				break;
			}			
		}		
				
		return fileReturn;
	}
	
	// Previous included file of an active type; null if the given file is not cached
	public ParserFile GetPreviousItem(ParserFile file) 
	{
		Iterator<Entry> iter = m_cache.iterator();
		Entry 			entry = null;
		ParserFile		fileReturn = null; 
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			if(file.equals(entry.GetFile()))
				return fileReturn;
			
			// fileReturn holds the last passing entry seen before the match, so null is also
			// returned when no earlier entry passes.
			if(m_ActiveFileFilter.contains(entry.GetFile().GetFileType()) && entry.GetFile().IsIncluded())
				fileReturn = entry.GetFile();
		}		
				
		return null;
	}

	/**
	 * Applies only the type filter; excluded files are still listed, and an empty filter gives an
	 * empty list.
	 */
	public List<ParserFile> GetAllFiles( ) 
	{
		List<ParserFile> 	fileList = new ArrayList<ParserFile>();
		Iterator<Entry> 	iter = m_cache.iterator();
		Entry 				entry = null;
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			if(m_ActiveFileFilter.contains(entry.GetFile().GetFileType()))
				fileList.add(entry.GetFile());
		}		
				
		return fileList;
	}
	
	public ParserFile	GetFile(String strCompletePath) 
	{
		Iterator<Entry> iter = m_cache.iterator();
		Entry 			entry = null;
		ParserFile		fileReturn = null; 
		
		while(iter.hasNext())
		{
			entry = iter.next();
			
			// Exact, case-sensitive match on path plus "/" plus name; the first hit wins.
			if(entry.GetFile().GetCompletePath().contentEquals(strCompletePath))
			{
			    fileReturn = entry.GetFile();	
				break;
			}
		}		
				
		return fileReturn;
	}


	public void Clear() 
	{
		m_cache.clear();
	}
	
	// Releases the parsers of entries more than five positions away from the given file
	public void CleanUp(ParserFile file) 
	{		
		Iterator<Entry> iter =  null;
		Entry entry =  null;
		
		int iIndex = 0;
		iter = m_cache.iterator();
		while(iter.hasNext())
		{
			entry = iter.next();
			
			if(file.equals(entry.GetFile()))
				break;
			
			iIndex++;
		}
		
		// E.g. a file at index 10 clears indices 0 to 4 and 16 onward, keeping 5 to 15. If the
		// file is absent, iIndex equals the size, so with 8 entries indices 0 to 2 are cleared.
		int iCleanUntil = iIndex - 5;
		int iCleanFrom  = iIndex + 5;
		iIndex = 0;
		
		iter = m_cache.iterator();
		while(iter.hasNext() && (iIndex < iCleanUntil))
		{
			entry = iter.next();
			entry.SetParser(null);
			
			iIndex++;
		}
		
		iIndex = 0;
		
		iter = m_cache.iterator();
		while(iter.hasNext())
		{
			entry = iter.next();
			if(iIndex > iCleanFrom)
				entry.SetParser(null);
			
			iIndex++;
		}
			
	}


	private	List<Entry> 			m_cache = new ArrayList<Cache.Entry>();
	/**
	 * Types shown by navigation; callers clear it and then add types, and adding one twice only
	 * duplicates the list item.
	 */
	private List<FileType> 	        m_ActiveFileFilter = new ArrayList<ParserFile.FileType>();
	private static Cache			m_instance = null;
	private DatabaseHelper			m_db = null;
	
	
	void	ClearFilter()
	{
		m_ActiveFileFilter.clear();
	}
	

	void FilterAddGPX() 
	{
		m_ActiveFileFilter.add(FileType.FILE_TYPE_GPX);
	}


	void FilterAddKML() 
	{
		m_ActiveFileFilter.add(FileType.FILE_TYPE_KML);
	}


	void FilterAddIGC()
	{
		m_ActiveFileFilter.add(FileType.FILE_TYPE_IGC);
	}

	
	public void FilterAddNMEA() 
	{
		m_ActiveFileFilter.add(FileType.FILE_TYPE_NMEA);
	}
}
