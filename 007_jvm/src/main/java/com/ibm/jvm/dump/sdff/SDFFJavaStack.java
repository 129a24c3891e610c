/*
 * Converts between DvJavaFrame arrays and the Java stack subsection bytes, with loadFromFile and
 * printSdff sharing one layout and getLength sizing it. printSdff writes zero as the length, then
 * hands the section start to printLength after the trailing -1.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvJavaStack;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A JSTACKTR subsection: length, eyecatcher, frame count, then per frame mb, pc, sp, args, vars,
 * frame type and name length as longs followed by the name, and last the metadata length (-1).
 */
public class SDFFJavaStack extends DvJavaStack {

    public SDFFJavaStack() {
        super();
    }

    public SDFFJavaStack(DvJavaFrame[] frames) {
        super(frames);
    }

    /**
     * The number of bytes printSdff writes.
     */
    public long getLength() {
        // 32 covers the length, eyecatcher, frame count and trailing -1, eight bytes each. Each
        // frame adds seven longs (56) plus its unpadded name, so names of 4 and 10 bytes give 32 +
        // 60 + 66 = 158.
        long length = 32;
        for (int i = 0; i < getNumFrames(); i++) {
            byte[] name = getFrame(i).getName();
            length += 56 + (name == null ? 0 : name.length);
        }
        return length;
    }

    public static SDFFJavaStack loadFromFile(long offset, RandomAccessFile raf) {
        SDFFJavaStack result = new SDFFJavaStack();
        try {
            // Starts at the frame count, past the length and an eyecatcher that is not checked.
            raf.seek(offset + 16);
            // A negative count throws NegativeArraySizeException, which the IOException catch does
            // not take.
            DvJavaFrame[] frames = new DvJavaFrame[(int) raf.readLong()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new DvJavaFrame();
                frames[i].setMb(raf.readLong());
                frames[i].setPc(raf.readLong());
                frames[i].setSp(raf.readLong());
                frames[i].setArgs(raf.readLong());
                frames[i].setVars(raf.readLong());
                frames[i].setFrameType((int) raf.readLong());
                byte[] name = new byte[(int) raf.readLong()];
                // readFully throws EOFException if the file ends inside the name, which lands in
                // the catch below.
                raf.readFully(name);
                frames[i].setName(name);
            }
            result.setFrames(frames);
        } catch (IOException e) {
            // setFrames is skipped, so a failed read returns the stack as the no-arg constructor
            // left it.
            DvUtils.errorMsg("IOException in SDFFJavaStack: loadFromFile", 0);
        }
        return result;
    }

    public void printSdff(Sdff f) throws IOException {
        long sectionOffset = f.getFilePointer();
        f.writeLong(0);
        f.write(SdffConstants.SEGMENT_Eye_SdffJstackTr.getBytes());
        f.writeLong(getNumFrames());
        for (int i = 0; i < getNumFrames(); i++) {
            DvJavaFrame frame = getFrame(i);
            // A null name is written with length zero, as getLength assumes.
            byte[] name = frame.getName() == null ? new byte[0] : frame.getName();
            f.writeLong(frame.getMb());
            f.writeLong(frame.getPc());
            f.writeLong(frame.getSp());
            f.writeLong(frame.getArgs());
            f.writeLong(frame.getVars());
            f.writeLong(frame.getFrameType());
            f.writeLong(name.length);
            f.write(name);
        }
        f.writeLong(-1);  // No metadata
        f.printLength(sectionOffset);
    }
}
