// Stand-in for the ORB's own CDR output stream type (the ORB's runtime, not served). Nothing
// here creates one: ORBs from ORB.init hand out their own streams.
package com.ibm.rmi.iiop;

import org.omg.CORBA.TypeCode;

public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
   /** Type code of the abstract interface base, written for a null abstract value. */
   public static final TypeCode abstractBaseTC =
         org.omg.CORBA.ORB.init().create_abstract_interface_tc("IDL:omg.org/CORBA/AbstractBase:1.0", "");

   public abstract void writeAnyOpt(Object obj);

   public abstract void setCodeSets(int charEncoding, int wcharEncoding);

   public abstract void releaseBuffer();
}
