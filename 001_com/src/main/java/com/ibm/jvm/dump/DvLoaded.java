/*
 * Subclasses supply modules and metadata; toString builds a report of the metadata, decoded with
 * the default charset when present, then each module's text, or a placeholder when modules are
 * null.
 */
package com.ibm.jvm.dump;

public abstract class DvLoaded {
    public abstract DvModule [] getModules();
    public abstract byte[] getMetadata();

    public String toString() {
	String s = "\nLoaded data\n==============\n";
	byte meta[] = getMetadata();
	if ( null != meta ) {
	    String data = new String(meta);
	    s += "\n  Metadata: " + data + "\n" ;
	}
	DvModule mods[] = getModules();
	if ( null != mods ) {
	    for ( int i=0; i<mods.length; ++i ) {
		s += "\n" + mods[i].toString();
	    }
	} else {
	    s += "\n\t ---- no module information available ----\n";
	}
	return s;
    }
}
