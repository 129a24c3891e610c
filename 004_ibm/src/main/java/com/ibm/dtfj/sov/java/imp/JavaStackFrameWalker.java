/*
 * Walks the Java frames of one thread from the current frame back through prev links, collecting a
 * reference for each stack slot that resolves to an object or class in the runtime.
 * enumerateOverFrames finds the first frame from the execenv and its scan limit, then calls
 * scanFrame for each frame. scanFrame scans the operand stack, the argument or local slots and,
 * for synchronized methods, the monitor, going back through javastack chunks when the frame is not
 * in the current one. markScanFunc turns slots into references tagged with the source given at
 * construction. References build up across calls and are read back through getReferences.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

import java.util.Iterator;
import java.util.Vector;

/*
	*This is a JavaStackFrame walker class 
	*always scans from current frame to previous frames
*/	

public class JavaStackFrameWalker {

	/**
	 * Count of stack items of JNI reference info at the start of a native or JNI frame's operand
	 * stack; these items are skipped before scanning.
	 */
	private static final long JNI_REF_INFO_SIZE =3;
	private long stackItemSize;
	private AddressSpaceProxy context;
	private JavaRuntimeImpl runtime;
	private Vector references = new Vector();
	private Object source;

	/**
	 * The stack item size is the byte size of the StackItem descriptor, and all slot arithmetic
	 * steps by it.
	 */
	public JavaStackFrameWalker(Object source, JavaRuntimeImpl runtime, AddressSpaceProxy context) throws CorruptDataException {
		// initialise variables	
		this.context = context;
		this.runtime = runtime;
		this.source = source;
		/*
		*use size of StackItemSize by creating a Dataobject 
		*/
		 stackItemSize = new DataObject(null, "StackItem", context).getDescriptor().getByteSize();
	}

	public void enumerateOverFrames(long execEnvAddress) throws CorruptDataException, MemoryAccessException {
		/*
		*Get the data objects for JavaFrame and execEnv
		*/
		DataObject frameDO = new DataObject(null, "JavaFrame", context);
		StructuredDataLocator frameReader = frameDO.getReader();
		DataObject execEnvDO = new DataObject(null, "execenv", context);
		long frame_limit;
		execEnvDO.setAddress(execEnvAddress);	
		// The walk starts from the thread's current frame; a zero pointer means the thread has no
		// Java frames and nothing is added.
		frameDO.setAddress(execEnvDO.getReader().getlong("(Long)current_frame"));
		
		if(frameDO.getAddress() == 0){
			return;
		}
		/* 
		* Probable JNI code
		* Need to determine if this frame is part of a JNI transition frame 
		* In which case we have to take the maximum of ostack&optop as the 
		* start (limit) of the transition frame.
		*/ 
		
		if (( frameReader.getlong("(Long)current_method") == 0) && 
				(frameReader.getlong("(Long)prev") != 0) && 
				(frameReader.getlong("javastack.(Long)prev")== 0) && 
					(frameReader.getint("(Integer)call_args_size") == 0) ) 
		{
			 /*
			 *This is probably a JNI transition frame 
			 */
			long ostack = frameDO.getMemberAddress("ostack");
			 long optop = frameReader.getlong("(Long)optop");
			 
			// For such a frame the limit is the higher of the operand stack base and optop, so
			// ostack 0x2000 with optop 0x1ff0 gives 0x2000.
			frame_limit = ostack > optop ? ostack : optop;
		}
		
		else {
			frame_limit = GET_FRAME_LIMIT(frameDO);
		}
		
			while(frameDO.getAddress() != 0){
				
				scanFrame(frameDO, frame_limit,false);
				// Each later frame gets its limit from GET_FRAME_LIMIT; the transition frame test
				// applies only to the first frame.
				frameDO.setAddress(frameReader.getlong("(Long)prev"));	
				if(frameDO.getAddress()!=0){
					frame_limit = GET_FRAME_LIMIT(frameDO);
				}	
				else frame_limit = 0;
			}
	}

