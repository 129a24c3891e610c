package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * This consists of an ArrayList of segments.
 * Note that for AIX we use the Loaded data,
 * where for other platforms we may use
 * the Module data (which is more complete).
 */
class AIXLoaded  {
	ArrayList segment;
	
	/**
	 * There is one segment per load entry, built from its text origin and text size, with type 1.
	 */
	AIXLoaded(List module){
		segment = new ArrayList();
		Iterator e = module.iterator();
		
		while (e.hasNext()){
			AIXLdInfo aLdInfo = (AIXLdInfo)e.next();
			
			// What is the correct text size, or is textorg correct?
			AIXSegment aSeg = new AIXSegment(aLdInfo.name(), aLdInfo.textorg, aLdInfo.textsize, 1);
			
			segment.add(aSeg);
		}
		
	}
	/*
	 * File Object definition is 
	 * 
	 * <tt>
	 * 00   Class ID 08 CHARS LOADED<n>
	 * 
	 * and then the usual Identifier followed by a loaded in each occurrence
	 * as per the dump file extensions:
	 * 
	 * <n>
	 * 00     Address Address of the program element being dumped. 8*8
	 * 08     Size Size of program element in bytes. 8*8
	 * 10     Length Length of the name field which follows 8*8
	 * 18     String Name of program element in ASCII 1*n
	 *  x  Binary Zeros Additional bytes to fill out doubleword 0-7*8
	 * </n>
	 * 
	 * 00   End Flag -1 8*8
	 * 
	 * </tt>
	 * 
	 */
	void printSdff(Sdff s) throws IOException{
		DvUtils.trace("Printing Loaded", 2, false);
		s.align(4);
		long off2 = s.getFilePointer();
		// This zero marks the record start, and printLength(off2) is handed its position.
		s.writeLong(0L);
		s.writeBytes(new String("LOADED  "));
		
		Iterator e = segment.iterator();
			while(e.hasNext()){
				DvModule aModule = (AIXSegment)e.next();
				s.writeLong(aModule.moduleAddress.getAddressAsLong());
				s.writeLong(aModule.moduleSize);
				s.writeLong((aModule.moduleName).length());
				s.writeBytes(aModule.moduleName);
				// Each name is padded with zero bytes to a multiple of 8. A 13-byte name gets 3
				// bytes and a 16-byte name gets none.
				if(aModule.moduleName.length()%8 != 0) 
					s.write(new byte[8-(aModule.moduleName.length()%8)]);
			}
		s.printLength(off2);
		// The end flag is written after printLength(), so it falls outside the measured length.
		s.writeLong(-1L);
		
	}
	
}
