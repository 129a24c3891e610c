package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaReference;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

/**
 * This is a reference to another object in the memory.
 */

public class JavaReferenceImpl implements JavaReference{

	/**
	 * These are stored as given, without range checks. The stack walker passes reachability 1,
	 * reference type 0 and root type 1, 4 or 5.
	 */
	private int reachability;
	private int referenceType;
	private int rootType;

	private boolean classReference;
	private boolean objectReference;
	
	/**
	 * Source and target are held and returned as the same references that were passed in.
	 */
	private Object source; // The source Object that has the reference..
	private Object target; // the target Object in the referenced memory
	
	private String description;
	
	/* Takes the class and object reference flags explicitly */
	public JavaReferenceImpl(String description, int reachability, int referenceType, int rootType, Object source, Object target, boolean classReference, boolean objectReference) {
		super();
		this.description = description;
		this.reachability = reachability;	
		this.referenceType = referenceType;
		this.rootType = rootType;
		
		this.source = source;
		this.target = target;
		this.classReference = classReference;
		this.objectReference = objectReference;
	}

	/* Derives the class and object reference flags from the type of the target */
	public JavaReferenceImpl(String description, int reachability, int referenceType, int rootType, Object source, Object target, AddressSpaceProxy context) {
		super();
		this.description = description;
		this.reachability = reachability;	
		this.referenceType = referenceType;
		this.rootType = rootType;
		this.source = source;
		this.target = target;
		
		// The flags are exclusive here: a class target sets only classReference, an object target
		// only objectReference, and anything else, including null, leaves both false.
		if(target instanceof JavaClassImpl)
			classReference = true;
		else if (target instanceof JavaObjectImpl)
			objectReference = true;
	}

	public String getDescription(){
		return description;
	}
	
	public int getReachability() throws CorruptDataException {
		return reachability;
	}

	public int getReferenceType() throws CorruptDataException {
		return referenceType;
	}

	public int getRootType() throws CorruptDataException {
		return rootType;
	}

	public Object getSource() throws DataUnavailable, CorruptDataException {
		return source;
	}

	public Object getTarget() throws DataUnavailable, CorruptDataException {
		return target;
	}

	public boolean isClassReference() throws DataUnavailable, CorruptDataException {		
		return classReference;
	}

	public boolean isObjectReference() throws DataUnavailable, CorruptDataException {
		return objectReference;
	}
}
