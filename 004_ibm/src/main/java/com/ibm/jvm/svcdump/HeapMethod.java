package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;

import java.util.Enumeration;

/**
 * Wraps one method block (mb) in a dump's address space. Zero in the cached int fields means "not
 * read yet", so a field whose real value is zero is re-read on every call.
 */
public class HeapMethod extends Base {
    Jvm         jvm;
    int         mb;
    AddressSpace space;
    HeapClass   classclass;
    String      fullname;
    String      fullnameNoSig;
    int         native_routine;
    boolean     gotAccess;
    int         access;
    int         mbByteCode;
    int         mbByteCodeLength;

    HeapMethod (HeapClass classclass, int mb) {
        jvm                     = classclass.jvm;
        this.mb                 = mb;
        this.classclass         = classclass;
        space                   = jvm.space;
    }

    /**
     * Reads the owning class pointer from the first word of the method block, so space must be set
     * before the read.
     */
    HeapMethod (Jvm jvm, int mb)
        throws Exception
    {
        space                   = jvm.space;
        int cb                  = space.readInt(mb);
        classclass              = jvm.getClass(cb);
        this.jvm                = jvm;
        this.mb                 = mb;
    }



    /**
     * Here, we provide a way for the outside world to ask us
     * for our mb
     */
    public int mb() {
        return mb;
    }




    /** Return class name plus method name plus signature */
    public String fullname()
        throws Exception
    {
        // Built from the class's toString and this method's toString, so the result is "class.name
        // signature".
        if (fullname == null) {
            fullname = classclass + "." + this;
        }
        return fullname;
    }



    /** Return class name plus method name and no signature */
    String fullnameNoSig()
        throws Exception
    {
        if (fullnameNoSig == null) {
            fullnameNoSig = classclass + "." + mbName();
        }
        return fullnameNoSig;
    }



    String mbName()
        throws Exception
    {
        // A null name pointer yields "none" instead of a read at address zero.
        int ptr = space.readInt(mb + 8);

        return ptr == 0 ? "none" : space.readString(ptr);
    }



    String mbSignature()
        throws Exception
    {
        int ptr = space.readInt(mb + 4);

        return ptr == 0 ? "none" : space.readString(ptr);
    }



    /**
     * Create a string useful for printing: the method name
     * followed by its signature.
     */
    public String toString() {
        try {
            // Any read failure becomes an Error, because toString cannot throw checked exceptions.
            return mbName() + " " + mbSignature();
        } catch (Exception ex) {
            System.err.println("problem with toString for mb " + hex(mb));
            ex.printStackTrace();
            throw new Error("error getting mbName: " + ex);
        }
    }



    /**
     * Get the method's local variable count.
     */
    public int mbLocalVariableCount()
        throws Exception
    {
        return space.readUnsignedShort( mb + CType.offsetof("methodblock", "nlocals", -1));
    }



    int native_index()
        throws Exception
    {
        return space.readUnsignedShort(mb + CType.offsetof("methodblock", "native_index", -1));
    }



    /**
     * Get the method's byte code.
     */
    int mbByteCode()
        throws Exception
    {
        // A code pointer of zero is never cached, so such methods hit the dump on every call.
        if (mbByteCode != 0) return mbByteCode;

        int code_off = CType.offsetof("methodblock", "code", 20);
        mbByteCode = space.readInt(mb + code_off);

        return mbByteCode;
    }



    /**
     * Get the method's executable code. (Synonymous to mbByteCode)
     */
    int mbCode()
        throws Exception
    {
        return mbByteCode();
    }



    /**
     * Get the method's byte code length.
     */
    int mbByteCodeLength()
        throws Exception
    {
        if (mbByteCodeLength != 0) return mbByteCodeLength;

        int code_length_off = CType.offsetof("methodblock", "code_length", -1);
        mbByteCodeLength = space.readUnsignedShort(mb + code_length_off);

        return mbByteCodeLength;
    }



    /**
     * Access flags for this method
     */
    int mbAccess()
        throws Exception
    {
        // A separate flag is needed here because an access value of zero is valid and cannot mark
        // "not read".
        if (gotAccess) {
            return access;
        }

        int member_off = CType.offsetof("methodblock", "member", 0);
        // access is an unsigned short, so it is read without sign extension
        int access_off = CType.offsetof("MemberBlock", "access", 12);

        // MemberBlock is embedded in the method block, so both offsets add to mb rather than
        // following a pointer.
        access = space.readUnsignedShort(mb + member_off + access_off);
        gotAccess = true;

        return access;
    }



    /**
     * Get compiled code pointer field.
     * NB: it might not always be present.
     */
    public int mbCompiledCode()
        throws Exception
    {
        int xe_off       = CType.offsetof("methodblock", "xe", -1);
        int jit_data_off = CType.offsetof("XeMethodData", "jit_data", -1);
        int CompiledCode_off =
            CType.offsetof("JitMethodData", "CompiledCode", -1);

        // xe and jit_data are nested structures, so their offsets are summed onto mb in a single
        // read.
        int CompiledCode = space.readInt(mb +
                                         xe_off +
                                         jit_data_off +
                                         CompiledCode_off);
        return CompiledCode;
    }



