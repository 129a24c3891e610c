/*
 * Stands for an array class that has no class record of its own, built from a name and a component
 * type. The superclass is looked up once, at construction, as java/lang/Object through the
 * component type's loader. Most class queries return empty iterators, null or fixed values.
 * Equality and hashing depend only on the component type.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

import java.util.Iterator;
import java.util.Vector;

public class SyntheticArrayClassImpl implements JavaClassProxy {

	private String myName;
	private JavaClassProxy myComponentType;
	JavaClassProxy mySuperClass;

	public SyntheticArrayClassImpl(String name, JavaClassProxy clazz, AddressSpaceProxy context) throws CorruptDataException {
		myName = name;
		myComponentType = clazz;
		// This resolves through the component type's class loader, so the superclass is fixed when
		// the object is built.
		mySuperClass = (JavaClassProxy)clazz.getClassLoader().findClass("java/lang/Object");
	}
	
	public String getName() throws CorruptDataException {
		return myName;
	}

	public JavaClass getComponentType() 
	{
		return myComponentType;
	}

	public Iterator getInterfaces() {
		return NullIterator.iterator();
	}

	public ImagePointer getID() {
		return null;
	}

	public Iterator getDeclaredFields() {
		// TODO always empty?
		return NullIterator.iterator();
	}

	public Iterator getDeclaredMethods() {
		// TODO always empty?
		return NullIterator.iterator();
	}

	public Iterator getConstantPoolReferences() {
		// TODO always empty
		return NullIterator.iterator();
	}

	public boolean isArray() {
		return true;
	}

	public JavaObject getObject() {
		return null;
	}

	public JavaClass getSuperclass() {
		return mySuperClass;
	}

	public int getModifiers() throws CorruptDataException {
		// abstract | final, plus the public bit of the component type
		return (0x0410 | (myComponentType.getModifiers() & 0x0001));
	}

	public JavaClassLoader getClassLoader() throws CorruptDataException {
		/* TODO change this? 
		 * Arrays are loaded by the virtual machine, rather than by a class loader. 
		 */
		return null;
	}

	public int hashCode() {
		int compCode = myComponentType.hashCode();
		// These two steps reverse the byte order: 0x11223344 becomes 0x22114433 after the byte
		// swap within each half, then 0x44332211 after the halves swap, so an array class hashes
		// apart from its component but equal arrays still hash alike.
		compCode = ((compCode & 0x00FF00FF) << 8) | ((compCode & 0xFF00FF00) >>> 8);
		compCode = ((compCode << 16) | (compCode >>> 16));
		return compCode;
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof SyntheticArrayClassImpl) {
			SyntheticArrayClassImpl array = (SyntheticArrayClassImpl)obj;
			// Only component types are compared, so the names never affect equality.
			result = array.getComponentType().equals(myComponentType);
		}
		return result;
	}

	public Iterator getReferences() {
		Vector<Object> v = new Vector<Object>();
		return v.iterator();
	}

	public long getInstanceSize() throws DataUnavailable, CorruptDataException {
		throw new DataUnavailable();
	}

	public long getPackedDataSize() throws DataUnavailable, CorruptDataException {
		return 0;
	}

	public JavaObject getProtectionDomain() throws DataUnavailable, CorruptDataException {
		return null;
	}

	public boolean isPacked() throws DataUnavailable, CorruptDataException {
		return false;
	}


}
