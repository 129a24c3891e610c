/*
 * Scans each page of the default address space for a marker word, then accepts it only if the
 * "***JAVA_TRACE_TABLE****" header and an "S390JAVA" tag follow. From the header it reads a
 * circular buffer's bounds, finds a record of this address space near the head, and prints records
 * round the buffer back to that head. Only the first matching table is printed.
 */
package com.ibm.jvm.svcdump.examples;

import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Page;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class PrintHpiTrace {
    public static void main(String[] args) {
	try {
	    Dump d = new Dump(args[0]);
	    AddressSpace s = d.getDefaultAddressSpace();
	    int trace_start = 0;

	    Enumeration pages = s.getPages();
	    while(pages.hasMoreElements()) {
		Page p = (Page) pages.nextElement();
		int[] data = p.getIntArray();
		for(int ip=0;ip<data.length; ip ++) {
		    if(data[ip] == 0x2A2A2A4A) {
			int page_addr = p.getAddress() + (ip << 2);
			String header = s.readString(page_addr);
			if(header.equals("***JAVA_TRACE_TABLE****")) {
			    int str = page_addr + 24;
			    String arch = s.readString(str);
			    if(arch.equals("S390JAVA")) {
				// offs at +32 is added to the table start at +52 to give where the search begins.
				int offs   = s.readInt(page_addr + 32);
				int c_size = s.readInt(page_addr + 44);
				int c_end  = s.readInt(page_addr + 48);
				int c_head = s.readInt(page_addr + 52);
				trace_start = c_head + offs;

				int xtrace = trace_start;
				int trace = xtrace;

				int asid = s.getId();

				System.out.println("found hpi trace, offset = "+hex(offs)+
				" table start = "+hex(c_head)+
				" table end = "+hex(c_end)+
				" table size = "+hex(c_size)+
				" asid = "+hex(asid));
				boolean done = false;
				int count = 0;
				while(! done) {
				    try {
					// A record is accepted when its word at +20 equals this address space's ID and
					// its length is 32 to 99. The scan steps 4 bytes at a time, wraps from the end
					// to the start, and gives up on returning to its starting point.
					if(s.readInt(trace + 20) == asid) {
					    int len = s.readInt(trace);
					    if(len >= 32 && len < 100) {
						done = true;
						break;
					    }
					}
				    }catch(Exception e) {
					if(trace < xtrace)
					    break;
					trace = c_head - 4; // pre-adjusted for the trace+=4 below
				    }
				    trace += 4;
				    if(trace == xtrace) {
					// did not find a standard format record...
					break;
				    }
				    if(trace >= c_end)
					trace = c_head;
				}
				if(!done) {
				    System.out.println("could not find a valid record!");
				    return;
				}
				xtrace = trace;  // actually the start of this buffer
				boolean first = true;

				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");

				// Now print the trace buffer.

				count = 0;
				// Example: with the search starting at 0x1800 and the record found at 0x1900,
				// printing runs past the end and stops on reaching 0x1800. count caps the bytes
				// printed at the table size.
				while(count < c_size && 
				(xtrace < trace_start ? 
				trace < trace_start :
				trace < trace_start || trace >= xtrace)) {

				    int sze = s.readInt(trace);
				    if(sze <= 0)
					break;

				    // A record reaching the table end is not printed; trace moves by its size less
				    // the table size.
				    if(trace + sze >= c_end) {
					trace += (sze - c_size);
					count += sze;
					System.out.println("skipping last record");
					continue;
				    }

				    int fmt = s.readInt(trace + 4);
				    int hi = s.readInt(trace + 8);
				    int lo = s.readInt(trace + 12);
				    // The low word is masked so that its sign does not spill into the high half.
				    Date d2 = AddressSpace.mvsClockToDate(((long) hi << 32) | lo & 0xFFFFFFFFL);
				    if(first) {
					System.out.println("Trace begins at "+d2);
					first = false;
				    }
				    String fmt_str = sdf.format(d2);
				    String formatstr;
				    if(fmt==0) {
					formatstr = "No format string";
				    }else{
					formatstr = s.readString(fmt);
				    }
				    int thr = s.readInt(trace + 16);
				    // Record layout: format address +4, clock +8 and +12, TCB +16, parameter count
				    // +24, parameters from +32.
				    int nparms = s.readInt(trace + 24);
				    System.out.print(fmt_str+" tcb "+hex(thr)+" "+formatstr+" ");
				    for(int i=0; i<nparms; i++) {
					int parm = s.readInt(trace + 32 + (i<<2));
					System.out.print(hex(parm)+" ");
				    }
				    System.out.println("");
				    trace+=sze;
				    count+=sze;
				}
				return;
			    }
			}
		    }
		}
	    }
	}catch(Exception e) {
	    e.printStackTrace();
	    System.out.println("Oops: "+e);
	}
    }

    static String hex(int i) {
	return Integer.toHexString(i);
    }
}
