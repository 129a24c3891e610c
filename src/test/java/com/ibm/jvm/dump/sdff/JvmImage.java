package com.ibm.jvm.dump.sdff;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small 32-bit little-endian JVM for SdffWriter: memory at BASE holding the Jvm (component
 * eyecatchers, facade data pointers), STGlobal, DG data with a trace file header and two trace
 * buffers, a native frame chain at STACK, a class chain (test/Main, java/lang/Object) with method
 * and field blocks, a middleware heap with one object of each class and its alloc bits, and lock data
 * (inflated monitors: on the test/Main object, owned by thread 1, named "main"; on the java/lang/Object
 * object, which thread 1 waits on); and the typedefs (a zip with a
 * jvmdcf entry in the JVMSYMS format) that describe them. The full JAVACORE report reads far more
 * than this holds: CI goes as far as the JVM's mode, then wants the process's environment data
 * (Java home, DLL dir, class path) from the SDFF process; DC wants the facade's dc component and a
 * JvmDataHeader; XE, XM and CL more still. Its TITLE, CI (first lines) and END sections are covered.
 */
public class JvmImage {
    public static final long BASE = 0x40000, SIZE = 0x3000;
    public static final long JVM = 0x40000, STG = 0x40100, DG = 0x40200, TRC_HDR = 0x40300,
        BUF1 = 0x40400, BUF2 = 0x40480, XE = 0x40500, MB = 0x40600, TEXT = 0x40800, STACK = 0x40700,
        TYPEDEFS = 0x41000, OBJECT_CLASS = 0x40900, MAIN_CLASS = 0x40940, METHODS = 0x40d00, FIELDS = 0x40d60,
        MT = 0x40e00, LK = 0x40f00,
        HEAP = 0x42000, ALLOCBITS = 0x42200;
    public static final String METHOD = "test/Main.main([Ljava/lang/String;)V";
    public static final String VERSION = "J2RE 1.4.2 test build";
    public static final String SIGNAL_TIME = "Thu Dec 17 07:00:00 2026";
    public static final int BUFFER_SIZE = 0x60, SIGNAL = 11;
    public static int typedefsLength;

