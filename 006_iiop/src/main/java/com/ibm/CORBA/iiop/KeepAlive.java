package com.ibm.CORBA.iiop;

/**
 * A non-daemon thread that keeps the JVM running while servants are exported; quit() ends it.
 */
public class KeepAlive extends Thread {
   private boolean quit = false;

   public KeepAlive() {
      super("KeepAlive");
      setDaemon(false);
   }

   public synchronized void run() {
      while (!quit) {
         try {
            wait();
         } catch (InterruptedException e) {
         }
      }
   }

   public synchronized void quit() {
      quit = true;
      notifyAll();
   }
}
