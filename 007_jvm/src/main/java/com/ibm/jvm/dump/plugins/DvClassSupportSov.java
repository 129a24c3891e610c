/*
 * Builds and displays the class table for sov dumps by walking the JVM's class chains and
 * recording one ClassDetails per class in DvClassCommands' shared vector, with address and
 * upper-cased name hashes keyed to each entry's index. getClasses runs the three category walks
 * once, while the table is empty, and always sets the methodblock and fieldblock sizes that
 * showMethods, showStatics and showFields use to step through contiguous blocks, so it must run
 * before them. getClassesForCategory follows memory_table links from a saved JVM hint and hands
 * each shared class to processSharedClass, which walks the CLASSMIRRORS table; both store through
 * storeClass, which drops duplicates by address. showFields caches a FieldInfo per class name, and
 * getInstanceValues reads that cache to format an instance's fields, recursing into superclasses.
 * The counters, mirrorTable, javaLangString and stringValueOffset are static and shared by every
 * instance.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.ClassDetails;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvConstants;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Vector;

/**
 * General plugin for class handling (for sov dumps)
 *
 */
public class DvClassSupportSov extends CommandPlugin {

    /**
     * Set by the constructor to the most recently constructed instance.
     */
    private static DvClassSupportSov selfRef = null;
    /**
     * Starts at 4 and is replaced with DvUtils.pointerLength() whenever an instance is
     * constructed.
     */
    private static int ptrLength = 4;
    /**
     * Byte size of the methodblock type, set by getClasses; showMethods adds it after every block,
     * so it stays 0 until getClasses has run.
     */
    private static int methodBlockSize = 0;
    /**
     * Byte size of the fieldblock type, set by getClasses; showStatics and showFields use it as
     * their stride from one field block to the next.
     */
    private static int fieldBlockSize = 0;
    /**
     * Number of classes the LOADEDCLASSES walk stored on the last build of the table.
     */
    private static int loadedCount = 0;
    /**
     * Number of classes the LOADEDACSCLASSES walk stored; reported after the loaded count although
     * it is walked last.
     */
    private static int acsCount = 0;
    /**
     * Number of classes the LOADEDSYSTEMCLASSES walk stored on the last build of the table.
     */
    private static int systemCount = 0;
    /**
     * Running count of stored classes, which also serves as the vector index the next stored class
     * gets, since storeClass puts it in both hashes before callers increment it. It must therefore
     * equal the vector size when storeClass adds; a count of 0 also skips the duplicate check.
     */
    private static int totalClassesCount = 0;
    /**
     * Empty, so getSyntax reports no commands of its own for this plugin.
     */
    private static String[] commandsSupported = new String[] {};
    /**
     * Dump suffixes this plugin claims; only sov dumps.
     */
    private static String[] mySuffixes = new String[] { "sov" };
    /**
     * Base address of the CLASSMIRRORS table, loaded once from the JVM hint by processSharedClass;
     * 0 means not yet found. Entries are pointer-sized and indexed by shared class id, so with
     * base 0x1000, 4-byte pointers and id 3 the entry is at 0x100C.
     */
    private static long mirrorTable = 0L;
    /**
     * Value offset of the value field of java/lang/String, recorded by showFields when it meets
     * that field.
     */
    private static long stringValueOffset = 0L;
    /**
     * ClassDetails of java/lang/String, recorded by storeClass when a class of that name is
     * stored.
     */
    private static ClassDetails javaLangString = null;
    /**
     * Appended by getInstanceValues to its result whenever it could not produce the values.
     */
    private static final String badString = "Unable to get Instance Values";
    /**
     * The non-shared class that ended processSharedClass's walk, where the category walk goes on.
     */
    private long classAfterShared = 0L;
    
    /**
     * Both fields set here are static, so the last instance constructed decides selfRef and
     * ptrLength for all instances.
     */
    public  DvClassSupportSov() {
        selfRef = this;
        ptrLength = DvUtils.pointerLength();
    }

    /**
     * Returns the sov suffix list so the plugin is chosen for sov dumps.
     */
    public String[] getSuffixes() {
        return mySuffixes;
    }
    
    public String pluginName() {
        return "General plugin supporting DVClassCommands (for sov)";
    }

    /**
     * Returns the empty command list, so no command syntax is added.
     */
    public String[] getSyntax() {
        return commandsSupported;
    }

    /**
     * Returns null, so this plugin offers no popup entries.
     */
    public String[] guiPopupSyntax() {
        return null;
    }
    
    /**
     * Construct a complete list of Java loaded classes from various
     * data structures in the DV Dump.
     * The interpretation of these data structures will vary by platform
     * and Java version
     */
    
    public void getClasses(final Vector myResult) {

        // The table is only built while the shared vector is empty; on later calls the counts from
        // the earlier build are kept and only the block sizes below are refreshed. Categories are
        // walked in a fixed order, so a class already stored by an earlier category is not counted
        // again by a later one.
        if (0 == DvClassCommands.getTheClassesVector().size()) {
            loadedCount = getClassesForCategory("LOADEDCLASSES", myResult);
            systemCount = getClassesForCategory("LOADEDSYSTEMCLASSES", myResult);
            acsCount = getClassesForCategory("LOADEDACSCLASSES", myResult);

            // Adds the per-category counts to the caller's result as summary lines.
            myResult.add(" Number of classes found via loadedClasses       = " 
                         + loadedCount);
            myResult.add(" Number of classes found via loadedACSClasses    = "
                         + acsCount);
            myResult.add(" Number of classes found via loadedSystemClasses = "
                         + systemCount);
        }

        // These sizes are looked up on every call, even when the table already exists, because the
        // display methods step by them and would re-read the first block over and over while they
        // are 0.
        methodBlockSize = CType.find("methodblock").getSize();
        fieldBlockSize = CType.find("fieldblock").getSize();
        DvUtils.writetoTrace("methodblock size is x" 
                             + Integer.toHexString(methodBlockSize));
        DvUtils.writetoTrace("fieldblock size is x"
                              + Integer.toHexString(fieldBlockSize));
    }

    /** 
     * Retrieves classes from a particular JVM static
     * These classes may already have been defined (from another hint)
     * @param category
     * @param myResult
     */
    