	/*
		this scans frame for a given thread 
	*/
	public void scanFrame(DataObject frameDO, long frame_limit, boolean isJNIGlobal) throws CorruptDataException, MemoryAccessException{
		StructuredDataLocator frameReader = frameDO.getReader();
		long ssc, limit;
		DataObject methodBlockDO = new DataObject(null, "methodblock", context);	
		/*
		* owner method to the iframe 
		*/
		long methodAddress = frameReader.getlong("(Long)current_method");
		methodBlockDO.setAddress(methodAddress);
		/*
		* check whether methodAddress is 0 not
		*/
		if(methodAddress !=0){
			methodBlockDO.getReader().getlong("member.(Long)clazz");
		}
		
		limit = frame_limit;
		
		DataObject javastackDO = new DataObject(null, "JavaStack", context);
 
		javastackDO.setAddress(frameReader.getlong("(Long)javastack"));
		boolean is_first_chunk;
		do
		{ 
		// The frame is in this chunk when its address lies in [data, end_data). Otherwise this
		// chunk is scanned and the walk moves to the previous chunk.
		is_first_chunk = IN_JAVASTACK(frameDO.getAddress(), javastackDO);
		if(context.getPlatformName().equals("windows") && !is_first_chunk){
			
			// On windows the limit becomes this chunk's end at once. On other platforms the first
			// pass keeps the frame limit even for a chunk that does not hold the frame.
			limit = javastackDO.getReader().getlong("(Long)end_data");
		}
		// Scan the JNI ref array, if there is one (native method or JNI frame). 
		if ( (methodAddress != 0 && (methodBlockDO.getReader().getshort("member.(Short)access") & 0x100 ) != 0)	//ACC_NATIVE
				|| frameReader.getlong("(Long)constant_pool") == 0 )
		{
			if (is_first_chunk)
			{
				long ostack = frameDO.getMemberAddress("ostack");
				// Native or JNI frames skip the reference info slots; with 8 byte stack items the
				// scan starts 24 bytes past ostack.
				ssc = ostack + (JNI_REF_INFO_SIZE * stackItemSize);
			}
			else
				ssc = javastackDO.getMemberAddress("data");
			markScanFunc(ssc, limit, isJNIGlobal, methodAddress);
		}		
		else
		{
			if(is_first_chunk)
			{
				long ostack = frameDO.getMemberAddress("ostack");
				ssc = ostack;
			}
			else
			{
				ssc = javastackDO.getMemberAddress("data");
				
			}
			markScanFunc(ssc, limit, isJNIGlobal,methodAddress);
		}
		if (is_first_chunk)
		{
			
			// With no method there are no arguments, locals or monitor to scan, so the walk ends
			// after the operand stack.
			if ( methodAddress == 0 )
				break; //break out of do-while loop...
			
			if ( (methodBlockDO.getReader().getshort("member.(Short)access") & 0x100 ) == 0 ){	//ACC_NATIVE 
				long prev_frameAddr = frameReader.getlong("(Long)prev");			
				if ( prev_frameAddr==0 )
					break; //break out of do-while loop...			
				DataObject prev_frameDO = new DataObject(null, "JavaFrame", context);
				prev_frameDO.setAddress(prev_frameAddr);
				// For a non native method the scan covers args_size items starting at the previous
				// frame's optop; 3 args of 8 bytes scan [optop, optop+24). A frame without a
				// previous frame ends the walk instead.
				ssc = prev_frameDO.getReader().getlong("(Long)optop");
				limit = ssc + (methodBlockDO.getReader().getint("(Integer)args_size") * stackItemSize);
			}
			else
			{
				// For a native method the locals from vars up to the frame's own address are
				// scanned; a zero vars pointer ends the walk.
				ssc = frameReader.getlong("(Long)vars");
				if ( ssc == 0 )
					break; //break out of do-while loop...
				limit = frameDO.getAddress();							
			}
			markScanFunc(ssc, limit, isJNIGlobal, methodAddress);
					
			if ((methodBlockDO.getReader().getshort("member.(Short)access") & 0x20 ) != 0 )		//ACC_SYNCHRONIZED
			{
				ssc = frameReader.getlong("(Long)monitor");	// monitor address 
				
				if (ssc!=0){
					// The monitor of a synchronized method becomes a MonitorReference with root
					// type 3, resolved through getObjectAtAddress rather than the stack slot
					// lookup.
					references.add(new JavaReferenceImpl("MonitorReference",1,0,3,source, this.runtime.getObjectAtAddress(ssc), context));
				}
				
			}
			// The chunk holding the frame is the last one scanned for it.
			break; //break out of do-while loop...
			
		}
	  
		// Otherwise the walk moves to the previous chunk and scans it up to its end_data on the
		// next pass.
		javastackDO.setAddress(javastackDO.getReader().getlong("(Long)prev"));
			
		 limit = javastackDO.getReader().getlong("(Long)end_data");	
		 
		}
		while (true);
}
	
