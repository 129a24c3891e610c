/*
 * Decodes Linux core-file notes into an ExProcess and its threads, using the reader and process
 * fields inherited from ElfType. The constructor picks an ElfRegister decoder from the machine
 * number. readNote is then called once per note with the reader at the note's data and pos set to
 * the start of the next note. A status note appends a prStatus thread, which reads the status
 * fields and then, through the decoder, the registers; a process-info note replaces process with a
 * PrPsInfo that keeps the earlier pid, signal and thread list. Other notes are skipped by seeking
 * to pos.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;

class ElfLinux
  extends ElfType {
  ElfRegister elfRegister;
  int signal;




  ElfLinux(Elf elf,
           int machine) {

    super(elf);
    DvUtils.trace("Elf type Linux", 2, false);
    // An unsupported machine only prints a message and leaves elfRegister null, so status notes
    // are then read without registers.
    switch (machine) {
      case Elf.ARCH_IA32:
        elfRegister = new ElfNoteIA32();
        break;
      case Elf.ARCH_IA64:
        elfRegister = new ElfNoteIA64();
        break;
      case Elf.ARCH_PPC32:
      case Elf.ARCH_PPC64:
        elfRegister = new ElfNotePPC();
        break;
      case Elf.ARCH_S390:
        elfRegister = new ElfNoteS390();
        break;
      default:
        System.err.println("Unsupported machine type " + machine);
    }

  }

  static final int NT_PRSTATUS    =  1;
  static final int NT_PRFPREG     =  2;
  static final int NT_PRPSINFO    =  3;
  static final int NT_TASKSTRUCT  =  4;

  /**
   * Handlers that read a fixed layout leave the reader wherever their reads end;
   * Elf.readNoteSegment seeks back to pos if that differs.
   */
  void readNote(int type, long pos)
      throws IOException {
    switch (type) {
      case NT_PRSTATUS:
        // Status notes may arrive before any process-info note, so a bare ExProcess is created to
        // collect the threads.
        if (process == null) {
          process = new ExProcess();
        }
        process.thread.add(new prStatus());
        // Without a decoder the register part of the note is never read, so the reader is moved to
        // the next note here.
        if (elfRegister == null) {
          reader.setPos(pos);
        }
        break;

      case NT_PRFPREG:
        reader.setPos(pos);
        break;

      case NT_PRPSINFO:
        // The old process, possibly null, is passed in so its pid, signal and thread list survive
        // the replacement.
        process = new PrPsInfo(process);
        break;

      case NT_TASKSTRUCT:
        reader.setPos(pos);
        break;

      default:
        System.err.println("Unexpected note type " + type + " found in "
                           + "core file - ignored");
        reader.setPos(pos);
        break;
    }
  }

  /**
   * Reads one thread-status record in a fixed order while being constructed; each field's width
   * comes from readWord, readHalf or readAddress, so moving one read misplaces every later field.
   */
  class prStatus
      extends ExThread {
    prStatus()
        throws IOException {

      long signalCode;
      long err;
      long curSig;
      long pending;
      long blocked;
      long ppid;
      long pgroup;
      long session;
      long utimeSec;
      long utimeUsec;
      long stimeSec;
      long stimeUsec;
      long cutimeSec;
      long cutimeUsec;
      long cstimeSec;
      long cstimeUsec;

        // Signal number and pid are written onto the shared process, so with several status notes
        // the last one read wins.
        process.signalNumber = reader.readWord();
        signalCode = reader.readWord();
        err = reader.readWord();
        curSig = reader.readHalf();
        // This half-word is read only to step over the padding after the current signal.
        reader.readHalf(); // padding
        pending = reader.readAddress();
        blocked = reader.readAddress();
        process.pid = reader.readWord();
        ppid = reader.readWord();
        pgroup = reader.readWord();
        session = reader.readWord();
        utimeSec = reader.readWord();
        utimeUsec = reader.readWord();
        stimeSec = reader.readWord();
        stimeUsec = reader.readWord();
        cutimeSec = reader.readWord();
        cutimeUsec = reader.readWord();
        cstimeSec = reader.readWord();
        cstimeUsec = reader.readWord();
        DvUtils.trace("signalNumber = " + process.signalNumber,
                            2, false);
        DvUtils.trace("code = " + signalCode, 2, false);
        DvUtils.trace("errno = " + err, 2, false);
        DvUtils.trace("cursig = " + curSig, 2, false);
        DvUtils.trace("pending = " + Long.toHexString(pending),
                            2, false);
        DvUtils.trace("blocked = " + Long.toHexString(blocked),
                            2, false);
        DvUtils.trace("pid = " + process.pid, 2, false);
        DvUtils.trace("ppid = " + ppid, 2, false);
        DvUtils.trace("pgroup = " + pgroup, 2, false);
        DvUtils.trace("session = " + session, 2, false);
        DvUtils.trace("utime = " + utimeSec + "." + utimeUsec,
                            2, false);
        DvUtils.trace("stime = " + stimeSec + "." + stimeUsec,
                            2, false);
        DvUtils.trace("cutime = " + cutimeSec + "." + cutimeUsec,
                            2, false);
        DvUtils.trace("cstime = " + cstimeSec + "." + cstimeUsec,
                            2, false);

        // The registers follow the status fields directly, so the decoder runs last, with the
        // reader where the fields ended.
        if (elfRegister != null) {
          elfRegister.read(reader, this);
        }
    }


  }

  class PrPsInfo
      extends ExProcess {

    /**
     * Copies pid, signalNumber and the thread-list reference from the earlier process, so threads
     * added before and after the replacement share one list; the process-info record is then read.
     */
    PrPsInfo(ExProcess process)
        throws IOException {

      if (process != null) {
        DvUtils.trace("Copy over values from the embryonic process",
                            2, false);
        this.pid = process.pid;
        this.signalNumber = process.signalNumber;
        this.thread = process.thread;
      }

      long state;
      long sname;
      long zombie;
      long nice;
      long flags;
      long uid;
      long gid;
      // This local pid shadows the inherited field, so the pid read from the note is only traced;
      // the field keeps the copied value, or its ExProcess default when there was no earlier
      // process.
      long pid;
      long ppid;
      long pgrp;
      long sid;
      String command;
      String commandLine;

        state = reader.readByte();
        sname = reader.readByte();
        zombie = reader.readByte();
        nice = reader.readByte();
        flags = reader.readWord();
        uid = reader.readUid();
        gid = reader.readUid();
        pid = reader.readWord();
        ppid = reader.readWord();
        pgrp = reader.readWord();
        sid = reader.readWord();
        command = reader.readString(16).trim();
        commandLine = reader.readString(80).trim();

        this.generateExecutable(command, commandLine);

        DvUtils.trace("state = " + Long.toHexString(state),
                            2, false);
        DvUtils.trace("sname = " + Long.toHexString(sname),
                            2, false);
        DvUtils.trace("zombie = " + Long.toHexString(zombie),
                            2, false);
        DvUtils.trace("nice = " + Long.toHexString(nice),
                            2, false);
        DvUtils.trace("flags = " + Long.toHexString(flags),
                            2, false);
        DvUtils.trace("uid = " + uid, 2, false);
        DvUtils.trace("gid = " + gid, 2, false);
        DvUtils.trace("pid = " + pid, 2, false);
        DvUtils.trace("ppid = " + ppid, 2, false);
        DvUtils.trace("pgrp = " + Long.toHexString(pgrp),
                            2, false);
        DvUtils.trace("sid = " + Long.toHexString(sid),
                            2, false);
        DvUtils.trace("command = " + command, 2, false);
        DvUtils.trace("executable = " + this.executable,
                            2, false);
        DvUtils.trace("commandLine = " + commandLine,
                            2, false);

    }

  }

}