    /** JVMSYMS records: type number, size, name, description. */
    static final String[][] TYPES = {
        {"1", "4", "int", "-1"}, {"2", "1", "char", "-2"}, {"3", "8", "long long", "-32"},
        {"4", "4", "", "*1"}, {"5", "4", "", "*2"}, {"6", "4", "", "*10"},
        {"7", "4", "Header", "s4eyecatcher:1,0,32;;"},
        {"8", "12", "Component", "s12header:7,0,32;dataP:4,32,32;class_mirrors:4,64,32;;"},
        {"9", "84", "Facade", "s84lk:8,0,96;dg:8,96,96;st:8,192,96;xm:8,288,96;xe:8,384,96;"
            + "cl:8,480,96;ci:8,576,96;;"},
        {"10", "96", "Jvm", "s96header:7,0,32;facade:9,32,672;fullVersion:5,704,32;mode:1,736,32;;"},
        {"11", "48", "execenv", "s48jvmP:6,0,32;alloc_cache:27,32,128;TH_alloc_cache:27,160,128;lk_thread_local:30,288,32;sys_thr:4,320,32;thread:4,352,32;;"},
        {"12", "44", "STGlobal", "s40loadedClasses:4,0,32;loadedSystemClasses:4,32,32;"
            + "loadedACSClasses:4,64,32;allocbits:4,96,32;MH_heapbase:4,128,32;MH_heaplimit:4,160,32;"
            + "curHeapMin:4,192,32;curHeapMax:4,224,32;TH_heapbase:4,256,32;TH_heaplimit:4,288,32;st_jab:4,320,32;;"},
        {"13", "28", "DgData", "s28signalNumber:1,0,32;signalTime:5,32,32;traceHeader:4,64,32;"
            + "traceGlobal:4,96,32;printBufferSize:1,128,32;printBufferP:4,160,32;printBuffer:4,192,32;;"},
        {"14", "8", "TraceHeaderHead", "s8eyecatcher:1,0,32;length:1,32,32;;"},
        {"15", "20", "TraceFileHeader", "s20header:14,0,64;version:1,64,32;bufferSize:1,96,32;endian:1,128,32;;"},
        {"16", "24", "UtTraceRecord", "s24sequence:3,0,64;threadId:3,64,64;unused:1,128,32;count:1,160,32;;"},
        {"17", "32", "DgTraceBuffer", "s32globalNext:4,0,32;pad:1,32,32;record:16,64,192;;"},
        {"18", "2", "short", "-3"},
        {"19", "52", "Classjava_lang_Class", "s52name:5,0,32;super_name:5,32,32;superclass:4,64,32;"
            + "methods:4,96,32;fields:4,128,32;methods_count:18,160,16;fields_count:18,176,16;"
            + "instance_size:18,192,16;static_variable_count:18,208,16;major_version:18,224,16;"
            + "minor_version:18,240,16;shared_class_id:1,256,32;mirrored_data:43,288,128;;"},
        {"20", "60", "Hjava_lang_Class", "s60methods:33,0,32;locknflags:1,32,32;obj:19,64,416;;"},
        {"21", "56", "MirroredClassData", "s56memory_table:4,288,32;static_variable_values:4,320,32;loader:4,352,32;init_thread:4,384,32;self:4,416,32;;"},
        {"22", "16", "MemberBlock", "s16clazz:4,0,32;signature:5,32,32;name:5,64,32;access:1,96,32;;"},
        {"46", "8", "monitor_waiter", "s8next:4,0,32;waiting_thread:4,32,32;;"},
        {"47", "4", "Classjava_lang_Thread", "s4name:4,0,32;;"},
        {"48", "12", "Hjava_lang_Thread", "s12methods:33,0,32;locknflags:1,32,32;obj:47,64,32;;"},
        {"45", "20", "fieldblock", "s20member:22,0,128;value:1,128,32;;"},
        {"23", "24", "methodblock", "s24member:22,0,128;args_size:18,128,16;nlocals:18,144,16;code:4,160,32;;"},
        {"24", "16", "TlhCache", "s16cache_block:4,0,32;cache_size:1,32,32;cache_orig_size:1,64,32;cache_busy:1,96,32;;"},
        {"25", "16", "AllocC", "s16tc:24,0,128;;"},
        {"26", "4", "Flc", "s4thread_ident:1,0,32;;"},
        {"27", "16", "AllocCache", "s16c:25,0,128;;"},
        {"28", "4", "LkLocal", "s4flc:26,0,32;;"},
        {"29", "8", "StorageJab", "s8system_heap_this_extent:4,0,32;system_heap_next:4,32,32;;"},
        {"30", "4", "LkThreadLocal", "s4lk:28,0,32;;"},
        {"31", "12", "heap_extent_info", "s12base:4,0,32;limit:4,32,32;prev:4,64,32;;"},
        {"32", "12", "Hjava_lang_Object", "s12methods:33,0,32;locknflags:1,32,32;obj:4,64,32;;"},
        {"33", "4", "", "*34"},
        {"34", "4", "methodtable", "s4classdescriptor:35,0,32;;"},
        {"35", "4", "", "*20"},
        {"36", "8", "_lkgldata", "s8micb:4,0,32;reg:4,32,32;;"},
        {"37", "12", "monitor_index_cb_t", "s12table:4,0,32;count:1,32,32;size:1,64,32;;"},
        {"38", "8", "infl_mon", "s8_sysmon:4,0,32;object:4,32,32;;"},
        {"39", "4", "MwaitQueue", "s4head:4,0,32;;"},
        {"40", "12", "sys_mon", "s12monitor_owner:4,0,32;mwait_queue:39,32,32;entry_count:1,64,32;;"},
        {"41", "12", "reg_mon", "s12next:4,0,32;mid:4,32,32;name:5,64,32;;"},
        {"42", "4", "sys_thread", "s4mon_enter:4,0,32;;"},
        {"43", "16", "MirrorPart", "s16memory_table:4,0,32;static_variable_values:4,32,32;loader:4,64,32;init_thread:4,96,32;;"},
        {"44", "4", "XeData", "s4dummy:1,0,32;;"},
    };

