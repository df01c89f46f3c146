/*
 * Describes one track file by its directory, name and format, with an include flag that Cache sets
 * from the database and mirrors back to it. Instances sort case-insensitively by name alone, and
 * their format converts to a short text code and back.
 */
package Parser;

public class ParserFile implements Comparable<ParserFile>
{
	public enum		FileType
	{
		FILE_TYPE_IGC,
		FILE_TYPE_GPX,
		FILE_TYPE_KML,
		FILE_TYPE_NMEA,
		FILE_TYPE_UNKNOWN,
	}
	
	private String 	m_strPath = null;
	private String	m_strName = null;
	private FileType m_eFileType = FileType.FILE_TYPE_UNKNOWN;
	private boolean	m_bInclude = true;
	
	public ParserFile(String strPath, String strName, FileType eFileType)
	{
		m_strPath = strPath;
		m_strName = strName;
		m_eFileType = eFileType;	
	}
	
	public 	void	Include()
	{
		m_bInclude = true;
	}
	
	public	void	Exclude()
	{
		m_bInclude = false;
	}
	
	public	boolean	IsIncluded()
	{
		return m_bInclude;
	}
	
	public	String	GetCompletePath()
	{
		// Joins with a single slash, so path "/sdcard/tracks" and name "a.gpx" give
		// "/sdcard/tracks/a.gpx"; Cache.GetFile matches on this exact string.
		return m_strPath + "/" +  m_strName;
		
	}
	
	public 	String	GetName()
	{
		return m_strName;
	}
	
	public	String	GetPath()
	{
		return m_strPath;
	}
	
	public String toString()
	{
		// Excluded files get an "[X] " prefix in their text form.
		return (m_bInclude) ? m_strName : "[X] " + m_strName;
	}

	public int compareTo(ParserFile another) 
	{
		// The path is ignored, so "A.gpx" in two directories compares equal.
		return m_strName.toUpperCase().compareTo(another.m_strName.toUpperCase());
	}

	public FileType GetFileType()
	{
		return m_eFileType;
	}

	public String GetFileTypeAsString()
	{
		String s;
		
		switch(m_eFileType)
		{
		case FILE_TYPE_GPX:
			s = "GPX";
			break;
		case FILE_TYPE_IGC:
			s = "IGC";
			break;
		case FILE_TYPE_KML:
			s = "KML";
			break;
		case FILE_TYPE_NMEA:
			s = "NMEA";
			break;
		default:
			s = "?";
			break;
		}
		
		
		return s;
	}
	
	public static FileType  StringToFileType(String strValue)
	{
		// Inverse of GetFileTypeAsString; matching is case-sensitive, so "gpx" and the "?" code
		// both yield FILE_TYPE_UNKNOWN.
		return strValue.contentEquals("GPX") 	? FileType.FILE_TYPE_GPX  : 
			   strValue.contentEquals("IGC") 	? FileType.FILE_TYPE_IGC  : 
			   strValue.contentEquals("KML") 	? FileType.FILE_TYPE_KML  : 
			   strValue.contentEquals("NMEA") 	? FileType.FILE_TYPE_NMEA : FileType.FILE_TYPE_UNKNOWN;
	}
	
}
