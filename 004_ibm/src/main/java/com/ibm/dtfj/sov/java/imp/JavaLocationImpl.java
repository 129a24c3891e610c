/*
 * Holds one stack frame location in a Java runtime image. The raw pc, sp, argument and variable
 * words are set after construction, and setName parses a frame name into a file and a line. The
 * address pointer, hashCode and equals all come from the pc within the address space, so setPc
 * must run before getAddress, hashCode or equals give meaningful results. getMethod resolves the
 * method block address to a method, trying first the runtime's JIT compiled method map taken at
 * construction. It caches the result in a field that getCompilationLevel also uses.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.TreeMap;

public class JavaLocationImpl implements JavaLocation{

	private long pc;					//program counter
	private long sp;					//stack pointer
	private long args;
	private long vars;
	private String name;
	private String myFileName = null;
	private int myLineNumber = -1;
	private TreeMap compiledMethods;
	private JavaMethodProxy method = null;
	private long methodBlockAddress;
	private ImagePointerImpl addressPointer;
	private AddressSpaceProxy context;
	
	public JavaLocationImpl(AddressSpaceProxy context) {
		super();	
		this.context = context;
		// The map is read once here; later lookups in getMethod key it by the decimal string of a
		// method block address.
		compiledMethods = context.getJavaRuntimeImpl().getJITCompiledMethods();
	}

	public ImagePointer getAddress() throws CorruptDataException {
		return addressPointer;
	}

	public int getLineNumber() throws DataUnavailable, CorruptDataException {
		// -1 marks no line number. setName sets it for pseudo, unknown and empty frames, for
		// compiled method entries and for names without a colon.
		if(myLineNumber == -1){
			throw new DataUnavailable("line_no not available");
		}
		else
			return myLineNumber;
	}

	public String getFilename() throws DataUnavailable, CorruptDataException {
		if(myFileName == null)
			throw new DataUnavailable("Filename not set in JavaLocation.");
		
		return myFileName;
	}

	public int getCompilationLevel() throws CorruptDataException {
		if(method == null){
				method = (JavaMethodProxy) getMethod();
		}		
		return method.getCompilationLevel();
		
	}

	public String toString() {
		// A null name, or one equal to the pseudo frame marker, prints as pseudo frame.
		if(name != null && !name.equals("pseudo frame"))
			return name;
		
		return "pseudo frame";
	}	
	/*
	 * Returns the pseudo method when no method block is set. Otherwise resolves
	 * the method, preferring the cache of JIT compiled methods.
	 */
	public JavaMethod getMethod() throws CorruptDataException {
		
		// A zero method block means setMb was never given a block, since the long field defaults
		// to zero. The shared pseudo method is returned and nothing is cached.
		if(methodBlockAddress == 0)
			return PseudoMethodImpl.getPseudoMethod();
		try {
			
			if(name.equals("pseudo frame")){
				if(method == null)
					method = new JavaMethodImpl(methodBlockAddress, context, name);
			}
			
			else if (method != null) { 
				// The cached method is kept only while its address still matches the method block;
				// after setMb changes the block, the method is looked up again.
				if(methodBlockAddress != method.getAddress()){
					if(compiledMethods != null){
						// Compiled methods are keyed by the decimal form of the address, so block
						// 4096 is looked up as "4096". A miss builds a new method from the block.
						method =  (JavaMethodImpl) compiledMethods.get(String.valueOf(methodBlockAddress));
						if(method == null)
							method = new JavaMethodImpl(methodBlockAddress, context, name);
					}
					
					else	
						method = new JavaMethodImpl(methodBlockAddress, context, name);
				}
			}
			
			//If the method has not been initialised yet (ie. null) then call the constructor
			else {					
				if(compiledMethods != null){
					method =  (JavaMethodImpl) compiledMethods.get(String.valueOf(methodBlockAddress));
					if(method == null)
						method = new JavaMethodImpl(methodBlockAddress, context, name);
				}
				
				else
					method = new JavaMethodImpl(methodBlockAddress, context, name);
			
			}
			
		} catch (MemoryAccessException e) {
			// Memory read failures while building the method are rethrown as corrupt data that
			// points at the failing address.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));		
		}
		return method;
	}

	/* Methods for setting the data */
	
	public void setMb(long mb){
		this.methodBlockAddress = mb;
	}
	
	public void setPc(long pc){
		this.pc = pc;
		// The pc also becomes the location's address, which hashCode and equals depend on.
		addressPointer = new ImagePointerImpl(pc, context);
	}
	
	public void setSp(long sp){
		this.sp = sp;
	}
	
	public void setArgs(long args){
		this.args = args;
	}
	
	public void setVars(long vars){
		this.vars = vars;
	}
	
	public ImagePointerImpl getBasePointer(){
		return new ImagePointerImpl(sp, context);
	}

	public void setName(String name) {
		this.name = name;
		 
		if(name.equals("pseudo frame") || name.equals("__unknown__") || name.equals("empty frame")){
			myFileName = null;
			myLineNumber = -1;
		}
		
		else {
			if(name.indexOf(':') > 0){
				myFileName = name.substring((name.indexOf('(')+1),name.indexOf(':'));
				String linenumber = name.substring(name.lastIndexOf(':')+1,name.indexOf(')'));
				// A line text of Compiled method has no number, so -1 is stored instead of
				// parsing.
				if(!linenumber.equals("Compiled method"))
					myLineNumber = Integer.parseInt(linenumber);
				else 
					myLineNumber = -1;
			}
			
			else {
				int start = name.indexOf('(')+1;
				int finish = name.indexOf(')');
				// For run(Thread.java) the file is Thread.java. For run() nothing lies between the
				// brackets, so the file name keeps its previous value.
				if(finish - start > 0)
					myFileName = name.substring(start, finish);
				
				myLineNumber = -1;
			}
			
		}	
	}
	
	public int hashCode() {
		return addressPointer.hashCode();
	} 

	public boolean equals(Object obj){
		JavaLocationImpl objProxy= null;
		if(obj instanceof JavaLocationImpl){
			objProxy = (JavaLocationImpl)obj;
			// Two locations are equal when they share the address space and the pc address,
			// whatever their method or name.
			if (context.equals(objProxy.context) && (addressPointer.equals(objProxy.addressPointer))) {		
				return true;
			}        
		}         
		return false;
	}	
}
