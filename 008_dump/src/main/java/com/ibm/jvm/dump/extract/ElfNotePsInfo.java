/*
 * Parses one process-information note from a core file, starting at the reader's current position.
 * The fields are read strictly in record order with word, half, address, long, byte and
 * fixed-length string reads, so each read sets the offset of the next one. Only pid, command and
 * commandLine are kept in inherited fields; the other values go to the level-2 trace and are then
 * dropped. setExecutable is called once command and commandLine are filled, and executable is
 * traced after that call.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

class ElfNotePsInfo extends ElfNoteProcessInfo
{
   /**
    * Reads nothing and leaves every inherited field at its default value.
    */
   ElfNotePsInfo() throws IOException
   {
   }

   ElfNotePsInfo(DvFileReader reader) throws IOException
   {
        DvUtils.trace("Read PsInfo", 1, false);
        // This word is read and dropped only so that flags is read from the right offset.
        reader.readWord();                        // Unused word
        long flags        = reader.readWord(); 
        long numLwp       = reader.readWord();    
        // pid is kept boxed as a Long in the inherited field; ElfNotes stores this note as its
        // current note.
        pid               = new Long(reader.readWord());      
        long ppid         = reader.readWord();          
        long pgid         = reader.readWord();          
        long sid          = reader.readWord();           
        long uid          = reader.readWord();           
        long euid         = reader.readWord();          
        long gid          = reader.readWord();           
        long egid         = reader.readWord();          
        // processAddress, argv and envp are read at pointer width, but most fields are read at
        // word width. A width that does not match the record shifts every later field.
        long processAddress     = reader.readAddress();    
        long processSize        = reader.readWord();       
        long residentSize = reader.readWord();    
        reader.readWord();                        // unused word
        long tty          = reader.readWord();           
        // The two percentage fields are half-width reads.
        long pctcpu       = reader.readHalf();           
        long pctmem       = reader.readHalf();           
        reader.readLong();                        // unused seconds/nano seconds
        reader.readLong();                        // unused seconds/nano seconds
        reader.readLong();                        // unused seconds/nano seconds
        // The name fields have fixed widths of 16 and 80 bytes, so the reader always moves 96
        // bytes, whatever the length of the text.
        command           = reader.readString(16);
        commandLine            = reader.readString(80);
        long waitStatus   = reader.readWord();     
        long argc      = reader.readWord();    
        long argv      = reader.readAddress();
        long envp      = reader.readAddress();
        // dmodel is a single byte, and the three bytes read next fill out the rest of its slot.
        long dmodel            = reader.readByte();      
        byte[] junk = new byte[3];
        reader.read(junk);
        // The trailing 28 and 104 bytes are read so the reader ends past the record. ElfNotes does
        // not reposition after this note type, and a short read would make it print its "Adjusting
        // offset" message.
        junk = new byte[28];
        reader.read(junk);
        junk = new byte[104];
        reader.read(junk);
        // This must come after command and commandLine are read, because the executable traced
        // below is only set from that point.
        super.setExecutable();
      
        // Level-2 trace is the only place where the values that are not kept can be seen.
        DvUtils.trace("flags = " + Long.toHexString(flags),        2, false);               
        DvUtils.trace("numLwp = " + numLwp,         2, false);              
        DvUtils.trace("pid = " + pid,               2, false);              
        DvUtils.trace("ppid = " + ppid,             2, false);                     
        DvUtils.trace("pgid = " + Long.toHexString(pgid),             2, false);                     
        DvUtils.trace("sid = " + Long.toHexString(sid),               2, false);                     
        DvUtils.trace("uid = " + uid,               2, false);                     
        DvUtils.trace("euid = " + euid,             2, false);                      
        DvUtils.trace("gid = " + gid,               2, false);                    
        DvUtils.trace("egid = " + egid,             2, false);                    
        DvUtils.trace("processAddress = " + Long.toHexString(processAddress),   2, false);              
        DvUtils.trace("processSize = " + Long.toHexString(processSize),      2, false);              
        DvUtils.trace("residentSize = " + Long.toHexString(residentSize),         2, false);                 
        DvUtils.trace("tty = " + Long.toHexString(tty),             2, false);                   
        DvUtils.trace("pctcpu = " + pctcpu,           2, false);                 
        DvUtils.trace("pctmem = " + pctmem,           2, false);                 
        DvUtils.trace("command = " + command,         2, false);                 
        DvUtils.trace("executable = " + executable,   2, false);                 
        DvUtils.trace("commandLine = " + commandLine,        2, false);                 
        DvUtils.trace("waitStatus = " + waitStatus,   2, false);                 
        DvUtils.trace("argc = " + argc,     2, false);              
        DvUtils.trace("argv = " + Long.toHexString(argv),   2, false);              
        DvUtils.trace("envp = " + Long.toHexString(envp),   2, false);              
        DvUtils.trace("dmodel = " + dmodel,           2, false);                 
   }
}
