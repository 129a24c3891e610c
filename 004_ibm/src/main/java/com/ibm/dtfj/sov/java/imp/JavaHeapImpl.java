package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

import java.util.Iterator;
import java.util.Vector;

/**
 * A base of -1 marks the system heap, which is walked through its chain of extents instead of a
 * single base..limit range.
 */
public class JavaHeapImpl implements JavaHeapProxy {
	
	/** The name of the heap, e.g. "Middleware Heap" */
	private String name;
	/** The address in the process at which the heap is considered to start */
	private long base;
	/** The address in the process at which the heap is considered to end */
	private long limit;
	/* The garbage collection policy in use, or none */
	private static final String GC_TYPE = "Mark, Sweep & Compact";	
	/** The process address space */
	private AddressSpaceProxy context;
	/** Reader for core memory of process */
	private StructuredDataLocator reader;
	/** The JVM to which this heap belongs */
	private JavaRuntimeImpl jvmProxy;
	
	/**
	 * Create representation of RTJ Java heap of process
	 * This might be the whole of one java heap
	 * or the complete system heap 
	 * or extent of system heap which includes address in lowest chunk scanned  
	 * @param name
	 * @param base
	 * @param top
	 * @param context
	 * @param jvmProxy
	 */
	public JavaHeapImpl(String name, long base, long top, AddressSpaceProxy context, JavaRuntimeImpl jvmProxy) {
		this.name = name;
		this.base = base;
		limit = top;
		this.context = context;
		this.jvmProxy = jvmProxy;
		reader = this.jvmProxy.getReader();
	}
	
	public String getName() {
		return name;
	}

	public long getBase() {
		return base;
	}
	
	public long getLimit() {
		return limit;
	}
	
	/**
	 * @return iterator over objects in heap or allocated from system heap
	 */
	public Iterator getObjects(boolean lockedOnly) {
		try {
			// The -1 base is the sentinel that selects the system heap walker.
			if (base != -1L) {
				return new SovHeapIterator(base, limit, context, lockedOnly);
			} else {
				return new SovSystemHeapIterator(context, lockedOnly);
			}
		} catch (CorruptDataException e) {
			// If the walk cannot start, the caller gets a one-element iterator holding the corrupt
			// data instead of an exception.
			Vector sovSystemObjects = new Vector();
			sovSystemObjects.add(e.getCorruptData());
			return sovSystemObjects.iterator();
		}
	}
	
	public String getGCType() {
		// Only the base..limit heaps report a GC policy; the system heap reports NONE.
		if (base != -1L) {
			return GC_TYPE;
		}
		return "NONE";
	}
	
