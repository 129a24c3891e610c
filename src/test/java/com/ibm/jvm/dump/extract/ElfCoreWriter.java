package com.ibm.jvm.dump.extract;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a 32-bit little-endian i386 ELF core of a JVM process: status and process info notes,
 * a data segment with the HPI RAS block, the thread queue and a frame-pointer chain, another with
 * the JVM RAS block and its strings, and a text segment that the link map names. exe() writes the
 * executable whose dynamic section leads there.
 */
class ElfCoreWriter {
  static final int PID = 4242, TID = 0x4321, SIGNAL = 11;
  static final long SEG_A = 0x08000000L, SEG_B = 0x09000000L, TEXT = 0x40000000L;
  static final int SEG_SIZE = 0x1000, TEXT_SIZE = 0x2000;
  // registers of the thread
  static final int EBX = 0x11, ECX = 0x22, EDX = 0x33, ESI = 0x44, EDI = 0x55, EAX = 0x66;
  static final long EIP = 0x40000123L, ESP = SEG_A + 0x600, EBP = SEG_A + 0x610;
  static final long BP2 = SEG_A + 0x640, RET1 = 0x40000456L, RET2 = 0x40000789L;
  // HPI block, thread queue and thread
  static final long HPIRAS = SEG_A + 0x100, QUEUE = SEG_A + 0x200, THREAD = SEG_A + 0x300;
  static final int NEXT_OFF = 0x10, EE_OFF = 0x40, TID_OFF = 0x08, PID_OFF = 0x04;
  // JVM block at the start of the second 2 KB chunk of segment B
  static final long JVMRAS = SEG_B + 0x800, STRINGS = SEG_B + 0x100, TYPEDEFS = SEG_B + 0x400;
  static final long DYNAMIC = SEG_B + 0x600, R_DEBUG = SEG_B + 0x680, LINK_MAP = SEG_B + 0x6c0;
  static final String TYPEDEF_TEXT = "struct execenv { int pid; };";
  static final String COMMAND_LINE = "java -cp /app Hello";
  static final String LIBRARY = "/opt/jvm/lib/libjvm.so";
  static final String[] JVM_STRINGS = {"/app/classes.jar", "/opt/jvm/lib", "/opt/jvm/bin",
      "/opt/jvm", "/opt/jvm/lib/ext", COMMAND_LINE};

  static final int EHDR = 52, PHDR = 32;

  static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  static void header(ByteBuffer b, int type, int phnum) {
    b.put(new byte[] {0x7f, 'E', 'L', 'F', 1, 1, 1});
    b.position(16);
    b.putShort((short)type).putShort((short)3).putInt(1).putInt(0).putInt(EHDR).putInt(0)
        .putInt(0).putShort((short)EHDR).putShort((short)PHDR).putShort((short)phnum)
        .putShort((short)0).putShort((short)0).putShort((short)0);
  }

  static void phdr(ByteBuffer b, int type, long offset, long vaddr, long filesz, long memsz) {
    b.putInt(type).putInt((int)offset).putInt((int)vaddr).putInt(0).putInt((int)filesz)
        .putInt((int)memsz).putInt(6).putInt(0x1000);
  }

