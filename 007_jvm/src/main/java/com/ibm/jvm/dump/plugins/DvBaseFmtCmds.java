/*
 * Provides the base formatting commands of the dump viewer: the getSyntax table ties each command
 * spelling to a handler method here, which is then run with no arguments. Each handler writes
 * through the inherited response object cpr and ends by setting forcedEnd, which lets the
 * inherited run loop finish. FORMAT with an address and "AS type" formats dump memory as a
 * structure via doFormatEx. DISPLAY controlblockoffsets walks a structure's fields recursively
 * into padded offset, name and type columns. DISPLAY controlblock lists the distinct, sorted
 * structure names, built once into a static cache.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

public class DvBaseFmtCmds extends CommandPlugin
{
	private static String	thisName = "com.ibm.jvm.dump.plugins.DvBaseFmtCmds";
	/**
	 * Distinct, sorted structure names built by findControlBlocks on the first formatList call and
	 * then shared by every instance.
	 */
	protected static String[] cbNamesArray = null;
	/**
	 * The most recently constructed instance; formatList calls findControlBlocks through it.
	 */
	private static DvBaseFmtCmds selfRef = null;
	
	/**
	 * Each entry is a comma-separated row whose fifth field matches one of this class's public
	 * handler methods; the two FORMAT and FORM rows with "*" modifiers route to doFormat, the
	 * blank-modifier rows to showFormatInfo.
	 */
	protected static String[] commandsSupported = {
			"FORMAT,FOR, , ,showFormatInfo,Y,N", 
			"FORMAT,FOR,*,*,doFormat,Y,N", 
			"FORM,FO, , ,showFormatInfo,Y,N", 
			"FORM,FO,*,*,doFormat,Y,N",
			"DISPLAY,DIS,hints,hints,displayHints,Y,N",
			"DISP,D,hints,hints,displayHints,Y,N",
		    "DISPLAY,DIS,controlblock,cb,formatList,Y,N",
		    "DISP,D,controlblock,cb,formatList,Y,N",
		    "DISPLAY,DIS,controlblockoffsets,cbo,formatOffsets,Y,N",
		    "DISP,D,controlblockoffsets,cbo,formatOffsets,Y,N",
		    "FORMAT,FOR,?,?,doFormatHelp,N,N",
		    "FORM,FO,?,?,doFormatHelp,N,N",
		    "HELP,H,FORMAT,FOR,doFormatHelp,N,N",
		    "HELP,H,FORM,FO,doFormatHelp,N,N",
		    "HELP,?,FORMAT,FOR,doFormatHelp,N,N",
			"HELP,?,FORM,FO,doFormatHelp,N,N"
		    };

	public DvBaseFmtCmds()
	{
		super();
		selfRef = this;
	}
	
	public String pluginName()
	{
		return "Base format commands (DvBaseFmtCmds)";
	}
	
	public String[]  getSyntax()
	{
		return commandsSupported;
	}
	
	public static Object getGenericHelp()
	{
		return DvUtils.getMultiplePropertyValues("GeneralHelp","DvBaseFmtCmds.properties");
	}
	
	public  void doFormatHelp()
	{
		Vector v = DvUtils.getMultiplePropertyValues("FORHelp","DvBaseFmtCmds.properties");
		cpr.output(v);
		// Setting forcedEnd is what lets the inherited run method leave its polling loop; a
		// handler that forgot it would keep its thread sleeping forever.
		forcedEnd = true;
	}
	
	
	public String help()
	{
		return null;
	}
	
	public String help(String verb)
	{
		return null;
	}

	public String[] guiPopupSyntax()
	{
		return null;
	}
	
	
	public void showFormatInfo()
	{
		Vector<Object> result = new Vector<Object>();
		result.add("  Format information  ==================\n");
		result.add("The formatting of structures is controlled via either\n"
					+ "a mapping of formatable structures within the dump\n"
					+ "itself or by a supplied file whose identity is specified\n"
					+ "using \"SET FORMATFILE=\" command.");
		result.add("\n");
		cpr.output(result);
		forcedEnd = true;
	}

	
	public	void	doFormat()
	{
		Vector<Object> result = new Vector<Object>();
		
		// Reads the console's dump at call time and shadows the inherited theDump field captured
		// at construction.
		DvDump theDump = DvConsole.theDump;
		if (null != theDump )
		{
			// The command's verb modifier is passed in as the hex address and the remaining text,
			// such as "AS Jvm", as the parameter.
			result.add(DvBaseFmtCmds.doFormatEx(paramString, theDump,
													verbModifier));
		}
		else
		{
			result.add(" Unable to comply as no dump accessed yet");
		}
		cpr.output(result);
		forcedEnd = true;
	}
	
	
	/**
	 * Returns a Vector of message strings, plus the formatted CTypeObject on success. Only a
	 * parameter whose first token is "AS" (any case) is acted on; any other first token leaves the
	 * result empty.
	 */
	public static Vector doFormatEx(String param, DvDump theDump, String address)
	{
		DvUtils.writetoTrace(" Entry to DvBaseFmtCmds:doFormatEx ("+address+" "+param+")");
		
		Vector	result = new Vector();
		
		if (null == param)
		{
			result.add(" paramString is null !!!!");
		}
		else
		{
			Vector paramTokens = DvUtils.splitIntoPieces(param, " ");
			String firstParam = (String) paramTokens.get(0);
			firstParam = firstParam.toUpperCase();
			if (firstParam.equals("AS"))
			{

				// Exactly a keyword and a type name are required, so "AS Jvm" proceeds while "AS"
				// or "AS Jvm x" is rejected.
				if (paramTokens.size() != 2)
				{
					result.add(" Invalid request");
				}
				else
				{
					long nr = 0;
					
					try 
					{
						// just cope with "ASID" for now
						
						String	asName = DvUtils.getValue("ASID");
						DvAddressSpace asid = DvUtils.findAsid(theDump,asName);


						// A leading 0x is removed before parsing; a bad hex string is reported
						// through the NumberFormatException handler below.
						address = DvUtils.remove0x(address);
						long addrHex = DvUtils.hexToLong(address);
						String t = (String) paramTokens.get(1);

						
						
						// The type is validated before the address space, so an unknown type is
						// reported even when the address space is also missing; the lookup is
						// case-sensitive.
						if (null ==  CType.find(t))
						{
							result.add(" Unsupported structure \""+t+"\" (case is relevent).");
						}
						else if (null == asid)
						{
							result.add(" Unable to find address space: "+ asName);
						}
						else
						{
							DvAddress addr = asid.createAddress(addrHex);
							
							
							// Formatting is attempted only when the address falls inside the dump
							// for that address space; otherwise the address is echoed back.
							if (DvUtils.checkAddressInDump(addr ,asid) )
							{
								CTypeObject a = DvUtils.formatAddrAsType(asid, addr, t);
								
								if (null != a)
								{
									result.add(a);
									result.add("\n "+param+" finished");
								}
								else
								{
									result.add(" Format failed!!!!");
								}
							}
							else
							{
								result.add(" Address "+address+" not in dump");
							}
						}
							
						
					}
					catch (NumberFormatException e2)
					{
						result.add(" Invalid hex: "+address);
					}
				}
			}
		}
		DvUtils.writetoTrace(" Exit from DvBaseFmtCmds:doFormatEx");
		return result;
	}

	
	public void displayHints()
	{
		Vector<Object> result = new Vector<Object>();

		// A null result is reported as failing to establish the current thread.
		DvThread t1 = (DvThread) DvUtils.getAPT(DvConsole.theDump, "T");
		if (null != t1)
		{
			// The JVM address derived from the thread id both titles the output and selects which
			// hints are fetched.
			long jvmAddr = DvUtils.jvmFromThreadId(t1.id());

			result.add ("\n Jvm Hints for jvm 0x"+Long.toHexString(jvmAddr)+"\n ====================================\n");

			result.add(DvUtils.getAllJVMHints(jvmAddr));
		}
		else
		{
			result.add("Unable to establish current thread");
		}
		cpr.output(result);
		forcedEnd = true;
	}
	
	public void reset()
	{
		
	}
	
    /**
     * Thin wrapper over DvUtils.formatAddrAsType; despite its name the third parameter is an
     * address space.
     */
    public static CTypeObject formatGeneric(DvAddress addr, String name,
									DvAddressSpace theDump)
	{
		CTypeObject result = DvUtils.formatAddrAsType(theDump, addr, name);

		return result;
	}
    
    
    /*
     * Implementation of displaying offset information
     */
    
    public	void	formatOffsets()
    {
    	DvUtils.writetoTrace("Entry:DvBaseFmtCmds.formatOffsets()");
    	if (null == paramString)
    	{
    		cpr.output("paramString is null");
    		forcedEnd = true;
    		DvUtils.writetoTrace("Exit:1 DvBaseFmtCmds.formatOffsets()");
    		return;
    	}
    	formatOffsets(paramString);
    	forcedEnd = true;
    	DvUtils.writetoTrace("Exit:2 DvBaseFmtCmds.formatOffsets()");
    	
    }
    
	/**
	 * Repeats the null check so the overload stands on its own, then guards against an empty type
	 * list before looking the name up.
	 */
	private void formatOffsets(String param)
	{
    	DvUtils.writetoTrace("Entry:DvBaseFmtCmds.formatOffsets("+param+")");
		if (null == param)
		{
			cpr.output("paramString is null");
			forcedEnd = true;
			DvUtils.writetoTrace("Exit:1 DvBaseFmtCmds.formatOffsets("
							+param+")");
			return;
		}
		
		// An empty type list means no format information has been loaded, from either a format
		// file or the dump.
		if (0 == CType.listSize())
		{
			cpr.output("FAILED to find CType information");
			cpr.output("Need either to \"set formatfile=jvmdcf.X\"");
			cpr.output("or if embedded core file \"set dump=xxx\"");
			forcedEnd = true;
			DvUtils.writetoTrace("Exit:2 DvBaseFmtCmds.formatOffsets("
							+param+")");
			return;
		}
		// find returns null for an unknown or wrongly cased name, so getName below throws and the
		// catch prints the case-sensitivity advice.
		CType struct = CType.find(param);
		cpr.output("");	
		try
		{
			cpr.output(struct.getName());
		}
		catch (Exception e)
		{
			cpr.output("FAILED");	
			cpr.output("Possible something wrong with the case of \""+param+"\"");
			cpr.output("As this commands is case sensitive with regards to its parameter");
			cpr.output("example \"jvm\" needs to be \"Jvm\" ");
			cpr.output("");
			cpr.output("Use \"dis cb("+param.toUpperCase()+")\" to see if any control blocks with this name exist");
			cpr.output("The result from this command will also show the correct case");
			forcedEnd = true;
			DvUtils.writetoTrace("Exit:3 DvBaseFmtCmds.formatOffsets("
							+param+")");
			return;
		}
		cpr.output("----------");
		// Starting with an empty indent makes processCType emit the header row; a zero
		// displacement makes the bracketed offsets absolute from this structure.
		Vector v = processCType(struct,"", 0);
		displayCType(v);
		forcedEnd = true;
		DvUtils.writetoTrace("Exit:5 DvBaseFmtCmds.formatOffsets("+param+")");
		return;
	}  	
    
	/**
	 * Builds a flat Vector of triples (offset, name, type). Each field's own type is walked
	 * recursively with two more spaces of indent and the accumulated displacement; recursion stops
	 * at types with no fields.
	 */
	protected Vector processCType(CType struct,String indent, long nestDisp)
	{
		DvUtils.writetoTrace("Entry:DvBaseFmtCmds.processCType(CType,String)");
		Vector result = new Vector();
		
		if (indent.equals(""))
		{
			result.add("Offset");
			result.add("   Name");
			result.add("Type");
			result.add("------");
			result.add("   ----");
			result.add("----");
		}
		
		for (int i=0;i<struct.getNumFields();i++)
		{
			CType temp = struct.getFieldType(i);
			long offset = struct.getFieldOffset(i);
			// Shows the field's own offset, then in brackets its offset from the outermost
			// structure: a field at 0x8 inside a field at 0x10 prints "8(18)".
			result.add(""+indent+Long.toHexString(offset)+"("+Long.toHexString(nestDisp+offset)+")");
			result.add(""+indent+"   "+struct.getFieldName(i));
			if (null != temp.getName())
			{
				// Placeholder names void, (null) and __unnamed, as well as a missing name, are all
				// shown as "....".
				if ((!temp.getName().equalsIgnoreCase("void")) && (!temp.getName().equalsIgnoreCase("(null)")) && (!temp.getName().equalsIgnoreCase("__unnamed")))
				{
					result.add(""+indent+temp.getName());
				}
				else
				{
					result.add(""+indent+"....");
				}
			}
			else
			{
				result.add(""+indent+"....");
			}
			result.addAll(processCType(temp,indent+"  ",nestDisp+offset));
		}
		DvUtils.writetoTrace("Exit:1 DvBaseFmtCmds.processCType(CType,String)");
		return result;
	}
	
	private void displayCType(Vector output)
	{
		DvUtils.writetoTrace("Entry:DvBaseFmtCmds.displayCType(Vector)");
		cpr.output(getCTypeData(output));
		cpr.output("");
		DvUtils.writetoTrace("Exit:1 DvBaseFmtCmds.displayCType(Vector)");
	}
	
	/**
	 * Two passes: the first finds the widest offset and name entries, the second pads those two
	 * columns to that width and joins each triple into one line. With offsets "Offset" and "0(0)",
	 * max1 is 6 and "0(0)" becomes "0(0)  ". The input size must be a multiple of three, which
	 * processCType guarantees.
	 */
	protected Vector getCTypeData(Vector output)
	{
		Vector result = new Vector();
		//  find smallest boxes to minimise screen width required to do the display.
		
		int max1 = 0;
		int max2 = 0;
		
		for (int i=0;i<output.size();i=i+3)
		{
			String temp = (String) output.elementAt(i);
			if (temp.length() > max1)
			{
				max1 = temp.length();
			}
			
			temp = (String) output.elementAt(i+1);
			if (temp.length() > max2)
			{
				max2 = temp.length();
			}
			
		}
		
		for (int i=0;i<output.size();i=i+3)
		{
			String temp = (String) output.elementAt(i);
			String temp2 = (String) output.elementAt(i+1);
			String temp3 = (String) output.elementAt(i+2);
			
			while (temp.length() < max1)
			{
				temp = temp+" ";
			}
			while (temp2.length() < max2)
			{
				temp2 = temp2+" ";
			}
			result.add(""+temp+temp2+temp3);
		}
		
		return result;
	}
	
	
	
	
	/**
	 * allow the control blocks to be listed
	 */
    public void formatList()
    {
    	DvUtils.writetoTrace("Entry:DvBaseFmtCmds.formatList()");
		Vector validControlBlockNames = new Vector();

    	if (0 ==  CType.listSize())
    	{
			cpr.output("FAILED to find CType information");
			cpr.output("Need either to \"set formatfile=jvmdcf.X\"");
			cpr.output("or if embedded core file \"set dump=xxx\"");
			forcedEnd = true;
			DvUtils.writetoTrace("Exit:1 DvBaseFmtCmds.formatList()");
    		return;
    	}
    	
    	
		if (null != paramString)
		{
    		// The parameter is a comma-separated list of trimmed name filters; with no parameter a
    		// single "*" filter is used.
    		StringTokenizer st = new StringTokenizer(paramString,",");
    		while (st.hasMoreTokens())
    		{
    			String token = st.nextToken();
    			validControlBlockNames.add(token.trim());
    		}
		}
		else
		{
			validControlBlockNames.add("*");
		}

		// This is false only when the parameter contains no tokens, for example "" or ",", in
		// which case nothing is listed.
		if (validControlBlockNames.size() > 0)
		{
			cpr.output("\n");
			if(null == cbNamesArray)
			{
				selfRef.findControlBlocks();
			}
			
			for(int i=0;i<cbNamesArray.length;i++)
			{
				boolean display = true;
				
				if (0 != validControlBlockNames.size())
				{
					display = DvUtils.filtrate(cbNamesArray[i], validControlBlockNames);
				}
				if (display == true)
				{
					cpr.output(cbNamesArray[i]);
				}
			}
		}
		forcedEnd = true;
		DvUtils.writetoTrace("Exit:3 DvBaseFmtCmds.formatList()");
	}
    
    /**
     * Scans every type-list entry by index, skips names that throw, are blank or are placeholders,
     * removes duplicates by linear search, and stores the survivors sorted in the static cache.
     */
    protected void findControlBlocks()
    {
		Vector nameList = new Vector();

		for(int i=0;i<CType.listSize();i++)
		{
			CType struct = null;
			
			String tName = null;
			try
			{
				// An exception leaves tName null, so that entry is simply skipped.
				tName =  CType.find(i).getName();
			}
			catch (Exception e)
			{}
			if (null != tName)
			{
				if (!(tName.equals("(null)") || tName.equals("__unnamed") || tName.equals(" ") || tName.equals("") || tName.equals("void")))
				{
					boolean found = false;
					for (int k=0;k<nameList.size();k++)
					{
						if (((String) nameList.get(k)).equals(tName))
						{
							found = true;
						}
					}
					if (found == false)
					{
						nameList.add(tName);
					}
				}
			}
		}
		int i = nameList.size();
		cbNamesArray = new String[i];
		for(int j=0;j<i;j++)
		{
			String temp = (String) nameList.get(j);
			cbNamesArray[j] = temp;
		}
		// Natural String order is case-sensitive, so upper-case names sort before lower-case ones.
		Arrays.sort(cbNamesArray);
    }
    
}
