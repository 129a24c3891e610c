/*
 * Turns the fixed head of a process status note into an object that keeps just the pid and the
 * current signal, and sends every other field to trace at level 2. The reader moves forward with
 * each read, so a subclass calls this constructor first and then reads the register block from
 * where this one stops. getFrameContext here changes nothing; the IA-32 subclass overrides it to
 * supply pc, sp and bp.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

class ElfNote {
	/**
	 * Boxed process id; the reading constructor sets it, and it stays null after the empty
	 * constructor.
	 */
	Long pid;
	ExRegister register = new ExRegister();
	int signal;
	ElfNote() {
	}
	// reads signal info, process ids and times from a process status note
	ElfNote(DvFileReader dvReader)
		throws IOException {
		// Fields are read strictly in the note's order, and each read moves the reader on, so
		// dropping or reordering a read shifts every later value.
		long signo = dvReader.readWord();
		long code = dvReader.readWord();
		long errno = dvReader.readWord();
		// cursig is a half word followed by a padding half, so both are read to stay in step with
		// the masks that follow.
		long cursig = dvReader.readHalf();
		  long padding = dvReader.readHalf();
		long pending = dvReader.readAddress();
		long held = dvReader.readAddress();
		pid = new Long(dvReader.readWord());
		long ppid = dvReader.readWord();
		long pgrp = dvReader.readWord();
		long sid = dvReader.readWord();
		// Each time comes as a seconds word and then a microseconds word, and trace prints them
		// joined as seconds.microseconds.
		long user_utime_seconds = dvReader.readWord();
		long user_utime_useconds = dvReader.readWord();
		long user_stime_seconds = dvReader.readWord();
		long user_stime_useconds = dvReader.readWord();
		long cuser_utime_seconds = dvReader.readWord();
		long cuser_utime_useconds = dvReader.readWord();
		long cuser_stime_seconds = dvReader.readWord();
		long cuser_stime_useconds = dvReader.readWord();
		DvUtils.trace("signo = " + signo, 2, false);
		DvUtils.trace("code = " + code, 2, false);
		DvUtils.trace("errno = " + errno, 2, false);
		DvUtils.trace("cursig = " + cursig, 2, false);
		DvUtils.trace("pending = " + Long.toHexString(pending), 2, false);
		DvUtils.trace("blocked = " + Long.toHexString(held), 2, false);
		DvUtils.trace("pid = " + pid, 2, false);
		DvUtils.trace("ppid = " + ppid, 2, false);
		DvUtils.trace("pgroup = " + pgrp, 2, false);
		DvUtils.trace("session = " + sid, 2, false);
		DvUtils.trace("utime = " + user_utime_seconds + "." + user_utime_useconds, 2, false);
		DvUtils.trace("stime = " + user_stime_seconds + "." + user_stime_useconds, 2, false);
		DvUtils.trace("cutime = " + cuser_utime_seconds + "." + cuser_utime_useconds, 2, false);
		DvUtils.trace("cstime = " + cuser_stime_seconds + "." + cuser_stime_useconds, 2, false);
		this.pid = new Long(pid);
		signal = (int)cursig;
	}
	/**
	 * Puts this note's pc, lr, sp and bp into the context; a note with none of them leaves it as
	 * it is.
	 */
	void getFrameContext(ThreadContext context) {
	}
}
