// Stand-in for the ORB's own base ORB class (the ORB's runtime, not served); a whole ORB is not
// rebuilt, so it stays abstract.
package com.ibm.rmi.corba;

public abstract class ORB extends org.omg.CORBA_2_3.ORB {
   protected boolean copyObjectProxyFlag;

   /** True when local calls may pass arguments without copying them. */
   public boolean getCopyObjectProxyFlag() {
      return copyObjectProxyFlag;
   }

   public void internalConnect(org.omg.CORBA.Object obj) {
      connect(obj);
   }
}
