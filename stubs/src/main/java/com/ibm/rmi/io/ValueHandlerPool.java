// Stand-in for the ORB's value handler pool: hands out the served ORB's value handler.
package com.ibm.rmi.io;

import javax.rmi.CORBA.ValueHandler;

public class ValueHandlerPool {
   public static ValueHandler createValueHandler() {
      return com.sun.corba.ee.impl.javax.rmi.CORBA.Util.getInstance().createValueHandler();
   }
}
