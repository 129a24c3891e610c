/*
 * Recognises a dump in the SDFF format, either a flat file or an archive starting with the bytes
 * 0x50 0x4B that names an SDFF header and a separate original dump, and serves it through the
 * DvDump API. isSupportedSource must run first. Through isValidSdffHeader it opens the header into
 * the static sdffRaf, reads the system and processor fields, and walks the section headers to
 * record where the prth, mmap, mem and ras sections lie. getAddressSpaces, getRas and getCTypedefs
 * then read those sections on demand and cache the results per instance. The handles, offsets and
 * header fields are static, so a later validation replaces them for every instance.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.dtfj.sov.sdffReader.SdffArchiveInputStream;
import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class SDFFDump extends DvDump {

  public Vector       as_offsets = new Vector();
  /**
   * Filled on the first successful getAddressSpaces call and reused afterwards; getCTypedefs and
   * getCurrentAddressSpace read it but never fill it.
   */
  public SDFFAddressSpace[] theASArray;

  /**
   * isValidSdffHeader sets sdffRaf each time a header validates. dumpRaf is either the same file (flat form)
   * or the separately opened original dump (archive form).
   */
  public  static RandomAccessFile sdffRaf;
  public  static RandomAccessFile dumpRaf;

  /**
   * Each offset/length pair is -1 until the section walk in isValidSdffHeader finds a section of
   * that type; reset() puts them back to -1 before each walk.
   */
  public  static long prthOffset = -1;
  public  static long prthLength = -1;
  public  static long mmapOffset = -1;
  public  static long mmapLength = -1;
  public  static long memOffset  = -1;
  public  static long memLength  = -1;
  public  static long rasOffset  = -1;
  public  static long rasLength  = -1;
  public  static long sizeOfFile = -1;
  public  static String nameOfFile;


  public SDFFRas ras;

  /**
   * Read from the ints that follow the 32-byte header. They are set as soon as the eyecatcher
   * matches, so a header that then fails checkMatch has still overwritten them.
   */
  public static int system = -1;
  public static int architecture = -1;
  public static int subsystem = -1;
  public static int processor = -1;
  public static int processorSubtype = -1;
  public static int numProcessors = -1;
  public static int currentProcessor = -1;

  /**
   * Read only when the header section is at least 60 bytes long, otherwise 0; getSuffix maps it to
   * a format suffix.
   */
  private static long provider = -1L;

