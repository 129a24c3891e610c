/*
 * Command-line entry that converts a core image named by args[0] into the output file named by
 * args[1]. The steps run in a required order: detect the layout, read the header, build the memory
 * map and attach it to the reader so address reads resolve, parse the notes, build the process,
 * run the layout and HPI steps, populate it with the registers, then write the header, process
 * address space, memory map and memory contents.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

class Extract
{

    public static void main(String[] args) throws IOException 
    {
        RandomAccessFile image = new RandomAccessFile(args[0],"r");

        Layout layout = Layout.getLayout(image);
        DvFileReader reader = layout.getFileReader(image);
        
        SDFFDump dump = layout.readHeader(reader);
        ((ElfHeader)dump).dump();
        
        LinuxMemoryMap map = (LinuxMemoryMap)layout.readSegments(reader, dump);
        reader.setMapper(map);
        
        ElfNotes eNotes = new ElfNotes(reader,(ElfHeader)dump);
        HashMap register = eNotes.register;

        // eNotes.note is the last status note stored; if none was recognised it is null and this
        // constructor throws NullPointerException.
        ExProcess process = new ExProcess (eNotes.note);
        
        DvUtils.setVerbose(true);
        
        String outputFileName = args[1];
        
        new LinuxJVMLayout(process, map, reader);
        
        DvUtils.trace("HPIData = " + process.hpiData,2,false);
                
        if (process.hpiData != null)
        {
            ((LinuxHPIModule)process.hpiData).populate();
        }
        
        new LinuxXHPIModule (reader, process);
        
        process.populate(register);
        
        ExProcessAddressSpace processAddressSpace = new ExProcessAddressSpace(process);
        
        Sdff sdff = new Sdff(outputFileName);
        dump.printSdff(sdff);

        processAddressSpace.printSdff(sdff, map);
        map.printSdff(sdff);
        map.printMemory(sdff,reader);
    }    
}
