// Stand-in for the ORB's utility class: the served ORB's Utility does the work, except the
// not-serializable BAD_PARAM, which takes the OMG minor code here.
package com.ibm.rmi.util;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

public class Utility {
   public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, boolean convertToStub) {
      return com.sun.corba.ee.impl.util.Utility.autoConnect(obj, orb, convertToStub);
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