    /** The memory BASE..BASE+SIZE. */
    public static byte[] memory() throws IOException {
        ByteBuffer m = ByteBuffer.allocate((int) SIZE).order(ByteOrder.LITTLE_ENDIAN);
        String[] eyecatchers = {"MAIN", "LOCK", "DIAG", "STOR", "XMGT", "XENG", "CLAS", "CORE"};
        for (int i = 0; i < eyecatchers.length; i++) str(m, JVM + (i == 0 ? 0 : 4 + 12 * (i - 1)), eyecatchers[i]);
        put(m, JVM + 4 + 4, (int) LK);            // facade.lk.dataP
        put(m, JVM + 4 + 12 + 4, (int) DG);       // facade.dg.dataP
        put(m, JVM + 4 + 24 + 4, (int) STG);      // facade.st.dataP
        put(m, JVM + 4 + 48 + 4, (int) XE);       // facade.xe.dataP
        put(m, JVM + 88, (int) TEXT);             // fullVersion
        put(m, JVM + 4 + 60 + 8, (int) MT + 0x30); // facade.cl.class_mirrors, whose slot 1 holds test/Main
        put(m, MT + 0x34, (int) MAIN_CLASS - 8);
        // heaps: the middleware heap holds a test/Main (0x18 bytes), a java/lang/Object and a free chunk
        put(m, STG, 0, 0, 0, (int) ALLOCBITS, (int) HEAP, (int) HEAP + 0x44, (int) HEAP + 4, (int) HEAP + 0x44, 0, 0, (int) MT + 0x10);
        put(m, MT, (int) MAIN_CLASS - 8, (int) OBJECT_CLASS - 8);
        put(m, MT + 0x10, (int) MT + 0x20, (int) HEAP + 0x80);     // StorageJab -> an empty system extent
        put(m, MT + 0x20, (int) HEAP + 0x80, (int) HEAP + 0x80, 0);
        // (objects follow their length word at 8-byte boundaries, so the heap starts 4 bytes in)
        // (locknflags: bit 31 set, bits 8-30 the index of the object's inflated monitor in the table)
        // (the count field of test/Main: its offset, 8, from the object's data, which starts at its obj field)
        put(m, HEAP + 4, 0x18, (int) MT, 0x80000100, 0, 0, 42, 0x10, (int) MT + 4, 0x80000200, 0, 0x18);
        put(m, ALLOCBITS, 0x09);
        // locks: the monitor table's slot 1 holds an inflated monitor of the test/Main object,
        // owned by the system thread of thread 1 (the sys_thr field of its execenv)
        put(m, LK, (int) LK + 0x10, (int) LK + 8, 0, 0, (int) LK + 0x20, 3, 0, 0, 0, (int) LK + 0x30, (int) LK + 0x50, 0,
            (int) LK + 0x40, (int) HEAP + 8, 0, 0, (int) SdffWriter.EE1 + 40, 0, 1);
        // slot 2: a monitor of the java/lang/Object object that thread 1 waits on (a monitor_waiter)
        put(m, LK + 0x50, (int) LK + 0x58, (int) HEAP + 0x20, 0, (int) LK + 0x68, 0);
        put(m, LK + 0x68, 0, (int) SdffWriter.EE1 + 40);
        // thread 1's java/lang/Thread (execenv.thread) and its name, a char array
        put(m, LK + 0x80, (int) MT, 0, (int) LK + 0x90);
        put(m, LK + 0x90, 4, 0, 'm' | 'a' << 16, 'i' | 'n' << 16);
        put(m, DG, SIGNAL, (int) TEXT + 0x40, (int) TRC_HDR, (int) BUF1, 0x400, (int) TEXT + 0x300, (int) TEXT + 0x100);
        put(m, TRC_HDR, 0x48545455, 20, 1, BUFFER_SIZE, 0x12345678);
        // buffers: next, pad, record {sequence, thread, unused, count, entries {time, tracepoint, data}}
        put(m, BUF1, (int) BUF2, 0, 2, 0, 0x1a1, 0, 0, 2, 0x100, 0, 0x0100, 7, 0x200, 0, 0x0101, 9);
        put(m, BUF2, 0, 0, 1, 0, 0x1a2, 0, 0, 1, 0x080, 0, 0x0100, 3);
        // native frames from STACK: {saved frame pointer, return address}, ending at a null one
        put(m, STACK, (int) STACK + 0x10, 0x8048500);
        put(m, STACK + 0x10, 0, 0x8048600);
        // the loadedClasses chain (memory_table): test/Main, then java/lang/Object
        // (a class handle is an object header of 8 bytes, then the class at MAIN_CLASS / OBJECT_CLASS;
        // test/Main is shared class 1, its own mirror, whose self leads back to its handle)
        put(m, STG, (int) MAIN_CLASS - 8);
        put(m, OBJECT_CLASS, 0x40c00, 0, 0, 0, 0, 0, 8, 45 | 3 << 16, 0, 0, 0, 0);
        put(m, MAIN_CLASS, 0x40c20, 0x40c00, (int) OBJECT_CLASS, (int) METHODS, (int) FIELDS, 2 | 1 << 16, 12, 46,
            1, (int) OBJECT_CLASS - 8, 0, 0, 0, (int) MAIN_CLASS - 8);
        put(m, METHODS, (int) MAIN_CLASS - 8, 0x40c50, 0x40c40, 9, 1 | 2 << 16, 0);
        put(m, METHODS + 24, (int) MAIN_CLASS - 8, 0x40c80, 0x40c70, 1, 1 | 1 << 16, 0);
        put(m, FIELDS, (int) MAIN_CLASS - 8, 0x40ca0, 0x40c90, 2, 8);    // private int count at offset 8
        String[] names = {"java/lang/Object", "test/Main", "main", "([Ljava/lang/String;)V", "<init>", "()V", "count", "I"};
        int[] at = {0x40c00, 0x40c20, 0x40c40, 0x40c50, 0x40c70, 0x40c80, 0x40c90, 0x40ca0};
        for (int i = 0; i < names.length; i++) str(m, at[i], names[i]);
        str(m, TEXT, VERSION);
        str(m, TEXT + 0x40, SIGNAL_TIME);
        byte[] zip = typedefs();
        typedefsLength = zip.length;
        m.position((int) (TYPEDEFS - BASE));
        m.put(zip);
        return m.array();
    }

