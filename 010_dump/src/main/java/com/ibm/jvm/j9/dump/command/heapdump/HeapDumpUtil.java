/*
 * Writes a heap dump of the dump held by J9JVMConsole, either as a classic text listing or in
 * portable binary form, with the form picked by the HEAPDUMPFORMAT console property.
 * getDefaultFileName and isPortableDump choose the file name and the form. doClassicHeapDump
 * writes two header lines, then dumpObjects walks every object the iterator yields and prints a
 * line for each, with counts at the end. doPortableHeapDump passes the dump's word size and byte
 * order to PortableHeapDump, which writes the binary records.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel.PortableHeapDump;
import com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel.PrimitiveArrayRecord;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Class to provide static methods for interacting with the heap dump
 */
public abstract class HeapDumpUtil {

	/** Length of roots hex string (8 characters) */
	private static final int HEAPROOTS_HEXSTRING_LENGTH = 8;
	
	/**
	 * Generates the filename to use by default
	 * 
	 * @return name of heapdump file
	 */
	public static String getDefaultFileName() {
		StringBuffer fileName = new StringBuffer();
		fileName.append(J9JVMConsole.getTheDump().getDumpName());
		// The suffix follows isPortableDump, so a dump named "core" becomes "core.phd.gz" by
		// default and "core.hd.gz" when the property is "Classic".
		fileName.append(isPortableDump()?".phd":".hd"); //$NON-NLS-1$
		fileName.append(".gz"); //$NON-NLS-1$
		return fileName.toString();
	}
	
  /**
   * Allows us to consider the setting of the HEAPDUMPFORMAT property
   * 
   * @return boolean value (should the dump be in portable format)
   */
  public static boolean isPortableDump() {
    // An unset property means portable. Only "Classic", in any letter case, selects the text form;
    // any other value still gives portable.
    String propertyValue = Console.getProperty("HEAPDUMPFORMAT"); //$NON-NLS-1$
    if (propertyValue == null) {
      return true; // default is portable
    } else
      return !propertyValue.equalsIgnoreCase("Classic"); //$NON-NLS-1$
  }
	
	/**
	 * do the heap dump generation for classic heapDump
	 * @param out
	 * @return count
	 * @throws IOException
	 * @throws IllegalArgumentException 
	 */
	public static int doClassicHeapDump(PrintWriter out) throws IOException, IllegalArgumentException {
		out.println("// jdmpview heapdump generated at "
				+ (new Date().toString()) + " from '"
				+ J9JVMConsole.getTheDump().getDumpName() + "'");
		out.println("// IBM Java VM 1.4.2" + " (J9 version "
				+ J9JVMConsole.getTheDump().getVersion() + " build "
				+ J9JVMConsole.getTheDump().getStamp() + ")");
		// The returned count is the number of objects dumpObjects listed, not the number of lines
		// written.
		return dumpObjects(out);
	}

  public static int doPortableHeapDump(OutputStream out) throws IOException, IllegalArgumentException {
    Dump dump = J9JVMConsole.getTheDump();
    // The dump must be present before its word size and byte order are read, which is why this
    // check comes first.
    if ( dump == null ) {
      throw new IllegalArgumentException("The dump is not set");
    }
    boolean is32bit = dump.is32bit();
    boolean isLittleEndian = dump.isLittleEndian();
    
    PortableHeapDump heapdump = new PortableHeapDump(dump, is32bit, isLittleEndian);

    // The result of writeHeapDump is passed straight back to the caller.
    return heapdump.writeHeapDump(new DataOutputStream(out));
  }

  private static String toHexString(long object_addr) {
    // Convert to hex and pad (to 8 chars if required)
    StringBuffer rootReference = new StringBuffer(Long.toHexString(object_addr).toUpperCase());
    // Hex digits are upper-cased and left-padded to eight, so 0x1a2b becomes "0x00001A2B". Longer
    // addresses are kept whole, without padding.
    if (rootReference.length() < HEAPROOTS_HEXSTRING_LENGTH) {
      // Pad on left
      for (int p=HEAPROOTS_HEXSTRING_LENGTH - rootReference.length(); p > 0; p -=1) {
        rootReference.insert(0, "0"); //$NON-NLS-1$
      }
    }
    
    // Prefix with '0x'
    rootReference.insert(0, "0x"); //$NON-NLS-1$
    return rootReference.toString();
  }
  
