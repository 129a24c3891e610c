// Stand-in for the ORB's repository id helper: the served ORB's RepositoryId does the work.
package com.ibm.rmi.util;

public class RepositoryId {
   public static String createForAnyType(Class type) {
      return com.sun.corba.ee.impl.util.RepositoryId.createForAnyType(type);
   }
}
