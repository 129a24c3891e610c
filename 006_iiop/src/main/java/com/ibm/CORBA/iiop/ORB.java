package com.ibm.CORBA.iiop;

/**
 * The IIOP ORB's code sets: the char and wchar encodings that its CDR streams are given.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB {
   // OSF code set registry ids: ISO 8859-1 and UTF-16
   public static final int ISO_8859_1 = 0x00010001;
   public static final int UTF_16 = 0x00010109;
   protected int charEncoding = ISO_8859_1;
   protected int wcharEncoding = UTF_16;

   public int getCharEncoding() {
      return charEncoding;
   }

   public int getWCharEncoding() {
      return wcharEncoding;
   }
}
