/*
 * Reads one IA64 register set from a dump file through a DvFileReader, after whatever the ElfNote
 * constructor reads first. Forty-six long values are read in a fixed order. All of them are stored
 * in the inherited register map under keys padded or cut to eight characters, and each is then
 * traced in hex. The read order is the stream layout, not register-number order, so regrouping or
 * sorting the reads would shift every later value under the wrong name. All reads come before the
 * first put, so an IOException leaves none of this note's registers in the map.
 */
package com.ibm.jvm.dump;

import java.io.IOException;

class ElfNoteIA64 extends ElfNote {
    ElfNoteIA64(DvFileReader dfr) throws IOException {
        super(dfr);

        // Every value here is read with readLong, unlike the word and half reads of the IA32 note,
        // so each entry takes the same read size.
        long cr_ipsr = dfr.readLong();
        long cr_iip = dfr.readLong();
        long cr_ifs = dfr.readLong();
        long ar_unat = dfr.readLong(); // user NaT collection register
        long ar_pfs = dfr.readLong(); // previous function state
        long ar_rsc = dfr.readLong();
        long ar_rnat = dfr.readLong(); // RSE NaT collection register
        long ar_bpstore = dfr.readLong(); // RSE bspstore register
        long pr = dfr.readLong(); // 64 predicate registers (1 bit each)

        long b6 = dfr.readLong(); // scratch

        long loadrs = dfr.readLong(); // size of dirty partition << 16

        // No reads exist for r4 to r7, so the value taken after r3 is r12.
        long r1 = dfr.readLong();
        long r2 = dfr.readLong();
        long r3 = dfr.readLong();

        // r12 to r15 are read before r8 to r11. Swapping these two groups would file each value
        // under the wrong register name.
        long r12 = dfr.readLong();
        long r13 = dfr.readLong();
        long r14 = dfr.readLong();
        long r15 = dfr.readLong();

        // r8 to r11 sit between r15 and r16, which is why the reads run 12 to 15, then 8 to 11,
        // then 16 to 31.
        long r8 = dfr.readLong();
        long r9 = dfr.readLong();
        long r10 = dfr.readLong();
        long r11 = dfr.readLong();

        // Sixteen consecutive reads fill r16 through r31.
        long r16 = dfr.readLong();
        long r17 = dfr.readLong();
        long r18 = dfr.readLong();
        long r19 = dfr.readLong();
        long r20 = dfr.readLong();
        long r21 = dfr.readLong();
        long r22 = dfr.readLong();
        long r23 = dfr.readLong();
        long r24 = dfr.readLong();
        long r25 = dfr.readLong();
        long r26 = dfr.readLong();
        long r27 = dfr.readLong();
        long r28 = dfr.readLong();
        long r29 = dfr.readLong();
        long r30 = dfr.readLong();
        long r31 = dfr.readLong();

        long ar_ccv = dfr.readLong();

        long ar_fpsr = dfr.readLong();

        // b0 and b7 are read as a pair after ar_fpsr, while b6 was read much earlier after pr, so
        // the branch registers are not contiguous in the stream.
        long b0 = dfr.readLong();
        long b7 = dfr.readLong();

        // f6 to f9 each take a single readLong, the same size as every other entry here.
        long f6 = dfr.readLong();
        long f7 = dfr.readLong();
        long f8 = dfr.readLong();
        long f9 = dfr.readLong();

        // Keys are exactly eight characters: shorter names get trailing spaces, as in "b6" plus
        // six spaces.
        register.put("cr_ipsr ", new Long(cr_ipsr));
        register.put("cr_iip  ", new Long(cr_iip));
        register.put("cr_ifs  ", new Long(cr_ifs));
        register.put("ar_unat ", new Long(ar_unat));
        register.put("ar_pfs  ", new Long(ar_pfs));
        register.put("ar_rsc  ", new Long(ar_rsc));
        register.put("ar_rnat ", new Long(ar_rnat));
        // "ar_bpstore" has ten characters, so its key is cut to "ar_bpsto" to keep the
        // eight-character width. Lookups must use that shortened key.
        register.put("ar_bpsto", new Long(ar_bpstore));
        register.put("pr      ", new Long(pr));
        register.put("b6      ", new Long(b6));
        register.put("loadrs  ", new Long(loadrs));
        register.put("r1      ", new Long(r1));
        register.put("r2      ", new Long(r2));
        register.put("r3      ", new Long(r3));
        register.put("r12     ", new Long(r12));
        register.put("r13     ", new Long(r13));
        register.put("r14     ", new Long(r14));
        register.put("r15     ", new Long(r15));
        register.put("r8      ", new Long(r8));
        register.put("r9      ", new Long(r9));
        register.put("r10     ", new Long(r10));
        register.put("r11     ", new Long(r11));
        register.put("r16     ", new Long(r16));
        register.put("r17     ", new Long(r17));
        register.put("r18     ", new Long(r18));
        register.put("r19     ", new Long(r19));
        register.put("r20     ", new Long(r20));
        register.put("r21     ", new Long(r21));
        register.put("r22     ", new Long(r22));
        register.put("r23     ", new Long(r23));
        register.put("r24     ", new Long(r24));
        register.put("r25     ", new Long(r25));
        register.put("r26     ", new Long(r26));
        register.put("r27     ", new Long(r27));
        register.put("r28     ", new Long(r28));
        register.put("r29     ", new Long(r29));
        register.put("r30     ", new Long(r30));
        register.put("r31     ", new Long(r31));
        register.put("ar_ccv  ", new Long(ar_ccv));
        register.put("ar_fpsr ", new Long(ar_fpsr));
        register.put("b0      ", new Long(b0));
        register.put("b7      ", new Long(b7));
        register.put("f6      ", new Long(f6));
        register.put("f7      ", new Long(f7));
        register.put("f8      ", new Long(f8));
        register.put("f9      ", new Long(f9));

        // Tracing follows the map updates, so it only runs once every read has succeeded. The
        // labels here use the full names, including ar_bpstore.
        DvUtils.trace("cr_ipsr " + Long.toHexString(cr_ipsr), 2, false);
        DvUtils.trace("cr_iip = " + Long.toHexString(cr_iip), 2, false);
        DvUtils.trace("cr_ifs = " + Long.toHexString(cr_ifs), 2, false);
        DvUtils.trace("ar_unat = " + Long.toHexString(ar_unat), 2, false);
        DvUtils.trace("ar_pfs = " + Long.toHexString(ar_pfs), 2, false);
        DvUtils.trace("ar_rsc = " + Long.toHexString(ar_rsc), 2, false);
        DvUtils.trace("ar_rnat = " + Long.toHexString(ar_rnat), 2, false);
        DvUtils.trace("ar_bpstore = " + Long.toHexString(ar_bpstore), 2, false);
        DvUtils.trace("pr = " + Long.toHexString(pr), 2, false);
        DvUtils.trace("b6 = " + Long.toHexString(b6), 2, false);
        DvUtils.trace("loadrs = " + Long.toHexString(loadrs), 2, false);
        DvUtils.trace("r1 = " + Long.toHexString(r1), 2, false);
        DvUtils.trace("r2 = " + Long.toHexString(r2), 2, false);
        DvUtils.trace("r3 = " + Long.toHexString(r3), 2, false);
        DvUtils.trace("r12 = " + Long.toHexString(r12), 2, false);
        DvUtils.trace("r13 = " + Long.toHexString(r13), 2, false);
        DvUtils.trace("r14 = " + Long.toHexString(r14), 2, false);
        DvUtils.trace("r15 = " + Long.toHexString(r15), 2, false);
        DvUtils.trace("r8 = " + Long.toHexString(r8), 2, false);
        DvUtils.trace("r9 = " + Long.toHexString(r9), 2, false);
        DvUtils.trace("r10 = " + Long.toHexString(r10), 2, false);
        DvUtils.trace("r11 = " + Long.toHexString(r11), 2, false);
        DvUtils.trace("r16 = " + Long.toHexString(r16), 2, false);
        DvUtils.trace("r17 = " + Long.toHexString(r17), 2, false);
        DvUtils.trace("r18 = " + Long.toHexString(r18), 2, false);
        DvUtils.trace("r19 = " + Long.toHexString(r19), 2, false);
        DvUtils.trace("r20 = " + Long.toHexString(r20), 2, false);
        DvUtils.trace("r21 = " + Long.toHexString(r21), 2, false);
        DvUtils.trace("r22 = " + Long.toHexString(r22), 2, false);
        DvUtils.trace("r23 = " + Long.toHexString(r23), 2, false);
        DvUtils.trace("r24 = " + Long.toHexString(r24), 2, false);
        DvUtils.trace("r25 = " + Long.toHexString(r25), 2, false);
        DvUtils.trace("r26 = " + Long.toHexString(r26), 2, false);
        DvUtils.trace("r27 = " + Long.toHexString(r27), 2, false);
        DvUtils.trace("r28 = " + Long.toHexString(r28), 2, false);
        DvUtils.trace("r29 = " + Long.toHexString(r29), 2, false);
        DvUtils.trace("r30 = " + Long.toHexString(r30), 2, false);
        DvUtils.trace("r31 = " + Long.toHexString(r31), 2, false);
        DvUtils.trace("ar_ccv = " + Long.toHexString(ar_ccv), 2, false);
        DvUtils.trace("ar_fpsr = " + Long.toHexString(ar_fpsr), 2, false);
        DvUtils.trace("b0 = " + Long.toHexString(b0), 2, false);
        DvUtils.trace("b7 = " + Long.toHexString(b7), 2, false);
        DvUtils.trace("f6 = " + Long.toHexString(f6), 2, false);
        DvUtils.trace("f7 = " + Long.toHexString(f7), 2, false);
        DvUtils.trace("f8 = " + Long.toHexString(f8), 2, false);
        DvUtils.trace("f9 = " + Long.toHexString(f9), 2, false);
    }
}
