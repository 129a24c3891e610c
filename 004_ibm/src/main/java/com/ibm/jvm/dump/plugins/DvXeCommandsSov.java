/*
 * Formats JIT and Java frame data from sov dumps by reading C structures out of a dump's address
 * space through CTypeObject field paths. findAvlTreeRoot follows the jvm_ras_t record to the root
 * committed_code node. displayCC walks that tree and prints each matching method's code range,
 * while findJitMethod and whatIs search the same tree for the node holding an address. displayCC
 * adds into static counters that getTotalJitMemUtilization prints and then zeroes, so a report
 * should follow a complete walk. showJavaFrameDetails decodes one frame's arguments and locals,
 * and most failures are swallowed, leaving partial output or a null result.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Vector;

/**
 * General plugin to support SOV format traces
 */
public class DvXeCommandsSov extends DvXeCommands
{
    /**
     * Set to the most recently constructed instance.
     */
    private static DvXeCommandsSov selfRef = null;
    private static int ptrLength = 4;
    /**
     * Running sum of end minus start over every node displayCC counted since the last reset; being
     * static, it is shared by all instances.
     */
    private static long total = 0L;
    private static long count_jittd  = 0L;
    private static long count_recompiled  = 0L;
    
    public static void getTotalJitMemUtilization(Vector out)
    {
      out.add("Total memory utilized by JIT'd methods  "+total+" bytes ");
      out.add("Total number of JIT'd methods including recompiled methods "+count_jittd);
      out.add("Total number of recompiled methods "+count_recompiled);
      // Zeroing here makes each report cover only the walks since the previous report.
      total=0;count_jittd=0;count_recompiled=0;
    }
    /**
     * Empty, so getSyntax advertises no commands.
     */
    private static String[] commandsSupported = {
    };

    private static String[] mySuffixes = { "sov" };

    public DvXeCommandsSov()
    {
        selfRef = this;
        // Replaces the default of 4 with the pointer length reported by DvUtils.
        ptrLength = DvUtils.pointerLength();
    }

    /* --- Methods that MUST be implemented by plugins --- */
    public String[] getSuffixes() { return mySuffixes; }
    public String pluginName() {
        return "General plugin supporting trace format commands (for sov)";
    }
    public String[] getSyntax() { return commandsSupported; }

