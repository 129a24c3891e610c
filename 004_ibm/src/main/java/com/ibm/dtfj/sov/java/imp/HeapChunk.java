/*
 * Static helpers that inspect a heap chunk by address: whether it is a live object, whether its
 * lock word shows an owner, and its length. Liveness, and lengths where the runtime has them, come
 * from the JavaRuntimeImpl attached to the address space. The lock word and the olink word are
 * read directly from memory.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

class HeapChunk {
	private HeapChunk() {}
	
	private static final long threadMask   = 0x7FFF0000l;
	private static final long monitorMask   = 0x7FFFFF00l;
	private static final long shapeMask   = ~0x7FFFFFFFl;
	private static final long threadShift  =16;
	private static final long monitorShift =8;
	private static final long OBJECTGRAIN  =8;

	static boolean isObject(long olinkAddress, AddressSpaceProxy context) 
		throws CorruptDataException
	   {
		JavaRuntimeImpl jvmImpl = (JavaRuntimeImpl) context.getJavaRuntimeImpl();
		return jvmImpl.isLiveChunk(olinkAddress);
	   }
	   
	   static boolean isLocked(long olinkAddress, AddressSpaceProxy context)
	   	    throws CorruptDataException
	   {
		   int locknflags;
		   if (!isObject(olinkAddress, context)) return false;
		   try {
			// The lock-and-flags word sits two machine words past the chunk address, for example
			// at offset 16 on a 64-bit image.
			locknflags = (int) context.readInt(olinkAddress+context.getWordLength().size*2);
		     } catch (MemoryAccessException e) {
		throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	   		   
		// With bit 31 clear, bits 16 to 30 hold a thread index and any non-zero index means
		// locked. Otherwise bits 8 to 30 hold a monitor index, where both 0 and the all-ones value
		// 0x7FFFFF are treated as not locked.
		if((locknflags & shapeMask) == 0) {
			if(((int)(locknflags & threadMask) >> threadShift) != 0) {
				return true;
			} else {
				return false;
			}
		} else {
			int monIndex = (int)((locknflags & monitorMask) >> monitorShift);
			if(monIndex != 0 && monIndex != 0x7FFFFFl) {
				return true;
			} else {
				return false;
			}
		}
	   }
	   
	   static long olinkLen(long olinkAddress, AddressSpaceProxy context)
	    throws CorruptDataException
	   {
		   	JavaRuntimeImpl jvmImpl = context.getJavaRuntimeImpl();
		   	long len = jvmImpl.tlhChunkLength(olinkAddress);
		   	// When the runtime returns -1, the length is taken from the olink word by clearing the
		   	// top two flag bits and the low three bits. For example, on a 32-bit image an olink of
		   	// 0x80000108 gives 0x108.
		   	if (len == -1) {
		   		long olink;
		   		try {
					olink = context.readPointer(olinkAddress);
				} catch (MemoryAccessException e) {
					throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
				}
		   		int WORD_LENGTH = context.getWordLength().size;
				long OLINK_IsHashed = (1L << (WORD_LENGTH*8-1));
				long OLINK_IsContendedFor = (1L << (WORD_LENGTH*8-2));

		     	long OLINK_LenMask = ~( OLINK_IsHashed | OLINK_IsContendedFor | 0x7);
				return (olink & OLINK_LenMask);
		  }
		 return len;
	   }

}
