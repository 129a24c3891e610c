/*
 * Describes one named memory range as a DvModule, with an optional DvReader and offset for copying
 * its contents. printSdff writes an entry for the range, recording the offset's file position in
 * f.fixup, and printMemory copies moduleSize bytes from the reader in 4096-byte pieces.
 * printSdffLoaded writes the address, size and blank-padded name of a loaded module. The first two
 * write nothing for a Segment without a reader.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;

public class Segment
        extends
        DvModule {

    public DvReader reader;
    public long offset;
    public byte[] flags;

    public Segment(String name, long address, long length, int flags) {
        super(new SDFFAddress(address), name, length, flags);
        // The byte flags written by printSdff are 24 zero bytes, separate from the int flags given
        // to DvModule.
        this.flags = new byte[24];
    }
    public Segment(
        String name,
        long address,
        long length,
        int flags,
        DvReader reader,
        long offset) {

        this(name, address, length, flags);
        this.offset = offset;
        this.reader = reader;
    }
    public Segment() {
    }

    public void printSdff(Sdff f) throws IOException {
        if (reader != null) {
        	f.writeLong(0);
        	f.writeLong(0);
            f.writeLong(moduleAddress.getAddressAsLong());
            f.writeLong(moduleSize);

            // The file position of the offset field is stored with the offset in f.fixup before
            // the offset is written.
            long p = f.getFilePointer();
            f.fixup.addElement(new Fixup(p, offset));
            f.writeLong(offset);
            f.writeBytes(new String(flags));
        }

    }
    public void printMemory(Sdff f) throws IOException {
        if (reader != null) {
            int BUF_SIZE = 4096;

            long size = moduleSize;
            byte[] data = new byte[BUF_SIZE];
            // Whole 4096-byte buffers are copied while more than that remains, then the rest. For
            // example, 10000 bytes are copied as 4096, 4096 and 1808, and exactly 4096 bytes as a
            // single tail copy.
            while (size > BUF_SIZE) {
                reader.read(data);
                f.write(data);
                size -= BUF_SIZE;
            }

            if (size > 0) {
                reader.read(data, 0, (int)size);
                f.write(data, 0, (int)size);
            }
        }

    }
    public void printSdffLoaded(Sdff f) throws IOException {
        DvUtils.writetoTrace(
            "Text:("
                + moduleName
                + ") "
                + Long.toHexString(moduleAddress.getAddressAsLong()));

        // An unnamed module writes nothing, though it is still traced.
        if (!moduleName.equals("")) {

            f.writeLong(moduleAddress.getAddressAsLong());
            f.writeLong(moduleSize);
            // The name length is rounded up to a multiple of 8: a 13-character name takes 16 bytes
            // with 3 blanks of padding, and an 8-character name needs none.
            int len = 8 * ((moduleName.length() - 1) / 8 + 1);

            f.writeLong(moduleName.length());
            f.writeBytes(moduleName);
            // Pad with blanks
            int pad = len - moduleName.length();

            if (pad > 0) {
                f.writeBytes("        ".substring(0, pad));
            }
        }
    }

}
