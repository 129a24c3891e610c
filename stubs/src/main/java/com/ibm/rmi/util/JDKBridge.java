// Stand-in for the ORB's class-loading bridge: codebase annotations from RMIClassLoader, class
// loading through the served ORB's bridge.
package com.ibm.rmi.util;

import java.rmi.server.RMIClassLoader;

public class JDKBridge {
   public static String getCodebase(Class clazz) {
      return clazz == null ? null : RMIClassLoader.getClassAnnotation(clazz);
   }

   public static Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
      return com.sun.corba.ee.impl.util.JDKBridge.loadClass(className, remoteCodebase, loader);
   }
}
