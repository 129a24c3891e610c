/*
 * Provides one shared method object for frames with no real method behind them. It has no bytecode
 * or compiled sections, modifiers 0, the name "Pseudo Frame", an empty signature and address 0.
 * Asking for its declaring class throws DataUnavailable.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.Iterator;

/**
 * This class represents a stack frame that does not correspond to a real method.
 */
public class PseudoMethodImpl implements JavaMethodProxy {
	
	/**
	 * Created when the class loads; with the constructor private, getPseudoMethod always returns
	 * this one instance.
	 */
	private static JavaMethodProxy psuedoMethod = new PseudoMethodImpl();
	
	public static JavaMethodProxy getPseudoMethod() {
		return psuedoMethod;
	}
	
	private PseudoMethodImpl() {
		//not instantiable
	}
	

	public Iterator getBytecodeSections() {
		return NullIterator.iterator();
	}

	public Iterator getCompiledSections() {
		return NullIterator.iterator();
	}

	public JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable {
		throw new DataUnavailable("Pseudo method cannot have declaring class.");
	}

	public int getModifiers() throws CorruptDataException {
		return 0;
	}

	public String getName() throws CorruptDataException {
		return "Pseudo Frame";
	}

	public String getSignature() throws CorruptDataException {
		return "";
	}


	public long getAddress() {
		return 0;
	}

	public int getCompilationLevel() {
		return 0;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof JavaMethodProxy) {
			JavaMethodProxy proxy = (JavaMethodProxy)obj;
			// super.equals is Object identity, so the shared instance is equal only to itself,
			// which matches the inherited identity hashCode.
			return super.equals(proxy);
		} else {
			return false;
		}
	}

}