    /**
     * Show details for a java frame. This method is the version used for sov
     * files.
     * 
     * @param out output Vector to collect all output from the display
     * @param as DvAddressSpace for this dump file
     * @param javaFrame DvJavaFrame containing the java frame
     */
    public static void showJavaFrameDetails(Vector out, DvAddressSpace as, DvJavaFrame javaFrame)
    {
        //Remove the 2 LwB of frame id
        long frameTypeMask = 0x3;
        // The low two bits of frameid carry the frame type and the rest the frame address; for
        // example 0x1005 gives type 1 at 0x1004.
        int frameType = (int)(javaFrame.frameid() & frameTypeMask);
        long frameAddress = javaFrame.frameid() & ~frameTypeMask;

        // Nothing is printed when detail is off or when either the frame address or the method
        // block is zero.
        if (!showDetail || frameAddress == 0 || javaFrame.getMb() == 0)
            return;

        // Any read failure ends the display silently, keeping whatever lines were already added to
        // out.
        try
        {
            CTypeObject mb = new CTypeObject("methodblock", javaFrame.getMb(), as);
            // Every frame type prints this signature line; only type 0, and type 1 under the
            // processor and pointer-size test, add slot details.
            out.add("\t\tMethod signature: "+getMethodSignature(mb, as));

            // frame type 0: interpreted JavaFrame
            if (frameType == 0)
            {
                CTypeObject jframe = new CTypeObject("JavaFrame", frameAddress, as);
                long varsPtr = jframe.getField("vars").getValue();
                long argSize = mb.getField("args_size").getValue();
                DvAddress varsAddress = new DvAddress(varsPtr);
                out.add("\t\tJavaFrame = 0x"+Long.toHexString(frameAddress));
                out.add("\t\targuments @ 0x"+Long.toHexString(varsPtr));
                // A zero vars pointer stops after the two address lines, before any slot is read.
                if (varsPtr == 0)
                    return;
                if (argSize > 0)
                {
                    String args = "\t\tArguments = ";
                    for (int i=0; i<argSize; i++)
                    {
                        args += ( "0x"+Long.toHexString(as.readPointer(varsAddress).getAddressAsLong())+" ");
                        // varsAddress is left just past the arguments, which is where the locals
                        // read below begin.
                        varsAddress.offsetBy(as.pointerSize());
                    }
                    out.add(args);
                }
                else
                {
                    out.add("\t\tArguments : None");
                }

                out.add("\t\tlocals    @ 0x"+Long.toHexString(varsPtr+(argSize*as.pointerSize())));

                long nlocals = mb.getField("nlocals").getValue();
                // nlocals counts the arguments too, so args_size 2 and nlocals 5 leave 3 locals.
                nlocals -= argSize;
                if (nlocals > 0)
                {
                    String locals = "\t\tLocals    = ";
                    for (int i=0; i<nlocals; i++)
                    {
                        locals += ( "0x"+Long.toHexString(as.readPointer(varsAddress).getAddressAsLong())+" ");
                        varsAddress.offsetBy(as.pointerSize());
                    }
                    out.add(locals);
                }
                else
                {
                    out.add("\t\tLocals    : None");
                }
            }
            // frame type 1 on a 32-bit processor 1: MMI frame, slots grow downwards
            else if (DvConsole.theDump.getProcessor() == 1 && frameType == 1 && as.pointerSize() == 4)
            {
        	long argSize = mb.getField("args_size").getValue();

                // In this layout locals start 36 bytes into the frame and arguments follow the
                // nlocals slots; with a frame at 0x1000, 3 locals and 4-byte pointers, locals are
                // at 0x1024 and arguments at 0x1030.
                long localsAddr = frameAddress+36;
                long nlocals = mb.getField("nlocals").getValue();

                long argsAddr = localsAddr+mb.getField("nlocals").getValue()*as.pointerSize();

                out.add("\t\tMmiFrame  = 0x"+Integer.toHexString((int)frameAddress));
                out.add("\t\targuments @ 0x"+Integer.toHexString((int)argsAddr));
                DvAddress varsAddress = new DvAddress(argsAddr);
                if (argSize > 0)
                {
                    String args = "\t\tArguments = ";
                    for (int i=0; i<argSize; i++)
                    {
                        args += ( "0x"+Long.toHexString(as.readPointer(varsAddress).getAddressAsLong())+" ");
                        // Slots here are read at decreasing addresses, one pointer size apart.
                        varsAddress.offsetBy(-as.pointerSize());
                    }
                    out.add(args);
                }
                else
                {
                    out.add("\t\tArguments : None");
                }

                out.add("\t\tlocals    @ 0x"+Integer.toHexString((int)localsAddr));
                nlocals -= argSize;
                // Restarts at the locals base, because the argument walk began at a different
                // address.
                varsAddress = new DvAddress(localsAddr);
                if (nlocals > 0)
                {
                    String locals = "\t\tLocals    = ";
                    for (int i=0; i<nlocals; i++)
                    {
                        locals += ( "0x"+Long.toHexString(as.readPointer(varsAddress).getAddressAsLong())+" ");
                        varsAddress.offsetBy(-as.pointerSize());
                    }
                    out.add(locals);
                }
                else
                {
                    out.add("\t\tLocals    : None");
                }
            }
        }
        catch (Exception e) { }
    }


    private static String getMethodSignature(CTypeObject mb, DvAddressSpace as) throws DvAddressException
    {
        // Reads a fixed 1024 bytes at the signature pointer and lets DvUtils turn them into a
        // string.
        return DvUtils.getStringFromBytes(as.readBytes(mb.getField("member.signature").getValue(), 1024L));
    }