    /**
     * Get xe before_compiled counter.
     * NB: it might not always be present.
     */
    public int before_compile()
        throws Exception
    {
        int xe_off       = CType.offsetof("methodblock", "xe", -1);
        int before_compile_off =
            CType.offsetof("XeMethodData", "before_compile", -1);

        int before_compile = space.readUnsignedShort(mb +
                                         xe_off +
                                         before_compile_off);
        return before_compile;
    }



    /**
     * Is this a native method?
     */
    boolean mbIsNative()
        throws Exception
    {
        // native access flag
        if ((mbAccess() & 0x100) != 0) return true;
        return false;
    }



    /**
     * Is this a synchronized method?
     */
    boolean mbIsSynchronized()
        throws Exception
    {
        // synchronized access flag
        if ((mbAccess() & 0x20) != 0) return true;
        return false;
    }



    /**
     * Convert from program counter to line number in source.
     */
    int pc2LineNumber(int pc)
        throws Exception
    {
        // Line table pcs are offsets from the start of the bytecode, not absolute addresses.
        int pc_offset = pc - mbByteCode();

        LineNumberEntry[] ln = mbLineNumberTable();
        if (ln.length > 0) {
            // binary search thru the line number table to find starting pc
            // NB: we don't support duplicate entries.  This should be ok.
            int l=0, u=ln.length;
            if (pc_offset < ln[l].pc) {
                throw new Exception("pc_offset " + pc_offset +
                                " smaller than " + ln[l].pc +
                                " pc " + hex(pc));
            }
            // Past the last entry, the last line is returned. This also guarantees pc_offset <
            // ln[u-1].pc, so ln[m+1] below stays in bounds.
            if (pc_offset >= ln[u-1].pc) {
                return ln[u-1].line_number;
            }
            // Assumes the table is sorted by pc. For example, with pcs {0,5,12} and lines
            // {10,11,13}, pc_offset 7 gives m=1, 5 <= 7 < 12, and returns line 11.
            while (l < u) {
                int m = (l+u)>>1;
                if (pc_offset < ln[m].pc)
                    u=m;
                else if (pc_offset < ln[m+1].pc) {
                    return ln[m].line_number;
                } else
                    l=m;
            }
            throw new Error("pc_offset " + pc_offset + " not found in line number table");
        } else {
            throw new Exception("no line number table found in " + fullname());
        }
    }



    /**
     * Get the line number table for this method.
     */
    LineNumberEntry[] mbLineNumberTable()
        throws Exception
    {
        int lnt_off          = CType.offsetof("methodblock", "line_number_table", 44);

        int table            = space.readInt(mb + lnt_off);

        int lntl_off         = CType.offsetof("methodblock","line_number_table_length", 52);


        int length           = space.readInt(mb + lntl_off);

        // A zero length gives an empty array, which pc2LineNumber reports as a missing table.
        LineNumberEntry[] entries = new LineNumberEntry[length];

        CType t = CType.find("LineNumberEntry");
        Assert(t == null || t.getSize() == 4);

        // Each entry is 4 bytes: pc, then line, both unsigned shorts. Entry 3 has its pc at
        // table+12 and its line at table+14.
        for (int i=0; i<length; i++) {
            int pc              = space.readUnsignedShort(table + (i<<2));
            int line_number     = space.readUnsignedShort(table + (i<<2) + 2);
            entries[i] = new LineNumberEntry(pc, line_number);
        }

        return entries;
    }



    /**
     * An internal class for holding line number table entries:
     */
    class LineNumberEntry {
        LineNumberEntry(int pc, int line_number) {
                this.pc                 = pc;
                this.line_number = line_number;
        }
        int pc;
        int line_number;
    }



    /** Returns true if pc exists in this java method */
    boolean mbIsInJavaMethod(int pc)
        throws Exception
    {
        // The range is half-open: [code, code+length).
        if (pc >= mbCode() && pc < mbByteCodeLength() + mbCode()) {
            return true;
        }
        return false;
    }


    /** Returns true if pc is the JNI routine of this native method */
    boolean mbIsInNativeMethod(int pc)
        throws Exception
    {
        if (mbIsNative()) {
            if (mbJNIRoutine() == pc) return true;
        }
        return false;
    }



    int mbJNIRoutine()
        throws Exception
    {
        // Zero means not resolved yet, as with mbByteCode.
        if (native_routine != 0)  return native_routine;

        int method_table  = classclass.cbNativeMethodTable();
        // Native method table entries are 8 bytes apiece, so native_index 3 is at method_table+24.
        int method_block  = method_table + native_index() * 8;

        native_routine = space.readInt(method_block +
                CType.offsetof("NativeMethodBlock","native_routine", -1));

        return native_routine;
    }



    /**
     * This method is likely to take horribly long. In each class,
     * we go thru all the methods searching for one connected with
     * the pc.
     */
    public static HeapMethod clProgramCounter2Method(Jvm jvm, int pc)
        throws Exception
    {
        // The first method whose range or JNI routine matches wins. Only when no class matches is
        // committed code searched.
        for(Enumeration e = jvm.getClasses(); e.hasMoreElements();) {
            HeapClass       cl      = (HeapClass) e.nextElement();

            HeapMethod[]    methods = cl.getMethods();
            for(int i=0; i<methods.length; i++) {
                HeapMethod mb = methods[i];
                if (mb.mbIsInJavaMethod(pc) ||
                        mb.mbIsInNativeMethod(pc)) {
                    return mb;
                }
            }
        }
        return JavaFrame.search_committed_code(jvm, pc);
    }


}