	/**
	 * @param out
	 * @return count
   * @throws IllegalArgumentException 
	 */
	private static int dumpObjects(PrintWriter out) throws IOException, IllegalArgumentException {
		J9ObjectIterator iterator = J9ObjectIterator.getObjectIterator(null);
		int prevValue = 0;
		int count = 0;
		char mark[] = {'/', '/', '-', '-', '\\', '\\', '-', '-'};
		int normalObjects = 0;
		int classes = 0;
		int objectArrays = 0;
		int primitiveArrays = 0;
		int zeroRefCount = 0;
		int nonZeroCnt = 0;
		while (iterator.hasNext()) {
			count++;
			if (count % 50 == 0) {
				prevValue++;
			}
			J9Object obj = (J9Object)iterator.next();
			
			// The branches run in order, so each object falls into exactly one of the four
			// counters used in the breakdown footer.
			if (obj.isInstanceOfClass()) {
				classes++;
			} else if (obj.isArray()) {
				if (obj.isPrimitiveArray()) {
					primitiveArrays++;
				} else {
					objectArrays++;
				}						
			} else {
				normalObjects++;
			}
			
			StringBuffer sb = new StringBuffer();
			StringBuffer sb1 = new StringBuffer(); // to store objects references
			
			sb.append(toHexString(obj.getObjectAddress()));

			if ( obj.isArray() ) {
			    StringBuffer prb = new StringBuffer();
			    sb.append(" [");
			    sb.append(obj.getInstanceSize());
			    sb.append("] ");
			    if (obj.isPrimitiveArray()) {
				   // The element type name is followed by one "[]" for each level of the class
				   // arity, so an arity of 2 adds "[][]".
				   prb.append(PrimitiveArrayRecord.PRIMITIVE_TYPE_NAME[obj.getPrimitiveArrayType()]);
			    } else {
			    		prb.append(obj.getArrayTypeAsString());
			    }
			    int arraylevel = obj.getClassForObject().getArity();

			    for (int i=1; i<=arraylevel; i++) {
			        prb.append("[]");
			    }
			    sb.append(prb);
			    
			} else {
			    sb.append(" [");
			    sb.append(obj.getInstanceSize());
			    sb.append("] ");
			    sb.append(obj.getClassForObject().getName());
			}
			out.println(sb.toString());
		
			// Primitive arrays hold no references, so they get no reference line. Every other
			// object gets one, even an empty one.
			if ( obj.isPrimitiveArray() ) {
				continue;
			}
		
			long[] objects = obj.getObjectRefs();
			// The reference line starts with a tab, and its addresses are not padded, unlike the
			// object address on the line above. When getObjectRefs returns null, only the tab is
			// printed.
			sb1.append("	");
			if (objects != null) {
			for (int j=0; j<objects.length; j++) {
					sb1.append("0x");
					sb1.append(Long.toHexString(objects[j]).toUpperCase());
					sb1.append(" ");
				// Zero references are counted as null and all others as non-null; both totals go
				// into the footer.
				if (objects[j] == 0) {
					zeroRefCount++;
				} else {
				    nonZeroCnt++;
				}
			}
			}
			out.println(sb1.toString());
		}
		
		System.out.println();
		
		out.print("//Breakdown - Classes: " + classes);
		out.print(", Objects: " + normalObjects);
		out.print(", ObjectArrays: " + objectArrays);
		out.println(", PrimitiveArrays: " + primitiveArrays);
		out.print("//EOF: Total 'Objects',Refs(null) : ");
		// For example, "10,25(4)" means 10 objects, 25 non-null references and 4 null references.
		out.println(count+","+nonZeroCnt+"("+zeroRefCount+")");
		return count;
	}
}
