// Stand-in for the ORB's utility class: the served ORB's Utility does the work, except the
// not-serializable BAD_PARAM, which takes the OMG minor code here, and the tie lookup of autoConnect,
// which goes through javax.rmi.CORBA.Util (the delegate's registry).
package com.ibm.rmi.util;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.SystemException;

import com.sun.corba.ee.spi.presentation.rmi.StubAdapter;

public class Utility {
   /** A tie registered for obj is connected to orb when it has none, then handed out as its stub or object. */
   public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, boolean convertToStub) {
      Tie tie = obj instanceof Remote && !StubAdapter.isStub(obj) ? javax.rmi.CORBA.Util.getTie((Remote)obj) : null;
      if (tie == null) {
         return com.sun.corba.ee.impl.util.Utility.autoConnect(obj, orb, convertToStub);
      }
      try {
         tie.orb();
      } catch (SystemException e) {
         tie.orb(orb);
      }
      if (!convertToStub) {
         return StubAdapter.activateTie(tie);
      }
      Object stub = loadStub(tie, null, null, null, true);
      if (stub == null) {
         throw new INV_OBJREF("Could not load the stub of " + obj.getClass().getName());
      }
      return stub;
   }

   /** Throws BAD_PARAM with the OMG standard minor code 6 (not serializable), 0x4F4D0006. */
   public static void throwNotSerializableForCorba(String className) {
      throw new BAD_PARAM("Class " + className + " is not Serializable", 0x4F4D0006, CompletionStatus.COMPLETED_MAYBE);
   }

   public static String stubNameFromRepID(String repID) {
      return com.sun.corba.ee.impl.util.Utility.stubNameFromRepID(repID);
   }

   /** The stub of a tie or of a connected object; null when none can be loaded. */
   public static Object loadStub(Object obj, Class expectedType, String remoteCodebase, ClassLoader loader, boolean onlyMostDerived) {
      if (obj instanceof Tie) {
         return com.sun.corba.ee.impl.util.Utility.loadStub((Tie)obj, null, remoteCodebase, onlyMostDerived);
      }
      return obj instanceof org.omg.CORBA.Object ? com.sun.corba.ee.impl.util.Utility.loadStub((org.omg.CORBA.Object)obj, expectedType) : null;
   }
}