    static void put(ByteBuffer m, long addr, int... words) {
        for (int i = 0; i < words.length; i++) m.putInt((int) (addr - BASE) + 4 * i, words[i]);
    }

    static void str(ByteBuffer m, long addr, String s) {
        m.position((int) (addr - BASE));
        m.put(s.getBytes());
    }

    static byte[] typedefs() throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        strings.write(0);
        ByteArrayOutputStream syms = new ByteArrayOutputStream();
        DataOutputStream recs = new DataOutputStream(syms);
        for (String[] s : TYPES) {
            int name = s[2].isEmpty() ? 0 : strings.size();
            if (name != 0) { strings.write(s[2].getBytes()); strings.write(0); }
            int desc = strings.size();
            strings.write(s[3].getBytes());
            strings.write(0);
            recs.writeInt(Integer.parseInt(s[0]));
            recs.writeInt(0);
            recs.writeInt(Integer.parseInt(s[1]));
            recs.writeInt(name);
            recs.writeInt(desc);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write("JVMSYMS\0".getBytes());
        out.writeInt(1);
        out.writeInt(0);                      // ascii
        out.writeInt(TYPES.length);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(36 + syms.size());
        out.writeInt(strings.size());
        out.write(syms.toByteArray());
        out.write(strings.toByteArray());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("jvmdcf.test"));
            z.write(file.toByteArray());
        }
        return zip.toByteArray();
    }
}
