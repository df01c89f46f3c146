package IGCParser;

public class HRecord
{
	private static final String m_strPattern = "^H[FOP][A-Z]{3}.*";
	private String m_strKey = null;
	private String m_strValue = null;

	protected HRecord(String strRawRecord)
	{
		// For "HFXYZLABEL:abc" the key is "XYZ".
		m_strKey = strRawRecord.substring(2, 5);
		String[] strSplit = strRawRecord.split(":", 2);
		
		// The value is the trimmed text after the first colon, colons in it included, else the
		// untrimmed rest after the key.
		if(strSplit.length > 1)
		{
			m_strValue = strSplit[1].trim();
		}
		else
		{
			m_strValue = strRawRecord.substring(5, strRawRecord.length());
		}
	}

	protected static String GetPattern()
	{
		return m_strPattern;
	}

	public String GetKey()
	{
		return m_strKey;
	}

	public String GetValue()
	{
		return m_strValue;
	}
}
