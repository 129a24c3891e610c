package com.ibm.jvm.dump.sdff;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The RAS section: the standard header, then hpiRas, jvmRas, typedefs and typedefsLen as longs at
 * +32, +40, +48 and +56, then the metadata length (-1, none).
 */
public class SDFFRas extends DvRas {

    public SDFFRas() {
        super();
    }

    public SDFFRas(long hpi, long jvm, long td, long tdLen) {
        super(hpi, jvm, td, tdLen);
    }

    /**
     * Returns null when the section cannot be read.
     */
    public static SDFFRas loadFromFile(long offset, long length, RandomAccessFile raf) {
        try {
            raf.seek(offset + SdffStd.getSize());
            return new SDFFRas(raf.readLong(), raf.readLong(), raf.readLong(), raf.readLong());
        } catch (IOException e) {
            DvUtils.errorMsg("IOException in SDFFRas: loadFromFile", 0);
            return null;
        }
    }

    public void printSdff(Sdff f) throws IOException {
        long sectionOffset = f.getFilePointer();
        new SdffStd(SdffConstants.SEGMENT_SdffRas, SdffConstants.VERSION1_0_0).printSdff(f);
        f.writeLong(hpiRas);
        f.writeLong(jvmRas);
        f.writeLong(typedefs);
        f.writeLong(typedefsLen);
        f.writeLong(-1);  // No metadata
        f.printLength(sectionOffset);
    }
}
