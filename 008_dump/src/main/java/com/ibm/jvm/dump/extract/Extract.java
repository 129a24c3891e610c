package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFDump;
import com.ibm.jvm.dump.sdff.SDFFRas;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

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
      RandomAccessFile in = new RandomAccessFile(inputFileName,"");
      
      Layout layout = Layout.getLayout(in);
      DvFileReader reader = layout.getFileReader(in);
      SDFFDump header = layout.readHeader(reader);
      ((ElfHeader)header).dump();
      MemoryMap mm  = layout.readSegments(reader, header);
      reader.setMapper(mm);
      ElfNotes en = new ElfNotes(reader, (ElfHeader)header);
      HashMap threadData = en.register;
      ExProcess jvmProcess = new ExProcess(en.note);

      new JVMLayout(jvmProcess, mm, reader);  
      DvUtils.trace(""+jvmProcess.hpiData, 2, false);  

      if (jvmProcess.jvmData != null) jvmProcess.jvmData.populate();
      if (jvmProcess.hpiData != null) jvmProcess.hpiData.populate();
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
      header.printSdff(out);
      SDFFRas sdffRas = new SDFFRas();
      sdffRas.jvmRas = jvmProcess.jvmData.jvmRas;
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
}
