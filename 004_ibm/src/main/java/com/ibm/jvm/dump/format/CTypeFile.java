package com.ibm.jvm.dump.format;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the types data from a zipped .types file and creates a CType
 * for each symbol it contains.
 */
public class CTypeFile
{
    /** If true, then this will print verbose information */
    boolean verbose;

    /**
     * Creates an empty reader and clears all previously declared types.
     */
    public CTypeFile()
    {
		CType.deleteAll();
    }

    public CTypeFile(byte[] types)
	{
		// Verbose output is on by default.
		this(types, true);
	}

    /**
     * Reads the types from the given zip data.
     * @param types the contents of a .types file
     * @param verbose Whether this should dump verbose output.
     */
    public CTypeFile(byte[] types, boolean verbose)
    {
	    this.verbose = verbose;
		File tmpFile = null;
		FileOutputStream out = null;
	    CType.deleteAll();
	    try
	    {
			ByteArrayInputStream b = new ByteArrayInputStream(types);

			// The zip contents go to a temporary file because processTypes seeks within a file.
			tmpFile = File.createTempFile("tmp", ".types");
			out = new FileOutputStream(tmpFile);
			ZipEntry zipEntry;

			// Open the zip file archive and refer to entries
	        ZipInputStream zip = new ZipInputStream(b);
			while((zipEntry = zip.getNextEntry()) != null)
			{
				// Only entries whose names begin with jvmdcf are copied; several matching entries
				// end up joined in one file.
				if(zipEntry.getName().startsWith("jvmdcf"))
				{
					byte[] tmp = new byte[1024];
					int len;
					while((len = zip.read(tmp, 0, 1024)) != -1)
					{
						out.write(tmp, 0, len);
					}
				}
			}
			out.close();

			// Process the types file that we have extracted
			this.processTypes(tmpFile.getPath());
			tmpFile.delete();
		}
		catch (IOException e)
		{
			System.err.println("Could not read typedefs :" + e);
			// The temporary file is removed after a read failure as well as after success.
			if(out!=null) try { out.close(); } catch (IOException ignored) { }
			if(tmpFile!=null) tmpFile.delete();
		}
    }

	/**
	 * Reads the zero-terminated string at offset; a string of zero length gives null.
	 */
	private String getString(byte[] strings, int offset, String encoding)
	{
		int len = 0;

		for(int i=offset; strings[i] != 0; i++,len++)
		{
		}

		if(len==0)
		{
			return null;
		}

		// We should not get the trailing ; left on any of the file inputs we care about,
		// so check for that and kill it.
		if(strings[offset+len-1]==';') len--;

		String str;
		try
		{
			str = new String(strings, offset, len, encoding);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return str;
	}

    /**
     * Reads the symbols from an extracted types file and creates a CType for each.
     * @param fileName path of the types file
     * @return true if the file was read, false otherwise
     */
    public boolean processTypes(String fileName)
    {
        boolean bRet = true;
		RandomAccessFile in = null;

		try
		{
			byte[] magic = new byte[8];
			in = new RandomAccessFile(fileName, "r");
			// Header: 8 magic bytes, an unused int, then the encoding int; readInt reads big
			// endian.
			in.read(magic, 0, 8);
			in.readInt();

			int enc = in.readInt();

			// Determine the encoding (1 means EBCDIC)
			String encoding = enc==1? "Cp037":"ascii";

			// Only the first 7 of the 8 magic bytes are compared.
			String magicStr = new String(magic, 0, 7, encoding);

			if(!magicStr.equals("JVMSYMS"))
			{
				System.err.println("Unrecognized symbol file "+fileName);
				return false;
			}

			int i;
			int numSyms = in.readInt();
			// Two header fields that are not used here
			in.readInt();
			in.readInt();
			int strOffset = in.readInt();
			int strSize = in.readInt();
			long cur = in.getFilePointer();

			// The string table is read in one piece, then the position returns to the first symbol
			// record.
			in.seek(strOffset);
			byte[] strings = new byte[strSize];
			in.read(strings, 0, strSize);
			in.seek(cur);

			int typeNum, size, baseType, nameOffset, descriptionOffset;
			String description;
			for(i=0; i < numSyms; i++)
			{
				// Each record is five ints, 20 bytes in all.
				typeNum = in.readInt();
				baseType = in.readInt();
				size = in.readInt();
				nameOffset = in.readInt();
				descriptionOffset = in.readInt();

				// Symbols without a description are only kept for negative type numbers
				if(descriptionOffset == 0)
				{
					if(typeNum < 0) description = "";
					else continue;
				}
				else
				{
					description = getString(strings, descriptionOffset, encoding);
				}
				String name = getString(strings, nameOffset, encoding);
				if(nameOffset == 0)
				{
					// An offset of 0 gives an empty name rather than whatever lies at the start of
					// the string table.
					name = "";
				}
				CType.create(typeNum, baseType, size, name, description);
			}
			in.close();
		}
		catch (IOException e)
		{
			if(this.verbose)
			{
				e.printStackTrace();
			}
			return false;
		}
		finally
		{
			if(in!=null) try { in.close(); } catch (IOException ignored) { }
		}

        return bRet;
    }
}
