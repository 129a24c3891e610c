package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AIXRegister {

	class RegisterBank {
		String name;
		long[] values;
		
		RegisterBank(String name, long[] values){
			this.name = name;
			this.values = values;
		}
	}
	List bank;   ///<the named registers, in order of entry
	Map specials; ///< named special registers
	int size;            ///< size of each register in bytes
	
	AIXRegister(){
		bank = new ArrayList();
		specials = new HashMap();
	}
	
	void setBank(String name, long[] values){
		RegisterBank aBank = new RegisterBank(name, values);
		
			bank.add(aBank);
		
	}
	
	/**
	 * The map is replaced as a whole, not merged, and its values must be Long.
	 */
	void setSpecial(Map specials){
		this.specials = specials;
	}
	/*
	 * <kbd>
	 * Class ID 08 CHARS REGISTER
	 * Registers1 (Nlong)
	 * RegisterData (Nlong) 
	 * End Flag -1 (8*8)
	 * </kbd>
	 */
	void printSdff (Sdff s) throws IOException {
		long off2 = s.getFilePointer();
		long nRegisters;
		long nSize;
		// Eight spaces, appended and then cut back to pad each name to 8 characters.
		StringBuffer sb = new StringBuffer("        ");
		String regID = null;
		s.writeLong(0);

		s.writeBytes(new String("REGISTER")); // "8 Id Name of program element being dumped"

		nRegisters = 0;
		// Every value is written with writeLong(), so each register takes 8 bytes.
		nSize = 8;
		
		Iterator oSeg = bank.iterator();
		while (oSeg.hasNext()){
			RegisterBank toAdd = (RegisterBank)oSeg.next();
			nRegisters += toAdd.values.length;
		}

		// The count covers bank and special registers and must equal the number of entries written
		// below.
		nRegisters += specials.size();
		// nSize seems always to be the pointer size

		DvUtils.trace(nRegisters+" registers of size "+nSize, 2,false);

		s.writeLong(nRegisters);
		s.writeLong(nSize);
		oSeg = bank.iterator();
		while (oSeg.hasNext()){
			RegisterBank toAdd = (RegisterBank)oSeg.next();
			String name = toAdd.name.trim();
			for(int j=0;j<toAdd.values.length;j++){
				StringBuffer buff = new StringBuffer(name);
				// The name and index are padded, then cut to 8 characters: "GPR" with index 12
				// gives "GPR12   ". Longer names lose the index.
				buff.append(j).append(sb);
				buff.setLength(8);
				s.writeBytes(buff.toString());
				s.writeLong(toAdd.values[j]);
			}
		}
		
		/*
		 * Each special register is written as its name padded to
		 * 8 characters followed by its value.
		 */

		for (oSeg = specials.keySet().iterator();oSeg.hasNext(); ){
			// HashMap order is not defined, so special registers may come out in any order.
			String key = (String)oSeg.next();
			StringBuffer buff = new StringBuffer(key);
			buff.append(sb);
			buff.setLength(8);
			Long value = (Long)specials.get(key);
			s.writeBytes(buff.toString());
			s.writeLong(value.longValue());
		}
		
		s.writeLong(-1);
		
		s.printLength(off2);
	}

	
}
