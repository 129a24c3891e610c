/*
 * Reads a method block from the image through a methodblock data object and exposes its name,
 * signature, modifiers, declaring class and JIT state. The two and four argument constructors bind
 * the data object to the block address and then run fixup. The three argument one runs fixup only
 * for a nonzero address and a name other than __unknown__. fixup reads the member fields, looks up
 * the declaring class in the runtime's class cache and derives the compilation level; for compiled
 * methods it also builds the compiled code sections. Bytecode sections are read again on each
 * call, while compiled sections are built once and kept.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.Iterator;
import java.util.Vector;

public class JavaMethodImpl implements JavaMethodProxy{

	/*
	JIT Compilation level states
	*/
	static final int JIT_Not_Compiled			= 0;
	/**
	 * Values 1 and 8 serve as the stored levels, and 8 is also the bit tested in the compiled code
	 * flags.
	 */
	static final int	JIT_FAST_COMPILATION	= 1;
	static final int JIT_FULLOPT_COMPILATION 	= 8;

	/**
	 * 16384 is bit 0x4000 of the access modifiers, and fixup requires it before reading any JIT
	 * level.
	 */
	static final int ACC_MACHINE_COMPILED 		= 16384;
	static final short ACC_BUILTIN 				= 4096;		/* 0x1000  special internal builtin */	
	
	private long address;
	private String mySignature = null;
	private AddressSpaceProxy context;
	private StructuredDataLocator myReader;
	private DataObject myDataObject;
	private JavaClassImpl myDeclaringClass;
	private int compilationLevel;
	short myModifiers;
	private String myName = null;


	long offset;
	long staticAddress;
	/**
	 * start and end bound the compiled code and stay 0 unless the compiled method constructor sets
	 * them.
	 */
	long start = 0;
	long end = 0; 
	
	/**
	 * Filled only by setCompiledSections; it holds image sections or corrupt data entries.
	 */
	Vector compiledSections = new Vector();
	
	public JavaMethodImpl(long address, AddressSpaceProxy context, String name) throws MemoryAccessException, CorruptDataException {
		
		this.address = address;
		myDataObject = new DataObject(null, "methodblock", context);
		myDataObject.setAddress(address);
		this.context =  context;
		myReader = myDataObject.getReader();
		
		// An __unknown__ name skips fixup, so signature and declaring class stay null and the
		// level stays 0 (not compiled). A zero address likewise skips fixup and names the method
		// pseudo frame.
		if(name.equals("__unknown__"))
			myName = "__unknown__";
		
		else {		
			if(address != 0)
				fixup();
			else 
				myName = "pseudo frame";
		}
	
	}

	/*
	Constructor
	*/
	public JavaMethodImpl(long methodBlockAddress, AddressSpaceProxy context) throws MemoryAccessException, CorruptDataException {
		
		this.address = methodBlockAddress;
		this.context =  context;
		myDataObject = new DataObject(null, "methodblock", context);
		myDataObject.setAddress(address);
		myReader = myDataObject.getReader();
		fixup();
		
		
	}	
	
	/*
	Constructor used for compiled method
	*/
	public JavaMethodImpl(long methodBlockAddress, AddressSpaceProxy context, long start, long end) throws MemoryAccessException, CorruptDataException {
		this.address = methodBlockAddress;
		this.context =  context;
		myDataObject = new DataObject(null, "methodblock", context);
		myDataObject.setAddress(address);
		myReader = myDataObject.getReader();
		this.start = start;
		this.end = end;
		// start and end are set before fixup because fixup calls setCompiledSections, which reads
		// them.
		fixup();
			
	}
	
	
	
	private void fixup() throws CorruptDataException, MemoryAccessException {
	
		long classAddress = myDataObject.getReader().getlong("member.(Long)clazz");
		myDeclaringClass = context.getJavaRuntimeImpl().getCachedClass(classAddress);
		mySignature = myReader.getUTF8String("member.signature");
		myName = myReader.getUTF8String("member.name");
		myModifiers = myReader.getshort("member.access");	
		
		int cl = myReader.getint("xe.jit_data.CompiledCodeFlags");	
		
		/*
		 * Determine compilation level from the JIT compiled code flags
		 */
		if((myModifiers & ACC_MACHINE_COMPILED) != 0 && cl != 0){
			if((cl & JIT_FULLOPT_COMPILATION) != 0)	//FULLOPT
				compilationLevel = JIT_FULLOPT_COMPILATION;
			else
				compilationLevel = JIT_FAST_COMPILATION;
			
			setCompiledSections();
		}
	
		else 
			compilationLevel = JIT_Not_Compiled;
	
	}  

	public Iterator getBytecodeSections() {
		
		Vector bytecodeSections = new Vector();
		
		try{
			long bytecodeAddress = 0;
			int size = 0;
			
			// Read failures are added to the result as corrupt data entries rather than thrown, so
			// the returned iterator holds exactly one entry either way.
			bytecodeAddress = myReader.getlong("(long)code");
			size = myReader.getshort("code_length");
					
			ImagePointerImpl base = null;
			base = new ImagePointerImpl(bytecodeAddress, context);
			bytecodeSections.add(new ImageSectionImpl(base, size,"ByteCode Section : ",false,false,false,false));
		
		} catch (CorruptDataException e) {
			bytecodeSections.add(new CorruptDataImpl(e.getMessage()));
		} catch (MemoryAccessException e) {
			bytecodeSections.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		
		return bytecodeSections.iterator();
	}
	
	public Iterator getCompiledSections() {
		return compiledSections.iterator();
	}	
	
	/*
	SETUP compiled section(s)
	*/
	public void setCompiledSections(){
		if(compilationLevel > 0 ) {
			// With a known code range, one section of end - start bytes at start is added; start
			// 0x1000 and end 0x1400 give 0x400 bytes.
			if(start != 0 || end != 0){
				ImagePointerImpl base = new ImagePointerImpl(start, context);
				compiledSections.add(new ImageSectionImpl(base,(end - start),"Compiled Code Section : ",
									false, false, false, false));
			}
			else if((myModifiers & ACC_BUILTIN) ==0	) {
				ImagePointerImpl base = new ImagePointerImpl(address, context);
				compiledSections.add(new CorruptDataImpl(base,
				"No entry in the AVL tree of committed code for the compiled method at " + "(0x" + Long.toHexString(address) + ")" ));
			}
		}
	}
	public int getModifiers() throws CorruptDataException {
		return  myModifiers;	
	}

	public JavaClass getDeclaringClass() throws DataUnavailable {
		// Null when the class cache held no class for the block's class address, or when fixup was
		// skipped.
		if (myDeclaringClass == null) {
			throw new DataUnavailable("Class that declared this method is missing");
		}
		return myDeclaringClass;
	}
	
	public String getName() throws CorruptDataException {
		return myName;
	}

	public long getAddress() {
		return address;
	}

	public String getSignature() {
		return mySignature;
	}

	public int hashCode() {
		return myDataObject.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof JavaMethodImpl) {
			JavaMethodImpl impl = (JavaMethodImpl) obj;
			// Equality and hashCode both come from the data object, so the two stay consistent
			// with each other.
			return impl.myDataObject.equals(myDataObject);
		}
		return false;
	}

	public int getCompilationLevel() {
		return compilationLevel;
	}	
}
