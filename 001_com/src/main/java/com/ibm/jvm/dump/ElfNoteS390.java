package com.ibm.jvm.dump;

import java.io.IOException;

class ElfNoteS390 extends ElfNote 
{
	    static final int NumGeneralPurposeRegisters = 16;
	    static final int NumACRegisters = 16;
	    
	    ElfNoteS390(DvFileReader reader) throws IOException 
        {
            super(reader);
            
            //Align the read position on an 8 byte boundary.
            long address = (reader.getPos()+7)&~7;
            // The position rounds up to the next multiple of 8, e.g. 0x1C becomes 0x20, while 0x20
            // stays 0x20.
            DvUtils.trace("Align from " + reader.getPos() + " to " + address, 2, false);
            reader.setPos(address);
            
            //Layout: PSW mask and address, the general purpose registers,
            //the access registers, orig_gpr2, trap and old_ilc.

            long val = reader.readAddress();           //Mask
              
            // Neither the mask nor this address is stored; both are read only to reach the
            // registers.
            val = reader.readAddress();                //Addr
	        // The padding keeps every register key 8 characters wide: "gpr0" gets four spaces and
	        // "gpr10" gets three, hence the switch after 9.
	        String str = "    ";
	        
	        for (int j=0; j<NumGeneralPurposeRegisters; j++)
	        {
	            val = reader.readAddress();
            	String name = "gpr" + Long.toString(j) + str; 
            	DvUtils.trace(name + " = " + Long.toHexString(val),2,false);
            	register.put (name, new Long (val));
            	if (j == 9) str = "   ";
	        }
              
	        str = "    ";

	        for (int j=0; j<NumACRegisters; j++)
	        {
            	// Access registers are read as words, while the general registers are read as
            	// addresses.
            	val = reader.readWord();
            	String name = "acr" + Long.toString(j) + str; 
            	DvUtils.trace(name + " = " + Long.toHexString(val),2,false);
            	register.put (name, new Long (val));
            	if (j == 9) str = "   ";
            }

	        long origgpr2 = reader.readAddress();
	        long trap = reader.readWord();
	        long old_ilc = reader.readWord();
	          
	        register.put("origgpr2", new Long(origgpr2));
	        // The keys are padded to 8 characters to match the register names above.
	        register.put("trap    ", new Long(trap));
	        register.put("old_ilc ", new Long(old_ilc));

	        DvUtils.trace("origgpr2 = " + Long.toHexString(origgpr2), 2, false);
	        DvUtils.trace("trap = " + Long.toHexString(trap), 2, false);
	        DvUtils.trace("old_ilc = " + Long.toHexString(old_ilc), 2, false);
        }
}
