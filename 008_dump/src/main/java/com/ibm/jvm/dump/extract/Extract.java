/*
 * Drives the conversion of a core file to SDFF. It opens the core, builds its header, segment map
 * and notes, finds the JVM and HPI data in the process image, locates the executable, gathers the
 * threads and then writes the SDFF records in a fixed order. The static executable name is shared
 * state: it is replaced by the path actually opened, and HPIModule reads it when it builds its
 * frame traverser.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFDump;
import com.ibm.jvm.dump.sdff.SDFFRas;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Vector;

// OS Dependencies : Elf file format

/**
 * Converts an ELF core file into an SDFF output file.
 */
class Extract {

  static String exeName = "java";

  public Extract(int maxTrace, String inputFileName,
      String outputFileName, String exePath, boolean option) {

    try {

      if (maxTrace > 0) {
        DvUtils.setVerbose(true);
      }

      Extract.exeName = exePath;
      RandomAccessFile in = new RandomAccessFile(inputFileName,"r");
      
      Layout layout = Layout.getLayout(in);
      DvFileReader reader = layout.getFileReader(in);
      SDFFDump header = layout.readHeader(reader);
      ((ElfHeader)header).dump();
      MemoryMap mm  = layout.readSegments(reader, header);
      // The map becomes the reader's mapper, so later setAddress calls take virtual addresses and
      // land at core file offsets.
      reader.setMapper(mm);
      ElfNotes en = new ElfNotes(reader, (ElfHeader)header);
      HashMap threadData = en.register;
      ExProcess jvmProcess = new ExProcess(en.note);

      // Constructed only for its effect of setting jvmData and hpiData on the process.
      new JVMLayout(jvmProcess, mm, reader);  
      DvUtils.trace(""+jvmProcess.hpiData, 2, false);  

      if (jvmProcess.jvmData != null) jvmProcess.jvmData.populate();
      if (jvmProcess.hpiData != null) jvmProcess.hpiData.populate();
      // A missing executable is not fatal. The name falls back to "java" and an empty ExLoaded is
      // used, so extraction goes on without it.
      try {
        Executable executable = new Executable(jvmProcess, exePath, en.psInfo);
        Extract.exeName = executable.getExecFileName();
        jvmProcess.loaded = new ExLoaded(reader, executable, mm);
      } catch (IOException e) {
        System.err.println(e);
        Extract.exeName = "java";
        jvmProcess.loaded = new ExLoaded();
      }
      jvmProcess.populate(threadData);
      ExProcessAddressSpace jpas = new ExProcessAddressSpace(jvmProcess);
      Sdff out = new Sdff(outputFileName);
      // Sections are written in this order: header, RAS data, address space, memory map, then
      // memory contents.
      header.printSdff(out);
      SDFFRas sdffRas = new SDFFRas();
      sdffRas.jvmRas = jvmProcess.jvmData.jvmRas;
      // Two address-sized values stored 24 bytes past jvmRas are taken as the typedefs pointer and
      // its length.
      reader.setAddress(sdffRas.jvmRas + 24);
      sdffRas.typedefs = reader.readAddress();
      sdffRas.typedefsLen = (int)reader.readAddress();
      sdffRas.printSdff(out);
      jpas.printSdff(out, mm);

      mm.printSdff(out);
      mm.printMemory(out, reader);

    } catch (IOException e) {
      System.err.println("Extract failed : " + e);
      e.printStackTrace();
    }
  }

  static String getExeName() {
    return exeName;
  }

  /**
   * args: the core file, the SDFF output file, optionally the executable, and -t&lt;n&gt; for a
   * trace level.
   */
  public static void main(String[] args) {
    int trace = 0;
    Vector files = new Vector();
    for (int i = 0; i < args.length; i++) {
      // An argument starting with -t sets the trace level from the rest, so "-t2" gives 2; a
      // non-numeric suffix makes parseInt throw. Other arguments are file names in order, so "core
      // out.sdff -t2" leaves no executable.
      if (args[i].startsWith("-t")) trace = Integer.parseInt(args[i].substring(2));
      else files.add(args[i]);
    }
    if (files.size() < 2 || files.size() > 3) {
      System.err.println("Usage: Extract <core> <out> [exe] [-t<n>]");
      return;
    }
    new Extract(trace, (String)files.get(0), (String)files.get(1),
        files.size() == 3 ? (String)files.get(2) : null, false);
  }
}
