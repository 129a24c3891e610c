/*
 * Layout for ELF dumps. getFileReader reads the identification bytes to choose the word length and
 * byte order of a DvFileReader, and readHeader parses an ElfHeader through that reader.
 * readSegments builds a LinuxMemoryMap from the reader and the header, so the header passed in
 * must be the ElfHeader from readHeader.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;

class Elf extends Layout {

	DvFileReader getFileReader(RandomAccessFile dumpFile)
	throws IOException {
			// Bytes 4 and 5 of the ELF identification give the class (1 for 32-bit, 2 for 64-bit)
			// and the data encoding (1 for little-endian, 2 for big-endian); any other value
			// throws IOException.
			byte e_ident[] = new byte[2];
			dumpFile.seek(4);
			dumpFile.read(e_ident);
			WordLength wlength;
			switch (e_ident[0]) {
				case 1 :
					DvUtils.trace("32 bits", 2, false);
					wlength = new WordLength(32);
					break;
				case 2 :
					DvUtils.trace("64 bits", 2, false);
					wlength = new WordLength(64);
					break;
				default :
					throw new IOException("Bad length");
			}
			WordType endType;
			switch(e_ident[1]) {
				case 1:
					DvUtils.trace("Little end", 2, false);
					endType = new LittleEnd();
					break;
				case 2:
					DvUtils.trace("Big end", 2, false);
					endType = new BigEnd();
					break;
				default:
					throw new IOException("Bad type");
			}
			return new DvFileReader(dumpFile,endType,wlength);
	}
	SDFFDump readHeader(DvReader dvReader)
		throws IOException {
			DvUtils.trace("Create Elf Header", 2, false);
			return new ElfHeader((DvFileReader) dvReader);
	}
	MemoryMap readSegments(DvFileReader dvReader, SDFFDump sdffDump)
		throws IOException {
			DvUtils.trace("Read Elf Segments", 2, false);
			return new LinuxMemoryMap(dvReader,(ElfHeader)sdffDump);
	}
}
