/*
 * Extends the inherited Format menu with two SOV entries, "Execenv (current thread)" and "JVM",
 * each run by a static handler. Both handlers fetch the current address space and thread from the
 * dump using DvUtils.getAPT with "A" and "T", and stop with a trace message if either is null.
 * They then build an address, check that it lies in the dump, format it as a C type through
 * DvBaseFmtCmds.formatGeneric, and hand the text to setupFormatFrame, which shows it as an
 * indented tree. The execenv address comes from the thread, while the JVM address comes from a
 * hint string keyed by the thread's JVM id.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Vector;

public class DvBaseFmtCmdsSovGui extends DvBaseFmtCmdsGui {

    private static String thisName = "com.ibm.jvm.dump.plugins.DvBaseFmtCmdsSovGui";

    /**
     * Hides the parent's selfRef field. The implicit super() call sets DvBaseFmtCmdsGui.selfRef as
     * well, so both static fields point to the same instance once one is built.
     */
    public static DvBaseFmtCmdsSovGui selfRef;

    public DvBaseFmtCmdsSovGui(){
        selfRef=this;
    }

    /**
     * Returns a Vector of DvMenuItem objects describing Gui menus
     * 
     */
    public Vector guiMenus() {
        
        // Starts from the parent's list, so the Format menu and its two base items come first. The
        // items added here attach to that menu by the name "Format".
        Vector menus = super.guiMenus();   
        // add some sov specific stuff...
        menus.add(new DvMenuItem("Format", 
                "Execenv (current thread)", -1,
                null, false, "formatExecEnv", thisName,
                null, "formatDoubleClick", null, null, 
                false, 
                "Format the execenv for current thread"));
        menus.add(new DvMenuItem("Format", 
                "JVM", -1,
                null, false, "formatJVM", thisName,
                null, "formatDoubleClick", null, null, 
                false, 
                "Format the JVM control block"));

        return menus;
    }
    
    /**
     * Format and display the Execenv for the current thread.
     * 
     */
    public static void formatExecEnv(String param){
        DvThread t = (DvThread) DvUtils
        .getAPT(DvConsole.theDump, "T");
        DvAddressSpace a = (DvAddressSpace) DvUtils.getAPT(
                DvConsole.theDump, "A");
        long addr;
        DvAddress execEnvAddress;
        if (null != a && null != t) {
            // The thread's execenv address is taken as a long and re-created inside address space
            // a, so the check below is made against that space.
            addr = t.eeAddress().getAddressAsLong();
            execEnvAddress = a.createAddress(addr);
            String frTitle = "Format execenv @0x"+ Long.toHexString(addr);
            if (DvUtils.checkAddressInDump(execEnvAddress, a)) {
                CTypeObject obj=null;
                // If formatGeneric returns null, this error text is shown in the frame instead of
                // formatted data, so a frame still opens. If the address check fails, no frame
                // opens and only a trace line is written.
                String format=
                    "Error Format of execenv failed\n";
                obj = DvBaseFmtCmds.formatGeneric(execEnvAddress, "execenv", a);
                if (null!=obj){
                    DvUtils.writetoTrace("  ... CTypeObject obtained"); 
                    format=obj.toString();
                } else {
                    DvUtils.writetoTrace(" Format of execenv failed!!!!");
                }
                // param becomes the frame title, while frTitle is passed as the name that appears
                // only in the trace.
                setupFormatFrame(format, frTitle, param);
            } else {
                DvUtils.writetoTrace(" Address "
                        + t.eeAddress().convertToHex()
                        + " is not available in the dump");
            }
        } else {
            DvUtils.writetoTrace(" formatExecEnv:"
                    + "No valid address space/thread found");
        }
    }

    
    /**
     * Format and display the Jvm for the current thread.
     * 
     */
    public static void formatJVM(String param){
        
        DvAddressSpace a = (DvAddressSpace) DvUtils.getAPT(
                DvConsole.theDump, "A");
        long addr;
        DvAddress jvmAddress;
        
        DvThread t = (DvThread) DvUtils
        .getAPT(DvConsole.theDump, "T");
        if (null != a && null != t) {
            // The JVM id is worked out from the current thread's id, and the hint for the "JVM"
            // block is looked up under that id.
            long jvmID=DvUtils.jvmFromThreadId(t.id());
            String hint = "Error Format of JVM failed\n";
            String jvmHint=DvUtils.getJVMHint(jvmID, "JVM");
            if (null != jvmHint){
                // The hint is read as bare hex with no "0x" prefix; for example "1a2b" gives 6699.
                // A hint that is not hex throws NumberFormatException out of this method.
                addr = Long.parseLong(jvmHint,16);
                jvmAddress = a.createAddress(addr);
                String frTitle="Format jvm @0x"+Long.toHexString(addr);
                if (DvUtils.checkAddressInDump(jvmAddress,a)){
                    CTypeObject obj=null;
                    // do the actual formatting:
                    obj = DvBaseFmtCmds.formatGeneric(jvmAddress, "Jvm",a);
                    if (null!=obj){
                        DvUtils.writetoTrace("  ... CTypeObject obtained"); 
                        hint=obj.toString();
                    } else {
                        DvUtils.writetoTrace(" Format of jvm failed!!!!");
                    }
                    // format window now has either the data, or an error.
                    // display it
                    setupFormatFrame(hint, frTitle, param);
                } else {
                    DvUtils.writetoTrace(" Address "+
                            Long.toHexString(addr)+" is not available in the dump");
                }
            } else {
                DvUtils.writetoTrace(" Unable to comply - no hint found for JVM");
            }
        } else {
            DvUtils.writetoTrace(" formatExecEnv:No valid address space found");
        }
    }
    
}
