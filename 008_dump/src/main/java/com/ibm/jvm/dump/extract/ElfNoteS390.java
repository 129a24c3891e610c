/*
 * Parses an s390 register note. The layout is an optional four-address prefix when the word size
 * is 8, then the PSW mask and address, 16 general registers, 16 access registers, and then
 * origgpr2, trap and old_ilc. The PSW address becomes pc and general register 15 becomes sp.
 * read(reader, thread) places the banks and a new ThreadContext on the given thread. The
 * constructor lets ElfNote read its part first and then places the banks on the inherited
 * register. getFrameContext later hands pc and sp on to a context built by ExThread.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

class ElfNoteS390 extends ElfNote implements ElfRegister
{
   /**
    * Each parse appends 16 Long entries to these vectors and nothing clears them.
    * ExRegister.printSdff casts every entry to Long.
    */
   Vector GeneralPurposeRegister = new Vector(16);
   Vector ACRegister = new Vector(16);
   /**
    * The keys are blank-padded to eight characters to match the 8-byte register-name field written
    * by ExRegister.
    */
   HashMap registerMap = new HashMap();
   /**
    * pc and sp are kept so that getFrameContext can report them after parsing.
    */
   private long pc;
   private long sp;

   ElfNoteS390() { }

   public void read(DvFileReader reader,ExThread thread)
       throws IOException {

     long origgpr2;
     long trap;
     long oldIlc;
     long ilc;


     //Parse psw
     if (reader.wordLength.size == 8) {
       for (int i = 0; i < 4; i++) {
           reader.readAddress();
       }
     }
     long mask = reader.readAddress();
     long addr = reader.readAddress();
     // The PSW address is the program counter.
     pc = addr;

     DvUtils.trace("mask= " + Long.toHexString(mask),
                         2, false);
     DvUtils.trace("addr = " + Long.toHexString(addr),
                         2, false);
     String indent = "    ";
     long gprValue;
     for (int i = 0; i < 16; i++) {
       gprValue = reader.readAddress();
       DvUtils.trace( "gpr" + i + ": " +
                      Long.toHexString(gprValue), 2, false);
       GeneralPurposeRegister.add(new Long(gprValue));
     }
     // Index 15 of the 16 general registers is used as the stack pointer.
     sp = ((Long) GeneralPurposeRegister.get(15)).longValue();
     for (int i = 0; i < 16; i++) {
       // Access registers are word-sized and are registered below as a bank with a register size
       // of 4.
       ACRegister.add(new Long(reader.readWord()));
     }

     origgpr2 = reader.readAddress();
     trap = reader.readWord();
     oldIlc = reader.readWord();
     ilc = reader.readWord();

     registerMap.put( "origgpr2", new Long(origgpr2));
     registerMap.put( "trap    ", new Long(trap));
     registerMap.put( "old_ilc ", new Long(oldIlc));

     // The general-register bank takes the reader's word length as its register size, so it is 8
     // on a 64-bit dump and 4 on a 32-bit one.
     thread.register.setBank("gpr     ", GeneralPurposeRegister,
                             reader.wordLength.size);

     thread.register.setBank("ac      ", ACRegister,
                             4);

     DvUtils.trace( "origgpr2 = " +
                    Long.toHexString(origgpr2), 2, false);
     DvUtils.trace( "trap = " +
                    Long.toHexString(trap), 2, false);
     DvUtils.trace( "old_ilc = " +
                    Long.toHexString(oldIlc), 2, false);

     // Only pc and sp come from this note; the other three context values are 0.
     thread.context =
         new ThreadContext(0, pc, 0, sp, 0);

   }

   /**
    * super(reader) consumes the common note fields first, and then the register layout is read
    * from where it stopped.
    */
   ElfNoteS390(DvFileReader reader) throws IOException
   {
      super(reader);
      if (reader.wordLength.size == 8)
      {
         // pr_info
         for (int i = 0; i < 4; i++)
         {
            reader.readAddress();
         }
      }
      reader.readAddress();                   // sinfo.si_signo
      pc = reader.readAddress();

      String   s = "    ";
      long     reg;
      for (int i=0; i<16; i++)
      {
         reg = reader.readAddress();
         // The last general register read (i == 15) becomes sp.
         if (i == 15) sp = reg;
         GeneralPurposeRegister.add(new Long(reg));
      }
      for (int i=0; i<16; i++)
      {
         ACRegister.add(new Long(reader.readWord()));
      }
      long origgpr2 = reader.readAddress();
      long trap = reader.readWord();
      long old_ilc = reader.readWord();

      registerMap.put("origgpr2", new Long(origgpr2));
      registerMap.put("trap    ", new Long(trap));
      registerMap.put("old_ilc ", new Long(old_ilc));

      // The banks go into the note's inherited register. ExThread takes that register over when it
      // finds this note by pid.
      super.register.setBank("gpr     ", GeneralPurposeRegister, reader.wordLength.size);
      super.register.setBank("ac      ", ACRegister, 4);
      DvUtils.trace("origgpr2 = " + Long.toHexString(origgpr2),   2, false);
      DvUtils.trace("trap = " + Long.toHexString(trap),           2, false);
      DvUtils.trace("old_ilc = " + Long.toHexString(old_ilc),     2, false);
   }

   /**
    * Overwrites pc and sp in the caller's context and clears bp and lr to 0.
    */
   void getFrameContext(ThreadContext context)
   {
      context.setPc(pc);
      context.setSp(sp);
      context.setBp(0L);
      context.setLr(0L);
   }
}
