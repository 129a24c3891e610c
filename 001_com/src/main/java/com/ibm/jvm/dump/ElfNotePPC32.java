/*
 * Reads one PPC32 register set from a dump file through a DvFileReader, after the ElfNote
 * constructor has taken its part of the stream. Thirty-two general registers are read in a loop
 * and stored one by one. Sixteen more words are then read and stored under fixed names, and each
 * stored value is traced in hex. A last word is read and traced only. Because the loop stores as
 * it reads, an IOException partway through leaves the earlier gpr entries in the map.
 */
package com.ibm.jvm.dump;

import java.io.IOException;

class ElfNotePPC32 extends ElfNote {
    ElfNotePPC32(DvFileReader dfr) throws IOException {
        super(dfr);
        long gpr;
        long nip,msr,orig_gpr3,ctr,link,xer,ccr,mq,trap,dar;
        long dsisr,result;

        // padding keeps the register names aligned once the index has two digits
        String hdr = "    ";

        // i runs from 0 to 31, so the keys are gpr0 to gpr31. "gpr9" plus four spaces and "gpr10"
        // plus three spaces are both eight characters.
        for(int i=0;i<32;i++){
	        gpr  = dfr.readWord();
	        // The local String named register shadows the inherited map field, which is why the
	        // put two lines below must go through this.register.
	        String register = "gpr" + Long.toString(i) + hdr;
	        DvUtils.trace(register + " = " + Long.toHexString(gpr), 2, false);
	        this.register.put(register, new Long(gpr));
	        if(i == 9){
	        	hdr = "   ";
	        }
        }
        
        nip = dfr.readWord();
        msr = dfr.readWord();
        orig_gpr3 = dfr.readWord();
        ctr = dfr.readWord();
        link = dfr.readWord();
        xer = dfr.readWord();
        ccr = dfr.readWord();
        mq = dfr.readWord();
        trap = dfr.readWord();
        dar = dfr.readWord();
        dsisr = dfr.readWord();
        result = dfr.readWord();

        // These four words are stored and traced under q1 to q4, not under their local names.
        long r1,r2,r3,r4;

        r1 = dfr.readWord();
        r2 = dfr.readWord();
        r3 = dfr.readWord();
        r4 = dfr.readWord();

        register.put("nip     ", new Long(nip));
        register.put("msr     ", new Long(msr));
        register.put("origgpr3", new Long(orig_gpr3));
        register.put("ctr     ", new Long(ctr));
        register.put("link    ", new Long(link));
        register.put("xer     ", new Long(xer));
        register.put("ccr     ", new Long(ccr));
        register.put("mq      ", new Long(mq));
        register.put("trap    ", new Long(trap));
        register.put("dar     ", new Long(dar));
        register.put("dsisr   ", new Long(dsisr));
        register.put("result  ", new Long(result));
        // These keys are the letter q, a digit and two spaces, four characters in all, unlike the
        // eight-character keys above.
        register.put("q1  ", new Long(r1));
        register.put("q2  ", new Long(r2));
        register.put("q3  ", new Long(r3));
        register.put("q4  ", new Long(r4));

        DvUtils.trace("nip = " + Long.toHexString(nip), 2, false);
        DvUtils.trace("msr = " + Long.toHexString(msr), 2, false);
        DvUtils.trace("origgpr3 = " + Long.toHexString(orig_gpr3), 2, false);
        DvUtils.trace("ctr = " + Long.toHexString(ctr), 2, false);
        DvUtils.trace("link = " + Long.toHexString(link), 2, false);
        DvUtils.trace("xer = " + Long.toHexString(xer), 2, false);
        DvUtils.trace("ccr = " + Long.toHexString(ccr), 2, false);
        DvUtils.trace("mq = " + Long.toHexString(mq), 2, false);
        DvUtils.trace("trap = " + Long.toHexString(trap), 2, false);
        DvUtils.trace("dar = " + Long.toHexString(dar), 2, false);
        DvUtils.trace("dsisr = " + Long.toHexString(dsisr), 2, false);
        DvUtils.trace("result = " + Long.toHexString(result), 2, false);
        DvUtils.trace("q1 = " + Long.toHexString(r1), 2, false);
        DvUtils.trace("q2 = " + Long.toHexString(r2), 2, false);
        DvUtils.trace("q3 = " + Long.toHexString(r3), 2, false);
        DvUtils.trace("q4 = " + Long.toHexString(r4), 2, false);

        // This word is read after the q values; it is traced but not stored.
        long fpvalid = dfr.readWord();
        DvUtils.trace("fpvalid" + fpvalid, 2, false);

    }
}
