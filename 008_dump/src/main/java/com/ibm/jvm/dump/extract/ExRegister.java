package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Register banks and named special registers for one thread, written as a REGISTER section.
 */
class ExRegister
{
   class RegisterBank
   {
      String name;
      int    registerSize;
      Vector values;

      RegisterBank(String name, Vector values, int registerSize)
      {
         this.name         = name;
         this.values       = values;
         this.registerSize = registerSize;
      }
   }

   Vector bank = new Vector();
   HashMap specials = new HashMap();
   int     size;

   /**
    * values must hold Long entries.
    */
   void setBank(String name, Vector values, int registerSize)
   {
      RegisterBank rb = new RegisterBank(name, values, registerSize);
      bank.add(rb);
   }

   /**
    * Replaces the whole specials map. size is written once, as the size of every register.
    */
   void setSpecial(HashMap specials, int size)
   {
      this.size     = size;
      this.specials = specials;
   }

   void printSdff(Sdff sdff) throws IOException
   {
      long startPtr = sdff.getFilePointer();

      sdff.writeLong(0);
      sdff.writeBytes(new String("REGISTER"));
      // The readers take a count and a register size, then an 8-byte name and an 8-byte value for
      // each register: bank registers are named by the bank name and their index.
      long count = specials.size();
      int regSize = size;
      Enumeration bankIt = bank.elements();
      while (bankIt.hasMoreElements())
      {
         RegisterBank rBank = (RegisterBank) bankIt.nextElement();
         count += rBank.values.size();
         if (regSize == 0) regSize = rBank.registerSize;
      }
      sdff.writeLong(count);
      sdff.writeLong(regSize);
      bankIt = bank.elements();

      while (bankIt.hasMoreElements())
      {
         RegisterBank rBank = (RegisterBank) bankIt.nextElement();
         // Every value takes a long, whatever registerSize is. A null entry is written as 0.
         for (int i=0; i<rBank.values.size(); i++)
         {
            sdff.writeBytes(pad(rBank.name.trim() + i));
            Long register = (Long) rBank.values.elementAt(i);
            if (register == null)
            {
               sdff.writeLong(0);
            }
            else
            {
               sdff.writeLong(register);
            }

         }
      }

      // HashMap iteration order is unspecified, so specials can appear in any order.
      Iterator it = specials.keySet().iterator();
      while (it.hasNext())
      {
         String  key       = (String) it.next();
         Long    special   = (Long)  specials.get(key);
         sdff.writeBytes(pad(key));
         sdff.writeLong(special);
      }
      sdff.writeLong(-1);

      sdff.printLength(startPtr);
   }

   /** A register name cut or padded with blanks to eight characters. */
   private static String pad(String name)
   {
      return (name + "        ").substring(0, 8);
   }
}
