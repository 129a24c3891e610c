/*
 * Builds the list of loaded modules from a dump. It finds the executable's dynamic program header
 * and walks that segment's tag/value pairs in the dump's memory until the debug tag. It then
 * follows the pointer from the debug tag and reads each link-map entry until a null next pointer.
 * For each entry with a nonzero address, the segment at that address in the memory map is renamed,
 * or a new Segment of size 0 is made if none is found. printSdff then writes the collected modules
 * as a LOADED block.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.dump.sdff.Segment;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class ExLoaded
{
   /**
    * Holds DvModule entries in link-map order; printSdff casts each one to Segment.
    */
   Vector segment = new Vector();

   final static long DT_NULL  =  0; 
   final static long DT_DEBUG =  21;
   final static long PT_DYNAMIC = 2;

   ExLoaded()
   {
   }

   /**
    * The executable's reader supplies the program headers, while reader reads the dump's memory by
    * virtual address. A null executable leaves the list empty.
    */
   ExLoaded(DvFileReader reader, Executable exeFile, MemoryMap memoryMap) throws IOException
   {
      long       segmentTag      = 0;
      long       segmentl        = 0;

      DvModule segment;
      long segmentPtr;
      long loadedPtr;
      long tag;
      long address=0;
      long section;
      long size;
      String segName;

      // Find the program header for PT_DYNAMIC
      if (exeFile == null) return;      // We haven't found an executable
      ElfHeader  header = (ElfHeader) exeFile.header;
      exeFile.reader.setPos(header.programHeaderOffset);
      for (int l=0; l<header.numProgramHeaders; l++)
      {

         // Each header is sought directly. For example, offset 0x40, entry size 0x38 and l = 2
         // give 0xb0.
         exeFile.reader.setPos(header.programHeaderOffset+l*header.programHeaderEntrySize);
         // The 64-bit layout has the flags second and uses long sizes. The 32-bit layout has the
         // flags after memsz. In both layouts segmentl receives the virtual address, the third
         // field read.
         if (exeFile.reader.wordLength.size == 8)
         {
            segmentTag    = exeFile.reader.readWord();
            long p_flags  = exeFile.reader.readWord();
            segmentPtr    = exeFile.reader.readAddress();
            segmentl      = exeFile.reader.readAddress();
            exeFile.reader.readAddress();
            long p_filesz = exeFile.reader.readLong();
            long p_memsz  = exeFile.reader.readLong();
            long p_align  = exeFile.reader.readLong();
         }
         else
         {
            segmentTag    = exeFile.reader.readWord();
            segmentPtr    = exeFile.reader.readAddress();
            segmentl      = exeFile.reader.readAddress();
            exeFile.reader.readAddress();
            long p_filesz = exeFile.reader.readWord();
            long p_memsz  = exeFile.reader.readWord();
            long p_flags  = exeFile.reader.readWord();
            long p_align  = exeFile.reader.readWord();
         }
         DvUtils.trace("segment type = " + segmentTag, 2, false);
         // The loop stops on the dynamic header. If none exists, segmentTag keeps the last
         // header's type and the test below fails.
         if (segmentTag == PT_DYNAMIC) break;
      }
      if (segmentTag == PT_DYNAMIC)
      {
         // Now find the tags until a DT_DEBUG is found
         // This tag contains a pointer to the _r_debug structure.
         loadedPtr = segmentl;
         DvUtils.trace("LoadedePtr=" + Long.toHexString(loadedPtr), 2, false);

         // The dynamic segment is read from the dump at its virtual address, not from the
         // executable file.
         reader.setAddress(loadedPtr);
         // Each dynamic entry is a tag followed by a value, both pointer-sized. A zero tag ends
         // the walk without finding debug data.
         while ((tag = reader.readAddress()) != 0)
         {
            DvUtils.trace("tag=" + Long.toHexString(tag), 2, false);

            if (tag == DT_DEBUG)
            {
               // OK, now follow this address and see if we can get to the _r_debug address
               reader.setAddress(reader.readAddress());
               // The version is read at pointer width so that any padding before r_map is skipped.
               long  version   = reader.readAddress();
               // This is the head of the link-map chain; a zero pointer means no modules are
               // recorded.
               long  entryPtr  = reader.readAddress();
               while (entryPtr != 0)
               {
                  reader.setAddress(entryPtr);
                  address   = reader.readAddress();
                  DvUtils.trace("Pos1 = " + reader.getPos(), 2, false);
                  segName   =reader.readStringPtr();
                  DvUtils.trace("Pos2 = " + reader.getPos(), 2, false);
                  section   = reader.readAddress();
                  // The size stays 0, so a module not found in the memory map is recorded with
                  // size 0.
                  size    = 0;
                  DvUtils.trace("Address "+Long.toHexString(address)+" Size "+Long.toHexString(size)+" <"+segName+">"+" section = "+Long.toHexString(section), 2, false);

                  // OK, need to populate this object...
                  if (address != 0)
                  {
                     // An existing segment at the load address keeps its size and takes the
                     // link-map name.
                     segment = memoryMap.getSegment(address);
                     if (segment != null)
                     {
                        DvUtils.trace("Segment size is " + segment.moduleSize, 2, false);
                        segment.moduleName = segName;
                     }
                     else
                     {
                        DvUtils.trace("Segment not found", 2, false);
                        segment = new Segment(segName, address, size, 1);
                     }

                     this.segment.add(segment);
                  }

				  // The next pointer directly follows the dynamic-section pointer, so this read
				  // depends on the three reads above.
				  entryPtr = reader.readAddress();
                  DvUtils.trace("Next " + Long.toHexString(entryPtr), 2, false);
               }
           
               // Only the first debug tag is followed.
               break;
            }
            // Reads the value of a non-debug tag so that the next loop read is the following tag.
            address = reader.readAddress();
            DvUtils.trace("address="+Long.toHexString(address), 2, false);

            // keep reading until we find a DT_DEBUG.
         }
      }

   }


   /**
    * Writes a zero placeholder at startPtr, the eight-byte "LOADED  " tag, and then address, size,
    * name length and name for each module. printLength gets startPtr, and -1 closes the block.
    */
   void printSdff(Sdff sdff) throws IOException
   {
      DvUtils.trace("Printing Loaded", 2, false);
      sdff.align(4);
      long startPtr = sdff.getFilePointer();

      sdff.writeLong(0);
      sdff.writeBytes(new String("LOADED  "));
      Enumeration it = segment.elements();

      while (it.hasMoreElements())
      {
         DvModule seg = (Segment) it.nextElement();
         sdff.writeLong(seg.moduleAddress.getAddressAsLong());
         sdff.writeLong(seg.moduleSize);
         sdff.writeLong(seg.moduleName.length());
         sdff.writeBytes(seg.moduleName);
         // Names are zero-padded to a multiple of 8. For example, a 13-character name gets 3
         // bytes.
         if (seg.moduleName.length() % 8 != 0) sdff.write(new byte[8-(seg.moduleName.length() % 8)]);
      }
      sdff.printLength(startPtr);

      sdff.writeLong(-1);
   }

}