    /**
     * Visits the committed_code subtree rooted at cc in pre-order: the node's own line first, then
     * left, then right; a null node ends that branch.
     */
    public static void displayCC(CTypeObject cc, DvAddressSpace as, Vector out)
    {
        long diff=0;
        if(cc==null) return;

        try
        {
            int rqdLen = 8;
	    String sixteenZeros = "0000000000000000";
			String eightZeros = "00000000";

            // Addresses are zero-padded to 8 hex digits, or 16 on a 64-bit architecture; 0x1a2b
            // becomes 00001a2b on 32-bit.
            if(DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture()))
                rqdLen = 16;

            CTypeObject mb = cc.getField("mb").deReference();
            String methodName = getMethodName(mb, as);

            // Only methods passing the inherited filter are printed and counted, though their
            // subtrees are still walked.
            if (DvUtils.filtrate(methodName, filter))
            {
                String start = Long.toHexString(cc.getField("start").getValue());
                int len = start.length();

                if ((8 == rqdLen) && (len < rqdLen))
                    start = eightZeros.substring(len) + start;

                if ((16 == rqdLen) && (len < rqdLen))
                    start = sixteenZeros.substring(len) + start;

                String end = Long.toHexString(cc.getField("end").getValue());

                len = end.length();
                if ((8 == rqdLen) && (len < rqdLen))
                    end = eightZeros.substring(len) + end;

                if ((16 == rqdLen) && (len < rqdLen))
                    end = sixteenZeros.substring(len) + end;
                // diff is the byte length printed and summed; start 0x1000 and end 0x1080 give
                // 128.
                diff=(cc.getField("end").getValue())-(cc.getField("start").getValue());
                total+=diff;
                count_jittd++;

                int b = 0;
             try{
		 // Keeps the top byte of the int at the profiling-info field; a failed read leaves it 0,
		 // so the node is not marked recompiled.
		 b = (as.readInt(as.createAddress((mb.getField("xe.jit_data.JITProfilingInfo").getAddr())))>>>24);
             }catch(DvAddressException d ){
                }
                b&=0x80;

                String s=null;
                long ccStart = cc.getField("start").getValue();
                long ccEnd = cc.getField("end").getValue();
	    	long mbCompiledCode = mb.getField("xe.jit_data.CompiledCode").getValue();

                // Recompiled means bit 0x80 of that byte is set and the method block's current
                // compiled-code address lies within this node's range.
                if( (b==0x80) && (ccStart <= mbCompiledCode) && (mbCompiledCode <= ccEnd)) {
                    s="[Recompiled]";
                    count_recompiled++;
                }else{s=" ";}

                out.add(methodName+" "+getMethodSignature(mb, as)+" : (0x"+start+" - 0x"+end+")"+"="+diff+" bytes"+s);
            }
        }
        catch (Exception e) { }
        // Children are walked in their own try block, so a failure on this node still lets its
        // subtrees be displayed.
        try
        {
            displayCC(cc.getField("left").deReference(), as, out);
            displayCC(cc.getField("right").deReference(), as, out);
        }
        catch (Exception e) { }
    }


    public String whatIs(DvAddress addr, String key, DvDump dump)
    {
        try {
            // Returns null when the address lies in no committed_code node or any lookup throws.
            DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(dump, "A");
            CTypeObject avlTreeRoot = findAvlTreeRoot(as, dump);
            CTypeObject cc;
            if ((cc = findJitMethod(avlTreeRoot, addr.getAddressAsLong())) == null)
                return null;
            CTypeObject mb = cc.getField("mb").deReference();
            String methodName = getMethodName(mb, as);
            return "Address is in JITed code for method "+methodName+" "+getMethodSignature(mb, as);
        } catch (Exception e) {
            return null;
        }
    }


    //=====================================================
    // Functions for accessing jit structures
    //=====================================================

    public static CTypeObject findAvlTreeRoot(DvAddressSpace as, DvDump dump)
    {
        CTypeObject avlTreeRoot = null;

        try {
            DvRas ras = dump.getRas();
            CTypeObject jvmRas = new CTypeObject("jvm_ras_t", ras.jvmRas, as);
            DvAddress jitRasAddr = new DvAddress(jvmRas.getField("ras.data.jitRas").getValue());
            CTypeObject jitRas = null;
            // When the jitRas pointer is zero, jitRas stays null and the next field access throws,
            // so the method returns null.
            if( jitRasAddr.getAddressAsLong() != 0 )
                jitRas = new CTypeObject("jit_ras_t", as.readPointer(jitRasAddr), as);
            DvAddress avlTreeAddr = new DvAddress(jitRas.getField("ras.data.avl_tree_root").getValue());
            avlTreeRoot = new CTypeObject("committed_code", as.readPointer(avlTreeAddr), as);

            return avlTreeRoot;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getMethodName(CTypeObject mb, DvAddressSpace as) throws DvAddressException
    {
        // Builds class/method, reading each name as up to 1024 bytes.
        String mbName = DvUtils.getStringFromBytes(as.readBytes(mb.getField("member.name").getValue(), 1024L));
        CTypeObject cl = mb.getField("member.clazz").deReference();
        String clName = DvUtils.getStringFromBytes(as.readBytes(cl.getField("obj.name").getValue(), 1024L));
        return clName+"/"+mbName;
    }

    public static CTypeObject findJitMethod(CTypeObject root, long address) throws DvAddressException
    {
        if (root == null)
            return null;

        DvAddress start = new DvAddress(root.getField("start").getValue());
        DvAddress end   = new DvAddress(root.getField("end").getValue());
        DvAddress addr  = new DvAddress(address);

        // A node whose range passes both comparisons is returned; otherwise the left subtree and
        // then the right are searched in full, so no ordering of ranges is relied on.
        if ((addr.compare(start) <= 0) && (addr.compare(end) >= 0))
            return root;

        CTypeObject cc;
        if ((cc = findJitMethod(root.getField("left").deReference(), address)) != null)
            return cc;
        else if ((cc = findJitMethod(root.getField("right").deReference(), address)) != null)
            return cc;

        return null;
    }
}
