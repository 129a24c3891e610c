package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.StringTokenizer;

class ElfNoteProcessInfo extends ElfNote {

	ElfNoteProcessInfo() throws IOException {
		
	}

	String   executable; /* first token of the command line*/
	String   commandLine; /* initial characters of the argument list*/
	String   command; /* last component of exec()*/

	ElfNoteProcessInfo(DvFileReader dfr) throws IOException {
	}
	
	/**
	 * Sets executable to the first space-separated token of commandLine, so "java -version" gives
	 * "java". If commandLine is empty or all spaces, executable is left unchanged.
	 */
	void setExecutable() {
		
		DvUtils.trace("commandLine=<" + commandLine + ">", 3, false);
		StringTokenizer st = new StringTokenizer(commandLine, " ");
		if (st.hasMoreTokens()) {
			executable = st.nextToken();
		}
		
		
	}

}
