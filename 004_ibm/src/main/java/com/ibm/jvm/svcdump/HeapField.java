/*
 * Wraps one field block of a HeapClass and reads its name, signature, flags and value address from
 * the class's address space. The constructor reads the type character and value address eagerly
 * and turns any failure into an Error. Every other accessor re-reads the dump on each call.
 */
package com.ibm.jvm.svcdump;

public class HeapField extends Base {
	HeapClass cl;
	char type;
	int offset;
	int fb;

    HeapField(HeapClass cl, int fb) {
		this.cl = cl;
		this.fb = fb;
		try {
		    this.type = cl.fbFieldType(fb);
		    // The result comes from HeapClass.fbStaticValueAddress, which falls back to the word
		    // at fb + 20 if the shared lookup fails.
		    this.offset = cl.fbStaticValueAddress(fb);
		} catch (Exception e) {
	    	throw new Error("Unexpected exception: " + e);
		}
	}
	public String fbName() throws Exception {
      	int ptr = this.cl.space.readInt(fb + 8);
		return this.cl.space.readString(ptr);
	}
    public String fbSignature() throws Exception {
      	int ptr = this.cl.space.readInt(fb + 4);
		return this.cl.space.readString(ptr);
    }
    public boolean fbIsStatic() throws Exception {
		if ((this.cl.space.readUnsignedShort(this.fb + 12) & HeapClass.CCFB_Static) != 0) {
		    return true;
		}
		return false;
    }
    public boolean fbIsReference() throws Exception {
		if ((this.cl.space.readUnsignedShort(this.fb + 14) & HeapClass.CCFB_IsReference) != 0) {
		    return true;
		}
		return false;
    }
    public int fbSharedClassID() throws Exception {
		return this.cl.space.readInt(this.fb + 16);
    }
    public boolean fbIsShared() throws Exception {
		if (fbSharedClassID() != 0) {
		    return true;
		}
		return false;
    }
    public boolean fbIsFinal() throws Exception {
		// Tests bit 0x10 of the same flags word that fbIsStatic reads.
		if ((this.cl.space.readUnsignedShort(this.fb + 12) & 0x10) != 0) {
		    return true;
		}
		return false;
    }
    public int fbSharedStaticValueAddress() throws Exception {
		return this.cl.eeClStaticMirrorsSlot(fbSharedClassID(), fbStaticValueOffset());
    }
    public int fbStaticValueOffset() throws Exception {
		return this.cl.space.readInt(this.fb + 20);
    }
    public int fbStaticValueAddress() throws Exception {
		// Unlike the HeapClass version, there is no fallback here: a failure in the shared lookup
		// propagates to the caller.
		return (fbIsShared() ? fbSharedStaticValueAddress() : this.cl.space.readInt(this.fb + 20));
    }
    /**
     * Gives the name and signature; for static reference fields it adds the slot's current value
     * in hex. Failures print a stack trace and become an Error.
     */
    public String toString() {
		try {
		    String ret = fbName()+" "+fbSignature();
		    if (fbIsStatic()&&fbIsReference()) {
			int refp = fbStaticValueAddress();
			int ref = this.cl.space.readInt(refp);
			ret+=" (value = 0x"+hex(ref)+")";
		    }
		    return ret;
		} catch (Exception e) {
		    e.printStackTrace(System.out);
	    	throw new Error("error getting fbName: " + e);
		}
    }
}
