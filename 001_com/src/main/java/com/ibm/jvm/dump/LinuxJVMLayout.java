package com.ibm.jvm.dump;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

class LinuxJVMLayout
{
/**
 * Searches the loaded segments for the HPI block and records it in the process.
 */
LinuxJVMLayout(ExProcess process, LinuxMemoryMap map, DvFileReader reader)
	throws IOException
{
	DvUtils.trace("LinuxJVMLayout", 0, false);

	Enumeration list = map.segments.elements();
	
	// set up for hpi search
	// the HPI RAS bit pattern 0xaa55aa55 in either byte order, one char per byte
	String patLE4 = new String(new byte[] {0x55, (byte)0xaa, 0x55, (byte)0xaa}, StandardCharsets.ISO_8859_1);
	String patBE4 = new String(new byte[] {(byte)0xaa, 0x55, (byte)0xaa, 0x55}, StandardCharsets.ISO_8859_1);
	String pat;

	if (reader.endType instanceof BigEnd)
	{
		DvUtils.trace("Look for big-end patterns", 2, false);
		pat = patBE4;
	}
	else
	{
		DvUtils.trace("Look for little-end patterns", 2, false);
		pat = patLE4;
	}

    // find one of the HPI blocks
    byte[] tmpBuffer = new byte[2048];
nextSegment:
    while (list.hasMoreElements())
    {
		Segment segment = (Segment)list.nextElement();
        DvUtils.trace("Segment type=" + segment.moduleType + " length=" + segment.moduleSize + " offset=" + Long.toHexString(segment.offset), 2, false);
		// only loaded segments whose address space is not too large
		if (segment.moduleType != 2 || segment.moduleSize > 0x2000000) continue;
        DvUtils.trace("Segment type=" + segment.moduleType + " length=" + segment.moduleSize + " offset=" + Long.toHexString(segment.offset), 2, false);
		int i = (int)segment.moduleSize;
		reader.setPos(segment.offset);
		do
		{
			if (i <= 0) continue nextSegment;
			reader.read(tmpBuffer);
			i = i - tmpBuffer.length;
		}
		while (new String(tmpBuffer, StandardCharsets.ISO_8859_1).indexOf(pat) == -1);
		DvUtils.trace("HPI Found", 2, false); 
		process.hpiData = new LinuxHPIModule(segment);
		break;
	}
}
}
