/*
 * Finds the executable that produced the core on the local disk and opens it as an ELF file. The
 * constructor builds an ordered list of candidate paths from the explicit name, the JVM module's
 * data and the process note. It opens the first candidate that exists, then reads that file's
 * header through the same Layout factory used for the core, keeping both the header and the
 * reader.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFDump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

class Executable {
  SDFFDump header;
  DvFileReader reader;
  String execFileName;

  Executable(ExProcess parentProcess, String execName, ElfNoteProcessInfo execNote) throws IOException {
    Vector execFileNames = new Vector();
    RandomAccessFile execFile = null;
    String note_command = execNote.command;
    
    // The order sets priority. An explicit name comes first, then an absolute JVM executable path,
    // then the library directory joined to the note's command without and with a slash. For
    // example, "/opt/jre/bin" and "java" give "/opt/jre/binjava" and then "/opt/jre/bin/java".
    if (execName != null) execFileNames.add(execName);
    if (parentProcess.jvmData.executable.startsWith("/")) execFileNames.add(parentProcess.jvmData.executable);
    execFileNames.add(parentProcess.jvmData.dll+""+note_command);
    execFileNames.add(parentProcess.jvmData.dll+"/"+note_command);
    if (execNote.executable.startsWith("/")) execFileNames.add(execNote.executable); // catch abs. filenames
    
    boolean executableFound = false;
    for (Iterator it = execFileNames.iterator();!executableFound && it.hasNext();) {
      execFileName = (String)it.next();
      DvUtils.trace("trying "+execFileName, 2, false);
      // A missing file is skipped silently, so the next candidate is tried.
      try {
        if ((execFile = new RandomAccessFile(execFileName,"r")) != null) {
          executableFound = true;
          break;
        }
      } catch (FileNotFoundException e) { };
    }
    
    if (execFile != null) {
      DvUtils.trace("set up executable reader", 2, false);
      Layout execLayout = Layout.getLayout(execFile);
      reader = execLayout.getFileReader(execFile);
      header = execLayout.readHeader(reader);
      ((ElfHeader)header).dump();
    } else {
      // When no candidate opens, the message names the explicit executable or, without one, the
      // note's command.
      throw new IOException("Could not find the executable " +
        ((execName != null) ? execName : note_command) +
        ".  A stack trace cannot be generated");
    }
  }
  
  String getExecFileName() {
    return execFileName;
  }
}
