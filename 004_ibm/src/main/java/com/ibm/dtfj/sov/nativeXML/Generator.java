/*
 * Command-line tool that reads a dump image and extracts the C type definitions stored in it as a
 * zip. It writes every "jvmdcf" zip entry into a temporary symbol file, parses that file's JVMSYMS
 * symbol table into AllCtypes, and writes the types as XML to a Writer. The call path is main,
 * then extractFromDump, then processTypes, which uses getString to pull names and descriptions out
 * of the string table.
 */
package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.sov.ImageFactory;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Generator {

	private Generator(){

	}

	private static boolean debug = false;

  /**
   * Reads a NUL-terminated string from the string table at offset. It returns null for an offset
   * outside the table or for an empty string, and it drops one trailing ';'; for example, the
   * bytes "int;" followed by NUL give "int". If the encoding fails, the error is printed and the
   * result is null.
   */
  private static String getString(byte[] strings, int offset, String encoding) {
    if (offset < 0 || offset >= strings.length) return null;
    int len = 0;
    int i = offset;
    // The i++ in the condition steps past each byte that is tested, so the scan stops at the first
    // NUL or at the end of the array.
    while (i < strings.length && strings[i++]!=0) {
      len++;
    }
    if (len == 0) return null;

    // If there's a ; at the end then snip that off too
    if (strings[offset+len-1]==';') {
      len--;
    }

    String str = null;

    try {
      str = new String(strings,offset,len,encoding);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  public static void main(String args[]) throws UnsupportedFormatException {
    // args[0] is the dump file and is required; an optional second argument "-debug" makes
    // processTypes write a raw type dump before the XML.
    String fileName = args[0];
    ImageProxy theImage;

    // Set debug boolean
    if ((args.length > 1) && args[1].equals("-debug")) {
      System.err.println("Generator.main(): setting debug to true");
      debug = true;
    }

    try {
    OutputStreamWriter writer = new OutputStreamWriter(System.out);
    ImageFactory imageFactory = new ImageFactory();
    theImage = (ImageProxy) imageFactory.getImage(new File(fileName));
    fileName = extractFromDump(theImage, writer);
    writer.flush();
    } catch (IOException e) {
      System.err.println("Error processing .sdff");
      e.printStackTrace();
    } catch (DataUnavailable du) {
      System.err.println("Error processing .sdff");
      du.printStackTrace();
    }
  }

  /**
   * Returns null when the image has no typedefs; otherwise it returns the temporary file's path
   * once processTypes has run.
   */
  public static String extractFromDump(ImageProxy theImage, Writer xmlStream)
  throws DataUnavailable {
    byte types[] = theImage.getCTypedefs();
    if (types == null) return null;
    File tmpFile = null;
    FileOutputStream out = null;
    try {
      ByteArrayInputStream b = new ByteArrayInputStream(types);
      tmpFile = File.createTempFile("tmp",".types");
      out = new FileOutputStream(tmpFile);
      ZipInputStream zip = new ZipInputStream(b);
      ZipEntry zipEntry;

      // Every entry whose name starts with "jvmdcf" is added to the same temporary file, in zip
      // order.
      while((zipEntry = zip.getNextEntry()) != null) {
        if (zipEntry.getName().startsWith("jvmdcf")) {
          byte tmp[] = new byte[1024];
          int len;
          while ((len = zip.read(tmp,0,1024)) != -1) out.write(tmp,0,len);
        }
      }
      out.close();

      processTypes(tmpFile.getPath(), xmlStream);
      tmpFile.delete();
    } catch (IOException e) {
      System.err.println(
        "Could not read typedefs :"+e
      );
      // On an I/O error the stream is closed and the temporary file deleted before the error is
      // raised again as DataUnavailable.
      try {if (out != null) out.close();} catch (IOException ex) {}
      if (tmpFile != null) tmpFile.delete();

      throw new DataUnavailable(e.toString());
    }
    return tmpFile.getPath();
  }

  public static void processTypes(String fileName, Writer xmlStream) {
    RandomAccessFile in = null;
    byte magic[] = new byte[8];
    AllCtypes myCtypes = new AllCtypes();

    try {
      in = new RandomAccessFile(fileName,"r");
      // Header layout: 8 magic bytes, one int that is skipped, then an encoding flag.
      in.read(magic,0,8);

      // Check for correct file type
      in.readInt();
      int enc = in.readInt();
      // A flag of 1 selects the Cp037 charset for the magic and all strings; any other value
      // selects ASCII.
      String encoding = ( enc == 1 ) ? "Cp037" : "ascii";

      // Only the first 7 bytes are decoded, to match the 7 characters of "JVMSYMS".
      String magicStr = new String(magic,0,7,encoding);

      // magicstr should be JVMSYMS
      if (!magicStr.equals("JVMSYMS")) {
        System.err.println("Unrecognized symbol file "+fileName);
        return;
      }

      // After the magic come the symbol count, two ints that are skipped, and the string table's
      // offset and size.
      int numSyms = in.readInt();
      in.readInt();
      in.readInt();
      int strOffset = in.readInt();
      int strSize = in.readInt();
      long cur = in.getFilePointer();

      // The sum is taken in long so that a large offset plus size cannot overflow int and pass the
      // check.
      if (strOffset < 0 || strSize < 0 || (long) strOffset + strSize > in.length()) {
        throw new IOException("Invalid string table in symbol file "+fileName);
      }

      in.seek(strOffset);
      byte strings[] = new byte[strSize];
      in.read(strings,0,strSize);
      // Goes back to the end of the header, where the 20-byte symbol records begin, each made of
      // five ints.
      in.seek(cur);

      for (int i = 0; i < numSyms ;i++) {
        int typeNum = in.readInt();
        int baseType = in.readInt();
        int size = in.readInt();
        int nameOffset = in.readInt();
        int descriptionOffset = in.readInt();
        String name, description;

        // Records with no description are dropped unless their type number is negative; those are
        // kept with an empty description.
        if (descriptionOffset == 0) {
          if (typeNum >= 0) {
            continue;
          }
          /* Anon top layer declarator. */
          description = "";
        } else {
          description = getString(strings, descriptionOffset, encoding);
        }
        name = getString(strings, nameOffset, encoding);
        // A zero name offset always means an empty name, even though getString would read a string
        // at the start of the table.
        if (nameOffset == 0) {
          name = "";
        }

        myCtypes.create(typeNum, baseType, size,
            name, description);
      }
    } catch (IOException e) {
      e.printStackTrace();
      // On an I/O error nothing is written to xmlStream; the finally block still closes the file.
      return;
    } finally {
      try {if (in != null) in.close();} catch (IOException ex) {}
    }

    if (debug) {
      myCtypes.dumpAllTypes(xmlStream);

    }
    // postProcess runs after all records are created and before the XML is written; the debug dump
    // above shows the types before post-processing.
    myCtypes.postProcess();

    myCtypes.dumpAllTypesAsXML(xmlStream);

  }
}
