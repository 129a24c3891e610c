/*
 * Reads Java stack frames from a stack segment in the SDFF header file. The constructor reads the
 * segment length and the frame count, and the iterator then decodes frames lazily. Each frame is
 * read from the file position where the previous one ended, so frames have variable length and can
 * only be reached in order. The header file is shared, so every read seeks first. If the
 * constructor hits an IOException, iteration yields a single CorruptDataImpl instead of frames.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaStackFrameImpl;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SDFFJavaStack extends com.ibm.dtfj.sov.java.JavaStackProxy {
	private long nullMetaData = -1;
	private byte[] metadata;

	private long offset_in_file;
	private int numFrames;
	private RandomAccessFile sdffHeaderFile;
	private com.ibm.dtfj.sov.image.AddressSpaceProxy context;
	
	private JavaRuntimeImpl jvm;
	
	
	/**
	 * Set only when the constructor fails; iterator then returns its single CorruptDataImpl entry.
	 */
	private java.util.Vector badJavaStack = null;

	public String toString() {
		// Prints each frame, or a corrupt-data entry, on its own line; building the string reads
		// every frame from the file.
		StringBuffer sb = new StringBuffer();
		java.util.Iterator frameIterator = iterator();
		while(frameIterator.hasNext()){
			sb.append(frameIterator.next().toString()+"\n");
		}
		return sb.toString();
	}

	// *****	SDFFJavaStack constructor.
	public SDFFJavaStack(
		long offset,
		RandomAccessFile sdffHeaderFile,
		com.ibm.dtfj.sov.image.AddressSpaceProxy context) {
		super(0);
		this.context = context;
		Trace.writeToTrace("Entry to SDFFJavaStack:constructor...");

		offset_in_file = offset;
		this.sdffHeaderFile = sdffHeaderFile;

		try {                                                                   
									   
			// Layout used here: the length is at offset, a reference length at offset+8, the frame
			// count at offset+16 and the first frame at offset+24. The last 8 bytes of the segment
			// hold the metadata value.
			sdffHeaderFile.seek(offset_in_file);                                
			long length = sdffHeaderFile.readLong();				
			sdffHeaderFile.skipBytes(8);// skip reflength
			
			sdffHeaderFile.seek(offset_in_file + length - 8);      
			// This value is used as the size of a metadata block that ends just before this field.
			long metadata_offset = sdffHeaderFile.readLong();   
			// If meta data offset is -1, then there is no meta data to process 
			// so we just move on;                                              
            
			if (metadata_offset != -1 && metadata_offset >= 0
					&& metadata_offset <= length - 8
					&& metadata_offset <= sdffHeaderFile.length()) {                                            
				byte[] metadata = new byte[(int)metadata_offset];         
				sdffHeaderFile.seek(offset_in_file + length - 8 - metadata_offset);
				sdffHeaderFile.read(metadata);                        
			}                                                                   
			// process java stack frames                                        
			sdffHeaderFile.seek(offset_in_file + 16);                                  
			// numFrames stays 0 if a read fails before this point.
			numFrames = (int)sdffHeaderFile.readLong(); 
		
                                        

		}                                                
		catch (IOException e) {                          
			badJavaStack =  new java.util.Vector(1)
			;
			badJavaStack.add(new CorruptDataImpl(
			"IOException while creating SDFFJavaStack " + e));             
		} 
		
		Trace.writeToTrace("Exit from SDFFJavaStack:constructor");
	}

	public void setRuntime(JavaRuntimeImpl jvm) {
		this.jvm = jvm;
	}

	// *****	Return a java.util.Iterator over the stack frames in vector
	public java.util.Iterator iterator() {
		if(badJavaStack != null){
			return badJavaStack.iterator();
		}
		return new java.util.Iterator() {
			private int currentFrame = 0;
			// Each iterator keeps its own cursor, which starts just past the frame count.
			private long currentFrameOffset = offset_in_file + 16 + 8;
			
			public Object next() {
				// Once all numFrames frames have been returned, next returns null rather than
				// throwing.
				JavaStackFrameImpl jframe = new JavaStackFrameImpl(currentFrameOffset, context);
				
				if(!hasNext()) {
					return null;
				}
			
				byte[] name;
			
				// if it has more, we read the frame fields and its name
				try {
					sdffHeaderFile.seek(currentFrameOffset);                           
					jframe.setMb(sdffHeaderFile.readLong());                                       
					jframe.setPc(sdffHeaderFile.readLong());                                       
					jframe.setSp(sdffHeaderFile.readLong());                                       
					jframe.setArgs(sdffHeaderFile.readLong());                                         
					jframe.setVars(sdffHeaderFile.readLong());                                         
					jframe.setFrameType((int)sdffHeaderFile.readLong());      
					long nameLength = sdffHeaderFile.readLong();
					// A name longer than the rest of the file is treated as corrupt. A zero or
					// negative length sets no name and reads no bytes.
					if (nameLength > sdffHeaderFile.length() - sdffHeaderFile.getFilePointer()) {
						throw new IOException("Frame name length " + nameLength + " exceeds dump size");
					}
					int nameLen = (int)nameLength;                           
					if (nameLen > 0) {
						name = new byte[nameLen];
						if (name != null) {
							sdffHeaderFile.read(name);
							// strip trailing 0
							while (nameLen > 1 && name[nameLen-1] == 0){
								nameLen--;
							}
						}
						jframe.setName(new String(name, 0, nameLen, "ASCII"));
					}  
					// The file pointer after the name is where the next frame starts.
					currentFrameOffset =  sdffHeaderFile.getFilePointer();
				}
				catch (IOException e) { 
					// An error ends iteration: hasNext turns false and the failure is returned as
					// a CorruptDataImpl.
					currentFrame = numFrames;                    
					return new CorruptDataImpl("IOException while reading JavaStackFrames" + e);  
				}
				currentFrame++;                
				return jframe;                                                     
			}
			
			public boolean hasNext() {
				if(currentFrame < numFrames) {
					return true;
				}
				return false;
			}
			
			public void remove() throws UnsupportedOperationException {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	public long getNumFrames(){
		return numFrames;
	}
}
