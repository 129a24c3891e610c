package com.ibm.jvm.dump;

import java.io.IOException;

class LinuxMemoryMap extends MemoryMap implements Mapper
{
	SDFFProcess process;
	
/**
 * Builds the segment list from the ELF program headers.
 */
LinuxMemoryMap(DvFileReader reader, ElfHeader header) throws IOException
{
	this.process = process;
	
	DvUtils.trace("creating LinuxMemoryMap", 2, false);
	long offset;  // segment entry offset
	long paddr;  // segment address
	long filesz;  // file image size
	long memsz;  // segment size in memory
	
	reader.setPos(header.programHeaderOffset);
	
	for (int i=0; i<header.numProgramHeaders; i++)
	{
		reader.setPos(header.programHeaderOffset + (i * header.programHeaderEntrySize));
		if (reader.wordLength.size == 8)
		{
			reader.readWord(); // p_type
			reader.readWord(); // p_flags
			offset = reader.readAddress();
			paddr = reader.readAddress(); // vaddr
			reader.readAddress(); // paddr
			filesz = reader.readLong();
			memsz = reader.readLong();
			reader.readLong(); // p_align
		}
		else
		{
			reader.readWord(); // p_type
			offset = reader.readAddress();
			paddr = reader.readAddress(); // vaddr
			reader.readAddress(); // paddr
			filesz = reader.readWord();
			memsz = reader.readWord();
			reader.readWord(); // p_flags
			reader.readWord(); // p_align
		}
		
		Segment segment;
		if (filesz > 0)
		{
			segment = new Segment("", paddr, memsz, 2, reader, offset);
			DvUtils.trace("Data Segment", 2, false);
		}
		else
		{
			segment = new Segment("", paddr, memsz, 1);
			DvUtils.trace("Text Segment", 2, false);
		}
		segments.add(segment);
		DvUtils.trace("Entry " + i + " " + Long.toHexString(memsz) + " " + Long.toHexString(offset) + " " + Long.toHexString(paddr) + " " + Long.toHexString(memsz), 2, false);
		
	}
}
/**
 * Translates a memory address into its offset in the dump file, or 0 if no segment holds it.
 */
public long getOffset(long address)
{
  	DvUtils.trace("getOffset(" + Long.toHexString(address) + ")", 2, false);
	
	for (int i=0; i<segments.size(); i++)
	{
		Segment segment = (Segment) segments.get(i);
  		if ((address >= segment.moduleAddress.getAddressAsLong()) && (address < segment.moduleAddress.getAddressAsLong() + segment.moduleSize))
		{
			DvUtils.trace("Segment start=" + Long.toHexString(segment.moduleAddress.getAddressAsLong()) + " offset=" + Long.toHexString(segment.offset) + " return=" + Long.toHexString(segment.offset + address - segment.moduleAddress.getAddressAsLong()), 2, false);
			return (segment.offset + address -segment.moduleAddress.getAddressAsLong());
		} 
	}
	return (0);
}
}