	public boolean IN_JAVASTACK(long ptr, DataObject javastackDO) throws CorruptDataException, MemoryAccessException {
		// data is the address of the chunk's data member, while end_data is a pointer value read
		// from the chunk.
		long data = javastackDO.getMemberAddress("data");
		long end_data = javastackDO.getReader().getlong("(Long)end_data");
		if ( ( ptr >= data ) && ( ptr < end_data) )
			return true;
		return false;

	}
	
	private void markScanFunc(long first, long limit, boolean isJNIGlobal,
			long method) throws CorruptDataException, MemoryAccessException {

		int referenceType;
		String description;

		DataObject stackItemDO = new DataObject(null, "StackItem", context);
		StructuredDataLocator stackItemSDL = stackItemDO.getReader();

		// Root type is 1 for JNI global scans, 4 for slots of a frame with a method, and 5 for
		// frames without one, which are reported as JNI local references.
		if(isJNIGlobal){
			referenceType = 1;
			description = "JNIGlobalReference";
		}else if(method != 0){
			referenceType = 4;
			description = "StackFrame Root";
		}else{
			referenceType = 5;
			description = "JNILocalReference";
		}

		// Slots run from first up to but not including limit; if limit is not above first, nothing
		// is scanned.
		for( long ssc = first; ssc < limit ; ssc+=stackItemSize){
			
			stackItemDO.setAddress(ssc);
			long address = stackItemSDL.getlong("(Long)h");
			Object obj = null;
			
			// Each slot's h word is resolved through the runtime, and slots that give null or any
			// other type add no reference.
			obj =  runtime.getObjectAtAddressInMH(address, true);
			
			
			if( obj != null){
				JavaObjectImpl jobj;
				JavaClassProxy jclass;

				if(obj instanceof JavaObjectImpl){
					jobj = (JavaObjectImpl)obj;
					references.add(new JavaReferenceImpl(description, 1, 0 , referenceType, source, jobj, context));
				}
				else if(obj instanceof JavaClassProxy){
					jclass = (JavaClassProxy)obj;
					references.add(new JavaReferenceImpl(description, 1, 0 , referenceType, source, jclass, context));
				}
			}
		}
	}
	
	public long GET_FRAME_LIMIT(DataObject frameDO) throws CorruptDataException, MemoryAccessException{
		StructuredDataLocator frameReader = frameDO.getReader();
		DataObject methodBlockDO = new DataObject(null, "methodblock", context);	
		/*
		* owner method to the iframe 
		*/
		long methodAddress = frameReader.getlong("(Long)current_method");
		methodBlockDO.setAddress(methodAddress);

		// A non native method gets ostack plus maxstack items, so maxstack 5 with 8 byte items
		// gives ostack + 40. Native methods and frames without a method use optop plus
		// call_args_size items, or optop alone when that size is zero.
		if ( methodAddress !=0 && (methodBlockDO.getReader().getshort("member.(Short)access") & 0x100 ) == 0  )	//ACC_NATIVE
		 {
			 short maxstack = methodBlockDO.getReader().getshort("(Short)maxstack");
			 long stackLimit = frameDO.getMemberAddress("ostack") + (maxstack*stackItemSize);
			 
			 return stackLimit;
		 }
		 else
		 {
			long call_args_size = frameReader.getint("(Integer)call_args_size");
			 long optop = frameReader.getlong("(Long)optop");
			 if ( call_args_size !=0 ) 
				 return optop + (call_args_size*stackItemSize);
			 else
				 return optop;
		 }
	}
	/**
	 * The iterator covers every reference added so far; nothing in the walker clears the list.
	 */
	public Iterator getReferences(){
		return references.iterator();
	}
}
