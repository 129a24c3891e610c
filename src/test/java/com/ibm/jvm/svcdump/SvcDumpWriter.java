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
     * Typedefs in the JVMSYMS form: each struct given as {name, size, field, byte offset, field,
     * byte offset, ...}, with 4-byte fields. Padded to the 30000 bytes below which the reader would
     * want its own product file instead.
     */
    public static byte[] typedefs(Object[]... structs) throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        strings.write(0);
        ByteBuffer recs = ByteBuffer.allocate(20 * structs.length);
        for (int i = 0; i < structs.length; i++) {
            Object[] st = structs[i];
            StringBuilder stab = new StringBuilder("s" + st[1]);
            for (int f = 2; f < st.length; f += 2) stab.append(st[f]).append(":1,").append(8 * (Integer) st[f + 1]).append(",32;");
            int name = strings.size();
            strings.write(((String) st[0] + "\0").getBytes("ISO-8859-1"));
            int desc = strings.size();
            strings.write((stab + ";\0").getBytes("ISO-8859-1"));
            recs.putInt(100 + i).putInt(0).putInt((Integer) st[1]).putInt(name).putInt(desc);
        }
        ByteBuffer file = ByteBuffer.allocate(Math.max(30000, 36 + recs.capacity() + strings.size()));
        file.put("JVMSYMS\0".getBytes("ISO-8859-1")).putInt(0).putInt(0).putInt(structs.length).putInt(0).putInt(0);
        file.putInt(36 + recs.capacity()).putInt(strings.size());
        file.put(recs.array()).put(strings.toByteArray());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.setLevel(0);
            zos.putNextEntry(new ZipEntry("jvmdcf.test"));
            zos.write(file.array());
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    /**
     * A function's entry point: the LE marker word 0x00C3C5C5 at +4, at +12 and +16 the offsets
     * of its name and its program's name (halfword length, EBCDIC).
     */
    public void putFunction(int asid, int ep, String name, String program) {
        putInt(asid, ep + 4, 0x00c3c5c5);
        putInt(asid, ep + 12, 0x40);
        putEbcdicWithLength(asid, ep + 0x40, name);
        putInt(asid, ep + 16, 0x80);
        putEbcdicWithLength(asid, ep + 0x80, program);
    }

    /** An upstack LE frame: back chain at +4, R14 at +12, R15 (entry point) at +16. */
    public void putDsa(int asid, int dsa, int previous, int entryPoint, int returnAddress) {
        putInt(asid, dsa + 4, previous);
        putInt(asid, dsa + 12, returnAddress);
        putInt(asid, dsa + 16, entryPoint);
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
