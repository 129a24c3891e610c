/*
 * Models a class loader described by a ClassLoaderShadow structure and lists the classes it knows
 * of. The shadow is read lazily by getData whenever loadedClassesCount is still -1, and a zero
 * loader pointer leaves classLoaderObject null, which makes the loader primordial. Classes come
 * from the inner iterator, which walks a 101-bucket table of ClassCacheEntry chains and resolves
 * each class block through the runtime's cache. The primordial loader also adds primitive classes
 * and primitive array classes. Read failures are not thrown from the iterator methods; they come
 * back as a single CorruptData element.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.utils.JoinedIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class JavaClassLoaderImpl implements JavaClassLoader {
	/**
	 * Shadow structure for this loader; equals, hashCode and getAddress all rest on it.
	 */
	private DataObject myDataObject;
	private AddressSpaceProxy context;
	
	/**
	 * Heap object of the loader, or null for the primordial loader once getData has run.
	 */
	private DataObject classLoaderObject = null;
	/** lazy value */
	private long loadedClassesCount = -1;
	
	public JavaClassLoaderImpl(DataObject dataObject, AddressSpaceProxy context) {
		super();
		myDataObject = dataObject;
		this.context = context;
	}
	public JavaClassLoaderImpl(long address, AddressSpaceProxy context) throws CorruptDataException {
		super();
		myDataObject = new DataObject(null,"ClassLoaderShadow", context);
		myDataObject.setAddress(address);
		this.context = context;
	}
	/**
	 * Reads the loader pointer and loadedCount from the shadow. A read that fails before
	 * loadedClassesCount is assigned leaves it at -1, so the next caller retries.
	 */
	private void getData(AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException {
		long classLoaderObjectAddress = (myDataObject.getReader().getLong("(Long)loader")).longValue();
		loadedClassesCount = (myDataObject.getReader().getLong("loadedCount")).longValue();
		if(classLoaderObjectAddress!=0) {
			classLoaderObject =
				new DataObject(null,"Hjava_lang_ClassLoader", context);
			classLoaderObject.setAddress(classLoaderObjectAddress);
		}
	}
	/**
	 * @see com.ibm.dtfj.java.JavaClassLoader#getDefinedClasses()
	 */
	public Iterator getDefinedClasses() {
		if(loadedClassesCount == -1 ) {
			// treat errors as all other error handling in this 
			// class. an error in obtaining the value will result in
			// a vector containing the error.
			try {
				getData(context);
			} catch (CorruptDataException e) {
				Vector badvec = new Vector();
				badvec.add(e.getCorruptData());
				return badvec.iterator();
			} catch (MemoryAccessException e) {
				Vector badvec = new Vector();
				badvec.add(new CorruptDataImpl(e.getPointer(), e.toString()));
				return badvec.iterator();
			}
		}
		// The primordial loader has no loader address to match against, so all its cached classes
		// are returned; other loaders filter the table by loader pointer.
		if (classLoaderObject == null) return this.getCachedClasses();
				try {
					return this.new classCacheIterator(true);
				} catch (CorruptDataException e) {
					Vector badvec = new Vector();
					badvec.add(e.getCorruptData());
					return badvec.iterator();
				} catch (MemoryAccessException e) {
					Vector badvec = new Vector();
					badvec.add(new CorruptDataImpl(e.getPointer(), e.toString()));
					return badvec.iterator();
				}
	}
	
	/**
	 * Walks the loader's class cache, where bucketAddress steps through consecutive word-sized
	 * bucket heads and each head starts a chain of entries linked by next. The constructor
	 * positions on the first class, and next reads one class ahead, so currentReference holds the
	 * class block to hand out next, or zero at the end.
	 */
	private final class classCacheIterator implements Iterator {
		DataObject classCacheEntryDO; 
		
		 /**
		  * Number of bucket heads scanned before the walk ends.
		  */
		 private static final int LOADER_CACHE_TABLE_SIZE = 101;
		 private int bucketNumber = 0;
		 private long bucketAddress = 0;
		 private long cceAddress = 0; // the ClassCacheEntry currentAddress
		 private long currentReference = 0;
		 
		 public classCacheIterator() throws CorruptDataException, MemoryAccessException {
		  this(false);
		 }
	 
		 boolean definedByLoader = false;
		 long classLoaderAddress;
		 public classCacheIterator(boolean definedByLoader) throws CorruptDataException, MemoryAccessException {
			 this.definedByLoader = definedByLoader;
			 // Loader object address, compared with each class's mirrored loader field when
			 // definedByLoader is set.
			 classLoaderAddress =  myDataObject.getReader().getlong("(long)loader");
			 classCacheEntryDO = new DataObject(null, "ClassCacheEntry", context);
			 bucketAddress = (myDataObject.getReader().getLong("cache.(Long)utf8_bucket")).longValue();
			 getNextNonEmptyBucket();
			 getNextReference();
		 }
		 
		 /**
		  * Advances until a bucket with a non-zero head is found, leaving cceAddress at that head.
		  * An unreadable bucket ends the whole walk by pushing bucketNumber to the table size.
		  */
		 private void getNextNonEmptyBucket() {
			 while(bucketNumber < LOADER_CACHE_TABLE_SIZE) {
				 try {
					cceAddress = context.readPointer(bucketAddress);
				} catch (MemoryAccessException e) {
					// couldn't read into CacheEntry - just terminate the iterator
					cceAddress = 0;
					bucketNumber = LOADER_CACHE_TABLE_SIZE;
					currentReference = 0;
					return;
				}
				if(cceAddress != 0) return;
				nextBucket();
				
			 }
		 }
		 
		 
		 /**
		  * Moves to the next bucket head, one word further on, for example 8 bytes on a 64-bit
		  * image.
		  */
		 private void nextBucket() {
			 bucketNumber++;
			 // bucket address consists of consecutive pointers
			 bucketAddress+=context.getWordLength().size;
		 }
		 
		 /**
		  * Follows the next link of the entry classCacheEntryDO currently points at. A zero link
		  * ends the chain, so scanning resumes at the following non-empty bucket.
		  */
		 private void getNextCce() throws CorruptDataException, MemoryAccessException {
			 cceAddress =
			 	(classCacheEntryDO.getReader().getLong("(Long)next")).longValue();
			 if(cceAddress != 0) return;
			 nextBucket();
			 getNextNonEmptyBucket();
		 }
		 
		 /**
		  * Scans entries from cceAddress until one has a non-zero class block and, when filtering,
		  * a matching loader; that block is left in currentReference.
		  */
		 private void getNextReference() throws CorruptDataException, MemoryAccessException {
			 currentReference = 0;
			 
			 while(bucketNumber < LOADER_CACHE_TABLE_SIZE) {
			    classCacheEntryDO.setAddress(cceAddress);
			    currentReference =
			    	(classCacheEntryDO.getReader().getLong("(Long)cb")).longValue();
			    
			    
			    if(currentReference != 0) {
			    	// if we don't care about matching the classloader, return now.
			    	if (!definedByLoader) return;
			    	
			    	// check the classloader pointers match
			    	long loaderPointer =
			    		classCacheEntryDO.getReader().getlong("cb.obj.mirrored_data.(long)loader");
			    	if(loaderPointer == classLoaderAddress) {
			    		return;
			    	}
			    }
			    getNextCce();
			 }
			 
			 // A class rejected for a loader mismatch in the last pass may still be held here, so
			 // the field is cleared to signal the end.
			 currentReference = 0;
		 }
			
		 /* (non-Javadoc)
		  * @see java.util.Iterator#hasNext()
		  */
		 public boolean hasNext() {
		  if(currentReference != 0) return true;
		  return false;
		 }
			
		 /* (non-Javadoc)
		  * @see java.util.Iterator#next()
		  */
		 public Object next() {
		  // The reference is saved first because the read-ahead overwrites currentReference.
		  long referenceToUse = currentReference;
		  try {
		   getNextCce();
		   getNextReference();
		   return ((JavaRuntimeImpl)context.getJavaRuntimeImpl()).getCachedClass(referenceToUse);
		  } catch (CorruptDataException e) {
		   return e.getCorruptData();
		  } catch (MemoryAccessException e) {
		   return new CorruptDataImpl(e.getPointer(), e.toString()); 
		  }
		 }
			
		 /* (non-Javadoc)
		  * @see java.util.Iterator#remove()
		  */
		 public void remove() {
		  throw new UnsupportedOperationException();
		 }
	}
   
	private HashMap classLoaderHash = null;
	public JavaClass findClass(String name)
	{
		// Built once from getCachedClasses and keyed by class name. Non-proxy entries and classes
		// whose names can't be read are left out, a later class with the same name replaces an
		// earlier one, and an unknown name gives null.
		if(classLoaderHash == null) {
			Iterator classes = this.getCachedClasses();
			classLoaderHash = new HashMap();
			// try to do something useful with corrupt data.
			while(classes.hasNext()) {
				Object aclass = classes.next();
				if(aclass instanceof JavaClassProxy) {
					try {
						classLoaderHash.put(((JavaClassProxy)aclass).getName(), aclass);
					} catch (CorruptDataException e) {
						// corrupt data - could be anything - heedlessly ignore it
					}
				}
			}
		}
		
		return (JavaClassProxy)classLoaderHash.get(name);
	}
	/** vector containing JavaClassImpl */
	private Vector prunedPrimitiveArrays; 
	
	/**
	 * Works on a copy of the runtime's primitive array classes. For each cached class with a
	 * two-character array name such as "[I" that also appears in the copy, it removes that cached
	 * class object from the copy.
	 */
	private void initPrunedPrimitiveArrays() throws CorruptDataException, MemoryAccessException {
		// take a clone of the runtime.getPrimitiveArrays vector and remove 
		// elements for which there is an equivalent in the class cache
		prunedPrimitiveArrays = (Vector) context.getJavaRuntimeImpl().getPrimitiveArrays().clone();
		Iterator classes = new classCacheIterator();
		// for each class in the classCache 
		l1: while(classes.hasNext()) {
			Object obj = classes.next();
			try {
				// try to get its name
				if(obj instanceof JavaClassImpl) {
					JavaClassImpl jcpl = (JavaClassImpl) obj;
					String name = jcpl.getName();
					// if it is a primitive array
					if(name.charAt(0) == '[' && 
							name.length() == 2) {
						// look for it in the vector
						Iterator primArrays = prunedPrimitiveArrays.iterator();
						while(primArrays.hasNext()) {
							JavaClassImpl javaClass = (JavaClassImpl)primArrays.next();
							if(javaClass.getName().equals(name)) {
								// remove this instance of it and continue to iterate over 
								// primitive classes in classcache
								prunedPrimitiveArrays.remove(obj);
								// Jumping to the outer loop stops the inner iterator from walking
								// a vector that remove has just changed.
								continue l1;								
							}

						}
					}
				}
			} catch (CorruptDataException e) {
				// just carry on
			}
		}
	}
	 
	/**
	 * Non-primordial loaders list only their class cache. The primordial loader joins, in order,
	 * the runtime's primitive classes, the cache and the pruned primitive arrays.
	 */
	public Iterator getCachedClasses() {
		try {
			if (loadedClassesCount == -1) getData(context);
			if (!isPrimordial()) {
				return new classCacheIterator();
			}
			// pruning primitive arrays is more efficient than scanning the
			// whole classcache
			if (prunedPrimitiveArrays == null ) {
				initPrunedPrimitiveArrays();
			}
			Iterator[] iterators = new Iterator[3];
			iterators[0] = (context.getJavaRuntimeImpl().getPrimitiveClasses()).iterator();
			iterators[1] = this.new classCacheIterator();
			iterators[2] = prunedPrimitiveArrays.iterator();
			return new JoinedIterator(iterators,iterators.length);
		} catch (CorruptDataException e) {
			Vector badvec = new Vector();
			badvec.add(e.getCorruptData());
			return badvec.iterator();
		} catch (MemoryAccessException e) {
			Vector badvec = new Vector();
			badvec.add(new CorruptDataImpl(e.getPointer(), e.toString()));
			return badvec.iterator();
		}
	}

	private JavaObjectImpl classLoaderObjectProxy =null;
	/**
	 * Returns null for the primordial loader; otherwise the loader object is wrapped once and the
	 * same JavaObjectImpl is reused.
	 */
	public JavaObject getObject() throws CorruptDataException {
		if (loadedClassesCount == -1) {
			try {
				getData(context);
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
				
			}
		}
		if (isPrimordial()) return null;
		if (classLoaderObjectProxy == null) {
			try {
				classLoaderObjectProxy = JavaObjectImpl.getInstance(classLoaderObject.getAddress(),context);
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		}
		return classLoaderObjectProxy;
	}
	/**
	 * Meaningful only after getData, because classLoaderObject starts out null.
	 */
	private boolean isPrimordial() {
		if(classLoaderObject == null) return true;
		return false;
	}
	public int hashCode() {
		return myDataObject.hashCode();
	}
	/**
	 * Only the shadow data objects are compared; cached state plays no part.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof JavaClassLoaderImpl) {
			return ((JavaClassLoaderImpl)obj).myDataObject.equals(this.myDataObject);
		} else {
			return false;
		}
	}
	public long getAddress() {
		return myDataObject.getAddress();
	}

}
