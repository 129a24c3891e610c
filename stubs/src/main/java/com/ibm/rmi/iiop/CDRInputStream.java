// Stand-in for the ORB's own CDR input stream type (the ORB's runtime, not served). Nothing
// here creates one: ORBs from ORB.init hand out their own streams.
package com.ibm.rmi.iiop;

public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
   public abstract Object readAnyOpt();

   public abstract void setCodeSets(int charEncoding, int wcharEncoding);

   public abstract void setClassLoader(ClassLoader loader);
}
