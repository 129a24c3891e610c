package com.ibm.jvm.dump.sdff;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a small flat SDFF dump of a 32-bit little-endian Linux process: HEAD, RAS, PRTH (one
 * address space, process PID with signal 11 and a command line, two threads with an empty Java
 * stack (thread 1: one frame of JvmImage.METHOD), a one-frame native stack and registers),
 * MMAP (two ranges) and MEM. Range 1 holds TEXT at TEXT_AT and a pointer to TEXT_AT at PTR_AT.
 * With a JVM, the RAS block names the typedefs of JvmImage, a third range holds its memory and
 * thread 1's execenv (eyecatcher XMEE 8 bytes before EE1) points at its Jvm.
 */
public class SdffWriter {
    public static final long RANGE1 = 0x10000, RANGE2 = 0x20000;
    public static final long TEXT_AT = 0x10020, PTR_AT = 0x10040, INT_AT = 0x20010;
    public static final String TEXT = "HELLO SDFF DUMP";
    public static final int INT_VALUE = 0x12345678;
    public static final long PID = 4242, TID1 = 0x1a1, TID2 = 0x1a2, EE1 = 0x10080;

    public static File write(File dir) throws IOException {
        return write(dir, false);
    }

    public static File write(File dir, boolean jvm) throws IOException {
        return write(dir, jvm, PID);
    }

    /** The same dump with one such process for each of pids. */
    public static File write(File dir, boolean jvm, long... pids) throws IOException {
        ByteBuffer core = ByteBuffer.allocate(0x180 + (jvm ? (int) JvmImage.SIZE : 0)).order(ByteOrder.LITTLE_ENDIAN);
        if (jvm) {
            core.put((int) (EE1 - RANGE1) - 8, "XMEE".getBytes("ASCII"));
            core.putInt((int) (EE1 - RANGE1), (int) JvmImage.JVM);
            core.putInt((int) (EE1 - RANGE1) + 36, 1 << 16);      // lk_thread_local thread ident 1
            core.putInt((int) (EE1 - RANGE1) + 44, (int) JvmImage.LK + 0x80);   // its java/lang/Thread
            core.position(0x180);
            core.put(JvmImage.memory());
        }
        core.position((int) (TEXT_AT - RANGE1));
        core.put(TEXT.getBytes("ASCII"));
        core.putInt((int) (PTR_AT - RANGE1), (int) TEXT_AT);
        core.putInt(0x100 + (int) (INT_AT - RANGE2), INT_VALUE);
        File coreFile = new File(dir, "memory.bin");
        RandomAccessFile raw = new RandomAccessFile(coreFile, "rw");
        raw.write(core.array());

        File dump = new File(dir, "test.sdff");
        Sdff out = new Sdff(dump.getPath());
        SDFFDump.system = 3;
        SDFFDump.architecture = 9;   // 32 bit, little endian
        SDFFDump.subsystem = 9;
        SDFFDump.processor = 1;
        new SDFFDump().printSdff(out);
        if (jvm) {
            new SDFFRas(0, JvmImage.JVM, JvmImage.TYPEDEFS, JvmImage.typedefsLength).printSdff(out);
        } else {
            new SDFFRas(0, 0, 0, 0).printSdff(out);
        }

        long prth = out.getFilePointer();
        new SdffStd(SdffConstants.SEGMENT_Sdffprth, SdffConstants.VERSION1_0_0).printSdff(out);
        out.writeLong(1);
        long as = out.getFilePointer();
        out.writeLong(0);
        out.writeBytes("ADDRSPC ");
        out.writeLong(1);            // id
        out.writeLong(pids.length);  // processes
        for (long pid : pids) {
            long proc = out.getFilePointer();
            out.writeLong(0);
            out.writeBytes("PROCESS ");
            out.writeLong(pid);
            out.writeLong(2);            // threads
            out.writeLong(-1);           // no environment
            out.writeLong(11);
            out.writeBytes("SIGSEGV ");
            byte[] cmd = new byte[256];
            byte[] cmdLine = "java -cp app Main".getBytes("ASCII");
            System.arraycopy(cmdLine, 0, cmd, 0, cmdLine.length);
            out.write(cmd);
            out.writeLong(0);
            thread(out, TID1, EE1, 0x8048123L, 0xbffff000L);
            thread(out, TID2, 0, 0x8048456L, 0xbfffe000L);
            out.writeLong(-1);
            out.printLength(proc);
        }
        out.writeLong(-1);
        out.printLength(as);
        out.printLength(prth);

        DvFileReader reader = new DvFileReader(raw, new LittleEnd(), new WordLength(32));
        SDFFMemoryMap map = new SDFFMemoryMap();
        map.segments.add(new Segment("", RANGE1, 0x100, 2, reader, 0));
        map.segments.add(new Segment("", RANGE2, 0x80, 2, reader, 0x100));
        if (jvm) {
            map.segments.add(new Segment("", JvmImage.BASE, JvmImage.SIZE, 2, reader, 0x180));
        }
        map.printSdff(out);
        map.printMemory(out, reader);
        out.close();
        raw.close();
        return dump;
    }

    private static void thread(Sdff out, long tid, long ee, long pc, long sp) throws IOException {
        long start = out.getFilePointer();
        out.writeLong(0);
        out.writeBytes("THREAD  ");
        out.writeLong(tid);
        out.writeInt(-1);
        out.writeInt(-1);
        out.writeLong(sp);
        out.writeLong(pc);
        out.writeLong(ee);
        DvJavaFrame[] javaFrames = new DvJavaFrame[0];
        if (ee != 0) {
            javaFrames = new DvJavaFrame[] {new DvJavaFrame()};
            javaFrames[0].setMb(JvmImage.MB);
            javaFrames[0].setSp(JvmImage.STACK);
            javaFrames[0].setFrameType(1);
            javaFrames[0].setName(JvmImage.METHOD.getBytes("ASCII"));
        }
        new SDFFJavaStack(javaFrames).printSdff(out);
        DvNativeFrame frame = new DvNativeFrame();
        frame.setPc(pc);
        frame.setSp(sp);
        frame.setName("main".getBytes("ASCII"));
        new SDFFNativeStack(new DvNativeFrame[] {frame}).printSdff(out);
        long reg = out.getFilePointer();
        out.writeLong(0);
        out.writeBytes("REGISTER");
        out.writeLong(2);            // count
        out.writeLong(4);            // size
        out.writeBytes("eip     ");
        out.writeLong(pc);
        out.writeBytes("esp     ");
        out.writeLong(sp);
        out.writeLong(-1);
        out.printLength(reg);
        out.writeLong(-1);           // no metadata
        out.printLength(start);
    }
}