private static String suffix;

  /**
   * @see com.ibm.jvm.dump.format.DvDump#getRas()
   */
  public DvRas getRas() {
    // Returns null when the section walk found no ras section. Otherwise the section is loaded
    // through the static sdffRaf once, and ras.dump() runs on every call, not just the first.
    if (ras == null) {
        if(rasOffset == -1) {
            return null;
        }
        ras = SDFFRas.loadFromFile(rasOffset, rasLength, sdffRaf);
    }
    ras.dump();
    return ras;
  }

    /**
     * @see com.ibm.jvm.dump.format.DvDump#getCTypedefs()
     */
    public byte[] getCTypedefs() {
        byte[]   theTypedefs;
        DvAddressSpace   as;

        // getRas supplies the typedefs address and length; the address spaces must already have
        // been loaded by getAddressSpaces, because this method does not load them.
        if(ras == null)
            getRas();

        if(null == ras)
            return null;

        if(null == theASArray || 0 == theASArray.length) {
            return null;
        }

        theTypedefs = null;

        try {
            as = theASArray[0];
            // The typedef block is read from the first address space only.
            theTypedefs = as.readBytes(new DvAddress(ras.typedefs), ras.typedefsLen);

            // A good block starts with the same two bytes looksLikeAJarFile tests for.
            if (theTypedefs[0] == (byte)0x50 &&
                theTypedefs[1] == (byte)0x4b) {
                return theTypedefs;
            }
            else
            {
                System.err.println("*** WARNING: Location for jvmdcf appears suspect -- searching backwards");
                int jvmdcfOffset = 0;
                int jvmdcfPK = -1;
                final int MAXSEARCH = 512;
                byte[] nearJVMDCF = null;

                // Fallback: read the 512 bytes that end at ras.typedefs and look for the block's
                // true start inside them.
                nearJVMDCF = theASArray[0].readBytes(new DvAddress(ras.typedefs - MAXSEARCH), MAXSEARCH);
                if (null != nearJVMDCF)
                {
                    // The scan runs from index 503, the last start that leaves room for 8 bytes,
                    // down to 256, so only the half of the window nearest ras.typedefs is
                    // searched. It stops at the first hit.
                    for (int search = MAXSEARCH - 9; search >= MAXSEARCH/2 && -1 == jvmdcfPK ; --search)
                    {
                        byte[] tmp = { (byte)nearJVMDCF[search+0]
                                     , (byte)nearJVMDCF[search+1]
                                     , (byte)nearJVMDCF[search+2]
                                     , (byte)nearJVMDCF[search+3]
                                     , (byte)nearJVMDCF[search+4]
                                     , (byte)nearJVMDCF[search+5]
                                     , (byte)nearJVMDCF[search+6]
                                     , (byte)nearJVMDCF[search+7]
                                     };
                        // The 8 bytes are turned into a String with the platform default charset
                        // and compared with "jvmdcf.X".
                        String tmp2 = new String(tmp);
                        if (tmp2.equals("jvmdcf.X"))
                        {
                            jvmdcfPK = search;
                        }
                    }
                    // From the match, step back byte by byte to the nearest position holding the
                    // 0x50 0x4B pair. Setting search to 0 makes the loop's decrement end it. If no
                    // pair is found, jvmdcfPK keeps the index of the name match.
                    if (-1 != jvmdcfPK)
                    {
                        /* now go backwards to find the preceding pk. */
                        for (int search = jvmdcfPK; search >= 0 ; --search)
                        {
                            if (nearJVMDCF[search+0] == (byte)0x50 &&
                                nearJVMDCF[search+1] == (byte)0x4b) {
                                System.err.println("*** WARNING: Location for jvmdcf found using backward search");
                                jvmdcfPK = search;
                                search = 0;  /* terminate the search */
                            }
                        }
                    }
                }


                if (-1 != jvmdcfPK)
                {
                    // Window index to address, for example: a pair found at index 370 gives a read
                    // starting at ras.typedefs - 512 + 370, that is ras.typedefs - 142, for the
                    // full typedefsLen bytes.
                    theTypedefs = theASArray[0].readBytes(new DvAddress(ras.typedefs - MAXSEARCH + jvmdcfPK), ras.typedefsLen);
                    return theTypedefs;
                }
                return null;
            }
        } catch (DvAddressException e) {
            // After a failed read the method returns whatever theTypedefs holds: null if the first
            // read failed, or the unchecked first read if a fallback read failed.
            System.err.println(  "Unable to read typedef data from the dump for address 0x"
                               + Long.toHexString(ras.typedefs));
        }
        return theTypedefs;
    }

    /**
     * Get the list of address spaces, using SDFF information. Each succeeding call will just return the same list.
     *
     * @see com.ibm.jvm.dump.format.DvDump#getAddressSpaces()
     */
