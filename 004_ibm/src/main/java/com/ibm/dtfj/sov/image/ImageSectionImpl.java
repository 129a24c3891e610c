/*
 * Describes one memory region of an image: base pointer, size, name and optional executable,
 * read-only and shared flags. Both constructors store the same fields; the second builds the base
 * ImagePointerImpl from a raw address and an address space. The hasAttributes flag decides whether
 * the three flag getters answer or throw DataUnavailable.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;

import java.util.Properties;

public class ImageSectionImpl implements ImageSection {

    private ImagePointer myBaseAddress;
    private long mySize;
    private String myName;
    
    private boolean myIsExecutable;
    private boolean myIsReadOnly;
    private boolean myIsShared;
    private boolean myHasAttributes;
    
    
    /** Create an ImageSection with run permission, read permission and sharing status information.
     * 
     * @param baseAddress
     * @param size
     * @param name
     * @param executable
     * @param readOnly
     * @param shared
     */
    
    public ImageSectionImpl(ImagePointer baseAddress, long size, String name, boolean executable, boolean readOnly, boolean shared, boolean hasAttributes){
        // hasAttributes is stored alongside the flags; when it is false, the flag values passed in
        // are kept but never returned.
        myBaseAddress = baseAddress;
        mySize = size;
        myName = name;
        myIsExecutable = executable;
        myIsReadOnly = readOnly;
        myIsShared = shared;
        myHasAttributes = hasAttributes;
    }    
    
    /** Create an ImageSection from an AddressSpaceProxy with run permission, read permission 
     * and sharing status information.
     *   
     * @param context
     * @param baseAddress
     * @param size
     * @param name
     * @param executable
     * @param readOnly
     * @param shared
     */
    
    public ImageSectionImpl(AddressSpaceProxy context, long baseAddress, long size, String name, boolean executable, boolean readOnly, boolean shared, boolean hasAttributes){
        ImagePointer myImagePointer = null;
        // Wraps the raw address with context, so getBaseAddress returns a pointer tied to that
        // address space.
        myImagePointer = new ImagePointerImpl(baseAddress, context);
               
        myBaseAddress = myImagePointer;
        mySize = size;
        myName = name;
        myIsExecutable = executable;
        myIsReadOnly = readOnly;
        myIsShared = shared;
        myHasAttributes = hasAttributes;
    }
    
    public ImagePointer getBaseAddress() {
        return myBaseAddress;
    }
    
    public long getSize() {
        return mySize;
    }
    
    public String getName() {
        return myName;
    }
    
    public boolean isExecutable() throws DataUnavailable{
    	// Checked before returning the flag so callers cannot mistake a default false for a real
    	// attribute; the message shows the base in hex, for example 0x1000.
    	if (!myHasAttributes){
    		throw new DataUnavailable("ImageSection at 0x" + Long.toHexString(myBaseAddress.getAddress()) + " does not have isExecutable status.");
    	}
        return myIsExecutable;
    }

    public boolean isReadOnly() throws DataUnavailable{
    	
    	if (!myHasAttributes){
    		throw new DataUnavailable("ImageSection at 0x" + Long.toHexString(myBaseAddress.getAddress()) + " does not have isReadOnly status.");
    	}
    	return myIsReadOnly;
    }
    
    public boolean isShared() throws DataUnavailable{
    	if (!myHasAttributes){
    		throw new DataUnavailable("ImageSection at 0x" + Long.toHexString(myBaseAddress.getAddress()) + " does not have isShared status.");
    	}
        return myIsShared;
    }

    public String toString (){
    	// Name and decimal address are joined with nothing between, so a section named "heap" at
    	// 4096 prints "heap4096".
    	return myName + myBaseAddress.getAddress();
    }
    
	public Properties getProperties() {
		return null;
	}
}