    private int getClassesForCategory(final String category, final Vector myResult) {
        // Builds its count from classes it stores itself plus those processSharedClass returns for
        // each shared class met.
        DvUtils.writetoTrace("Entry: DvClassCommands.getClassesForCategory -" + category);

        // Reads the dump through the global DvConsole.theDump view.
        DvDump dumpView = DvConsole.theDump;
        int count = 0;

        // The "A" view is the address space that every read and field lookup in this walk goes
        // through.
        final DvAddressSpace dumpAPT = (DvAddressSpace) DvUtils.getAPT(dumpView, "A");

        long classAddr = 0L;
        
        // The "T" view gives the current thread, whose id picks the JVM whose hints are used;
        // another current thread can therefore give another chain.
        Object threadObject = DvUtils.getAPT(DvConsole.theDump, "T");
        String thread = ((DvThread) threadObject).id();
        long jvm = DvUtils.jvmFromThreadId(thread);
        
        // The hint is the hex start address of this category's chain; null means no hint was saved
        // for the category.
        String tempHint = DvUtils.getJVMHint(jvm, category);

        if (null != tempHint) { // Saved hint will always be hex digits
            // The hint text is converted to the chain's starting address.
            long startAddress = DvUtils.hexToLong(tempHint);
            try {
                DvUtils.writetoTrace("  current_start = "
                                     + Long.toHexString(startAddress));

                // A zero start leaves classAddr at 0, so the loop below never runs and the
                // category counts 0.
                if (0L != startAddress) {
                    // The class structure is reached through the obj field of the Hjava_lang_Class
                    // at the start address.
                    classAddr = DvUtils.getFieldAddress(startAddress, new String[]{ "Hjava_lang_Class", "obj"}, dumpAPT);
                }

                // The gap between the first handle and its class structure is taken once and
                // reused for every class in the chain; storeClass subtracts it to get the address
                // it records. For example a start of 0x5000 whose obj field leads to 0x5008 gives
                // an offset of 8, so class 0x5008 is recorded as 0x5000.
                long offset = classAddr - startAddress;

                // Main loop for processing class chain
                while (0L != classAddr) {
                    // Keeps the current class so its memory_table link can be followed after it is
                    // processed.
                    long current_position = classAddr;
                    boolean storeIndicator = false;
                    // Check to see if shared class
                    int shared_id =  dumpAPT.readInt(dumpAPT.createAddress(DvUtils.getFieldAddress(current_position, new String[]{"Classjava_lang_Class", "shared_class_id"}, dumpAPT)));
                    // A non-zero shared_class_id marks a class whose data is reached through the
                    // CLASSMIRRORS table, which processSharedClass walks.
                    if (shared_id != 0) {
                        // processSharedClass stores the class and the shared classes chained after
                        // it, increments totalClassesCount itself, and returns how many it stored.
                        int processed = processSharedClass(current_position, dumpAPT, dumpView, offset, shared_id, myResult);
                        count += processed;
                    } else {
                        // A mirror address of 0 tells storeClass to take static values from the
                        // class itself rather than from mirror data.
                        storeIndicator = storeClass(current_position, dumpAPT, dumpView, offset, myResult, 0L);
                        if (true == storeIndicator) { 
                            // Incremented only after a successful store so it stays equal to the
                            // index the next class will get.
                            totalClassesCount++;
                            count++;
                        }
                    }
                    // The chain is followed after a non-shared class was stored. After a shared
                    // class, the walk goes on from the non-shared class that ended the shared walk,
                    // if any. A duplicate class, which storeClass rejects as a circularity, ends the
                    // walk, so a chain that loops back on itself cannot run forever.
                    if (true == storeIndicator) {
                        // Reads the pointer stored in the class's memory_table field, which is the
                        // handle of the next class; 0 ends the chain.
                        classAddr = DvUtils.getPtrFromPtr(dumpView, dumpAPT,DvUtils.getFieldAddress(current_position, new String[]{ "MirroredClassData", "memory_table"}, dumpAPT));
                        long next_class_addr = classAddr;
                        if (0L != next_class_addr) {
                            // As for the first class, the next class structure is reached through
                            // the handle's obj field.
                            classAddr = DvUtils.getFieldAddress(next_class_addr, new String[]{ "Hjava_lang_Class", "obj"}, dumpAPT);
                        }
                    }
                    else classAddr = (0 != shared_id) ? classAfterShared : 0L;

                }
            } catch (DvAddressException exc) {
                // An unreadable address abandons the rest of this category; the classes stored so
                // far stay counted and the error is reported in the result.
                myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                myResult.add(" !!! DvAddressException whilst accessing class");
                myResult.add(" !!! data from file:\n"
                             + exc.getMessage());
                myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        } else {			// tempHint was null
            // Without a hint nothing is walked and the category counts 0.
            myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            myResult.add(" !!! Hint missing for category " + category);
            myResult.add(" !!! Probably due to mismatch in types file.");
            myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        DvUtils.writetoTrace("Exit: DvClassCommands.getClassesForCategory -"
                             +category
                             +"  count="+count);
        // The count covers only classes stored during this call, not duplicates that ended the
        // walk.
        return count;
    }

    /**
     * Displays methods blocks for a particular class from a SOV dump
     * @param classObject
     * @param myOutput
     * @param displayToUserOnly - show to user as well
     */
    
    public void showMethods(final ClassDetails classObject, final Vector myOutput, Boolean displayToUserOnly) {
        // Output is a Vector of mixed items: strings, the ClassDetails itself and formatted
        // CTypeObject blocks, which the consumer must render.
        final DvDump dumpView = DvConsole.theDump;
        DvUtils.writetoTrace("Entry: DvClassCommands.showMethods");

        // All reads of method blocks go through the "A" address space view.
        final DvAddressSpace dumpAPT = (DvAddressSpace) DvUtils.getAPT(dumpView, "A");
        final int maxLen = 1;
        // The pointer width decides how clazzCheck reads the owning class address at the start of
        // each block.
        final boolean bits64 = DvUtils.is64BitSystem(dumpView.getArchitecture());
        long addrOfMethodBlock = 0;
        myOutput.add("\n Method Block details follow.....\n"
                     + " ===========================\n");
        // The ClassDetails object itself is added, not its text, so its own formatting applies
        // where the output is shown.
        myOutput.add(classObject);
        myOutput.add("\n");

        // methods_count is a short read from the dump; zero or a negative value prints the
        // no-methods line.
        if (0 < classObject.methods_count) {

            // methods holds the address of the first block and the blocks are contiguous, so with
            // methods at 0x2000 and methodBlockSize 0x40, block #3 is at 0x2080.
            addrOfMethodBlock = classObject.methods;

            for (int index = 0; index < classObject.methods_count; index++) {
                DvAddress methodBlockAddr = dumpAPT.createAddress(addrOfMethodBlock);
                // A block outside the dump is reported by address and skipped, but the address
                // still advances so later blocks keep their positions.
                if (true == DvUtils.checkAddressInDump(methodBlockAddr,dumpAPT)) {
                    
                    // The block is formatted as a methodblock so its full structure can be added
                    // to the output after the header.
                    CTypeObject methodBlockType = DvUtils.formatAddrAsType(dumpAPT, methodBlockAddr, "methodblock");
                    
                    // A mismatch only adds a warning line; the block is still shown.
                    if (false == clazzCheck(index,methodBlockAddr,classObject.address,dumpAPT, bits64)) {
                        myOutput.add("    *** Consistency check failed - clazz field not matching (showMethods)");
                    }

                    // These placeholders stay when the member field is absent or the reads below
                    // fail.
                    String methSignature = "!!!Not established!!!";
                    String methodName = "!!!Not established!!!";
                    CTypeObject memberObj = methodBlockType.getField("member");
                    if (null != memberObj) {
                        CTypeObject methodNameField = memberObj.getField("name");
                        CTypeObject methSignatureField = memberObj.getField("signature");
                        if (null != methodNameField) {
                        	byte[] sigBuffer = null;
                            try {
                                // Name and signature are each reached through a pointer and read
                                // as at most 256 bytes converted to a string. If the signature
                                // read fails the name already read is kept; if the name read fails
                                // both keep their placeholders.
                                methodName = DvUtils.getStringFromBytes(dumpAPT.readBytes(dumpAPT.readPointer(dumpAPT.createAddress(methodNameField.getAddr())),256L));
                                methSignature = DvUtils.getStringFromBytes(dumpAPT.readBytes(dumpAPT.readPointer(dumpAPT.createAddress(methSignatureField.getAddr())),256L));
                            } catch (DvAddressException exc) {
                            }
                        }
                    }
                    // The header numbers blocks from 1 and is followed by the formatted
                    // methodblock.
                    myOutput.add("\n Method Block #" + (index+1) + " : "
                                 + methodName
                                 + "\n    Signature: "
                                 + methSignature  
                                 + "\n =====================================" + "\n");
                    myOutput.add(methodBlockType);

                } else {
                    myOutput.add("   *** Method block #"
                                 + index 
                                 + " address (" 
                                 + Long.toHexString(addrOfMethodBlock) + ") not valid***");
                }  
                // setup for next iteration
                addrOfMethodBlock += methodBlockSize;
            } 
        } else {
            myOutput.add("   *** Class has NO METHODS ***");
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.showMethods");
    }

    /** 
     * showStatics -- provides output showing the field values
     * of static fields for java primitives and strings
     * java values are provided for further expansion as required
     * @param classDetails
     * @param myOutput
     * @param displayToUserOnly
     */

    public void showStatics(final ClassDetails classDetails, final Vector myOutput, Boolean displayToUserOnly) {
        // Prints only fields whose access has the static flag, and only for classes whose loader
        // storeClass found initialized.
        DvUtils.writetoTrace("Entry: DvClassCommands.showStatics");
        final DvDump dumpView = DvConsole.theDump;
        final int maxLen = 1;
        final boolean bits64 = DvUtils.is64BitSystem(dumpView.getArchitecture());
        // All field block and value reads go through the "A" address space view.
        final DvAddressSpace dumpAPT = (DvAddressSpace) DvUtils.getAPT(dumpView, "A");
        long addrOfFieldBlock = 0;
        // Pointer size is the stride of the mirror table when a shared field's value is located.
        int ptrSize = dumpAPT.pointerSize();
        myOutput.add("\n Statics for " 
                     + classDetails.name
                     + "\n ===========================\n");

        // short circuit output if no statics established at time of dump
        if (true == classDetails.loaderInitd) {

            if (0 < classDetails.fields_count) {

                // fields holds the address of the first block; blocks are contiguous and stepped
                // by fieldBlockSize.
                addrOfFieldBlock = classDetails.fields;

                for (int index = 0; index < classDetails.fields_count; index++) {

                    DvAddress fieldBlockAddr = dumpAPT.createAddress(addrOfFieldBlock);
                    // An address outside the dump is reported and skipped, while the stride below
                    // still advances.
                    if (true == DvUtils.checkAddressInDump(fieldBlockAddr,dumpAPT)) {
                        short accessValue = 0;
                        try {
                            // A failed read leaves access at 0, so the field counts as non-static
                            // and is skipped here.
                            accessValue = dumpAPT.readShort(dumpAPT.createAddress(DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"MemberBlock", "access"},dumpAPT)));
                        } catch (DvAddressException exc) {
                        }
                        // 8 is the static access flag
                        if (8 == (8 & accessValue)) {
                            CTypeObject fieldBlockType = DvUtils.formatAddrAsType(dumpAPT, fieldBlockAddr, "fieldblock");
                            // A mismatch between the block's first word and the class address only
                            // adds a warning; the field is still shown.
                            if (false == clazzCheck(index,fieldBlockAddr,classDetails.address,dumpAPT, bits64)) {
                                myOutput.add("    *** Consistency check failed - clazz field not matching (showStatics)");
                            }

                            long nameAddr = 0L;
                            long signatureAddr = 0L;
                            long valueAddr = 0L;
                            long classIDAddr = 0L;
                            long classID = 0L;
                            String signature = null;

                            try {
                                // The field addresses of signature, name, shared_class_id and
                                // value are taken first, then read at the widths below.
                                signatureAddr = DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"MemberBlock", "signature"},dumpAPT);
                                nameAddr = DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"MemberBlock", "name"},dumpAPT);
                                classIDAddr = DvUtils.getFieldAddress(addrOfFieldBlock,new String[]{"fieldblock", "shared_class_id"},dumpAPT);
                                valueAddr = DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"fieldblock", "value"},dumpAPT);
                                // Name and signature are read as pointers of the dump's width, but
                                // value is read as a 4-byte int at both widths.
                                if (bits64) {
                                    nameAddr = dumpAPT.readLong(dumpAPT.createAddress(nameAddr));
                                    valueAddr = dumpAPT.readInt(dumpAPT.createAddress(valueAddr));
                                    signatureAddr = dumpAPT.readLong(dumpAPT.createAddress(signatureAddr));
                                } else {
                                    nameAddr = dumpAPT.readInt(dumpAPT.createAddress(nameAddr));
                                    valueAddr = dumpAPT.readInt(dumpAPT.createAddress(valueAddr));
                                    signatureAddr = dumpAPT.readInt(dumpAPT.createAddress(signatureAddr));
                                }
                                // A non-zero shared class id means the field's value lies in the
                                // mirror's static block, so the int read above is used as an
                                // offset into it.
                                classID = dumpAPT.readInt(dumpAPT.createAddress(classIDAddr));
                                if (0L != classID) {
                                    valueAddr = staticClassValueAddress(classID,valueAddr,ptrSize, dumpAPT);
                                }
                                // The signature text tells fieldValue how to format the value.
                                signature = DvUtils.stringFromAddress(signatureAddr,dumpAPT);
                            } catch (DvAddressException exc) {
                            }

                            // Any exception above leaves the remaining values at 0; the checks
                            // below then choose what is printed.
                            if (nameAddr != 0L) {
                                myOutput.add(" Field #" 
                                             + (index+1)
                                             + " @0x"
                                             + Long.toHexString(addrOfFieldBlock)
                                             + " : "
                                             + DvUtils.stringFromAddress(nameAddr,dumpAPT));
                            }
                            // Both the value address and the signature pointer are needed to
                            // format a value; otherwise the raw addresses and the signature text
                            // are shown with a message.
                            if ((valueAddr != 0L)&& (signatureAddr != 0L)) {
                                myOutput.add("     " + DvClassCommands.fieldValue(valueAddr,signature,dumpAPT, false));
                            } else {
                                myOutput.add("valueAddress:0x"
                                             + Long.toHexString(valueAddr)
                                             + "  sigAddress:0x"
                                             + Long.toHexString(signatureAddr));
                                myOutput.add(DvUtils.stringFromAddress(signatureAddr,dumpAPT));
                                myOutput.add(" !!! Value unobtainable for this field");
                            }
                            // The same access value that passed the static test is shown decoded.
                            myOutput.add("      Access flags:" + DvConstants.interpretAccess(accessValue));
                        }

                    } else {
                        // Numbered from 0 here, while the valid-field line numbers from 1.
                        myOutput.add("   *** Field block #"
                                     + index 
                                     + " address (" 
                                     + Long.toHexString(addrOfFieldBlock) 
                                     + ") not valid***");
                    }
                    // setup for next iteration
                    addrOfFieldBlock += fieldBlockSize;
                }
            } else {
                myOutput.add("   *** Class has NO FIELDS ***");
            }
        } else {
            myOutput.add("   *** Loader not initialized - statics invalid ***");
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.showStatics");
    }

    /**
     * Finds STATIC values for a class.
     * Uses the classmirrors hint saved during the initial classes parse
     */
    
    private static long staticClassValueAddress(long classID, long valueOffset,long ptrSize, DvAddressSpace dumpAPT) {
        // Depends on mirrorTable having been loaded by processSharedClass during getClasses.
        long classMem = 0L;
        long sourcePtr = 0L;
        long ptrInClass = 0L;
        long valueAddress = 0L;
        long ptrInSource = 0L;
        DvUtils.writetoTrace("Entry: DvClassCommands.staticClassValueAddress");
        // The class's mirror table entry; with mirrorTable 0x1000, ptrSize 8 and classID 2 it is
        // at 0x1010.
        classMem = mirrorTable + (ptrSize * classID);
        try {
            // The entry points at the class handle; its obj field leads to the mirror data, whose
            // static_variable_values pointer is the block the offset is added to. A block at
            // 0x9000 with offset 0x10 gives 0x9010.
            sourcePtr = DvUtils.getPtrFromPtr(DvConsole.theDump,dumpAPT, classMem);
            ptrInClass = DvUtils.getFieldAddress(sourcePtr,new String[]{ "Hjava_lang_Class", "obj"}, dumpAPT);
            ptrInSource = DvUtils.getFieldAddress(ptrInClass,new String[]{ "MirroredClassData", "static_variable_values"}, dumpAPT);
            valueAddress = DvUtils.getPtrFromPtr(DvConsole.theDump,dumpAPT,ptrInSource) + valueOffset;
        } catch (DvAddressException exc) {
            // valueAddress is only set by the last step, so any failure returns 0 and showStatics
            // reports the value as unobtainable.
            DvUtils.trace("DvClassCommands:staticClassValueAddress caught DvAddressException!",0, true);
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.staticClassValueAddress"
                             + Long.toHexString(valueAddress));
        return valueAddress;
    }
    
    /**
     * Display fields for a class (no static fields)
     * Warning: this routine could be called in either the imbed
     * or command line context
     * @param classObject
     * @param myOutput
     * @param isImbded
     * @return FieldInfo class object
     */
    
    public static DvClassCommands.FieldInfo showFields(final ClassDetails classObject, Vector myOutput, Boolean isImbded, DvDump dumpViewCS) {

        // Passing null for myOutput suppresses every output line while the field collection is
        // still built and cached.
        DvUtils.writetoTrace("Entry: DvClassCommands.showFields");

        final int maxLen = 1;
        long addrOfFieldBlock = 0;
        boolean newFieldCollection = false;

        // The pointer width decides how name and signature pointers are read below.
        final boolean bits64 = DvUtils.is64BitSystem(dumpViewCS.getArchitecture());
        final DvAddressSpace dumpAPT = (DvAddressSpace) DvUtils.getAPT(dumpViewCS, "A");

        if (null != myOutput) myOutput.add("\n Fields (non-static) for " 
                                           + classObject.name
                                           + "\n =====================================\n");
            
        // The cache is keyed by the exact class name, unlike classHashByName, which uses upper
        // case.
        DvClassCommands.FieldInfo lclFieldInfo = (DvClassCommands.FieldInfo)DvClassCommands.fieldsHashByName.get(classObject.name);

        // A cached FieldInfo is returned unchanged; only a new one is filled from the blocks below
        // and stored at the end.
        if (null == lclFieldInfo) {
            // Entry not found
            lclFieldInfo = new DvClassCommands.FieldInfo();
            newFieldCollection = true;
        }

        if (0 < classObject.fields_count) {
            // The first block's address; each further block lies fieldBlockSize bytes on.
            addrOfFieldBlock = classObject.fields;

            for (int index = 0; index < classObject.fields_count; index++) {
                DvAddress fieldBlockAddr = dumpAPT.createAddress(addrOfFieldBlock);
                // Blocks outside the dump are reported when there is output and are left out of
                // the field collection.
                if (true == DvUtils.checkAddressInDump(fieldBlockAddr,dumpAPT)) {
                    short accessValue = 0;
                    try {
                        // A failed read leaves access at 0, so the field is treated as non-static
                        // and kept.
                        accessValue = dumpAPT.readShort(dumpAPT.createAddress(DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"MemberBlock","access"}, dumpAPT)));
                    } catch (DvAddressException exc) {
                    }
                    // 8 is the static access flag
                    if (8 != (8 & accessValue)) {
                        // The formatted fieldblock is built for each non-static field before its
                        // values are read.
                        CTypeObject fieldBlockType = DvUtils.formatAddrAsType(dumpAPT, fieldBlockAddr, "fieldblock");

                        if (null != myOutput) {
                            // The ownership check only runs when there is output to warn into.
                            if (false == clazzCheck(index,fieldBlockAddr,classObject.address,dumpAPT, bits64)) {
                                myOutput.add("    *** Consistency check failed - clazz field not matching (showFields)");
                            }
                        }
                        long nameAddr = 0L;
                        long signatureAddr2 = 0L;
                        long valueAddr = 0L;
                        String signature = null;

                        try {
                            // Signature and name are read as pointers of the dump's width; value
                            // is read as a 4-byte int, which the collection stores as the field's
                            // offset within an instance.
                            signatureAddr2 = DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"MemberBlock", "signature"}, dumpAPT);
                            nameAddr = DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"MemberBlock", "name"}, dumpAPT);
                            valueAddr = DvUtils.getFieldAddress(addrOfFieldBlock, new String[]{"fieldblock", "value"},dumpAPT);

                            if (bits64) {
                                nameAddr = dumpAPT.readLong(dumpAPT.createAddress(nameAddr));
                                valueAddr = dumpAPT.readInt(dumpAPT.createAddress(valueAddr));
                                signatureAddr2 = dumpAPT.readLong(dumpAPT.createAddress(signatureAddr2));
                            } else {
                                nameAddr = dumpAPT.readInt(dumpAPT.createAddress(nameAddr));
                                valueAddr = dumpAPT.readInt(dumpAPT.createAddress(valueAddr));
                                signatureAddr2 = dumpAPT.readInt(dumpAPT.createAddress(signatureAddr2));
                            }

                            // The signature text decides how fieldValue formats the entry.
                            signature = DvUtils.stringFromAddress(signatureAddr2,dumpAPT);
                        } catch (DvAddressException exc) {
                        }

                        String prefix = "";
                        // A name pointer of 0, from a failed read, gives no name line.
                        if (nameAddr != 0L) {
                            String fieldName = DvUtils.stringFromAddress(nameAddr,dumpAPT);
                            String currentLine = " Field #" 
                                + (index+1)
                                + " @0x"
                                + Long.toHexString(addrOfFieldBlock)
                                + " : " 
                                + fieldName;

                            if(null != myOutput) {
                                myOutput.add(currentLine);
                            }
                            // Offset value stored for field "value" in java/lang/string
                            if ((fieldName.equals("value")) && (classObject.name.equals("java/lang/String"))) {
                                // The recorded offset is the value read for that field, not the
                                // block address.
                                stringValueOffset = valueAddr;
                            }
                        }


                        // Unlike showStatics only the signature pointer is required, since a value
                        // offset of 0 can be a real first field.
                        if (signatureAddr2 != 0L) {
                            // fieldValue is called with true here, where showStatics passes false
                            // for a static value address.
                            String saveLine = "     " + DvClassCommands.fieldValue(valueAddr,signature,dumpAPT, true);
                            if ( null != myOutput) {
                                myOutput.add(saveLine);
                            }
                        } else {
                        	if (null != myOutput) { 
                        		myOutput.add("valueAddress:0x"
                        				+ Long.toHexString(valueAddr)
                        				+ "  sigAddress:0x"
                        				+ Long.toHexString(signatureAddr2));
                            
                        		myOutput.add(DvUtils.stringFromAddress(signatureAddr2,dumpAPT));
                        		myOutput.add(" !!! Value unobtainable for this field");
                        	}
                        }

                        if(null != myOutput) {
                            myOutput.add("      Access flags:" + DvConstants.interpretAccess(accessValue));
                        }

                        // If we're using the field info hashmap and the entry did not exist ...
                        if (true == newFieldCollection) {
                            prefix = DvUtils.stringFromAddress(nameAddr,dumpAPT);
                            lclFieldInfo.addField(prefix, DvUtils.stringFromAddress(signatureAddr2,dumpAPT), valueAddr, accessValue);
                        }
                    } 

                } else {
                    if (null != myOutput) {
                        myOutput.add("   *** Field block #"
                                     + index 
                                     + " address (" 
                                     + Long.toHexString(addrOfFieldBlock) 
                                     + ") not valid***");
                    }
                }
                // setup for next iteration
                addrOfFieldBlock += fieldBlockSize;
            }
        } else {
            if (null != myOutput) {
                myOutput.add("   *** Class has NO FIELDS ***");
            }
        }
        if (true == newFieldCollection) {
            // Only a newly filled collection is stored, so the first call for a class name fixes
            // its fields.
            DvClassCommands.fieldsHashByName.put(classObject.name,lclFieldInfo);
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.showFields");
        // Returns the cached or newly built collection even when no output vector was given.
        return lclFieldInfo;
    }
    
    /**
     * Shows class information: either the formatted class structures
     * (including the mirror data for a shared class) or the class
     * details object itself
     * @param classObject
     * @param myOutput
     * @param displayToUserOnly
     * @param hintView
     */
    
    public static void showClass(final ClassDetails classObject, Vector myOutput, Boolean displayToUserOnly, DvDump hintView) {
        // With displayToUserOnly false the raw class structures are formatted; with true only the
        // ClassDetails object is added.
        if (false == displayToUserOnly.booleanValue()) {
            myOutput.add("\n "
                         + classObject.name
                         + "\n ========================================\n");
            /* if shared MirroredClassData should be overlayed on Hjava_lang_Class */
            if (0L != classObject.mirror_obj) {
                myOutput.add("  *** Warning: this is a shared class *** "
                             + "\n  MirroredClassData is at 0x" 
                             + Long.toHexString(classObject.mirror_obj));
            }
            
            // The recorded address is the handle address that storeClass kept after subtracting
            // the chain offset.
            myOutput.add(DvBaseFmtCmds.doFormatEx("as Hjava_lang_Class",hintView, Long.toHexString(classObject.address)));
            if (0L != classObject.mirror_obj) {
                myOutput.add("\n  *** As this is a shared class MirroredClassdata will effectively"
                             + "\n      overlay the MirroredClass data shown above ***** \n");
                // For shared classes the mirror data is formatted as a second block after the
                // class.
                myOutput.add(DvBaseFmtCmds.doFormatEx("as MirroredClassData",hintView, Long.toHexString(classObject.mirror_obj)));
            }
        } else {
            myOutput.add(classObject);
        }
    }

    /**
     * Takes in an instance address and a class name and returns a 
     * string containing displayed values for the fields in a class 
     * up through its superclass(es).
     *
     * Note this version can cope with the instance address provided
     * being an array.
     */
    
    public static String getInstanceValues(Long instanceAddress,
                                           String className,
                                           DvDump dumpView,
                                           Vector messages) {
        // Builds one text line per non-static field and appends superclass expansions below it.
        long addressValue = instanceAddress.longValue();
        String myAnswer = "";
        DvUtils.writetoTrace(" Entry: getInstanceValues " 
                             + " - addr=" 
                             + Long.toHexString(addressValue)
                             + "  className=" 
                             + className);
        Vector field = new Vector();
        Vector classVector = null;
        String hasSuperName = "";
        boolean hasSuper = false;
        boolean returnOK = false;
        final DvAddressSpace dumpAPT = (DvAddressSpace) DvUtils.getAPT(dumpView, "A");
        ClassDetails curClass = null;

        // An empty table triggers an embedded display of classes to build it; the re-check
        // afterwards uses the reference fetched before that call.
        classVector = DvClassCommands.getTheClassesVector();
        if (0 == classVector.size()) {
            if (messages != null) {
                messages.add("\nRunning imbedded displayCS to establish class formatting!!!\n");
            }
            DvClassCommands displayCmds1 = new DvClassCommands();
            displayCmds1.verb = "dis";
            displayCmds1.verbModifier = "cls";
            displayCmds1.displayCS();
        }

        if (0 != classVector.size()) {

            if (null == DvClassCommands.classHashByName) {
                System.out.println("classHashByName is null!!!");
            }

            // Names are looked up in upper case because storeClass stores them that way.
            Integer lclHashEntry = (Integer)DvClassCommands.classHashByName.get(className.toUpperCase());
            
            // Short-circuit if this is an instance of java/lang/Class

            Integer instanceClassMap = (Integer)DvClassCommands.classHashByAddr.get(new Long(addressValue));

            if (null == instanceClassMap) {
                returnOK = true;

                // Handle string variants

                if (className.equals("java/Lang/String")) {
                    curClass = javaLangString;
                }

                // Main processing

                else if (null != lclHashEntry) {
                    curClass = (ClassDetails)classVector.get(lclHashEntry.intValue());
                    // A superclass is expanded later only when its address is non-zero and it is
                    // not java/lang/Object, which ends the recursion.
                    if ((0L != curClass.superAddress) && (false == curClass.superName.equals("java/lang/Object"))) {
                        hasSuper = true;
                        hasSuperName = curClass.superName;
                    }
                } else {
                    // An unknown class name is not an error here: it falls through to the array
                    // handling below, and a name that is not an array name returns an empty
                    // answer.
                    returnOK = false;
                }

                if (returnOK) {
                    // need the field collection for this class
                    DvClassCommands.FieldInfo lclFieldInfo  = (DvClassCommands.FieldInfo)DvClassCommands.fieldsHashByName.get(className);
                    if (null == lclFieldInfo) {
                        lclHashEntry = (Integer)DvClassCommands.classHashByName.get(className.toUpperCase());
                        if (null != lclHashEntry) {
                            Vector dummyVector = new Vector();
                            curClass = (ClassDetails)classVector.get(lclHashEntry.intValue());
                            showFields(curClass,dummyVector,Boolean.valueOf(true),dumpView);
                            // showFields stores the new field collection in the hash
                            lclFieldInfo  = (DvClassCommands.FieldInfo)DvClassCommands.fieldsHashByName.get(className);
                        }
                    }
                    // Without a field collection badString is appended to the returned text.
                    if (null == lclFieldInfo) {
                        returnOK = false;
                    } else {
                        dumpView.getArchitecture();
                        int numberOfElements = lclFieldInfo.name.size();

                        try {
                            // Each field's value is at this base plus its stored offset; with base
                            // 0x7000 and offset 12 the value is read at 0x700C.
                            long superAddr = DvUtils.getFieldAddress(addressValue, new String[]{ "Hjava_lang_Object", "obj"}, dumpAPT);

                            for (int j = 0; j < numberOfElements; j++) {
                                String lclSignature =  (String) lclFieldInfo.signature.get(j);
                                long offset = ((Long)lclFieldInfo.offset.get(j)).longValue();
                                String lclFieldName = (String) lclFieldInfo.name.get(j);
                                // Each line is "(offset) name", a tab and the formatted value,
                                // appended to the text built so far.
                                String prefix = myAnswer
                                    + "\n" 
                                    + "(" 
                                    + offset 
                                    + ")" 
                                    + " "
                                    + lclFieldName
                                    + "\t";
                                myAnswer = prefix + DvClassCommands.fieldValue(superAddr + offset,lclSignature,dumpAPT, false);
                            }

                            if (hasSuper) {
                                // The superclass is expanded over the same instance address, since
                                // its field offsets are relative to the same base; its text is
                                // added only when non-empty.
                                String expansion = getInstanceValues(new Long(addressValue), hasSuperName, dumpView, messages);
                                if ((expansion != null) && (false == expansion.equals(""))) {
                                    myAnswer = myAnswer
                                        + "\n    ===== Super Class expansion for: " 
                                        + hasSuperName
                                        + expansion;
                                }
                            }
                        } catch (DvAddressException exc) {
                            // An address failure replaces all text gathered so far with this
                            // message.
                            myAnswer = " DvAddressException in DvClassCommands:getInstanceValues";
                        }
                    }
                } else {
                    // Array handling

                    String lclSignature = null;
                    // Only names beginning "array " are expanded; each known element type is
                    // mapped to its JVM array signature.
                    if (className.startsWith("array ")) {
                        long arrayValues = 0L;
                        int arrayElementType = -1;

                        if (className.equals("array char"))         {         lclSignature = "[C"; }
                        else if (className.equals("array int"))     {         lclSignature = "[I"; }
                        else if (className.equals("array boolean")) {         lclSignature = "[Z"; }
                        else if (className.equals("array long"))    {         lclSignature = "[J"; }
                        else if (className.equals("array objects")) {         lclSignature = "[L"; }
                        else if (className.equals("array byte"))    {         lclSignature = "[B"; }
                        else if (className.equals("array short"))   {         lclSignature = "[S"; } 
                        else if (className.equals("array double"))  {         lclSignature = "[D"; }
                        else if (className.equals("array float"))   {         lclSignature = "[F"; }

                        try {
                            // The element count is read first, so an unreadable array fails before
                            // any value is formatted.
                            int arraySize = getArrayElementCount(addressValue, dumpAPT);
                            if (null != lclSignature) {
                                String arrayValueText = DvClassCommands.interpretValue(lclSignature,addressValue,dumpAPT, true);
                                myAnswer = myAnswer + "\n\t <<" + arrayValueText + ">>";
                            } else {
                                // An array name without a known signature shows only its size.
                                myAnswer = " No array expansion available"
                                    + "\nArray Size:" 
                                    + arraySize
                                    + "\n";
                            }
                        } catch (DvAddressException exc) {
                            myAnswer = "  !!!exception in array processing in getInstanceValues";
                        }
                    }
                    returnOK = true;
                }
            } else {
                // Set when the address matched a recorded class address.
                myAnswer = " No instance values: ClassClass rather than instance of class";
                returnOK = true;
            }
        } else if (messages != null) {
            messages.add("\n !!! After displayCS there are still no classes available !!!\n");
        }
        DvUtils.writetoTrace(" Exit: getInstanceValues");
        // Only a failed lookup or a missing field collection adds badString.
        if (returnOK) {
            return myAnswer;
        } else {
            return myAnswer + badString;
        }
    }
    
    /**
     * Processing of Shared Classes
     * @return integer: count of number processed for this call
     */
    
    private int processSharedClass(long address, DvAddressSpace dumpAPT, DvDump dumpView, long offset, int shared_class_id, Vector myResult) {
        
        // Returns how many classes it stored and leaves in classAfterShared the non-shared class,
        // if any, that ended the walk.
        DvUtils.writetoTrace("Entry: DvClassCommands.processSharedClass ");
        int dataRead = 0;
        long thisObj = 0;
        long selfAddress = 0;
        long jvm = 0;
        Object threadObject = null;
        String hint = null;
        int id = 0;
        boolean done = false;
        long current_position = 0;
        long memory_table = 0;
        int classID = shared_class_id;
        int ptrSize = dumpAPT.pointerSize();
        // Reset at entry so a walk ended by a missing entry, a duplicate or an exception leaves 0
        // and the caller's chain stops.
        classAfterShared = 0L;
        
        // Get the mirror table hint
        threadObject = DvUtils.getAPT(DvConsole.theDump, "T");
        String thread = ((DvThread) threadObject).id();
        jvm = DvUtils.jvmFromThreadId(thread);
        
        // Look up global table for mirror classes if not already done
        if (0L == mirrorTable) {
            hint = DvUtils.getJVMHint(jvm, "CLASSMIRRORS");
            if (null != hint) {
                mirrorTable = DvUtils.hexToLong(hint);
            }
        }
        if (0L != mirrorTable) {
            String[] sourcePtr_g = new String[]{ "Hjava_lang_Class", "obj" };
            String[] sourcePtr2_g = new String[]{ "MirroredClassData", "self" };
            String[] sourcePtr3_g = new String[]{ "MirroredClassData", "memory_table" };
            String[] sharedClassId_g = new String[]{"Classjava_lang_Class", "shared_class_id"};
            long sourceVal = 0L;
            long sourcePtr = 0L;
            // Entry of the first shared class; with mirrorTable 0x1000, 4-byte pointers and id 5
            // it is at 0x1014.
            long classMem = mirrorTable + (ptrSize * classID);
            current_position = classMem;
            done = false;
            
            while (!done) {
                thisObj = 0L;
                selfAddress = 0L;
                try {
                    // A zero pointer in the entry ends the walk without storing anything.
                    sourcePtr = DvUtils.getPtrFromPtr(dumpView, dumpAPT, current_position);
                    if (0L != sourcePtr) {
                        // The entry's handle leads through obj to the mirror data, whose self
                        // field points back to the class and whose memory_table field links to the
                        // next class.
                        thisObj = DvUtils.getFieldAddress(sourcePtr,sourcePtr_g,dumpAPT);
                        selfAddress = DvUtils.getFieldAddress(thisObj,sourcePtr2_g,dumpAPT);
                        memory_table = DvUtils.getFieldAddress(thisObj,sourcePtr3_g,dumpAPT);
                        sourceVal = 0L;
                        // The class structure is reached through the self pointer's handle and obj
                        // field and is stored with the mirror data as its mirror address.
                        sourcePtr = DvUtils.getPtrFromPtr(dumpView,dumpAPT,selfAddress);
                        if (0L != sourcePtr)
                            sourceVal = DvUtils.getFieldAddress(sourcePtr,new String[]{ "Hjava_lang_Class", "obj"},dumpAPT);
                        
                        // store the class itself and bump the counter
                        if (!storeClass(sourceVal, dumpAPT, dumpView, offset, myResult, thisObj)) {
                            // A duplicate or unreadable class ends the walk; continue goes
                            // straight to the loop test.
                            done = true;
                            continue;
                        }
                        // The count is bumped only when storeClass accepted the class.
                        dataRead += 1;
                        totalClassesCount += 1;
                        
                        // setup for next class (if any) in the chain
                        sourceVal = 0L;
                        // The next class is found through the mirror's memory_table link. A zero
                        // link, or a next class whose shared_class_id is 0, ends the shared walk;
                        // such a class is kept in classAfterShared for the category walk.
                        sourcePtr = DvUtils.getPtrFromPtr(dumpView,dumpAPT,memory_table);
                        if (0L != sourcePtr)
                            sourceVal = DvUtils.getFieldAddress(sourcePtr, sourcePtr_g, dumpAPT);
                        memory_table = 0L;
                        if (0L != sourceVal) { // a zero value ends the chain
                            // The next class's shared_class_id is read from its class structure.
                            id = dumpAPT.readInt(dumpAPT.createAddress(DvUtils.getFieldAddress(sourceVal,sharedClassId_g,dumpAPT)));
                        } else {
                            id = 0;
                        }
                        done = ( 0 == id);
                        if (!done) {
                            // A non-zero id selects the next mirror table entry.
                            current_position = mirrorTable + (ptrSize * id);
                        } else {
                            // The non-shared class that ended the walk is handed back for the
                            // caller to store and follow.
                            classAfterShared = sourceVal;
                        }
                        sourceVal = 0L;
                        sourcePtr = 0L;
                    } else {
                        done = true;
                    }
                    
                } catch (DvAddressException exc) {
                    // An unreadable address abandons the walk and keeps the classes already
                    // counted.
                    DvUtils.trace(" Shared classes addressing exception: "
                                  + "\n  current_position=0x"
                                  + Long.toHexString(current_position)
                                  + "\n  thisObj=0x" 
                                  + Long.toHexString(thisObj)
                                  + "\n  selfAddress=0x"
                                  + Long.toHexString(selfAddress)  
                                  + "\n processSharedClass abandoned!!!!", 0, true);
                    done = true;
                }
            }
        } else {
            DvUtils.trace(" !!!!processSharedClass: CLASSMIRRORS hint was not found!!!!",0,true);
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.processSharedClass ("+dataRead+")");
        // Only classes storeClass accepted are counted.
        return dataRead;
    }

    /** 
     * storeClass
     * creates a ClassDetails instance for this class and
     * places it in the global vector structure
     * @param classInstanceAddress
     * @param dumpAPT
     * @param dumpView
     * @param offset
     * @param myResult
     * @param mirrorAddr
     * @return storeIndicator
     */
    
    boolean storeClass(long classInstanceAddress, DvAddressSpace dumpAPT, DvDump dumpView, long offset, Vector myResult, long mirrorAddr) {
        // Reads the class structure at classInstanceAddress into a new ClassDetails, keyed by the
        // address minus offset; returns false for a duplicate or an unreadable structure.
        long classNameAddress = 0L;
        long namePtr = 0L;
        long staticValues = 0L;
        short methodCount = 0;
        short fieldCount = 0;
        short instSize = 0;
        short staticVarCount = 0;
        long methodBlocks = 0L;
        long fieldBlocks = 0L;
        long sourceVal = 0L;
        long currentClassAddress = 0L;
        String theClassName = null;
        String superClassName = " --- none ---";
        long superClassAddr = 0L;
        boolean isInitialized = false;
        short major_version = 0;
        short minor_version = 0;
        int circular = 0;

        boolean storeIndicator = true;
        
        try {
            // Address of the name field, whose pointer is read later to get the class name.
            classNameAddress = DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "name"}, dumpAPT);
            sourceVal = DvUtils.getFieldAddress(classInstanceAddress, new String[]{"MirroredClassData", "memory_table"}, dumpAPT);

            sourceVal = 0L;
            // For a shared class the static values come from its mirror data
            if (0L == mirrorAddr) {
                staticValues = DvUtils.getPtrFromPtr(dumpView, dumpAPT, DvUtils.getFieldAddress(classInstanceAddress, new String[]{ "MirroredClassData", "static_variable_values"}, dumpAPT));
            } else {
                staticValues = DvUtils.getPtrFromPtr(dumpView, dumpAPT, DvUtils.getFieldAddress(mirrorAddr, new String[]{ "MirroredClassData", "static_variable_values"}, dumpAPT));
            }

            // The four bytes at major_version are read together: the first two form the major
            // version and the next two the minor version.
            long major_minorVersionAddr = DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "major_version"}, dumpAPT);

            // methods and fields hold pointers to the first blocks that the display methods step
            // through.
            methodBlocks = DvUtils.getPtrFromPtr(dumpView, dumpAPT, DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "methods"},dumpAPT));

            fieldBlocks = DvUtils.getPtrFromPtr(dumpView, dumpAPT, DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "fields"},dumpAPT));
            
            // The counts and sizes are read as 2-byte shorts.
            methodCount = dumpAPT.readShort(dumpAPT.createAddress(DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "methods_count"},dumpAPT)));
            fieldCount = dumpAPT.readShort(dumpAPT.createAddress(DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "fields_count"},dumpAPT)));
            instSize = dumpAPT.readShort(dumpAPT.createAddress(DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "instance_size"},dumpAPT)));
            staticVarCount = dumpAPT.readShort(dumpAPT.createAddress(DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "static_variable_count"},dumpAPT)));
            
            byte[] majorMinorVersions = dumpAPT.readBytes(dumpAPT.createAddress(major_minorVersionAddr),4L);
            
            // The name is read as at most 256 bytes at the name pointer; a failure keeps the
            // pointer in an unknown-name text.
            namePtr = DvUtils.getPtrFromPtr(dumpView, dumpAPT, classNameAddress);
            try {
                byte[] theBytes = null;
                theBytes = dumpAPT.readBytes(dumpAPT.createAddress(namePtr),256L);
                
                if (null != theBytes) {
                    theClassName = DvUtils.getStringFromBytes(theBytes);
                } else {
                    theClassName = " --- unknown --- @ 0x" + Long.toHexString(namePtr);
                }
            } catch (DvAddressException exc) {
                theClassName = " --- unknown --- @ 0x" + Long.toHexString(namePtr);
            }
            /* if super class exists pick up its name */
            superClassAddr = dumpAPT.readPointer(dumpAPT.createAddress(DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "superclass"},dumpAPT))).getAddressAsLong();
            if (0L != superClassAddr) {
                namePtr = DvUtils.getPtrFromPtr(dumpView, dumpAPT, DvUtils.getFieldAddress(classInstanceAddress, new String[]{"Classjava_lang_Class", "super_name"},dumpAPT));
                try {
                    superClassName = DvUtils.getStringFromBytes(dumpAPT.readBytes(dumpAPT.createAddress(namePtr),256L));
                } catch (DvAddressException exc) {
                    superClassName = " --- unknown --- @ 0x"
                        + Long.toHexString(namePtr);
                }
            }

            // The loader field decides loaderInitd: a zero loader counts as initialized, a
            // non-zero one counts only if the Classjava_lang_ClassLoader type exists and its
            // initialized field at loader plus offset is non-zero, and a read failure counts as
            // initialized.
            long initializedValue = DvUtils.getFieldAddress(classInstanceAddress, new String[]{ "MirroredClassData", "loader"},dumpAPT);
            long initializedSource = 0L;

            try {
                initializedSource = dumpAPT.readPointer(dumpAPT.createAddress(initializedValue)).getAddressAsLong();

                if (0L == initializedSource) {
                    isInitialized = true;
                } else if (null != CType.find("Classjava_lang_ClassLoader")
                           && 0 != dumpAPT.readInt(dumpAPT.createAddress(DvUtils.formatAddrAsType(dumpAPT,
                                  dumpAPT.createAddress(initializedSource + offset), "Classjava_lang_ClassLoader")
                                  .getField("initialized").getAddr()))) {
                    isInitialized = true;
                }
            } catch (DvAddressException exc) {
                isInitialized = true;
            }
            
            // Byte order follows the dump's architecture; bytes 0 and 1 give the major version and
            // bytes 2 and 3 the minor.
            major_version = DvUtils.bytesToShort(majorMinorVersions,0,dumpView.getArchitecture());
            minor_version = DvUtils.bytesToShort(majorMinorVersions,2,dumpView.getArchitecture());
            /*
             * A class may already be present in the class table.
             * Such a duplicate is reported as a circularity and
             * is not stored again.
             */
            currentClassAddress = classInstanceAddress - offset;
            // The duplicate check is skipped while no class has yet been counted.
            if (totalClassesCount > 0) {
                Integer classTableEntry = (Integer)DvClassCommands.classHashByAddr.get(new Long(currentClassAddress));
                if (null != classTableEntry) {
                    ClassDetails currentClass = (ClassDetails)DvClassCommands.getTheClassesVector().get(classTableEntry.intValue());
                    // The stored entry's address is compared too, so only a real address match is
                    // treated as a duplicate.
                    if (currentClassAddress == currentClass.address) {
                        myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        myResult.add(" !!! Circularity detected creating class table !!!");
                        myResult.add(" !!!  Class "
                                     + currentClass.name
                                     + " #"
                                     + classTableEntry.intValue()
                                     + " has matching address to proposed #"
                                     + (totalClassesCount
                                     + 1));
                        myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        circular = 1;
                    }
                }
            } 

            // The new class gets index totalClassesCount, which matches its vector position as
            // long as callers increment the count after each store.
            if (1 != circular) {
                ClassDetails newClass = new ClassDetails();
                newClass.name = theClassName;
                newClass.superName  = superClassName;
                newClass.superAddress = superClassAddr;
                newClass.address = currentClassAddress;
                newClass.major_version = major_version;
                newClass.minor_version = minor_version;
                newClass.methods = methodBlocks;
                newClass.fields = fieldBlocks;
                newClass.methods_count = methodCount;
                newClass.fields_count = fieldCount;
                newClass.loaderInitd = isInitialized;
                newClass.instance_size = instSize;
                newClass.static_variable_count = staticVarCount;
                newClass.static_variable_values = staticValues;
                
                if (0L == mirrorAddr) {
                    newClass.mirror_obj = 0L;
                } else {
                    newClass.mirror_obj = mirrorAddr;
                }
                // java/lang/String is also kept in javaLangString when it is stored.
                DvClassCommands.getTheClassesVector().add(newClass);
                if (theClassName.equals("java/lang/String")) {
                    javaLangString = newClass;
                }
                
                // The address hash holds each class once, while a later class with the same
                // upper-cased name replaces the name mapping.
                DvClassCommands.classHashByAddr.put(new Long(currentClassAddress),new Integer(totalClassesCount));
                DvClassCommands.classHashByName.put(newClass.name.toUpperCase(),new Integer(totalClassesCount));

            } else {
                // Returning false tells both walks to stop following this chain.
                storeIndicator = false;
            }

        } catch (DvAddressException exc) {
            // An unreadable class is reported and not stored; returning false ends the walk that
            // met it.
            myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            myResult.add(" !!! DvAddressException whilst accessing class");
            myResult.add(" !!! data from file:\n"
                         + exc.getMessage());
            myResult.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            storeIndicator = false;
        }
        return storeIndicator;
    }

    /**
     * static int getArrayElementCount
     * --------------------------
     * Picks up the number of elements in an array
     */

    static int getArrayElementCount(long objectAddr, DvAddressSpace dumpAPT) throws DvAddressException {
        
        // The element count is read as a 4-byte int at the address of the Hjava_lang_Object
        // methods field of the array object.
        long addrOfSize = DvUtils.getFieldAddress(objectAddr, new String[]{"Hjava_lang_Object", "methods"}, dumpAPT);
        int arrayCount = dumpAPT.readInt(dumpAPT.createAddress(addrOfSize));
        
        return arrayCount;
    }

    /**
     * clazzCheck
     * ---------
     * Tries to ensure that the various fieldblock/methodblocks belong
     * to the expected class.  Tries to cope with 64-bit bit environments
     * @param theIndex
     * @param theAddr
     * @param classAddress
     * @return Boolean (true or false)
     */
    
    private static boolean clazzCheck(int theIndex, DvAddress theAddr, long classAddress, DvAddressSpace dumpAPT, boolean bits64) {
        // Expects the first pointer-sized word of a method or field block to hold the owning
        // class's recorded address.
        boolean matched = true;
        
        try {
            // Eight bytes are compared on 64-bit dumps and four otherwise; on a 32-bit dump a
            // class at 0x5000 matches a block whose first word is 0x5000.
            if (true == bits64) {
                if (classAddress != dumpAPT.readLong(theAddr)) {
                    matched = false;
                }
            } else {
                if (classAddress != dumpAPT.readInt(theAddr)) {
                    matched = false;
                }
            }
        } catch (DvAddressException exc) {
            // An unreadable block is traced and counts as a mismatch, so callers print the
            // consistency warning.
            DvUtils.writetoTrace("\n !!!!!!!!!!!!!!!!!!!!!!\n Method Block entry #"
                                 + (theIndex+1) 
                                 + "\n produced DvAddressException" 
                                 + Long.toHexString(classAddress)
                                 + "\n Address: " 
                                 + "\n !!!!!!!!!!!!!!!!!!!!!!");
            matched = false;
        }
        return matched;
    }
}