public DvAddressSpace[] getAddressSpaces() {
    // Returns null, and caches nothing, when the walk found no prth section or the prth section
    // counts zero address spaces, so the next call tries again.
    if  (null == theASArray) {
        if(prthOffset == -1) {
            return null;
        }
        int asIndex;
        int numAsInDump = SDFFAddressSpace.countThem(prthOffset, sdffRaf);

        if (0 == numAsInDump)
            return null;

        theASArray = new SDFFAddressSpace[numAsInDump];

        for (asIndex = 0 ; asIndex < numAsInDump ; ++asIndex) {
            // loadFromFile is given both the header file and the original dump file, which are the
            // same file for a flat dump.
            theASArray = SDFFAddressSpace.loadFromFile(   prthOffset, prthLength
                                                        , mmapOffset, mmapLength
                                                        , sdffRaf, dumpRaf);
        }
    }
    return  theASArray;
    }

  /**
   * @see com.ibm.jvm.dump.format.DvDump#getArchitecture()
   */
  public int getArchitecture() {
      return architecture;
  }

  public void setArchitecture(WordLength wl, WordType wt) {
      // Packs word size and byte order into one code: 1 for 4-byte words, 2 for 8-byte words, 0
      // for any other size; then 8 for LittleEnd, or 4 for any other WordType. For example, 8-byte
      // little-endian gives 2 + 8 = 10, and 4-byte words of another type give 1 + 4 = 5.
      architecture = 0;

      if (wl.size == 4) {
          ++architecture;
      } else if (wl.size == 8) {
          architecture += 2;
      }

      if (wt instanceof LittleEnd) {
          architecture += 8;
      } else {
          architecture += 4;
      }
  }
  /**
   * @see com.ibm.jvm.dump.format.DvDump#getSystemType()
   */
  public int getSystemType() {
      return system;
  }

    /**
     * @see com.ibm.jvm.dump.format.DvDump#getSubSystemType()
     */
    public int getSubSystemType() {
        return subsystem;
    }

    /**
     * @see com.ibm.jvm.dump.format.DvDump#getProcessor()
     */
    public int getProcessor() {
        return processor;
    }

    public long getProvider() {
        return provider;
    }

  public static Boolean isSupportedSource(String theSource) {
      Boolean result = Boolean.FALSE;

      DvUtils.writetoTrace("Entry to SDFFDump:isSupportedSource(" + theSource + ")");

      // A file starting with 0x50 0x4B is taken as an archive holding the SDFF header and naming
      // the original dump; any other file must itself be a complete, old-style SDFF file.
      if (looksLikeAJarFile(theSource)) {
          DvUtils.writetoTrace("SDFFDump:isSupportedSource opening NewSDFFInputStream(" + theSource + ")");
          SdffArchiveInputStream theSdffInputStream = null;
          try {
              theSdffInputStream = new SdffArchiveInputStream(theSource);
          } catch (IOException e) {
              DvUtils.writetoTrace("SDFFDump:isSupportedSource Exception " + e + " opening NewSDFFInputStream(" + theSource + ")");
              return result;
          }
          // Optional SdffDir and DumpDir settings put the extracted header name and the original
          // dump name under other directories.
          String overrideSdffPath = DvUtils.getValue("SdffDir");
          String overrideDumpPath = DvUtils.getValue("DumpDir");

          String sdffFileName = theSdffInputStream.getExtractSdffHeaderName();
          String dumpFileName = theSdffInputStream.getExtractOriginalDumpName();
          if (overrideSdffPath != null) {
              sdffFileName = overrideSdffPath + File.separator + sdffFileName;
          }
          if (overrideDumpPath != null) {
              dumpFileName = overrideDumpPath + File.separator + dumpFileName;
          }
          try {
              // Any IOException while opening the archive or extracting the header ends the check
              // with FALSE.
              theSdffInputStream.extractHeader(true);
          } catch (IOException e) {
              DvUtils.writetoTrace("SDFFDump:isSupportedSource Exception " + e + " extracting from NewSDFFInputStream(" + theSource + ")");
              return result;
          }
          // Archive form: a missing mem section is not reported, and dumpRaf is opened only after
          // validation, because isValidSdffHeader closes the previous dumpRaf.
          if (isValidSdffHeader(sdffFileName, false)) {
              try {
                  dumpRaf = new RandomAccessFile(dumpFileName, "r");
              } catch (FileNotFoundException e) {
                  DvUtils.writetoTrace("SDFFDump:isSupportedSource Exception " + e + " opening NewSDFFInputStream(" + theSource + ") original dump (" + dumpFileName + ")");
                  return result;
              }
              result = Boolean.TRUE;
              DvUtils.writetoTrace("Exit from SDFFDump:isSupportedSource(true - jar)");
              return result;
          }
          DvUtils.writetoTrace("Exit from SDFFDump:isSupportedSource(false - jar)");
          return Boolean.FALSE;

      } else if (isValidSdffHeader(theSource, true)) {
          result = Boolean.TRUE;
          // Flat form: the header file also holds the memory, so the original dump handle is the
          // same RandomAccessFile.
          dumpRaf = sdffRaf;
          DvUtils.writetoTrace("Exit from SDFFDump:isSupportedSource(true - flat file)");
          return result;
      } else {
          DvUtils.writetoTrace("Exit from SDFFDump:isSupportedSource(false - flat file)");
          return Boolean.FALSE;
      }
  }

    private static boolean looksLikeAJarFile(String theSource) {
        DataInputStream theDump = null;
        try {
            DvUtils.writetoTrace("SDFFDump:looksLikeAJarFile - opening DataInputStream for (" + theSource + ")");
            theDump = new DataInputStream(new FileInputStream(theSource));
            DvUtils.writetoTrace("SDFFDump:looksLikeAJarFile reading 2 bytes from (" + theSource + ")");
            // A file shorter than two bytes throws EOFException, and a missing file throws
            // FileNotFoundException. Both are IOExceptions and give false.
            byte byte1 = theDump.readByte();
            byte byte2 = theDump.readByte();
            theDump.close();
            if (byte1 != 0x50 || byte2 != 0x4B) {
                return false;
            }
        } catch (IOException e) {
            DvUtils.writetoTrace("SDFFDump:looksLikeAJarFile IOException " + e + " accessing (" + theSource + ")");
            closeQuietly(theDump);
            return false;
        }
        return true;
    }

    private static boolean isValidSdffHeader(String nameOfFile, boolean isAnOldStyleFileByItself) {
        boolean result = false;

        DvUtils.writetoTrace("Entry to SDFFDump:isValidSdffHeader(" + nameOfFile + ")");

        File f = null;
        SdffStd Head;
        // The current handle is kept so that any failure below can close the new file and put the
        // previous one back; it is closed only after the header passes.
        RandomAccessFile previousRaf = sdffRaf;
        sdffRaf = null;
        try {
            f = new File(nameOfFile);
            sdffRaf = new RandomAccessFile(f, "r");
            byte[] theBytes = new byte[32];
            sdffRaf.read(theBytes, 0, 32);

            Head = new SdffStd(theBytes);

            // First check: the 32-byte header must carry the SDFF header eyecatcher; later
            // sections are found by walking their lengths from the end of this one.
            if (new String(Head.sectionEye).equals(SdffConstants.SEGMENT_Eye_SdffHead) == false) {
                DvUtils.writetoTrace("  SDFFHEAD eyecatcher not detected");
                DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(false)");
                closeQuietly(sdffRaf);
                sdffRaf = previousRaf;
                return false;
            }
            DvUtils.writetoTrace("  SDFFHEAD eyecatcher detected - its an SDFF dump");

            // System, architecture, subsystem and processor are the first four ints after the
            // 32-byte header. The next three ints are the processor subtype, count and current
            // processor, and the fourth is read and discarded only to move the file pointer.
            sdffRaf.seek(32);
            system            = sdffRaf.readInt();
            architecture      = sdffRaf.readInt();
            subsystem         = sdffRaf.readInt();
            processor         = sdffRaf.readInt();
            processorSubtype  = sdffRaf.readInt();
            numProcessors     = sdffRaf.readInt();
            currentProcessor  = sdffRaf.readInt();
            // the current address space index is skipped
            sdffRaf.readInt();


            // A header section shorter than 60 bytes has no provider field, so provider defaults
            // to 0, which getSuffix maps to "sov".
            if (Head.sectionLen < 60) {
                provider = 0;
            } else {
                provider   =  sdffRaf.readLong(); //provider
            }


            // Second check: the header must also pass SdffStd.checkMatch. The system and processor
            // fields read above have already been overwritten by then.
            if (!Head.checkMatch()) {
                DvUtils.output("Looks like SDFF format Error");
                DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(false)");
                closeQuietly(sdffRaf);
                sdffRaf = previousRaf;
                return false;
            }
        }
        catch (IOException e) {
            // Any IOException while opening or reading the header rejects the file the same way,
            // restoring the previous sdffRaf.
            DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(false)");
            closeQuietly(sdffRaf);
            sdffRaf = previousRaf;
            return false;
        }

  DvUtils.output("Dump recognised as " + (isAnOldStyleFileByItself ? "an old " : "a new ") + "format SDFF dump");

  // Accepted: clear the section offsets from any earlier dump, and close the earlier header and
  // dump handles. The new header is then held only in sdffRaf.
  reset();
  closeQuietly(previousRaf);
  closeQuietly(dumpRaf);

  sizeOfFile = f.length();

        SDFFDump.nameOfFile = nameOfFile;

        boolean eof=false;


        // Sections follow one another, each starting with a 32-byte SdffStd header and spanning
        // its own sectionLen bytes, so the next one starts at the current offset plus its length.
        long  fileOffset = Head.sectionLen;

        while (!eof) { // Step through the sections in a flat sdff
            try {
                sdffRaf.seek(fileOffset);

                //read the next header
                byte[] theBytes = new byte[32];
                sdffRaf.read(theBytes, 0, 32);
                Head = new SdffStd(theBytes);

                // The walk stops at the first header that fails checkMatch, a second header
                // section, or a second copy of any tracked section type. Only the first copy of
                // each type is kept.
                if (!Head.checkMatch()) { //if we are not at a valid section header then leave
                    eof = true;
                } else {
                    // Sections of other types are stepped over without being recorded.
                    if (Head.sectionType == SdffConstants.SEGMENT_SdffHead) {
                        DvUtils.output("Two Sdffheads - not nice");
                        eof = true;
                    } else if ( Head.sectionType == SdffConstants.SEGMENT_SdffRas) {
                        if (rasOffset != -1) {
                            DvUtils.output("Two SdffRas sections - not nice");
                            eof = true;
                        } else {
                            rasOffset = fileOffset;
                            rasLength = Head.sectionLen;
                        }
                    } else if ( Head.sectionType == SdffConstants.SEGMENT_Sdffprth) {
                        if (prthOffset != -1) {
                            DvUtils.output("Two Sdffprths - not nice");
                            eof = true;
                        } else {
                            prthOffset = fileOffset;
                            prthLength = Head.sectionLen;
                        }
                    } else if ( Head.sectionType == SdffConstants.SEGMENT_Sdffmmap) {
                        if (mmapOffset != -1) {
                            DvUtils.output("Two Sdffmmaps - not nice");
                            eof = true;
                        } else {
                            mmapOffset = fileOffset;
                            mmapLength = Head.sectionLen;
                        }
                    } else if ( Head.sectionType == SdffConstants.SEGMENT_Sdffmem) {
                        if (memOffset != -1) {
                            DvUtils.output("Two Sdffmems - not nice");
                            eof = true;
                        } else {
                            memOffset  = fileOffset;
                            memLength  = Head.sectionLen;
                        }
                    }
                }
                // For example, with a 64-byte header section followed by a 200-byte ras section,
                // the ras section is recorded at 64 and the next header is read at 264.
                fileOffset += Head.sectionLen;
            } catch (IOException x) {
                // An IOException during the walk ends it quietly, keeping every section found so
                // far.
                eof=true;
            }

        }

        String reason = "\n ... Possibe cause: lack of space during SDFF file creation.";

       // A missing section is only traced as a format error. The file is still accepted, and
       // getAddressSpaces or getRas later return null for the missing part.
       if (-1 == prthOffset) {
            DvUtils.trace( "\n"
                         + "*** "
                         + "Error in dump format"
                         + "\n"
                         + "Prth offset/length is " + prthOffset + ":" + prthLength
                         + reason
                         , 2, true);
        }
        if (-1 == mmapOffset) {
            DvUtils.trace( "\n"
                         + "*** "
                         + "Error in dump format"
                         + "\n"
                         + "Mmap offset/length is " + mmapOffset + ":" + mmapLength
                         + reason
                         , 2, true);
        }
        if (isAnOldStyleFileByItself && -1 == memOffset) {
            DvUtils.trace( "\n"
                         + "*** "
                         + "Error in dump format"
                         + "\n"
                         + "Mem  offset/length is " + memOffset + ":" + memLength
                         + reason
                         , 2, true);
        }
        if (-1 == rasOffset) {
            DvUtils.trace( "\n"
                         + "*** "
                         + "Error in dump format"
                         + "\n"
                         + "Ras  offset/length is " + rasOffset + ":" + rasLength
                         + reason
                         , 2, true);
        }
        // Every path that reaches here returns true, whichever sections were found.
        result = true;
        DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(true)");
        return result;
        }

  /**
   * @see com.ibm.jvm.dump.format.DvDump#getProcessorSubType()
   */
  public int getProcessorSubType() {
      return processorSubtype;
  }

  public int getCurrentProcessor() {
      return currentProcessor;
  }

  public int getProcessorCount() {
      return numProcessors;
  }

  /**
   * Get the current address space
   */
