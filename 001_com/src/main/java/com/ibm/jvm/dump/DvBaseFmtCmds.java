package com.ibm.jvm.dump;

import com.ibm.jvm.dump.format.CType;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Builtin methods implementing the FORMAT commands. These commands consist of: FORMAT AS <as>
 * <structure> FORMAT FOR EE FORMAT FOR JVM FORMAT FOR STGLOBAL HELP FORMAT
 */

public class DvBaseFmtCmds extends CommandPlugin {

    /**
     * Strings defining the commands that are supported by <code>DvBaseFmtCmds</code>
     */
	private static String[] commandsSupported = new String[] {
		// command, command abbreviation, qualifier, qualifier abbreviation, plugin method
		"FORMAT,FOR, , ,showFormatInfo",
		"FORMAT,FOR,execenv,ee,formatEE",
		"FORMAT,FOR,jvm,jvm,formatJVM",
		"FORMAT,FOR,stglobal,stg,formatSTGlobal",
		"FORMAT,FOR,*,*,doFormat", // This should be last FORMAT FOR command
		"DISPLAY,DIS,hints,hints,displayHints",		 
		"HELP,?, , ,displayHelp",
		"HELP,?,*, ,displayHelp"};

    /**
     * Plug-in name
     * 
     * @return String containing plug-in name
     */
    public String pluginName() {

        return "Base format commands (DvBaseFmtCmds)";

    }

    /**
     * Get the actual commands supported by this plug-in. The commands, proceeded by a corresponding
     * method names will be used by the command processor to match up the indicated methods, with all
     * the subsidiary processing being handled generically.
     * 
     * @return array of String containing all commands implemented by this plug-in.
     */
    public String[] getSyntax() {

        return commandsSupported;

    }

    /**
     * Method to obtain the generic help for this plugin
     * 
     * @return Object representing generic help for this plugin
     */
    public static Object getGenericHelp() {
        return DvUtils.getMultiplePropertyValues("GeneralHelp", "DvBaseFmtCmds.properties");
    }

    /**
     * Shows the help lines of DvBaseFmtCmds.properties for the modifier, or the general ones.
     */
    public void displayHelp() {
        String key = (null == verbModifier) ? "GeneralHelp" : verbModifier;
        cpr.output(DvUtils.getMultiplePropertyValues(key, "DvBaseFmtCmds.properties"));
        forcedEnd = true;
    }

    /**
     * Get a popup menu definition for this dialog. The menu items returned as command strings will
     * be added to the popup menu.
     * 
     * @return pointer to null here as not implemented.
     */
    public String[] guiPopupSyntax() {

        return null;

    }

    /**
     * Get a buttons definition for this dialog. The buttons returned as command strings and handled
     * as desired by the dialog.
     * 
     * @return pointer to null here as not implemented.
     */
    public String[] guiMenuSyntax() {

        return null;

    }

    /**
     * Return one-line help information about the modifiers and qualifiers that may accompany the
     * immediate caller command.
     * 
     * @return String containing information
     */
    public String help() {

        return null;

    }

    /**
     * Return help information for some specified verb, normally this method is invoked for "HELP"
     * "?".
     * 
     * @param verb The command for which help is sought.
     * @return String containing help.
     */
    public String help(String verb) {

        return null;

    }

    /**
     * This is the command processor for: FORMAT
     */
    public void showFormatInfo() {
        // Prints the contents of DvFormat.txt, located through DvUtils.searchForFile, or a
        // not-found line when the file is absent or unreadable.
        final String name = "DvFormat.txt";
        Vector<String> results = new Vector<String>();
        results.add("  Format information");
        results.add("  ==================\n");
        File theFile = DvUtils.searchForFile(name);
        if (null == theFile || false == theFile.canRead()) {
            results.add("  " + name + " not found!!!!");
        } else {
            try {
                FileInputStream fis = new FileInputStream(theFile);
                // Only one read is made into this 5000-byte buffer, so at most the first 5000
                // bytes of the file are shown, and a single read may return fewer.
                byte[] someData = new byte[5000];
                try {
                    fis.read(someData);
                } finally {
                    fis.close();
                }
                // Unfilled bytes of the buffer stay zero and decode to NUL characters. trim strips
                // them along with whitespace, since it removes every character up to U+0020.
                // Decoding uses the platform default charset.
                String as_string = new String(someData);
                results.add(as_string.trim());
            } catch (FileNotFoundException noFile) {
                // We know that the file exists so we won't get here
            } catch (IOException ioError) {
                results.add(" IOError for " + name);
            }
        }
        results.add("\n");

        cpr.output(results);
        forcedEnd = true;

    }

