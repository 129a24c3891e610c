/*
 * Reads the IA-32 register block that follows a status note's fixed fields, and keeps eip, esp and
 * ebp for stack walking. The reading constructor runs the base constructor first, which consumes
 * the status fields, and then read. read takes the registers in order, records them in the
 * thread's register set as 4-byte values and sets the thread's context. getFrameContext later
 * copies the kept eip, esp and ebp into a context it is given.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;

class ElfNoteIA32 extends ElfNote implements ElfRegister {
    /**
     * Kept after read so that getFrameContext can load them into another context later.
     */
    long eip;
    long esp;
    long ebp;

    ElfNoteIA32() {
    }

    ElfNoteIA32(DvFileReader dfr) throws IOException {
        super(dfr);
        // A scratch thread receives the registers; only its register set is kept, and the context
        // that read builds on it is dropped.
        ExThread thread = new ExThread();
        read(dfr, thread);
        register = thread.register;
    }

    public void read(DvFileReader dfr, ExThread thread) throws IOException {
        HashMap register = new HashMap();

        // Fields are read in the note's order, and each segment register is a half followed by a
        // padding half, so skipping any read shifts every later value.
        long ebx = dfr.readWord();
        long ecx = dfr.readWord();
        long edx = dfr.readWord();
        long esi = dfr.readWord();
        long edi = dfr.readWord();
        ebp = dfr.readWord();
        long eax = dfr.readWord();
        long ds = dfr.readHalf();
        long __ds = dfr.readHalf();
        long es = dfr.readHalf();
        long __es = dfr.readHalf();
        long fs = dfr.readHalf();
        long __fs = dfr.readHalf();
        long gs = dfr.readHalf();
        long __gs = dfr.readHalf();
        // orig_eax is read to keep the position and goes only to trace, not into the register map.
        long orig_eax = dfr.readWord();
        eip = dfr.readWord();
        long cs = dfr.readHalf();
        long __cs = dfr.readHalf();
        long eflags = dfr.readWord();
        esp = dfr.readWord();
        long ss = dfr.readHalf();
        long __ss = dfr.readHalf();

        // The map gets sixteen registers under names padded to eight characters; orig_eax and the
        // padding halves are left out.
        register.put("ebx     ", new Long(ebx));
        register.put("ecx     ", new Long(ecx));
        register.put("edx     ", new Long(edx));
        register.put("esi     ", new Long(esi));
        register.put("edi     ", new Long(edi));
        register.put("ebp     ", new Long(ebp));
        register.put("eax     ", new Long(eax));
        register.put("ds      ", new Long(ds));
        register.put("es      ", new Long(es));
        register.put("fs      ", new Long(fs));
        register.put("gs      ", new Long(gs));
        register.put("eip     ", new Long(eip));
        register.put("cs      ", new Long(cs));
        register.put("eflags  ", new Long(eflags));
        register.put("esp     ", new Long(esp));
        register.put("ss      ", new Long(ss));

        DvUtils.trace("ebx = " + Long.toHexString(ebx), 2, false);
        DvUtils.trace("ecx = " + Long.toHexString(ecx), 2, false);
        DvUtils.trace("edx = " + Long.toHexString(edx), 2, false);
        DvUtils.trace("esi = " + Long.toHexString(esi), 2, false);
        DvUtils.trace("edi = " + Long.toHexString(edi), 2, false);
        DvUtils.trace("ebp = " + Long.toHexString(ebp), 2, false);
        DvUtils.trace("eax = " + Long.toHexString(eax), 2, false);
        DvUtils.trace("ds = " + Long.toHexString(ds), 2, false);
        DvUtils.trace("__ds = " + Long.toHexString(__ds), 2, false);
        DvUtils.trace("es = " + Long.toHexString(es), 2, false);
        DvUtils.trace("__es = " + Long.toHexString(__es), 2, false);
        DvUtils.trace("fs = " + Long.toHexString(fs), 2, false);
        DvUtils.trace("__fs = " + Long.toHexString(__fs), 2, false);
        DvUtils.trace("gs = " + Long.toHexString(gs), 2, false);
        DvUtils.trace("__gs = " + Long.toHexString(__gs), 2, false);
        DvUtils.trace("orig_eax = " + Long.toHexString(orig_eax), 2, false);
        DvUtils.trace("eip = " + Long.toHexString(eip), 2, false);
        DvUtils.trace("cs = " + Long.toHexString(cs), 2, false);
        DvUtils.trace("__cs = " + Long.toHexString(__cs), 2, false);
        DvUtils.trace("eflags = " + Long.toHexString(eflags), 2, false);
        DvUtils.trace("esp = " + Long.toHexString(esp), 2, false);
        DvUtils.trace("ss = " + Long.toHexString(ss), 2, false);
        DvUtils.trace("__ss = " + Long.toHexString(__ss), 2, false);

        // fpvalid follows the registers and is only traced.
        long fpvalid = dfr.readWord();
        DvUtils.trace("fpvalid" + fpvalid, 2, false);
        // The size 4 records each value as a 4-byte register.
        thread.register.setSpecial(register, 4);
        // The arguments are ee, pc, lr, sp and bp: pc from eip, sp from esp and bp from ebp, with
        // ee and lr left at 0.
        thread.context = new ThreadContext(0, eip, 0, esp, ebp);
    }

    /**
     * Sets pc from eip, sp from esp and bp from ebp.
     */
    void getFrameContext(ThreadContext tc) {
        tc.setPc(eip);
        tc.setSp(esp);
        tc.setBp(ebp);
    }
}
