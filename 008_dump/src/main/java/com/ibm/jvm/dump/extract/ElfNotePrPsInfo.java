package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

/**
 * Process info for prpsinfo note.
 */
class ElfNotePrPsInfo extends ElfNoteProcessInfo {

	/**
	 * Fields are read in the order listed in the comments. The string lengths of 16 and 80 match
	 * the sizes given for pr_fname and pr_psargs.
	 */
	ElfNotePrPsInfo(DvFileReader dfr) throws IOException {
	  
		long state = dfr.readByte(); // char pr_state;
		long sname = dfr.readByte(); // char pr_sname;   // printable char representing pr_state
		long zombie = dfr.readByte(); // char pr_zom;     // values 0 or 1
		long nice = dfr.readByte(); // char pr_nice
		long flags = dfr.readWord(); // long pr_flag;
		// uid and gid are read with readUid rather than readWord, so the reader decides their
		// width.
		long uid = dfr.readUid(); // uid_t pr_uid;
		long gid = dfr.readUid(); // uid_t pr_gid;
		long pid = dfr.readWord(); // pid_t pr_pid;    // unique process id
		long ppid = dfr.readWord(); // pid_t pr_ppid;    // process id of parent
		long pgrp = dfr.readWord(); // pid_t pr_pgrp;    // pid of process group leader
		long sid = dfr.readWord(); // pid_t pr_sid;      // session id
		command = dfr.readString(16); // char pr_fname[16]; // last component of exec()
		commandLine = dfr.readString(80); // char pr_psargs[80];// 80 bytes of arguments
		// This must come after commandLine is assigned, because it tokenizes commandLine. If
		// commandLine were null, the tokenizer would throw.
		super.setExecutable();
		DvUtils.trace("state = "+Long.toHexString(state), 2, false);
		DvUtils.trace("sname = "+Long.toHexString(sname), 2, false);
		DvUtils.trace("zombie = "+Long.toHexString(zombie), 2, false);
		DvUtils.trace("nice = "+Long.toHexString(nice), 2, false);
		DvUtils.trace("flags = "+Long.toHexString(flags), 2, false);
		DvUtils.trace("uid = "+uid, 2, false);
		DvUtils.trace("gid = "+gid, 2, false);
		DvUtils.trace("pid = "+pid, 2, false);
		DvUtils.trace("ppid = "+ppid, 2, false);
		DvUtils.trace("pgrp = "+Long.toHexString(pgrp), 2, false);
		DvUtils.trace("sid = "+Long.toHexString(sid), 2, false);
		DvUtils.trace("command = "+command, 2, false);
		DvUtils.trace("executable = "+executable, 2, false);
		DvUtils.trace("commandLine = "+commandLine, 2, false);
	}

}
