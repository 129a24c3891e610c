// Stand-in for the ORB's trace and exception logging (not served anywhere); logs through
// java.util.logging under the logger name "com.ibm.CORBA".
package com.ibm.CORBA.ras;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ORBRas {
   public static final TrcLogger orbTrcLogger = new TrcLogger(Logger.getLogger("com.ibm.CORBA"));
   public static boolean isTrcLogging = orbTrcLogger.logger.isLoggable(Level.FINER);

   public static class TrcLogger {
      final Logger logger;

      TrcLogger(Logger logger) {
         this.logger = logger;
      }

      private static String source(Object obj) {
         return obj instanceof String ? (String)obj : obj == null ? null : obj.getClass().getName();
      }

      public void entry(long type, Object obj, String method, Object... params) {
         logger.logp(Level.FINER, source(obj), method, "ENTRY " + Arrays.toString(params));
      }

      public void exit(long type, Object obj, String method, Object... result) {
         logger.logp(Level.FINER, source(obj), method, "RETURN " + Arrays.toString(result));
      }

      public void exception(long type, Object obj, String method, Exception e) {
         logger.logp(Level.FINE, source(obj), method, "THROW", e);
      }

      public void trace(long type, Object obj, String method, String text, Throwable t) {
         logger.logp(Level.FINE, source(obj), method, text, t);
      }
   }
}
