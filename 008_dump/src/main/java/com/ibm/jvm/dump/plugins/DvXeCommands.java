/*
 * Implements dump-viewer commands that list Java stacks, native stacks and JIT-compiled method
 * ranges, and names the JIT method that holds an address. The stack commands take one of two
 * paths. With parameters, they walk every thread of every process in every address space and keep
 * threads whose id passes the comma-separated filter from parseParams. Without parameters, they
 * use the single thread DvUtils.getAPT returns for "T". Lines collect in a Vector that is passed
 * to cpr.output once. The JIT code follows pointers from the dump's RAS data to a committed_code
 * tree and recurses through its left and right links.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.StringTokenizer;
import java.util.Vector;

public class DvXeCommands extends CommandPlugin {

    private static Vector theOutput  = new Vector();

    /**
     * Each entry lists a verb, its short form, a noun, its short form and, last, the name of the
     * public method in this class that carries the command out.
     */
    private static String[] commandsSupported = {"DISPLAY,DIS,JAVASTACK,js,displayJavaStack",
                                                 "DISPLAY,DIS,NATIVESTACK,ns,displayNativeStack",
                                                 "DISPLAY,DIS,JITMETHODS,jitm,displayJitMethods"};

    private static DvAddressSpace as;

    /**
     * Written by parseParams on every call and read by displayCC, so displayJitMethods must set it
     * before walking the tree.
     */
    private Vector filter;

    public String[] getSyntax(){
        return commandsSupported;
    }

    public String pluginName(){
        return("XE commands Plugin");
    }

    public static Object getGenericHelp(){
        return  DvUtils.getMultiplePropertyValues("GeneralHelp", "DvXeCommands.properties");
    }

    public String help(){
        return null;
    }

    public void displayJavaStack(){
        DvThread dt = null;
        Vector output = new Vector();
        DvAddressSpace[] vas = theDump.getAddressSpaces();
        // Without parameters the filter holds only "*", but the else branch below ignores it and
        // shows one thread.
        Vector filter = parseParams(paramString);

        // If paramString is not null -> loop through all threads in all address spaces
        // compare parameter (thread id) with filter
        // Only display stacks for matching threads.
        if (paramString != null){
            for (int i=0; i<vas.length; i++){
                DvProcess[] thisProcess=vas[i].getProcesses();
                for(int j=0; j<thisProcess.length; j++ ){
                    DvThread[] threads = thisProcess[j].getThreads();
                    for (int k=0; k<threads.length; k++){
                        if (DvUtils.filtrate(threads[k].id(), filter)){
                            showJavaStack(threads[k], output);
                        }
                    }
                }
            }
        }else{
            dt = (DvThread)DvUtils.getAPT(theDump, "T");
            showJavaStack(dt, output);
        }

        cpr.output(output);
        forcedEnd=true;
    }

    private void showJavaStack(DvThread dt, Vector output){

        // A null thread or a thread without a Java stack adds the line "No java stack." rather
        // than throwing.
        if (theDump != null && dt!=null && dt.getJavaStack()!=null) {
            output.add("\n Java stack for thread "+dt.id()+"\n ==========================\n");
            for (int i = 0; i < dt.getJavaStack().getNumFrames(); i++) {
                // Pseudo frames are skipped, so fewer lines can print than getNumFrames reports.
                if(!dt.getJavaStack().getFrame(i).isPseudo()){
                    output.add("\tat "+ dt.getJavaStack().getFrame(i).toString());
                }
            }
        } else{
            output.add("No java stack.");
        }
    }

    public void displayNativeStack(){
        DvThread dt = null;
        Vector output = new Vector();
        DvAddressSpace[] vas = theDump.getAddressSpaces();
        Vector filter = parseParams(paramString);

        if (paramString != null){
            for (int i=0; i<vas.length; i++){
                DvProcess[] thisProcess=vas[i].getProcesses();
                for(int j=0; j<thisProcess.length; j++ ){
                    DvThread[] threads = thisProcess[j].getThreads();
                    for (int k=0; k<threads.length; k++){
                        if (DvUtils.filtrate(threads[k].id(), filter)){
                            showNativeStack(threads[k], output);
                        }
                    }
                }
            }
        }else{
            dt = (DvThread)DvUtils.getAPT(theDump, "T");
            showNativeStack(dt, output);
        }

        cpr.output(output);
        forcedEnd=true;
    }

    private void showNativeStack(DvThread dt, Vector output){

        if (theDump != null && dt!=null && dt.getNativeStack()!=null) {

            output.add("\n Native stack for thread "+dt.id()+"\n ============================\n");
            for (int i = 0; i <dt.getNativeStack().getNumFrames(); i++) {
                DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
                DvNativeFrame f = dt.getNativeStack().getFrame(i);
                // On a 4-byte pointer system the PC is cut to its low 32 bits before printing, so
                // 0x100001234 prints as 1234.
                if (as.pointerSize() == 4){
                    output.add("\tat "+Integer.toHexString((int)f.getPc())+" in "+ f.toString());
                }else{
                    output.add("\tat "+Long.toHexString(f.getPc())+" in "+ f.toString());
                }
            }
        } else{
            output.add("Native stack not available.");
        }
    }

    private CTypeObject findAvlTreeRoot(DvAddressSpace as, DvDump theDump){
        CTypeObject cc_t = null;
        CTypeObject jit_ras, jvm_ras;
        try{
            DvRas ras= theDump.getRas();
            // Three typed reads chain. The jvm_ras_t at ras.jvmRas gives the jitRas pointer, the
            // jit_ras_t there gives avl_tree_root, and that address is read as the committed_code
            // root. Any exception on the way returns null.
            jvm_ras=new CTypeObject("jvm_ras_t",ras.jvmRas,as);
            DvAddress dva2= new DvAddress(jvm_ras.getField("ras.data.jitRas").getValue());
            jit_ras= new CTypeObject("jit_ras_t",as.readPointer(dva2),as);
            DvAddress dva3= new DvAddress(jit_ras.getField("ras.data.avl_tree_root").getValue());
            cc_t= new CTypeObject("committed_code",as.readPointer(dva3),as);
        }catch(Exception e){
            cc_t=null;
        }
        return cc_t;
    }

    public void displayJitMethods(){
        CTypeObject cc_t = null;
        Vector output = new Vector();

        filter = parseParams(paramString);

        DvAddressSpace as;
        try{
            as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
            // A null root makes displayCC add nothing, so an unreadable tree gives empty output.
            // "No jitted methods." appears only when getAPT or the cast throws.
            cc_t= findAvlTreeRoot(as,theDump);
            displayCC(cc_t, as, output);

        }catch(Exception e){
            output.add("No jitted methods.");
        }
        cpr.output(output);
        forcedEnd=true;
    }

    private String getMethodName(CTypeObject mb,DvAddressSpace as) throws DvAddressException{
        String methodname=null;
        String classname=null;
        CTypeObject vm_class;
        // Each name is taken from a 1024-byte read at the address stored in the structure. Class
        // "java/lang/String" with method "length" gives "java/lang/String/length".
        methodname = DvUtils.getStringFromBytes(as.readBytes(mb.getField("member.name").getValue(),1024L));

        vm_class=mb.getField("member.clazz").deReference();
        classname = DvUtils.getStringFromBytes(as.readBytes(vm_class.getField("obj.name").getValue(),1024L));

        return (classname+"/"+methodname);
    }

    /**
     * Walks the tree in pre-order, so recursion depth equals tree height. A node whose name cannot
     * be read is reported, and both of its subtrees are still walked.
     */
    private void displayCC(CTypeObject cc, DvAddressSpace as, Vector output){
        if(cc== null)
            return;
        try{
            String methodName=getMethodName(cc.getField("mb").deReference(),as);
            // The filter is tested against the combined class/method string, not the bare method
            // name.
            if (DvUtils.filtrate(methodName, filter)){
                output.add(methodName+" : ("+Long.toHexString(cc.getField("start").getValue())+" - "
                           +Long.toHexString(cc.getField("end").getValue())+")");
            }
        }catch(Exception e1){
            output.add("Jitted method name not available.");
        }
        // Both child calls share one try, so a failure reading the left link also skips this
        // node's right subtree.
        try{
            displayCC(cc.getField("left").deReference(),as,output);
            displayCC(cc.getField("right").deReference(),as,output);
        }catch(Exception e2){
            output.add("Jitted method tree not fully readable.");
        }
    }
    private CTypeObject findJitMethod(CTypeObject cc, long addr) throws DvAddressException{
        if (cc==null)
            return null;
        DvAddress dva1=new DvAddress(cc.getField("start").getValue());
        DvAddress dva2=new DvAddress(cc.getField("end").getValue());
        DvAddress faulting= new DvAddress(addr);
        // A node matches when compare against start is <= 0 and compare against end is >= 0, so
        // the result follows the sign convention of DvAddress.compare.
        if (faulting.compare(dva1)<=0)
            if (faulting.compare(dva2)>= 0)
                return cc;
        CTypeObject cc_temp;
        // Both subtrees are searched whatever this node's range. Left comes before right, so the
        // first pre-order match wins, and a miss visits every node.
        cc_temp=findJitMethod(cc.getField("left").deReference(),addr);
        if (cc_temp != null)
            return cc_temp;
        cc_temp=findJitMethod(cc.getField("right").deReference(),addr);
        if (cc_temp != null)
            return cc_temp;
        return null;
    }
    public String whatIs(DvAddress adr, String param,DvDump theDump1){
        String methodName = null;
        DvAddressSpace as;
        try{
            as=(DvAddressSpace)DvUtils.getAPT(theDump1, "A");
            CTypeObject cc_t=findAvlTreeRoot(as,theDump1);
            // A null root returns null at once, so with no tree no method is named.
            CTypeObject faultMJ=findJitMethod(cc_t,adr.getAddressAsLong());
            if(faultMJ != null){
                methodName=getMethodName(faultMJ.getField("mb").deReference(),as);
                return "Address is in JITed code for method "+methodName;
            }
        }catch (Exception e){
        }
        // Any exception, including an unreadable method name, ends here with null, the same result
        // as an address outside every JIT range.
        return null;
    }

    private Vector parseParams(String params){
        filter= new Vector();
        if (params != null){
            // Tokens are trimmed, and StringTokenizer drops empty ones. "a,,b" gives [a, b], while
            // "a, ,b" gives [a, "", b]. A non-null empty string yields an empty vector, not "*".
            StringTokenizer st = new StringTokenizer(params, ",");
            while (st.hasMoreTokens()){
                String thisParam = st.nextToken().trim();
                filter.add(thisParam);
            }
            }else{
                filter.add("*");
                }
            return filter;
    }
    public String[] guiPopupSyntax(){
        return(null);
    }
}
