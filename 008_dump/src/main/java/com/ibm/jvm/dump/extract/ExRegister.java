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
    * Bank names are written as raw bytes with no length, and callers pad them to eight characters.
    * values must hold Long entries.
    */
   void setBank(String name, Vector values, int registerSize)
   {
      RegisterBank rb = new RegisterBank(name, values, registerSize);
      bank.add(rb);
   }

   /**
    * Replaces the whole specials map. size is written once, next to the special count.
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
      Enumeration bankIt = bank.elements();
      // The header always has exactly four bank slots, with empty slots written as size 0, a blank
      // name and count 0. Only the first four banks get header entries, but the loop below writes
      // the values of every bank.
      for (int i=0; i<4; i++)
      {
         if (bankIt.hasMoreElements())
         {
            RegisterBank rBank = (RegisterBank) bankIt.nextElement();
            sdff.writeInt(rBank.registerSize);
            sdff.writeBytes(rBank.name);

            sdff.writeInt(rBank.values.size());
         }
         else
         {
            sdff.writeInt(0);
            sdff.writeBytes("        ");
            sdff.writeInt(0);
         }
      }
      bankIt = bank.elements();

      while (bankIt.hasMoreElements())
      {
         RegisterBank rBank = (RegisterBank) bankIt.nextElement();
         // Every value takes a long, whatever registerSize is. A null entry is written as 0.
         for (int i=0; i<rBank.values.size(); i++)
         {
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

      sdff.writeLong(specials.size());
      sdff.writeInt(size);
      // HashMap iteration order is unspecified, so specials can appear in any order. Each key is
      // written as raw bytes with no length.
      Iterator it = specials.keySet().iterator();
      while (it.hasNext())
      {
         String  key       = (String) it.next();
         Long    special   = (Long)  specials.get(key);
         sdff.writeBytes(key);
         sdff.writeLong(special);
      }
      sdff.writeLong(-1);

      sdff.printLength(startPtr);
   }
}