public DvAddressSpace getCurrentAddressSpace() {

    int             currentIndex;
    DvAddressSpace  result;

    // getAddressSpaces must already have filled theASArray, and the console's current index must
    // lie inside it.
    currentIndex = DvConsole.getCurrentAsIndex();
    result = theASArray[currentIndex];

    return  result;
}

public String getSuffix() {
    String suffix = null;
    // Provider values map to a suffix: -1, 0, -4294967296 and 9187201950435737471 give "sov", 1
    // gives "j9", and any other value gives null.
    if (-1 == provider) {
        suffix = new String("sov");
    }
    if (9187201950435737471L == provider) {
        suffix = new String("sov");
    }
    if (0 == provider || -4294967296L == provider) {
        suffix = new String("sov");
    }
    if (1 == provider) {
        suffix = new String("j9");
    }
    return suffix;

}

/**
 * Closes c if it is non-null and ignores any IOException from close, so cleanup never hides the
 * result being returned.
 */
private static void closeQuietly(Closeable c) {
    if (c != null) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}

/**
 * Only the section offsets and the file size are cleared; the header fields, provider, nameOfFile
 * and the open handles keep their values.
 */
public static void reset() {
    prthOffset = -1;
    prthLength = -1;
    mmapOffset = -1;
    mmapLength = -1;
    memOffset  = -1;
    memLength  = -1;
    rasOffset  = -1;
    rasLength  = -1;
    sizeOfFile = -1;
}

public void printSdff(Sdff f) throws IOException {
    // The section's start offset is kept so that printLength, once the whole section has been
    // written, can be told where it began.
    long sectionOffset = f.getFilePointer();

    // Fields are written in the order isValidSdffHeader reads them back after the 32-byte header.
    new SdffStd(SdffConstants.SEGMENT_SdffHead, SdffConstants.VERSION1_0_0).printSdff(f);

    f.writeInt(system);
    f.writeInt(architecture);
    f.writeInt(subsystem);
    f.writeInt(processor);
    f.writeInt(processorSubtype);
    f.writeInt(numProcessors);
    f.writeInt(currentProcessor);
    f.writeInt(0); // current address space index
    // Provider is always written as -1, which getSuffix maps to "sov" when the section is read
    // back.
    f.writeLong(-1);

    f.printLength(sectionOffset);
}

}
