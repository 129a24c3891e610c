/*
 * Supplies the C type definitions for a dump's address space as raw bytes. When the recorded
 * length is at least 30000 they are read from dump memory, and otherwise from the bundled
 * jvmdcf.fix resource. The bytes are cached after the first call and kept only if, after CTypeFile
 * is built on them, CType.find locates "execenv".
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeFile;
import com.ibm.jvm.dump.format.DvRas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Ras extends DvRas {

  AddressSpace space;
  byte[] ctypedefs;

  public Ras(AddressSpace space, long typedefs, long typedefsLen) {
    this.space = space;
    // The JVM and HPI RAS addresses come from the address space, not from the arguments.
    this.jvmRas = space.jvmRasAddress;
    this.hpiRas = space.hpiRasAddress;
    this.typedefs = typedefs;
    this.typedefsLen = typedefsLen;
  }

  public byte[] getCTypedefs() {

    // a short typedefs length is not trusted; fall back to the bundled
    // jvmdcf.fix resource in that case

    if (ctypedefs == null) {
      if (typedefsLen>=30000) {
	ctypedefs = new byte[(int)typedefsLen];
	int i = 0;
	try {
	  for (; i<typedefsLen; ++i) {
	    ctypedefs[i] = space.readByte(typedefs+i);
	  }
	} catch (Exception e) {
	  // Any failed read aborts with an Error instead of returning partial bytes.
	  throw new Error("problem: " + e);
	}
      } else {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	InputStream is = null;
	try {
	  is = Ras.class.getResourceAsStream("jvmdcf.fix");
	  int c;
	  while ((c=is.read()) != -1) {
	    baos.write(c);
	  }
	} catch (Exception e) {
	  throw new Error("bad typedefs length and can't read jvmdcf.fix!");
	} finally {
	  if (is != null) {
	    try {
	      is.close();
	    } catch (IOException e) {
	    }
	  }
	}
	ctypedefs = baos.toByteArray();
      }
      // now check that C info is valid
      new CTypeFile(ctypedefs, false);
      // On failure the cache is cleared, so this call returns null and the next call rebuilds the
      // bytes from scratch.
      if (CType.find("execenv") == null) ctypedefs = null;
    }
    return ctypedefs;
  } 

}
