package com.ibm.jvm.svcdump;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes an SVC dump from the test's own values: 4160-byte records, each a 64-byte big-endian
 * header ("DR2 ", word 3 the asid, word 6 the page address) and a 4096-byte page. Record 0 holds
 * the TOD clock at 72..79 and the title (Cp1047) at 88..187. Tests set words and bytes in pages
 * of address spaces, then write the file. Other issues' tests reuse it.
 */
public class SvcDumpWriter {
    public static final Charset EBCDIC = Charset.forName("Cp1047");
    final Map<Long, byte[]> pages = new TreeMap<>(); // key: asid << 32 | page address
    String title = "";
    long millis;

    public SvcDumpWriter(String title, long millis) {
        this.title = title;
        this.millis = millis;
    }

    byte[] page(int asid, int address) {
        return pages.computeIfAbsent(((long) asid << 32) | (address & 0xfffff000L), k -> new byte[4096]);
    }

    public void putInt(int asid, int address, int value) {
        for (int i = 0; i < 4; i++) putByte(asid, address + i, value >>> (24 - 8 * i));
    }

    public void putShort(int asid, int address, int value) {
        putByte(asid, address, value >> 8);
        putByte(asid, address + 1, value);
    }

    public void putByte(int asid, int address, int value) {
        page(asid, address)[address & 0xfff] = (byte) value;
    }

    public void putBytes(int asid, int address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) putByte(asid, address + i, bytes[i]);
    }

    /** An EBCDIC string with a halfword length in front, as the reader's getStringWithLength reads. */
    public void putEbcdicWithLength(int asid, int address, String s) {
        byte[] b = s.getBytes(EBCDIC);
        putShort(asid, address, b.length);
        putBytes(asid, address + 2, b);
    }

    /** The z/Architecture TOD clock value of a time in Java milliseconds. */
    public static long tod(long millis) {
        return ((millis + 613608L * 3600 * 1000) * 1000) << 12;
    }

    /** The RAS block at address: the eyecatchers, then the typedefs address and length. */
    public void putRas(int asid, int address, int typedefs, byte[] typedefBytes) {
        putInt(asid, address, 0x4a564d52);
        putInt(asid, address + 4, 0x41530000);
        putInt(asid, address + 8, 0xaa55aa55);
        putInt(asid, address + 12, 0xaa55aa55);
        putInt(asid, address + 0x18, typedefs);
        putInt(asid, address + 0x1c, typedefBytes.length);
        putBytes(asid, typedefs, typedefBytes);
    }

    /** Typedefs as the dump carries them: a zip holding one jvmdcf entry of the given text. */
    public static byte[] typedefZip(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("jvmdcf.test"));
            zos.write(text.getBytes("ISO-8859-1"));
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    /**
     * PSA at 0 (psaaold at 0x224) to the ASCB, whose ASXB (+0x6c) holds the first and last TCB;
     * each TCB carries "TCB " at +256 and the next TCB at +116.
     */
    public void putTcbChain(int asid, int ascb, int asxb, int... tcbs) {
        putInt(asid, 0x224, ascb);
        putInt(asid, ascb + 0x6c, asxb);
        putInt(asid, asxb + 4, tcbs[0]);
        putInt(asid, asxb + 8, tcbs[tcbs.length - 1]);
        for (int i = 0; i < tcbs.length; i++) {
            putInt(asid, tcbs[i] + 256, 0xe3c3c240);
            putInt(asid, tcbs[i] + 116, i + 1 < tcbs.length ? tcbs[i + 1] : 0);
        }
    }

    /**
     * Record 0 is the dump's header record: TOD clock and title. It is filed as the top page of
     * the first address space, which holds nothing else.
     */
    public void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            ByteBuffer h = ByteBuffer.allocate(4160);
            h.putInt(0, 0xc4d9f240);
            h.putInt(12, pages.isEmpty() ? 1 : (int) (pages.keySet().iterator().next() >>> 32));
            h.putInt(24, 0x7ffff000);
            h.putLong(72, tod(millis));
            h.position(88);
            h.put(String.format("%-100s", title).getBytes(EBCDIC), 0, 100);
            out.write(h.array());
            for (Map.Entry<Long, byte[]> e : pages.entrySet()) {
                ByteBuffer b = ByteBuffer.allocate(4160);
                b.putInt(0, 0xc4d9f240);
                b.putInt(12, (int) (e.getKey() >>> 32));
                b.putInt(24, (int) (long) e.getKey());
                b.position(64);
                b.put(e.getValue());
                out.write(b.array());
            }
        }
    }
}
