/*
 * Reads the fixed ELF file header of a core file through the shared DvFileReader. It stores the
 * header fields and sets the inherited system, subsystem, architecture and processor codes. The
 * constructor does all the reading; dump only traces the stored values.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFDump;

import java.io.IOException;

class ElfHeader extends SDFFDump {
	long endian,wordLength,type,machine,version;
	long entry,programHeaderOffset,sectionHeaderOffset,flags;
	long elfHeaderSize,programHeaderEntrySize,numProgramHeaders;
	long sectionHeaderEntrySize,numSectionHeaders,stringTable;
	ElfHeader(DvFileReader dvReader)
		throws IOException {
			// Offset 16 skips the identification bytes, and the fields after it follow the ELF
			// header order, so the reads must stay in this sequence.
			dvReader.setPos(16);
			type = dvReader.readHalf();
			machine = dvReader.readHalf();
			version = dvReader.readWord();
			// Entry and both header offsets are address-sized in ELF: four bytes in 32-bit files
			// and eight in 64-bit files.
			entry = dvReader.readAddress();
			programHeaderOffset = dvReader.readAddress();
			sectionHeaderOffset = dvReader.readAddress();
			flags = dvReader.readWord();
			elfHeaderSize = dvReader.readHalf();
			programHeaderEntrySize = dvReader.readHalf();
			numProgramHeaders = dvReader.readHalf();
			sectionHeaderEntrySize = dvReader.readHalf();
			numSectionHeaders = dvReader.readHalf();
			stringTable = dvReader.readHalf();
			// Save system architecture
			system  = 3;
			setArchitecture(dvReader.wordLength,dvReader.endType);
			// Save subsystem type
			subsystem = 10;
			// Save processor architecture
			switch((int)machine) {
			// Machine codes follow the ELF standard: 3 (x86) maps to 1, and 20 and 21 (32-bit and
			// 64-bit PowerPC) both map to 2. Every other code, including 2 and 9, maps to -1.
			case 2:
				processor = -1;
				break;
			case 3:
				processor = 1;
				break;
			case 9:
				processor = -1;
				break;
			case 20:
				processor = 2;
				break;
			case 21:
				processor = 2;
				break;
			default:
				processor = -1;
				break;
			}
	}
	void dump() throws IOException {
		DvUtils.trace("ELF Header Info", 2, false);
		DvUtils.trace("Type = "+type, 2, false);
		DvUtils.trace("Machine = "+machine, 2, false);
		DvUtils.trace("Version = "+version, 2, false);
		DvUtils.trace("Entry = "+entry, 2, false);
		DvUtils.trace("ProgramHeaderOffset = "+Long.toHexString(programHeaderOffset), 2, false);
		DvUtils.trace("SectionHeaderOffset = "+sectionHeaderOffset, 2, false);
		DvUtils.trace("Flags = "+Long.toHexString(flags), 2, false);
		DvUtils.trace("EHSize = "+Long.toHexString(elfHeaderSize), 2, false);
		DvUtils.trace("ProgramHeaderEntrySize = "+Long.toHexString(programHeaderEntrySize), 2, false);
		DvUtils.trace("NumProgramHeaders = "+numProgramHeaders, 2, false);
		DvUtils.trace("SectionHeaderEntrySize = "+Long.toHexString(sectionHeaderEntrySize), 2, false);
		DvUtils.trace("NumSectionHeaders = "+numSectionHeaders, 2, false);
		DvUtils.trace("StringTable = "+Long.toHexString(stringTable), 2, false);
	}
}