    /**
     * This is the supportive routine for: FORMAT AS
     */
    public void doFormat() {
        // Works from the paramString, verbModifier and theDump fields rather than arguments, which
        // lets formatSTGlobal preset them and call this. The whole vector returned by doFormatEx
        // is added as a single element.
        Vector<Object> tmpOut = new Vector<Object>();
        if (null != theDump) {
            tmpOut.add(doFormatEx(paramString, theDump, verbModifier));
        } else {
            tmpOut.add(" Unable to comply as no dump accessed yet");
        }
        cpr.output(tmpOut);
        forcedEnd = true;
    }

    /**
     * Actual method for executing doFormat command
     */
    public static Vector doFormatEx(String ParamString, DvDump theDump, String verbModifer) {
        // Expects ParamString as "AS <structure>" and verbModifer as the hex address, with or
        // without 0x. When the first word is not AS (compared case-insensitively), the returned
        // vector is empty and nothing is reported. Otherwise it holds either error strings or the
        // formatted object followed by a completion line.
        DvUtils.trace(" Entry to DvBaseFmtCmds:doFormatEx" + " (" + verbModifer + " " + ParamString + ")", 0, false);
        String errorString = null;
        Vector<Object> errors = new Vector<Object>();
        if (null == ParamString) {
            errors.add(" paramString is null !!!!");

        } else {
            Vector pieces = DvUtils.splitIntoPieces(ParamString, " ");
            if (((String) pieces.get(0)).toUpperCase().equals("AS")) {
                // Exactly two words are accepted, so "AS" alone or extra words give "Invalid
                // request".
                if (pieces.size() != 2) {
                    errors.add(" Invalid request");
                } else {
                    long lvalue = 0;
                    try {
                        // Obtain the APT values
                        String asidString = DvUtils.getValue("ASID");
                        // theAS may be null here. It is checked only after the structure name, so
                        // an unsupported name is reported ahead of a missing address space.
                        DvAddressSpace theAS = DvUtils.findAsid(theDump, asidString);

                        // Now get the modifer string without the leading '0x' if present
                        verbModifer = DvUtils.remove0x(verbModifer);

                        // Now convert to a long
                        lvalue = DvUtils.hexToLong(verbModifer);

                        // Now obtain the structure to format (AS has been removed)
                        errorString = (String) pieces.get(1);
                        if (null == CType.find(errorString)) {
                            errors.add(" Unsupported structure \"" + errorString + "\" (case is relevent).");
                        } else if (null == theAS) {
                            errors.add(" Unable to find address space: " + asidString);
                        } else {
                            // Create the address of the structure from the given value
                            DvAddress theAddr = theAS.createAddress(lvalue);

                            // Now check that the address we obtained is in the dump
                            if (!DvUtils.checkAddressInDump(theAddr, theAS)) {
                                errors.add(" Address " + verbModifer + " not in dump");
                            } else {
                                // Now format the structure at the desired address
                                CTypeObject tmpObj = null;
                                if (null != (tmpObj = DvUtils.formatAddrAsType(theAS, theAddr, errorString))) {
                                    // The result vector mixes a CTypeObject with strings. The
                                    // caller nests this vector inside its own before output.
                                    errors.add(tmpObj);
                                    errors.add("\n " + ParamString + " finished");
                                } else {
                                    errors.add(" Format failed!!!!");
                                }
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        // Format error of address expressed in verbModifer
                        errors.add(" Invalid hex: " + verbModifer);
                    }
                }
            }
        }
        DvUtils.trace(" Exit from DvBaseFmtCmds:doFormatEx", 0, false);
        return errors;
    }

    /**
     * This is a supportive routine for:- FORMAT FOR EE
     * 
     */
    public void formatEE() {
        // Takes the address space, process and thread from the APT, formats the execenv at the
        // thread's eeAddress, and outputs either that or an error list.
        Vector<Object> errors = new Vector<Object>();
        if (null != theDump) {
            String threadID;
            DvAddressSpace controlAS = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
            DvProcess controlProc = (DvProcess) DvUtils.getAPT(theDump, "P");
            DvThread controlThrd = (DvThread) DvUtils.getAPT(theDump, "T");
            if (null == paramString) {
                // No parameter specified - use the data from APT
                threadID = DvUtils.getValue("THREAD");
            } else {
                // We have a thread number so use it to obtain the thread
                // and so the EE for the thread
                threadID = paramString;
                // A given thread id is looked up only when both address space and process are
                // known. Otherwise the APT thread is kept, even though the heading names the given
                // id.
                if (null != controlAS && null != controlProc) { // If the APT failed to specify the as/process keep the APT thread
                    // findThread may return null for an unknown id, which surfaces as the
                    // "ASID/Process/Thread invalid" line.
                    controlThrd = DvUtils.findThread(theDump, threadID, controlAS, controlProc);
                }
            }

            // Tell user what the plugin is about to do
            errors.add("\n execenv for thread " + threadID + "\n ==========================\n");

            // Check key parts of environment have been established
            if (null == controlAS || null == controlProc || null == controlThrd) {
                errors.add(" ASID/Process/Thread invalid");
            } else {

                // Get the executive environment given its address
                DvAddress exEnvAddr = controlAS.createAddress(controlThrd.eeAddress().getAddressAsLong());

                // Now check the address we obtained is in the dump
                if (!DvUtils.checkAddressInDump(exEnvAddr, controlAS)) {
                    errors.add(" Address " + controlThrd.eeAddress().convertToHex() + " is not available in the dump");
                } else {
                    // Address looks OK so format the execenv
                    CTypeObject tmpObj = null;
                    // Same formatting path as FORMAT AS, with the structure name fixed to
                    // "execenv".
                    if (null != (tmpObj = DvUtils.formatAddrAsType(controlAS, exEnvAddr, "execenv"))) {
                        errors.add(tmpObj);
                        errors.add("\n Format of execenv finished");
                    } else {
                        errors.add(" Format of execenv failed!!!!");
                    }
                }
            }
        } else {
            errors.add(" Unable to comply as no dump accessed yet");
        }
        cpr.output(errors);
        forcedEnd = true;
    }

    /**
     * This is a supportive routine for:- FORMAT FOR JVM
     * 
     */
    public void formatJVM() {

        // Follows thread to execenv to jvmP to Jvm. jvmP is read as a pointer value and
        // dereferenced once, then the Jvm structure at the result is formatted and its hints
        // recorded.
        DvUtils.trace(" Entry to DvBaseFmtCmds:formatJVM", 0, false);
        String threadID;
        Vector<Object> errors = new Vector<Object>();
        if (null != theDump) {
            DvAddressSpace controlAS = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
            DvProcess controlProc = (DvProcess) DvUtils.getAPT(theDump, "P");
            DvThread controlThrd = (DvThread) DvUtils.getAPT(theDump, "T");
            if (null == paramString) {
                // No parameter specified - use the data from APT
                threadID = DvUtils.getValue("THREAD");
            } else {
                // We have a thread number so use it to obtain the thread
                // and so the EE for the thread
                threadID = paramString;
                if (null != controlAS && null != controlProc) {
                    controlThrd = DvUtils.findThread(theDump, threadID, controlAS, controlProc);
                }
            }

            // Tell user what we are about to do
            errors.add("\n Jvm via thread " + threadID + "\n ==========================\n");

            // Check key parts of environment have been established
            if (null == controlAS || null == controlProc || null == controlThrd) {
                errors.add(" ASID/Process/Thread invalid");
            } else {

                // Get the executive environment given its address
                DvAddress execEnvAddr = controlAS.createAddress(controlThrd.eeAddress().getAddressAsLong());

                // Now check the address we obtained is in the dump
                if (!DvUtils.checkAddressInDump(execEnvAddr, controlAS)) {
                    errors.add(" Address " + controlThrd.eeAddress().convertToHex() + " is not available in the dump");

                } else {
                    // Got execenv address OK - get it as a structure
                    CTypeObject execEnvTo = null;
                    if (null == (execEnvTo = DvUtils.formatAddrAsType(controlAS, execEnvAddr, "execenv"))) {
                        errors.add(" obtaining execenv failure!!!!");
                    } else {
                        // Obtain the jvmP value from execEnvTo
                        CTypeObject jvmPTo = null;
                        // getField returns null when the execenv has no jvmP field.
                        if (null == (jvmPTo = execEnvTo.getField("jvmP"))) {
                            errors.add(" Unable to get jvmP!");
                        } else {
                            // Turns the field's text form into bare hex. The "null " check runs
                            // first, so text such as "null (null) 0x..." loses both prefixes;
                            // reversing the order would leave "null " in place.
                            String jvmPString = jvmPTo.toString();
                            // The string form may carry a leading 'null ' or '(null) ' prefix,
                            // so strip that before use
                            if (jvmPString.startsWith("null ")) {
                                // 5 is the length of "null ", and 7 below is the length of "(null)
                                // ".
                                jvmPString = jvmPString.substring(5);
                            }
                            if (jvmPString.startsWith("(null) ")) {
                                jvmPString = jvmPString.substring(7);
                            }
                            jvmPString = DvUtils.removeAtSign(jvmPString);
                            jvmPString = DvUtils.remove0x(jvmPString);

                            // We have the value of jvmP as a hex string so now obtain
                            // the pointer to the jvm
                            DvAddress jvmPAddr = null;
                            DvAddress jvmAddr = null;
                            CTypeObject jvmAddrObj = null;
                            // This conversion sits outside any try, so a NumberFormatException
                            // from it is not caught in this method.
                            long lvalue = DvUtils.hexToLong(jvmPString);
                            // jvmP holds the address of the pointer. readPointer reads the pointer
                            // stored there to get the Jvm address.
                            jvmPAddr = controlAS.createAddress(lvalue);
                            try {
                                jvmAddr = controlAS.readPointer(jvmPAddr);
                            } catch (com.ibm.jvm.dump.DvAddressException ae) {
                                // On an addressing failure jvmAddr stays null, so "Unable to
                                // format Jvm!" is added as well.
                                errors.add("\n jvmP addressing failure");
                            }
                            if (null != jvmAddr) {
                                jvmAddrObj = DvUtils.formatAddrAsType(controlAS, jvmAddr, "Jvm");
                            }
                            if (null == jvmAddrObj) {
                                errors.add(" Unable to format Jvm!");
                            } else {
                                // Hints are recorded only after the Jvm formats successfully.
                                DvUtils.setupJVMHints(jvmAddrObj, controlAS);
                                errors.add(jvmAddrObj);
                                errors.add("\n Format of Jvm finished");
                            }
                        }
                    }
                }
            }
        } else {
            errors.add(" Unable to comply as no dump accessed yet");
        }
        cpr.output(errors);
        forcedEnd = true;
        DvUtils.trace(" Exit from DvBaseFmtCmds:formatJVM", 0, false);
    }

    /**
     * This is a supportive routine for:- FORMAT FOR STGLOBAL
     * 
     */
    public void formatSTGlobal() {
        // Formats the structure whose address is held in the STGLOBALPTR hint for the APT address
        // space, as "FORMAT FOR AS STGlobal" with that address would.
        Vector <Object>errors = new Vector <Object>();
        if (null != theDump) {
            // OK to go
            DvAddressSpace theAS = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
            if (null != theAS) {
                // We have what appears to be valid data
                String stGlobalPtr = DvUtils.getJVMHint(theAS, "STGLOBALPTR");
                if (null != stGlobalPtr) {
                    // These fields are overwritten and keep the new values after the call, because
                    // doFormat reads them instead of taking arguments.
                    this.verbModifier = stGlobalPtr;
                    this.paramString = "as STGlobal";
                    // doFormat produces the output and sets forcedEnd, so returning here keeps the
                    // empty errors vector from being output as well.
                    doFormat();
                    return;
                } else {
                    errors.add(" Unable to comply - no hint found for STGLOBALPTR");
                }

            } else {
                errors.add(" Unable to comply as no valid address space found");
            }
        } else {
            errors.add(" Unable to comply as no dump accessed");
        }
        cpr.output(errors);
        forcedEnd = true;
    }

    /**
     * This is a supportive routine for:- DISPLAY HINTS
     * 
     */
    public void displayHints() {
        // Lists every JVM hint held for the APT address space, with a heading naming its id.
        Vector<Object> results = new Vector<Object>();
        if (null != theDump) {
            // OK to go
            DvAddressSpace theAS = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
            if (null != theAS) {
                
                results.add("\n Jvm Hints for AddressSpace "+theAS.id()+"\n ==============================\n");
                results.add(DvUtils.getAllJVMHints(theAS));
            } else {
                results.add("No current addressSpace establishable");
            }
        } else {
            results.add(" No dump established yet");
        }
        cpr.output(results);
        forcedEnd = true;
    }
    
    /**
     * @see com.ibm.jvm.dump.CommandPlugin#reset()
     */
    public void reset() {
    }

}
