package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.HashMap;

/**
 * Walks the CORE notes from the reader's current position, storing each status note by pid and
 * keeping the last one stored in note, which stays null if none was stored.
 */
class ElfNotes 
{
    DvFileReader reader;
    ElfHeader header;
    HashMap register;
    HashMap notesList;
    ElfNote note;
    
    static final int NT_PRSTATUS  =  1;
    static final int NT_PRFPREG   =  2;
    static final int NT_PRPSINFO  =  3;
    static final int NT_PRXREG    =  4;
    static final int NT_PLATFORM  =  5;
    static final int NT_AUXV      =  6;
    static final int NT_GWINDOWS  =  7;
    static final int NT_ASRS      =  8;
    static final int NT_PSTATUS   = 10;
    static final int NT_PSINFO    = 13;
    static final int NT_PRCRED    = 14;
    static final int NT_UTSNAME   = 15;
    static final int NT_LWPSTATUS = 16;
    static final int NT_LWPSINFO  = 17;
    
    /**
     * This shares the value 4 with NT_PRXREG, so type 4 is handled as a task structure; Java
     * rejects a second case label with the same value.
     */
    static final int NT_TASKSTRUCT = 4;
    
    //Create an empty HashMap of registers
    ElfNotes(DvFileReader reader, ElfHeader header) throws IOException
    {
        this.register    = new HashMap();
        this.notesList   = new HashMap();
        this.reader      = reader;
        this.header      = header;
        
        boolean readNote = true;
        long note_end_location = reader.getPos(); //We start at the first Note
        long pad = 0;
        
        // For machine type 2, each note's end is pushed 4 bytes past its descriptor.
        if (header.machine == 2) pad = 4;
        
        // Read notes section.  Notes can vary in size and may not be sorted
        // into any particular order.  This while loop runs until we stop 
        // recognising notes of type "CORE".

        while (readNote)
        {
            ElfNote prelimNote = null;

            // Any note parser that read more or less than descSize is resynchronised here, with a
            // message on stderr, before the next header is read.
            if (reader.getPos() != note_end_location)
            {
                System.err.println("Expected to be at offset " + note_end_location + " after reading Note, but find myself at " +
                                   "offset " + reader.getPos() + ".  Adjusting offset");
                reader.setPos(note_end_location);

            }
      
            //Have to read header values even for unknown notes, because we don't know
            //whether we can treat them as unknown
            //before reading the header.

            long  nameSize = reader.readWord();
            long  descSize = reader.readWord();
            long  noteType = reader.readWord();
   
            // The name takes nameSize bytes padded to a multiple of 4 ("CORE" and its NUL take 8);
            // the padding NULs are trimmed off.
            String name = reader.readString((int)((nameSize + 3) & ~3)).trim();
                
            DvUtils.trace("nameLen = " + nameSize,2,false);
            DvUtils.trace("dataSize = " + descSize,2,false);
            DvUtils.trace("type = " + noteType,2,false);
            DvUtils.trace("name = " + name,2,false);
            // The header is three words plus the padded name.
            long currentPos = reader.getPos() - 12 - ((nameSize + 3) & ~3);
            DvUtils.trace("Current file offset = " + Long.toHexString(currentPos),2,false);

            // A name other than "CORE" is the loop's only normal exit.
            if (!name.equals("CORE"))
            {
               readNote = false;
               break; //This is not an ELF CORE note.  So finish this ELF Notes section and return
            }

            // Calculate next file offset: the data is padded to a multiple of 4, plus extra padding for machine type 2.

            note_end_location = reader.getPos() + ((descSize + 3) & ~3L) + pad;  
            // For example, a descriptor at 0x100 with descSize 0x150 and pad 4 gives the next note
            // at 0x254.
            DvUtils.trace("Next file offset = " + Long.toHexString(note_end_location),2, false);

            // Check note type and process note

            switch((int)noteType)
            {
                case NT_PRSTATUS:
                    DvUtils.trace("Process status note",2,false);

                    // For an unlisted machine, prelimNote stays null, nothing is stored, and the
                    // resync at the loop top skips the descriptor.
                    if (header.machine == 3)
                        prelimNote = new ElfNoteIA32(reader);
                    else if (header.machine == 50)
                        prelimNote = new ElfNoteIA64(reader);
                    else if (header.machine == 0x14)
                        prelimNote = new ElfNotePPC32(reader);
                    else if (header.machine == 0x16)
                        prelimNote = new ElfNoteS390(reader);
                            
                    // Store data read from note in register variable.  This will be used 
                    // when creating Thread objects
                    if(prelimNote != null)
                    {
                        DvUtils.trace("Store registers for process " + prelimNote.pid,2, false);
                        // A later status note with the same pid replaces the earlier entry;
                        // ExThread looks these entries up with a Long key.
                        register.put(prelimNote.pid, prelimNote);
                        note = prelimNote;
                    }
                    break;
            
                case NT_PRFPREG:
                    DvUtils.trace("Floating point note",2,false);
                    reader.setPos(note_end_location);
                    break;
            
                case NT_PRPSINFO:
                    DvUtils.trace("Process info note",2,false);
                    reader.setPos(note_end_location);
                    break;
            
                case NT_TASKSTRUCT:
                    DvUtils.trace("Task structure note",2,false);
                    reader.setPos(note_end_location);  
                    break;
                
                case NT_PSTATUS:
                    DvUtils.trace("Process Status note",2,false);
                    // There is no setPos here, so the resync at the next iteration corrects the
                    // position if needed.
                    new ElfNotePStatus(reader);
                    break;
                    
                case NT_PSINFO:
                    DvUtils.trace("Process Info note",2,false);
                    // Nothing is read for this note, so the next iteration always reports and
                    // performs a resync.
                    break;
                    
                default:
                    // Unknown note types are skipped rather than ending the walk.
                    System.err.println("Unrecognised note in core file: " + "type=" + noteType);
                    reader.setPos(note_end_location);  
                    break;
            }
        }
    }
}
