/*
 * Models the single process in one dump address space. The constructor builds one SvcThreadImpl
 * per TCB and keeps the first valid CAA of a Java thread as samplecaa, the starting point for the
 * environment walk in getEnvironment. Environment, runtimes, command line and Java thread lists
 * are built lazily and cached in fields. getCommandLine reads IBM_JAVA_COMMAND_LINE from the
 * environment. getRuntimes finds the JVM through the first Java thread's execenv.
 * populateArrayListOfJavaThreads passes javaVM to each JavaThreadImpl, and javaVM is set only by
 * getRuntimes, so calling getRuntimes first gives those threads a runtime.
 */
package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.EnvVarProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.dtfj.sov.java.imp.JavaThreadImpl;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Caa;
import com.ibm.jvm.svcdump.Cp1047;
import com.ibm.jvm.svcdump.Dll;
import com.ibm.jvm.svcdump.Tcb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class SvcProcessImpl implements ImageProcessProxy {
    
    SvcImageImpl image;
    AddressSpace space;
    AddressSpaceProxy context;
    JavaRuntimeImpl javaVM=null;
    ArrayList threads;
    Tcb[] theTcbs;

    /**
     * Zero means no Java thread with a valid CAA has been found yet; the constructor sets it once
     * and never replaces it.
     */
    int samplecaa = 0;
    
    SvcProcessImpl(SvcImageImpl image, AddressSpace space, AddressSpaceProxy context) {
        this.image = image;
        this.space = space;
        this.context = context;
        theTcbs = space.tcbs();
        threads = new ArrayList();
        for (int i=0; i<theTcbs.length; i++) {
            SvcThreadImpl threadImpl = new SvcThreadImpl(image, theTcbs[i], context);
            threads.add(threadImpl);
            // Only the first Java thread whose CAA object is created and whose address the space
            // reports as valid supplies samplecaa; later Java threads are skipped.
            if (samplecaa == 0 && threadImpl.getIsJava()) {
                Caa theCaa = Caa.create(space, theTcbs[i].caa());
                if (theCaa != null) {
                    if (space.isValid(new DvAddress(theCaa.caa())))
                        samplecaa = theCaa.caa();
                }
            }
        }
    }
    
    public String javaHomeDir() {
        return "Not Available";
    }
    public String javaDllDir() {
        return "Not Available";
    }
    public String javaVersion() {
        return "Not Available";
    }
    public String classPath() {
        return "";
    }
    
    public String getID() {
        return Integer.toHexString(space.getId());
    }
    public Iterator getThreads() {
        return threads.iterator();
    }

    public boolean getIsJava(){
        boolean theReturn = false;
        if(theTcbs == null) return theReturn;
        
        for(int i=0;i<theTcbs.length;i++){
            if(theTcbs[i].isJava()) theReturn = true;
        }
        return theReturn;
    }
    
    public ImageThread getCurrentThread() {
        return null;
    }
    
    Properties envVars = null;
    /**
     * Follows fixed offsets from samplecaa to a zero-terminated array of 4-byte string pointers.
     * Each string is read byte by byte up to a zero byte, decoded with Cp1047, and split at its
     * first '='. For example, "A=B=C" gives key A and value "B=C"; entries with no '=' are
     * dropped.
     */
    public Properties getEnvironment() throws DataUnavailable, CorruptDataException {
        if (envVars == null) {
            try { 
                envVars = new Properties();
                int ceeedb = space.readInt(samplecaa + 752);
                int envar = space.readInt(ceeedb + 88);
                int env = 0;
                while ((env = space.readInt(envar)) != 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int c;
                    while ((c=space.readUnsignedByte(env++)) != 0) {
                        bytes.write(c);
                    }
                    String name = Cp1047.getString(bytes.toByteArray());
                    int eq = name.indexOf('=');
                    if (eq >= 0) {
                        String key = name.substring(0, eq);
                        String value = name.substring(eq + 1);
                        envVars.setProperty(key, value);
                    }
                    envar += 4;
                }
            } catch (IOException e) {
                CorruptData corruptData = new CorruptDataImpl("Error getting environment. CAA=0x"+Integer.toHexString(samplecaa));
                CorruptDataException cde = new CorruptDataException(corruptData);
                cde.initCause(e);
                // Clears the cache so a later call retries the walk instead of returning a
                // half-filled table.
                envVars = null;
                throw cde;
            }
        }
        return envVars;
    }
    
    /**
     * getSignalNumber in this class throws DataUnavailable, so this method passes that exception
     * on; the table maps numbers 0 to 34 to names, and any other number maps to an empty string.
     */
    public String getSignalName() throws DataUnavailable {
        switch (getSignalNumber()) {
        case 0:
            return "NULL";
        case 1:
            return "HUP";
        case 2:
            return "INT";
        case 3:
            return "ABRT";
        case 4:
            return "ILL";
        case 5:
            return "POLL";
        case 6:
            return "URG";
        case 7:
            return "STOP";
        case 8:
            return "FPE";
        case 9:
            return "KILL";
        case 10:
            return "BUS";
        case 11:
            return "SEGV";
        case 12:
            return "SYS";
        case 13:
            return "PIPE";
        case 14:
            return "ALRM";
        case 15:
            return "TERM";
        case 16:
            return "USR1";
        case 17:
            return "USR2";
        case 18:
            return "ABND";
        case 19:
            return "CONT";
        case 20:
            return "CHLD";
        case 21:
            return "TTIN";
        case 22:
            return "TTOU";
        case 23:
            return "IO";
        case 24:
            return "QUIT";
        case 25:
            return "TSTP";
        case 26:
            return "TRAP";
        case 27:
            return "IOERR";
        case 28:
            return "WINCH";
        case 29:
            return "XCPU";
        case 30:
            return "XFSZ";
        case 31:
            return "VTALRM";
        case 32:
            return "PROF";
        case 33:
            return "DCE";
        case 34:
            return "DUMP";
        default:
            return "";
        }
        
    }

    public int getSignalNumber() throws DataUnavailable {
        throw new DataUnavailable();
    }    
    
    /**
     * If reading the DLL list throws, an empty iterator is returned. Each DLL becomes a module
     * with one section that starts at its WSA address, with size -1 and the name "unknown".
     */
    public Iterator getLibraries() {
        ArrayList libs = new ArrayList();
        Dll[] dlls;
        try {
            dlls = space.dlls();
        } catch (Exception e) {
            return (new ArrayList()).iterator();
        }
        int libCount = dlls.length;
        for(int i = 0; i < libCount; i++) {
            ArrayList sectionVec = new ArrayList();
            sectionVec.add(new ImageSectionImpl(context, dlls[i].getWsa(), -1L, "unknown", false, false, false, false));
            libs.add(new ImageModuleProxy( dlls[i].getName(), sectionVec));
        }
        return libs.iterator();
    }
    
    public Iterator getLocks() {
        return (new ArrayList()).iterator();
    }
    
    private long jvm = -1;
    ArrayList runtimes = null;
    /**
     * The result is cached, including an empty list. Threads are tried in order: the first Java
     * thread whose execenv yields a jvmP pointer supplies the single runtime, and threads whose
     * reads fail are logged and skipped.
     */
    public Iterator getRuntimes() {
        if ( runtimes != null ) {
            return runtimes.iterator();
        }
        runtimes = new ArrayList();
        Iterator threadsIterator = getThreads();
        ImageThreadProxy t = null;
        while ( threadsIterator.hasNext() ) {
            t = (ImageThreadProxy)threadsIterator.next();
            if ( t.getIsJava() == false ) {
                continue;
            }
            try {
                DataObject execEnvDO = new DataObject(null, "execenv", context);
                execEnvDO.setAddress(t.getEEAddress());
                jvm = execEnvDO.getReader().getLong("(Long)jvmP");
                DataObject jvmDO = new DataObject(null, "Jvm", context);
                jvmDO.setAddress(jvm);
                javaVM = new JavaRuntimeImpl(jvmDO, context);
                // Links the runtime back to this process and its JVM address before it is
                // published in the list.
                javaVM.setProcessAndJVM(this, jvm);
                runtimes.add(javaVM);
                break;
            } catch ( CorruptDataException e ) {
                System.err.println("SvcProcessImpl.getRuntimes() CorruptDataException");
            } catch (MemoryAccessException e) {
                System.err.println("SvcProcessImpl.getRuntimes() MemoryAccessException");
            }
        }
        return runtimes.iterator();
    }

    public Ras getRas() {
        return image.getRas();
    }

    public byte[] getMetaData() {
        return null;
    }
    
    Iterator envVarsIterator = null;
    /**
     * On DataUnavailable or CorruptDataException the error is logged and null is returned. The
     * iterator itself is cached, so it can be walked only once; getCommandLine calls this at most
     * once.
     */
    private Iterator getEnvVarsIterator() {
        if (envVarsIterator == null) {
            ArrayList envVarsArrayList = new ArrayList();
        
            try {
                Iterator envIterator = getEnvironment().entrySet().iterator();
                while(envIterator.hasNext()){
                    // Each entry's text is its key=value form, as produced by the entry's
                    // toString.
                    envVarsArrayList.add(new EnvVarProxy(envIterator.next().toString()));
                }
                envVarsIterator = envVarsArrayList.iterator();
            } catch (DataUnavailable e) {
                System.err.println("SvcProcessImpl.getEnvVarsIterator() DataUnavailable");
            } catch (CorruptDataException e) {
                System.err.println("SvcProcessImpl.getEnvVarsIterator() CorruptDataException");
            }
        }
        return envVarsIterator;
    }
    
    
    private String commandLine = null;
    /**
     * The field is set to "Not Available" before the search, so the environment is scanned only on
     * the first call, even when the variable is absent.
     */
    public String getCommandLine(){
        if (commandLine == null) {
            commandLine = "Not Available";
            Iterator envVarIterator = getEnvVarsIterator();
            while(envVarIterator != null && envVarIterator.hasNext()){
                EnvVarProxy envVar = (EnvVarProxy) envVarIterator.next();
                if(envVar.getName().equals("IBM_JAVA_COMMAND_LINE")) {
                    commandLine = envVar.getValue();
                }
            }
        }
        return commandLine;
    }

    public ImageModule getExecutable() throws DataUnavailable, CorruptDataException {
        throw new DataUnavailable("SvcProcessImpl.getExecutable() missing executable information.");
    }
    public int getPointerSize(){
        return context.getWordLength().size*8;
    }
    boolean populatedJavaThreads = false;
    ArrayList javaThreads = null;
    /**
     * Returns null rather than an empty iterator when there are no Java threads. The list may hold
     * CorruptData entries for threads that failed to build.
     */
    public Iterator getJavaThreads() {
        if (!populatedJavaThreads){
            populateArrayListOfJavaThreads();
        }
        if (javaThreads.size()==0) {
            System.err.println( "There are no java threads associated with this runtime" );
            return null;
        }
        return javaThreads.iterator();
    }
    
    /**
     * Maps each Java thread's execenv address, as a Long, to its JavaThreadImpl; it is filled by
     * populateArrayListOfJavaThreads and read by getJavaThread.
     */
    HashMap execenv_and_threads = new HashMap();

    /**
     * Calling this again rebuilds the list, but execenv_and_threads keeps its old entries, which
     * are overwritten for the same execenv addresses.
     */
    public void populateArrayListOfJavaThreads() {
        Iterator thrs        = threads.iterator();
        SvcThreadImpl t      = null;
        javaThreads          = new ArrayList();
        JavaRuntimeImpl runtime       = javaVM;
        while ( thrs.hasNext() ) {
            t = (SvcThreadImpl)thrs.next();
            if ( t.getIsJava() ) {
                try {
                    JavaThreadImpl jt = new JavaThreadImpl( t, context, runtime );
                    javaThreads.add( jt );
                    execenv_and_threads.put( new Long( t.getEEAddress() ), jt );
                } catch ( CorruptDataException e ) {
                    // A thread that fails to build keeps its place in the list as CorruptData but
                    // is left out of the execenv map.
                    javaThreads.add( e.getCorruptData() );
                }
            }
        }
        populatedJavaThreads = true;
    }

    /**
     * Looks up by Long value, so any Long with the same execenv address matches; it returns null
     * when there are no Java threads or the address is unknown.
     */
    public JavaThreadProxy getJavaThread(Long eeAddress) {
        if (!populatedJavaThreads){
            populateArrayListOfJavaThreads();
        }
        if (javaThreads.size()==0) {
            System.err.println( "There are no java threads associated with this runtime" );
            return null;
        }
        return (JavaThreadProxy)execenv_and_threads.get( eeAddress );
    }

    public Properties getProperties() {
        return null;
    }
}