  static void note(ByteBuffer b, int type, ByteBuffer desc) {
    b.putInt(5).putInt(desc.capacity()).putInt(type).put("CORE\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
    b.put(desc.array());
  }

  static void cstring(ByteBuffer b, int at, String s) {
    b.position(at);
    b.put(s.getBytes(StandardCharsets.US_ASCII)).put((byte)0);
  }

  static byte[] core() {
    return core(0);
  }

  /** With odd > 0, the notes begin with a file note of odd bytes, padded to 4 as ELF asks. */
  static byte[] core(int odd) {
    return core(0x46494c45, odd);
  }

  /** With odd > 0, the notes begin with a zeroed note of the type and odd bytes, padded to 4. */
  static byte[] core(int type, int odd) {
    ByteBuffer status = buffer(144);
    status.putInt(SIGNAL).putInt(0).putInt(0).putShort((short)SIGNAL).putShort((short)0)
        .putInt(0).putInt(0).putInt(PID).putInt(1).putInt(PID).putInt(PID);
    status.position(72);
    status.putInt(EBX).putInt(ECX).putInt(EDX).putInt(ESI).putInt(EDI).putInt((int)EBP).putInt(EAX)
        .putInt(0x7b).putInt(0x7b).putInt(0).putInt(0x33).putInt(-1).putInt((int)EIP).putInt(0x73)
        .putInt(0x246).putInt((int)ESP).putInt(0x7b).putInt(0);
    ByteBuffer info = buffer(124);
    info.put((byte)0).put((byte)'R').put((byte)0).put((byte)0).putInt(0).putShort((short)500)
        .putShort((short)500).putInt(PID).putInt(1).putInt(PID).putInt(PID);
    cstring(info, 28, "java");
    cstring(info, 44, COMMAND_LINE);

    int phnum = 4;
    int notes = EHDR + phnum * PHDR;
    int notesSize = 2 * (12 + 8) + 144 + 124 + (odd > 0 ? 12 + 8 + ((odd + 3) & ~3) : 0);
    ByteBuffer b = buffer(0x1000 + 2 * SEG_SIZE);
    header(b, 4, phnum);
    phdr(b, 4, notes, 0, notesSize, 0);
    phdr(b, 1, 0x1000, SEG_A, SEG_SIZE, SEG_SIZE);
    phdr(b, 1, 0x1000 + SEG_SIZE, SEG_B, SEG_SIZE, SEG_SIZE);
    phdr(b, 1, 0, TEXT, 0, TEXT_SIZE);
    if (odd > 0) {
      note(b, type, buffer(odd));
      b.position(b.position() + (-odd & 3));
    }
    note(b, 1, status);
    note(b, 3, info);

    // segment A: HPI RAS block, the queue, one thread, the frame chain
    int a = 0x1000;
    b.position(a + (int)(HPIRAS - SEG_A));
    b.put("HPIRAS\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(0xaa55aa55);
    b.position(a + (int)(HPIRAS - SEG_A) + 24);
    b.putInt((int)QUEUE).putInt(NEXT_OFF).putInt(EE_OFF).putInt(PID_OFF).putInt(TID_OFF).putInt(0);
    b.putInt(a + (int)(QUEUE - SEG_A), (int)THREAD);
    b.putInt(a + (int)(THREAD - SEG_A) + PID_OFF, PID);
    b.putInt(a + (int)(THREAD - SEG_A) + TID_OFF, TID);
    b.putInt(a + (int)(THREAD - SEG_A) + NEXT_OFF, 0);
    b.putInt(a + (int)(EBP - SEG_A), (int)BP2);
    b.putInt(a + (int)(EBP - SEG_A) + 4, (int)RET1);
    b.putInt(a + (int)(BP2 - SEG_A), 0);
    b.putInt(a + (int)(BP2 - SEG_A) + 4, (int)RET2);

    // segment B: strings, typedefs, dynamic section and link map, JVM RAS block
    int s = 0x1000 + SEG_SIZE;
    int at = s + 0x200;
    for (int i = 0; i < JVM_STRINGS.length; i++) {
      b.putInt(s + (int)(STRINGS - SEG_B) + 4 * i, (int)(SEG_B + at - s));
      cstring(b, at, JVM_STRINGS[i]);
      at = b.position();
    }
    cstring(b, s + (int)(TYPEDEFS - SEG_B), TYPEDEF_TEXT);
    b.position(s + (int)(DYNAMIC - SEG_B));
    b.putInt(1).putInt(0x100).putInt(21).putInt((int)R_DEBUG).putInt(0).putInt(0);
    b.position(s + (int)(R_DEBUG - SEG_B));
    b.putInt(1).putInt((int)LINK_MAP);
    b.position(s + (int)(LINK_MAP - SEG_B));
    b.putInt((int)TEXT).putInt((int)(LINK_MAP + 0x20)).putInt(0).putInt(0);
    cstring(b, s + (int)(LINK_MAP - SEG_B) + 0x20, LIBRARY);
    b.position(s + (int)(JVMRAS - SEG_B));
    b.put("JVMRAS\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(0xaa55aa55);
    b.position(s + (int)(JVMRAS - SEG_B) + 24);
    b.putInt((int)TYPEDEFS).putInt(TYPEDEF_TEXT.length()).putInt((int)STRINGS);
    return b.array();
  }

  /** The executable: one dynamic program header at the core's dynamic section. */
  static byte[] exe() {
    ByteBuffer b = buffer(EHDR + PHDR);
    header(b, 2, 1);
    phdr(b, 2, 0, DYNAMIC, 0, 0x30);
    return b.array();
  }

  static void write(String name, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(name)) {
      out.write(data);
    }
  }
}
