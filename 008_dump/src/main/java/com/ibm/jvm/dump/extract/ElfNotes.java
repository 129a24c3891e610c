/*
 * Walks the note records of an ELF core file from the reader's current position. For each record
 * it reads the header (name length, data size, type, padded name) and stops at the first name that
 * is not "CORE". It works out where the next record starts and dispatches on the type. Status
 * notes are parsed by a machine-specific class and stored by pid in register. Process-info notes
 * go to psInfo, and the other types are skipped by seeking. rc is never cleared, so the loop ends
 * only through the return on a non-CORE name or an exception from the reader. Each pass first
 * moves the reader back to the computed offset if a parser read too much or too little.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;

class ElfNotes
{
   DvFileReader   reader;
   ElfHeader      header;
   ElfNote        note;
   /**
    * Maps a note's pid to its status note; a later note with the same pid replaces the earlier
    * one.
    */
   HashMap        register       = new HashMap();
   HashMap        notesList      = new HashMap(); 
   /**
    * Set by type 3 or type 13 notes. It stays null if neither kind is seen.
    */
   ElfNoteProcessInfo psInfo = null;

   /*
 * Values for p_type. See the Linux elf header for details. In note
 * p-types follow NT_ instead
 */
      final static int NT_PRSTATUS = 1; /* Process status */
      final static int NT_PRFPREG = 2; /* Floating point registers */
      final static int NT_PRPSINFO = 3; /* Process state info */
      final static int NT_PRXREG = 4; /* Extended floating point registers */
      final static int NT_PLATFORM = 5; /* machine platform */
      final static int NT_AUXV = 6; /* process auxillary table */

      final static int NT_GWINDOWS = 7; /* contains copy of GWINDOWS struct */
      final static int NT_ASRS = 8; /* contains copy of ASRS struct */

      final static int NT_PSTATUS = 10; /* Process status */
      final static int NT_PSINFO = 13; /* Process state info */
      final static int NT_PRCRED = 14; /* Process credentials */
      final static int NT_UTSNAME = 15; /* Linux utsname */
      final static int NT_LWPSTATUS = 16; /* Lwp status */
      final static int NT_LWPSINFO = 17; /* Lwp info */
      /**
       * This has the same value, 4, as NT_PRXREG. The switch below uses literal numbers, so
       * neither constant decides anything.
       */
      final static int NT_TASKSTRUCT = 4; /* Linux task struct */

   ElfNotes(DvFileReader reader,ElfHeader header) throws IOException
   {
      ElfNote     note = null;
      this.reader =  reader;
      this.header = header;
      long        nextNote;

      boolean  ppc =  false;
      short    offsetFix = 0;

      // For machine value 2, status and info notes are skipped instead of parsed, and every
      // next-note offset is 4 bytes further on.
      if (header.machine == 2L) {
         offsetFix = 4;
         ppc = true;
      }

      boolean rc=true;

      // Starting nextNote at the current position means the first record needs no adjustment.
      nextNote = reader.getPos();       // we will read nameLen now, nextNote should
                                        // point to here

      while (rc)
      {
         long nameLen;
         long dataSize;
         long type;
         String   name;

         // For example, a parser that stopped at 0x3f0 when nextNote is 0x400 triggers the
         // message, and the reader is moved to 0x400.
         if (reader.getPos() != nextNote)
         {
            System.err.println("Expected to be at offset " + Long.toHexString(nextNote) + " after reading Note, but find " +
                               "myself at " + "offset " + Long.toHexString(reader.getPos()) + ".  Adjusting offset");
                                  
            reader.setPos(nextNote);
         }

         note = null;
         // The three header words come before the name in every record.
         nameLen  = reader.readWord();
         dataSize = reader.readWord() ;
         type     = reader.readWord() ;
         // The name takes nameLen bytes padded to a multiple of 4 ("CORE" and its NUL: 8).
         name     = reader.readString((int)(nameLen + 3) / 4 * 4).trim();

         DvUtils.trace("-------------------------------------", 2, false);
         DvUtils.trace("nameLen = " + nameLen,2, false) ;
         DvUtils.trace("dataSize = " + dataSize,2, false) ;
         DvUtils.trace("type = " + type, 2, false) ;
         DvUtils.trace("name = " + name, 2, false) ;
         // The header is three words plus the padded name.
         DvUtils.trace("Current file offset = " + Long.toHexString(reader.getPos() - 12 - (nameLen + 3) / 4 * 4), 2, false);

         // A record that is not named CORE ends the whole walk, with the reader left just past
         // that record's name.
         if (!name.equals("CORE"))
         {
            return;
         }

         // The data is padded to a multiple of 4. For example, dataSize 0x14d gives (0x150 & ~3) =
         // 0x150 bytes, plus offsetFix.
         nextNote = reader.getPos() + ((dataSize + 3) & ~3L) + offsetFix;    // if we read some more, adjust...

         DvUtils.trace("Next file offset = " + Long.toHexString(nextNote), 2, false);
         switch ((int)type)
         {
            case 1: /* Process status note */
            {
               DvUtils.trace("Process status note", 2, false);
               if (ppc)
                  reader.setPos(nextNote);
               else
               {
                  // The machine value chooses the register parser. An unlisted value leaves note
                  // null, so nothing is stored and the next pass corrects the position.
                  if (header.machine==3L) {
                     note = new ElfNoteIA32(reader);
                  } else {
                     if (header.machine==50L) {
                        note = new ElfNoteIA64(reader);
                     } else {
                        if (header.machine==20L) {
                           note = new ElfNotePPC32(reader);
                        } else {
                           if (header.machine==21L) {
                              note = new ElfNotePPC64(reader);
                           } else {
                               if (header.machine==22L) {
                                 note = new ElfNoteS390(reader);
                              }
                           }
                        }
                     }
                  }
                  if (note != null) {
                     DvUtils.trace("Store registers for process " + note.pid, 2, false);
                     // The pid key lets ExThread find these registers later; this.note keeps the
                     // last note stored.
                     register.put(note.pid, note);
                     this.note = note;
                  }
               }
               break;
            }
            case 2: /* Floating point note */
            {
               DvUtils.trace("Floating point note", 2, false);
               // Skipped by seeking straight to the next record.
               reader.setPos(nextNote);
               break;
            }
            case 3: /* Process info note */
            {
               DvUtils.trace("Process info note", 2, false);
               if (ppc)
                  reader.setPos(nextNote);
               else
                  psInfo =  new ElfNotePrPsInfo(reader);
               break;
            }
            case 4: /* Task structure note */
            {
               DvUtils.trace("Task structure note", 2, false);
               reader.setPos(nextNote);
               break;
            }
            case 5: /* Platform note */
            {
               DvUtils.trace("Platform note", 2, false);
               reader.setPos(nextNote);
               break;
            }
            case 6: /* Aux note */
            {
               DvUtils.trace("Aux note", 2, false);
               reader.setPos(nextNote);
               break;
            }
            case 13: /* Process Info note */
            {
               DvUtils.trace("Process Info note", 2, false);
               // A type 13 note also becomes this.note and replaces any status note kept there.
               psInfo = new ElfNotePsInfo(reader);
               this.note = psInfo;
               break;
            }
            case 10: /* PStatus note */
            {
               DvUtils.trace("PStatus note", 2, false);
               // The result is discarded; the parse only moves the reader, and the check at the
               // top of the loop corrects any difference.
               ElfNotePStatus pStatus = new ElfNotePStatus(reader);  // ignore
               break;
            }
            case 16: /* LWP Status note */
            {
               DvUtils.trace("LWP Status note", 2, false);
               ElfNoteLwp   lwpStatus = new ElfNoteLwp(reader);      // ignore
               break;
           }
            case 17: /* LWP Info note */
            {
               DvUtils.trace("LWP Info note", 2, false);
               reader.setPos(nextNote);
               break;
            }
            default:
            {
               // Unknown types are reported on stderr and skipped, so the walk continues.
               System.err.println("Unrecognised note in core file: type=" + type);
               reader.setPos(nextNote);
               break;
            }
         }
      }
   }
}
