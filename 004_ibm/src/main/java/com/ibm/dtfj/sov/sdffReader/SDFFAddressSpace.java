/*
 * Models one address space of an SDFF dump. The constructor reads the address space header from
 * the header file, loads its process records, then builds the table of memory ranges that maps
 * process addresses to offsets in the memory file. Memory reads go through a caching reader chosen
 * by the dump's byte order, and that reader is passed this object. getOffset and getAddress
 * translate between addresses and file offsets by scanning the merged ranges. The constructor must
 * run these steps in this order: processes are read from the header file's current position, and
 * memRanges stays null until getMemRanges finishes, so the lookups and getImageSections need it
 * done.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class SDFFAddressSpace implements AddressSpaceProxy, Mapper {
	
	private SDFFDump image;
	/**
	 * Index into processes of the current process; it keeps its default of 0 when the header has
	 * no index field, as decided in the constructor.
	 */
	private int currentProcessIndex;
	private String platformName;
	
	/**
	 * Merged ranges belonging to this address space only, in record order; null until the
	 * constructor has called getMemRanges.
	 */
	MemRange [] memRanges;
	private RandomAccessFile sdffFile;
	private RandomAccessFile memoryFile;
	CachingDumpReader dumpReader;
	private JavaRuntimeImpl jvmImpl;
	
	
	
	private Vector processes = new Vector();
	private long id;	
	
	/**
	 * Position of this address space among the dump's address spaces; a memory range record is
	 * kept only when its as_id equals this value.
	 */
	private int arrayPosition;
    
    
    public String toString() {
        return "0x" + Long.toHexString(id);
    }   
	
	private static final int MEMRANGE_SIZE = 64;

	// ***** 	Create array of MemRanges for maintaining mapping 	*****
	// 						between PROCESS addresses
	//						and Core file offsets
	//
	private void getMemRanges(RandomAccessFile raf, long offset, long length){
		Vector myMemRanges = new Vector();
		int count =0;
		
		Trace.writeToTrace("Entry getMemRanges - offset = " + offset + "  length= " + length);
		
		// The last 8 bytes of the segment hold the absolute file offset of its METADATA; a value
		// of zero or less means there is none.
		long work_offset = offset + length - 8;
		boolean metaDataPresent = true;
		 
		try {
			raf.seek(work_offset);
			work_offset = raf.readLong();
			if(0 >= work_offset){
				/* There is no METADATA */
				metaDataPresent = false;
			}
			else{
				byte[] bytes = new byte[8];
				raf.seek(work_offset);
				raf.read(bytes, 0, 8);
				String eye = new String(bytes, "ASCII");
				// A wrong eyecatcher is only traced; the metadata is still treated as present and
				// its size is subtracted from the record area below.
				if(!eye.equals(SdffConstants.SEGMENT_Eye_SdffMeta))
					Trace.writeToTrace("getMemRanges : invalid METADATA Eyecatcher");
				metaDataPresent = true;
			}
			
		}
		catch(IOException ioe){
			// After a read failure the segment is sized as if it had no metadata.
			System.out.println("!!!!! IOEXception out of getMemRanges");
			metaDataPresent = false;
		}
		
		
		if(metaDataPresent){
			/* Calculate length of MEMRANGES body
			 * by stripping off the header, offset and length of the METADATA fields
			 * and the length of the metadata
			 */
			count = (int)(length - 64 );
			count -= (int)((offset + length) - work_offset);
		}
		else{
			/*
			 * stripping off header and length of METADATA field
			 */
			count = (int)(length - 8);
		}

		
		// Integer division drops any partial record. Example with metadata: offset 1000, length
		// 520, METADATA at 1392 gives 520-64 = 456, minus 1520-1392 = 128, leaving 328 bytes, so 5
		// records. Without metadata, length 520 leaves 512 bytes, so 8 records.
		count /= MEMRANGE_SIZE;
		
		// Records start after the standard segment header. Only the first five longs of each
		// 64-byte record are read, so the loop advances by the fixed record size rather than by
		// what was read.
		long offset_in_file = offset + SdffStd.getSize();
		MemRange currentMemRange = null;
		Trace.writeToTrace("MEMRANGES START");
		for(int i = 0; i<count; i++) {
			
			long as_id;
			long start_address;
			long memory_length;
			long memOffset;
			
			try {
				raf.seek(offset_in_file);
				as_id           = raf.readLong();
				raf.readLong();
				start_address   = raf.readLong();
				memory_length   = raf.readLong();
				memOffset = raf.readLong();
				
				Trace.writeToTrace("--Got start 0x"+Long.toHexString(start_address) + 
						" length 0x" + Long.toHexString(memory_length) +
						" offset 0x" + Long.toHexString(memOffset) +
						" as_id " + as_id +
						" arrayPosition " + arrayPosition);
				
				/*
				 * We only want ones that belong to this address space (which is indicated by arrayPosition)
				 */
				
				if(as_id == arrayPosition) {
					/*
					 * Now merge if appropriate - if the current range immediately precedes current 
					 * memory range otherwise create a new memory range
					 */
					if(currentMemRange != null) {
						// mergeRanges decides whether the new record extends the pending range. If
						// it does not, the pending range is stored and the new record becomes
						// pending, so at most one range is open at a time.
						if(currentMemRange.mergeRanges(start_address, memory_length, memOffset)){
							Trace.writeToTrace("--Merged "+currentMemRange);
						}
						else {
							myMemRanges.add(currentMemRange);    
							Trace.writeToTrace("--Added "+currentMemRange);
							currentMemRange = new MemRange(start_address, memory_length, memOffset);
							Trace.writeToTrace("--Created "+currentMemRange);
						}
					}
					else {
						currentMemRange = new MemRange(start_address, memory_length, memOffset);
						Trace.writeToTrace("--Created "+currentMemRange);
					}
					
				}
				else
					Trace.writeToTrace("--Ignoring");
				
				
			}
			catch (IOException e) {
				Trace.writeToTrace(e.toString());
				// A record that fails to read is skipped; offset_in_file still advances, so later
				// records are still read from their own positions.
				Thread.dumpStack();
			}
			
			offset_in_file += MEMRANGE_SIZE;			
		} 
		
		// The last pending range is never stored inside the loop, so it is added here.
		if(currentMemRange != null) {
			myMemRanges.add(currentMemRange);
			Trace.writeToTrace("--Added "+currentMemRange);
		}
		
		/*
		 * Turn the ranges into an array for speed
		 */
		memRanges = new MemRange[myMemRanges.size()];
		int i = 0;
		Iterator memRangeIterator = myMemRanges.iterator();
		while(memRangeIterator.hasNext()){
			memRanges[i++]=(MemRange)memRangeIterator.next();
		}
	
		Trace.writeToTrace("MEMRANGES END");
	}
	//***** Get file offset corresponding to address    	*****
	public long getOffset(long address) throws IOException {
		// Linear scan that returns the first range able to map the address; -1 means no range
		// covers it.
		for(int i = 0; i < memRanges.length; i++) {
			long offset = memRanges[i].addrToOffset(address);
			if ( offset != -1 ) {
				return offset;  
			}
		}
		return -1;
	}
    
    public MemRange getMemRange(long address) {
        for(int i = 0; i < memRanges.length; i++) {
            // Both bounds are inclusive, so end_address is treated as the last valid byte of the
            // range.
            if (address >= memRanges[i].start_address && address <= memRanges[i].end_address ) {
                return memRanges[i];  
            }
        }
        return null;
    }
	
	
	
	//***** Get address corresspond to file offset     	*****
	public long getAddress(long offset) throws IOException {
		// Inverse of getOffset: the first range whose file window contains the offset wins, and -1
		// means none does.
		for(int i = 0; i < memRanges.length; i++) {
			long address = memRanges[i].offsetToAddr(offset);
			if ( address != -1) {
				return address;  
			}
		}
		return -1;
	}
 
	//***** Constructor     	*****
	public SDFFAddressSpace(SDFFDump theDump, long offset_in_file, long memory_len, RandomAccessFile header, RandomAccessFile mainfile, int position) {
		super();

		image = theDump;
		arrayPosition = position;

		memoryFile = mainfile;
		sdffFile = header;

		// Lower-cased with Locale.ENGLISH so the result does not depend on the default locale.
		platformName = theDump.getSystemType().toLowerCase(Locale.ENGLISH);
		
		if(memoryFile==null) {
		    throw new RuntimeException("No memory file");
		    
		}    
		// The dump's word type picks the reader, and any type other than LittleEnd gets the
		// big-endian reader. Both readers receive this object, whose getOffset and getAddress
		// depend on memRanges.
		if(theDump.getWordType() instanceof com.ibm.dtfj.sov.image.LittleEnd) {
			dumpReader = new LittleEndianCacheReader(memoryFile, 
                theDump.getWordType(), theDump.getWordLength(), this);    
		}
		else {
			dumpReader = new BigEndianCacheReader(memoryFile, 
                theDump.getWordType(), theDump.getWordLength(), this);
		}
		
		boolean format_problem_found = false;

		try {
		    // The header file is read from wherever its pointer stands, so the caller must already
		    // have positioned it at this address space's fields.
		    id = sdffFile.readLong();
		    
		    Trace.writeToTrace("ADDRSPC id is: " + id);
		    
		    // read the process count
		    long prCount = sdffFile.readLong();
		    // This is a peek: skip one long and test the byte after it for 'P'. If the byte is not
		    // 'P', a 4-byte current process index and 60 reserved bytes (64 bytes in all) come
		    // before the first process.
		    long temp_pos = sdffFile.getFilePointer();
		    /*
		     * Look past the next field: if the PROCESS eyecatcher does not follow,
		     * a current process index and reserved space are present
		     */
		    sdffFile.readLong();
		    if(sdffFile.readByte() != 'P') {
			sdffFile.seek(temp_pos);
			currentProcessIndex= sdffFile.readInt(); 
			Trace.writeToTrace("There appear to be " + prCount + " processes and current process index is " + currentProcessIndex);

			/*
			 * Read past the reservedSpace
			 */
			byte[] ba = new byte[60];
			sdffFile.read(ba);
		    }
		    else {
		    	Trace.writeToTrace("There appear to be " + prCount + " processes ");   
		    	// With no index field, rewind so the processes start right here;
		    	// currentProcessIndex then stays 0.
		    	sdffFile.seek(temp_pos);     
		    }
		        
		    
		    /*
		     * After all this mucking about we finally get to our offset to the processes
		     */
		    long prOffset_in_file = sdffFile.getFilePointer();
		    format_problem_found = loadProcesses(prOffset_in_file, sdffFile, prCount);

		    if(format_problem_found == true) {
		    	Trace.writeToTrace("First pass at loadProcesses failed ... retry using different format ");
		    	
		    	// If the peek guessed wrong, retry on the assumption that the 64-byte index and
		    	// reserved block is present. loadProcesses clears the list first, so entries from
		    	// the failed pass are dropped.
		    	format_problem_found = loadProcesses(prOffset_in_file+64, 
		    			sdffFile, prCount);

		    	if(format_problem_found == true) {
		    		ErrorLog.output("PROCESSS eyecatcher invalid" + '\n' +
		    				"Further failures expected"  
                        );
		    	}
		    }

		} 
		catch (IOException e) {
		    ErrorLog.output("IOException "+e);
			Thread.dumpStack();
		}                
		
		/*
		 * We have now a list of all the processes in this address space.
		 */
			getMemRanges(sdffFile, offset_in_file, memory_len);
		
	}
	
	/**
	 * Reads the address space count from the segment at o, skipping the standard header and then
	 * one long, and checks the 8-byte eyecatcher that follows. Returns 0 when the eyecatcher does
	 * not match or a read fails; the long count is narrowed to int.
	 */
	public static int countThem(long o, RandomAccessFile raf){
		byte[] asEyeCatcher = new byte[8];
    	int count=0;
        long asOffset_in_file = o + SdffStd.getSize();                                
        try{                                                                    
            raf.seek(asOffset_in_file);                                         
             
            // read the address space count                                      
            count= (int)raf.readLong();
            raf.readLong();                                   
            // check address space eye-catcher                                        
            raf.readFully(asEyeCatcher);                                 
            // Decoded with the platform default charset, unlike the ASCII decoding in
            // getMemRanges.
            String y = new String(asEyeCatcher);                         
            if (y.equals(SdffConstants.SEGMENT_Eye_SdffAs)) {                      
            } else{                                                             
                ErrorLog.output("ADDRSPC eyecatcher invalid");                  
                count=0;                                                        
            }                                                                   
        }catch(java.io.IOException e){                                               
            System.out.println("\nIOException caught in SDFFAddressSpace:countThem");
            count = 0;                                                          
        }                                                                       
	return(count);
	}
	//***** Get an Iterator over all ImageProcesses in address space     	*****
	public Iterator getProcesses(){ 
		return processes.iterator(); 
	}

	//*****	Return the identifier of this address space.
	public String id(){
		return Long.toString(id);
	}
    
    /**
     * Supplies the pointer that the read methods below put into MemoryAccessException.
     */
    private ImagePointer getImagePointer(long address) {
        return getPointer(address);
    }
	
    //**  read a specific number of bytes from memory   **
	public byte[] readBytes(long address, long len) throws MemoryAccessException{
		try {
			// Each read method delegates to dumpReader and turns an IOException into a
			// MemoryAccessException that names the address in hex.
			return dumpReader.readBytes(address, len);
		} catch (IOException e) {
            throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));
		}
	}
	
    //**  read a byte from memory   **
	public long readByte(long address) throws MemoryAccessException {
		try {                                     
			return dumpReader.readByte(address);
		} catch (IOException e) {
			throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));
		}
	}
	
	//**  read an int from memory   ***
	public long readInt(long address) throws MemoryAccessException {
		try {
			return dumpReader.readInt(address);
		} catch (IOException e) {
			throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));
		}
	}
	
	//**  read a long from memory   ***
	public long readLong(long address) throws MemoryAccessException {
		try{
			return dumpReader.readLong(address);
		} catch (IOException e) {
		  throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));            }
	}
	
	//**  read a short from memory   ***
	public long readShort(long address) throws MemoryAccessException {
		try{
		   return dumpReader.Short(address);
		} catch (IOException e) {
		    throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));
		}
	}
	
	
	//**   read a pointer from memory   **
	public long readPointer(long address) throws MemoryAccessException {
		try {
			return dumpReader.readPointer(address);
		} catch (IOException e) {
			throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));
		}
	}
	
	
	//**  read a string   **
	public String readString(long address) throws MemoryAccessException {
		try {
			return dumpReader.readString(address);
		} catch (IOException e) {
			throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));
		}
	}
	
    //**  read char array */
    public char[] readCharArray(long address) throws MemoryAccessException {
        try{
           return dumpReader.readCharArray(address);
        } catch (IOException e) {
            throw new MemoryAccessException(getImagePointer(address), "IOException " + e + ", could not read address 0x" + Long.toHexString(address));
        }
    }
    
    public ImageProcess getCurrentProcess() {
        // Vector.get throws ArrayIndexOutOfBoundsException if currentProcessIndex is not below the
        // number of loaded processes, for example when no process was loaded.
        return (ImageProcess)processes.get(currentProcessIndex);
    }
    
    public ImageProcessProxy getCurrentProcessProxy() {
        return (ImageProcessProxy)processes.get(currentProcessIndex);
    }
    
	/**
	 * Reads prCount process records starting at start; each record begins with its length and an
	 * 8-byte eyecatcher, and the next record starts length bytes later. Returns true when an
	 * eyecatcher does not match or a read fails. Processes read before that point stay in the
	 * list.
	 */
	private boolean loadProcesses(long start, RandomAccessFile raf, long prCount) {
		long prOffset_in_file = start;
        byte[] prEyeCatcher = new byte[8];
        boolean format_problem_found = false;

		
		try{
			raf.seek(prOffset_in_file);
			// Cleared first so that a retry at a different start does not keep processes from an
			// earlier pass.
			processes.clear();
			for(int j=0;j<prCount;j++){
				Trace.writeToTrace("Checking PROCESS with index "+j);
		    
				// get length (reading the previous process moved the file pointer)
				raf.seek(prOffset_in_file);
				long prLength = raf.readLong();
				Trace.writeToTrace("Process length is "+prLength);
            
				// check process eye-catcher
				Trace.writeToTrace("Checking PROCESS eyecatcher @ offset "+raf.getFilePointer());	
				raf.readFully(prEyeCatcher);
				String y = new String(prEyeCatcher);
				if (y.equals(SdffConstants.SEGMENT_Eye_SdffProc)) { 
                    Trace.writeToTrace("PROCESS eyecatcher is valid");
                } else {
                    format_problem_found = true;
                    // Ends the loop on the first bad eyecatcher, so records after it are never
                    // read.
                    j=(int)prCount;
                }

				if(format_problem_found == false){
					ImageProcessProxy  myProcess = 
						new SDFFProcess(prOffset_in_file, prLength, raf, this, image);
					processes.add(myProcess);
		
					// prOffset_in_file shall hold the offset corresponding to the start of 
					// the next process
					prOffset_in_file += prLength;
				}
			}
		}
		catch(java.io.IOException e) {
			System.err.println("\nIOException caught in SDFFAddressSpace:loadProcesses");

			format_problem_found = true;
		}

		return(format_problem_found);
	}

	//***** 	Return whatever extra data this address space can provide
	//*****    or null if it has none.
	public byte[] getMetaData(){
		return null;
	}

	//	***** get system (RAS) information
	public Ras getRas(){
		return image.getRas();
	}
    
	//***** Get word length.
	public WordLength getWordLength(){
		return image.getWordLength();
	}
    
    //**  set JavaRuntimeImpl for address space    **
    public void setJavaRuntimeImpl(JavaRuntimeImpl jvmImpl) {
        this.jvmImpl = jvmImpl;
    }
    
    //**  get JavaRuntimeImpl from address space    **
    public JavaRuntimeImpl getJavaRuntimeImpl() {
        return jvmImpl;
    }
	//***** Get word type.
	public WordType getWordType(){
		return image.getWordType();
	}
    
	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}
	//***** Get platform name.
	public String getPlatformName(){
		return platformName;
	}
    
    public ImagePointer getPointer(long address) {
        return new ImagePointerImpl(address, this);
    }	
	
	public DataObjectDescriptor getDescriptor(String s) {
		return image.getDescriptor(s);
	}

	private Vector imageSections = null;
	public Iterator getImageSections () {
		// Built on the first call from memRanges and then cached. Each range becomes one section
		// named by its index, with all four boolean flags false.
		if (imageSections == null) {
			imageSections = new Vector(memRanges.length);
			for (int i = 0; i < memRanges.length; i++) {
				imageSections.add(new ImageSectionImpl(new ImagePointerImpl(memRanges[i].start_address, this),
								memRanges[i].memory_length, "Memory Range " + i, false, false, false, false));
			}
		}
		return imageSections.iterator();
	}

	public AddressSpaceProxy getCopy() {
		try {
			// Returns null when clone() throws CloneNotSupportedException.
			return (AddressSpaceProxy)clone();
		}
		catch (CloneNotSupportedException e) {
			System.err.println("SDFFAddressSpace.getCopy() couldn't clone oneself.");
			e.printStackTrace();
			return null;
		}
	}

	public boolean equals(Object obj) {
		if (obj instanceof SDFFAddressSpace) {
			// Equal only to the same instance.
			if (this == obj) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	public String getID() throws DataUnavailable, CorruptDataException {
		return null;
	}
	public Properties getProperties() {
		return null;
	}

}