	public boolean equals(Object obj) {
		JavaHeapImpl objProxy = null;
		
		if (obj instanceof JavaHeapImpl) {
			objProxy = (JavaHeapImpl)obj;
			// Identity is address space plus base; name and limit are ignored. hashCode uses the
			// same two values.
			if ((context.equals(objProxy.context)) && (base == objProxy.base)) {
				return  true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	public int hashCode() {
		// The cast keeps only the low 32 bits of base.
		return context.hashCode() ^ (int)base;
	}
	
	/**
	 *  Iterator to class objects in one Java heap
	 */
	private class SovHeapIterator implements Iterator{
		/**
		 * currentAddress points at a chunk's link word. The object itself starts one word later.
		 */
		private long currentAddress;
		private long heapLimit;
		private AddressSpaceProxy svhContext;
		private boolean lockedOnly;
		
		SovHeapIterator (long heapBase, long heapLimit, AddressSpaceProxy context, boolean lockedOnly) throws CorruptDataException{
  			currentAddress = heapBase;
  			this.heapLimit = heapLimit;
  			svhContext = context;
  			this.lockedOnly = lockedOnly;
  			// Positions on the first qualifying object so that hasNext is accurate before the
  			// first next call.
  			findNextObject();
		}
	/**
	 * Find next object in the heap
	 * Increment current location until object is found
	 * @throws CorruptDataException
	 */
	
	 private	void findNextObject() throws CorruptDataException {
	  			// Skips chunks that are not objects and, when lockedOnly is set, objects that are
	  			// not locked.
	  			while (currentAddress < heapLimit) {
	  				if (HeapChunk.isObject(currentAddress, svhContext)) {
	  					if (!lockedOnly || HeapChunk.isLocked(currentAddress, svhContext)) {
	  						return;
	  					}
	  				}
	  				getNextChunk();
	 			}	
		}
	 /**
	 * Move to beginning of next chunk 
	 * Return corruption errors but flag iterator as finished
	 */
	
	 private void getNextChunk() throws CorruptDataException {
		 try {
			 // -1 ends the walk. A length of 0 would never advance, so it is reported as corrupt.
			 // Moving currentAddress past heapLimit makes hasNext false.
			 long olinkLen = HeapChunk.olinkLen(currentAddress, svhContext);
			 if ((olinkLen == -1L) || (olinkLen == 0L)) {
				 // Next link is null or object size is zero
				 if (olinkLen == 0L) {
					 CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(new
							 ImagePointerImpl(currentAddress, context),"Invalid object size of 0."));
					 currentAddress = heapLimit + 1L;
					 // stop iterator immediately as no safe way to look for more data
					 throw cde;			 
				 }
				 currentAddress = heapLimit + 1L; 	
			 } else {
				 //	Move to the next object in the current extent
				 currentAddress = currentAddress + olinkLen;   
			 }
		 }
		 catch (CorruptDataException e){
			 // Ensure that no more data is obtained
			 currentAddress = heapLimit + 1L;
			 // don't rely on being able to get next object safely... 
			 CorruptDataException cde = new CorruptDataException(e.getCorruptData());		 
			 cde.initCause(e);
			 throw cde;	
		 }
	 }

	 	
		public boolean hasNext() {		
			if (currentAddress <  heapLimit){
				return true;
			} else {
				return false;
			}
		}
		
		
		/**
		 * Advances before building the object. If advancing fails, this object is replaced by the
		 * corrupt data and iteration stops. Errors are returned as elements rather than thrown,
		 * and null is returned once the walk is exhausted.
		 */
		public Object next() {
			JavaObjectImpl ho;
			long tmpAddress;
			
			if (hasNext()) {
				try {
					// Address of object
					tmpAddress = currentAddress;
					// Move to address of next object
					getNextChunk();
					// Prepare to read the next object too
					findNextObject();
					// Create the JavaObjectImpl by passing the address one word after the O link	
					ho = JavaObjectImpl.getInstance(tmpAddress + svhContext.getWordLength().size, svhContext, true);
					return ho;
				} catch (MemoryAccessException e) {
					return new CorruptDataImpl(e.getPointer(), e.getMessage());
				} catch (CorruptDataException e) {
					return e.getCorruptData();
				}
			} else {
				return null;
			}
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	

		/**
		 *  Iterator to class objects in system heap
		 *  This acts like the SovHeapIterator since it
		 *  may walk the extent chain. However it uses a
		 *  different mechanism to go to the next object.
		 */	
		private class SovSystemHeapIterator implements Iterator{
			/**
			 * Starts at the current system heap extent and follows prev links backward to older
			 * extents.
			 */
			private long currentAddress;
			private long heapLimit;
			private long currentExtent;
			private AddressSpaceProxy sshContext;
			private DataObject heapExtentInfoDO;
			private StructuredDataLocator heapExtentInfoReader;		
			boolean lockedOnly;
			// Iterator finished if all of chain of extents visited
			boolean finished = false;
				
			SovSystemHeapIterator (AddressSpaceProxy context, boolean lockedOnly) throws CorruptDataException{
		 		
				sshContext = context;
				this.lockedOnly = lockedOnly;
				try {
		  			heapExtentInfoDO = new DataObject(null, "heap_extent_info", sshContext);
		  			// Get the first extent - this is the current one
		  			currentExtent = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_this_extent");
		  			heapExtentInfoDO.setAddress(currentExtent);
		  			heapExtentInfoReader = heapExtentInfoDO.getReader();
		  			currentAddress = heapExtentInfoReader.getLong("(Long)base");	
		  			// For the current extent the walk stops at the allocation point
		  			// system_heap_next. Older extents use their own limit field.
		  			heapLimit = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_next");
		  			// Unlike the single-heap walker, there is no isObject test here: every chunk
		  			// is returned.
		  			findNextObject();
				} catch (MemoryAccessException e){
					// Converted because the constructor declares only CorruptDataException.
					throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
				}
			}

		/**
		 * Typically called by next
		 * Find next object in the heap
		 * Increment current location until object is found
		 * @throws CorruptDataException
		 */
		
		 private	void findNextObject() throws CorruptDataException {
	  			// The only filter is lockedOnly.
	  			while (!finished) {
	  				if (lockedOnly && !HeapChunk.isLocked(currentAddress, sshContext)) {	  					
	  					getNextChunk();
	  				} else {
	  					return;
	  				}
	 			}
		 }   		
		 
		 /**
			 * Move to beginning of next chunk 
			 * Move to the previous extent once the end of the current one is reached
			 */
		 private void getNextChunk() throws CorruptDataException {
			 // Crossing the current limit moves the walk to the previous extent.
			 long olinkLen = HeapChunk.olinkLen(currentAddress, sshContext);
			 if (olinkLen == 0L) {
				 finished = true;
				 throw new CorruptDataException(new CorruptDataImpl(new
						 ImagePointerImpl(currentAddress, sshContext),"Invalid object size of 0."));
			 }
			 if (olinkLen == -1L) {
				 // End of the chain in this extent
				 nextExtent();
				 return;
			 }
			 currentAddress = currentAddress + olinkLen;
			 if ( currentAddress >= heapLimit){
				 nextExtent();
			 }
		 }

			
			public boolean hasNext() {		
				return !finished;
			}	
			
			private void nextExtent() throws CorruptDataException {
				long previousExtent = 0L;
				try {
					// A prev value of zero or less ends the chain.
					previousExtent = (long)heapExtentInfoReader.getLong("(Long)prev");
					if (previousExtent > 0L) {
						currentExtent = previousExtent; 		    			
			    		heapExtentInfoDO.setAddress(currentExtent); 
			    		currentAddress = heapExtentInfoReader.getLong("(Long)base");
			    		heapLimit = heapExtentInfoReader.getLong("(Long)limit");
			    		} else {
							// Iterator has finished (no more objects) on success 
			    			heapLimit = 0L;
			    			// Puts the position past the limit, matching the finished flag.
			    			currentAddress = 1L;
			    			finished = true;  			
					}
				} catch (MemoryAccessException m){
					// No more searching can be done so finished has to be set
					finished = true;  	
					throw new CorruptDataException(new CorruptDataImpl(m.getPointer(), m.getMessage()));
				}
				
			}
			
			/**
			 * Builds the object before advancing, so an error while advancing loses only the
			 * position, not this object.
			 */
			public Object next() {
				JavaObjectImpl ho;
			
				if (hasNext()) {
					// Reference to the object is same as the contents of the link word
					long objectAddress = currentAddress + sshContext.getWordLength().size;
					try {		
						ho = JavaObjectImpl.getInstance(objectAddress, sshContext, false);
						// Prepare to read the next object
						getNextChunk();
						findNextObject();
						return ho;
					} catch (MemoryAccessException e) {
						return new CorruptDataImpl(e.getPointer(), e.getMessage());
					} catch (CorruptDataException e) {
						// No safe way to continue the walk
						finished = true;
						return e.getCorruptData();
					}
				} else {
					return null;
				}
			}
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}

		
		public Iterator getObjects() {
			return getObjects(false);
		}

		public Iterator getLockedObjects() {
			return getObjects(true);
		}
		
		// Return the sections of this heap
		public Iterator getSections() {
			// The heap name decides the layout: these two names give one base..limit section, and
			// any other name is treated as the system heap with one section per extent.
			if (name.equals("Middleware Heap") || (name.equals("Transient Heap"))) {
				return getTHandMHSections();
			} else {
				return getSHSections();
			}
		}
		
		public Iterator getSHSections() {
			SovSystemHeapSections SSHSections = new SovSystemHeapSections (context);
			return SSHSections.getSHSections();
			}
		
		public Iterator getTHandMHSections() {
			ImagePointerImpl basePointer = new ImagePointerImpl(base, context); 
			// For example, base 0x10000000 and limit 0x10400000 give a size of 0x400000 bytes.
			long size = limit - base; 
			Vector mySections = new Vector();
			mySections.add(new ImageSectionImpl( basePointer, size, name, false, false, false, false));
			return mySections.iterator();
		}
	
		/**
		 * return sections, one per extent of the system heap
		 * this is part of JavaHeap since JavaRuntime does not
		 * have an equivalent iterator.
		 */	
		private class SovSystemHeapSections{
			/**
			 * Builds every section eagerly in the constructor. On error the corrupt data is added
			 * as the last element, and sections found before it are kept.
			 */
			private long currentAddress;
			private long heapLimit;
			private long currentExtent;
			private Vector sections = new Vector();
			private AddressSpaceProxy sshContext;
			private DataObject heapExtentInfoDO;
			private StructuredDataLocator heapExtentInfoReader;		
			 boolean lockedOnly;
			// Iterator finished if all of chain of extents visited
			 boolean finished = false;
				
			SovSystemHeapSections (AddressSpaceProxy context) {
		 		sshContext = context;
				lockedOnly = true;
				try {
		  			heapExtentInfoDO = new DataObject(null, "heap_extent_info", sshContext);
		  			// Get the first extent - this is the current one
		  			currentExtent = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_this_extent");
		  			heapExtentInfoDO.setAddress(currentExtent);
		  			heapExtentInfoReader = heapExtentInfoDO.getReader();
		  			currentAddress = heapExtentInfoReader.getLong("(Long)base");	
		  			heapLimit = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_next");
		  			ImagePointerImpl base = new ImagePointerImpl(currentAddress, context);
		  			// Like the first section in the walker, the current extent is sized only up to
		  			// system_heap_next. Sections get a null name.
		  			sections.add(new ImageSectionImpl( base, heapLimit - currentAddress, null, false, false, false, false));
		  		    while (!finished) {
		  		    	nextExtent();  		    	
		  			}
				} catch (CorruptDataException e){
					sections.add(e.getCorruptData());
				} catch (MemoryAccessException e){
					sections.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
				}
			}
		 	    	
			private void nextExtent() throws CorruptDataException {
				long previousExtent = 0L;
				try {
					previousExtent = (long)heapExtentInfoReader.getLong("(Long)prev");
					// Each older extent adds a section from its own base to its own limit.
					if (previousExtent > 0L) {
						currentExtent = previousExtent; 		    			
			    		heapExtentInfoDO.setAddress(currentExtent); 
			    		currentAddress = heapExtentInfoReader.getLong("(Long)base");
			    		heapLimit = heapExtentInfoReader.getLong("(Long)limit");
			    		ImagePointerImpl base = new ImagePointerImpl(currentAddress, context);
			    		sections.add(new ImageSectionImpl( base, heapLimit - currentAddress, null, false, false, false, false));

			    		} else {
							// Iterator has finished (no more objects) on success 
			    			heapLimit = 0L;
			    			currentAddress = 1L;
			    			finished = true;  			
					}
				} catch (MemoryAccessException m){
					// No more searching can be done so finished has to be set
					finished = true;  	
					throw new CorruptDataException(new CorruptDataImpl(m.getPointer(), m.getMessage()));
				}
				
			}

			public Iterator getSHSections() {
				// System section
				return sections.iterator();
			}
		}
}
