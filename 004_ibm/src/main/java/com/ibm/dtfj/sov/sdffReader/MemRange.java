/*
 * One contiguous block of dump memory and where it sits in the file. Both ends are inclusive, so
 * an address or offset converts only when it lies between the start and the end.
 */
package com.ibm.dtfj.sov.sdffReader;

class MemRange {
	long start_address;
	long memory_length;
	long end_address;
	long offset;
	long end_offset;

	MemRange(long start_address, long memory_length, long offset) {
		this.start_address=start_address;
		this.memory_length=memory_length;
		// The end is inclusive: a start of 0x1000 with length 0x100 gives an end address of
		// 0x10FF.
		this.end_address = start_address + memory_length - 1;
		this.offset=offset;
		this.end_offset=offset + memory_length - 1;
	}

	/**
	 * Expands the range if a range that overlaps or is contiguous is passed in.
	 * Returns true if the passed range is already covered or the range was expanded.
	 */
	boolean mergeRanges(long start_address, long memory_length, long offset) {
		// A range that starts below this one is never merged. To extend this range, the file
		// offset must continue it: with start 0x1000 and offset 500, a block at 0x1100 extends it
		// only if its offset is 756.
		if ((start_address >= this.start_address)&& (start_address <= (end_address + 1))){
			if (start_address+memory_length-1 <= end_address) {
				return true;
			}
			long start_difference = start_address - this.start_address; 
			if (offset == this.offset + start_difference) {
				end_address=start_address+memory_length-1;
				this.memory_length = end_address-this.start_address+1;
				end_offset = this.offset + this.memory_length - 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 for an address outside the range.
	 */
	long addrToOffset(long addr) {
		if ((addr >= start_address) && (addr <= end_address)) {
			return offset+ (addr-start_address);
		
		}
		return -1l;
	}

	/**
	 * Returns -1 for an offset outside the range.
	 */
	long offsetToAddr(long offset) {
		if (offset >= this.offset  && offset <= end_offset) {
			return start_address + (offset-this.offset);
		}
		return -1l;
	}

	public String toString() {
	return "Start Address 0x"+Long.toHexString(start_address)+
		" length "+memory_length+
		" end Address 0x"+Long.toHexString(end_address)+
	        " offset "+offset+"\n";
	}
}
