package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.DvReader;
import com.ibm.jvm.dump.sdff.SDFFDump;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Factory class for creating readers suitable for a particular
 * input file format.
 * 
 * @see DvFileReader
 * @see SDFFDump
 */
public abstract class Layout {

  /**
   * Identifies the type of input file and returns an instance of a layout
   * object suitable for its processing.
   * 
   * @param in the input file to be processed
   * @return a Layout object suitable for processing the input file
   * @throws IOException if an I/O error occurs or the file is not an ELF core file
   */
  public static Layout getLayout(RandomAccessFile in) throws IOException {
    Layout layout = null;
    byte fileMagic[] = new byte[4];
    in.read(fileMagic, 0, 4);
    String fileMagicString = new String(fileMagic);
    if (fileMagicString.equals("\177ELF")) {
      DvUtils.trace("ELF format", 0, false);
      layout = new Elf(in);
    } else
      throw new IOException("Not an ELF core file");
    return layout;
  }

  /**
   * Returns a DvFileReader object capable of reading the format contained in
   * the input file.
   * 
   * @param in the input file to be processed
   * @return a DvFileReader object capable of reading the input file
   * @throws IOException if an I/O error occurs
   */
  public abstract DvFileReader getFileReader(RandomAccessFile in) throws IOException;

  /**
   * Returns an SDFFDump object that contains the metadata for the dump input
   * file.
   * 
   * @param reader the reader being used to read the input file
   * @return an SDFFDump object that contains the metadata for the dump input
   * file
   * @throws IOException if an I/O error occurs
   */
  public abstract SDFFDump readHeader(DvReader reader) throws IOException;

  /**
   * Returns a MemoryMap object for the dump input file.
   * 
   * @param reader the reader being used to read the input file
   * @param dump the SDFFDump object that contains the metadata for dump input
   * file
   * @return its memory map
   * @throws IOException if an I/O error occurs
   */
  public abstract MemoryMap readSegments(DvFileReader reader, SDFFDump dump)
      throws IOException;
}
