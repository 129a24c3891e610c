/*
 * Gathers statistics over a heap dump walk: it counts instances, strings, classes and arrays, and
 * it adds up two estimated encoded sizes, oldsize from calcOldSize and newsize from each
 * callback's own formula. Every callback measures its ID against lastid, the ID of the record
 * handled before it, and then stores its own ID there. Both totals therefore depend on the order
 * in which records arrive. instanceDump also reads header words from the AddressSpace to decide
 * whether an object carries a hash code.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.findroots.HeapdumpContentHandler;

class StatHandler implements HeapdumpContentHandler {

    AddressSpace space;
    int strings, objects, classes, objectarrays, primarrays;
    int lastid, smallrefs, mediumrefs, largerefs, smallid, mediumid, largeid;
    int smallsize, mediumsize, largesize;
    /**
     * Reference-count histogram: slots 0 to 6 hold objects with exactly that many references, and
     * slot 7 holds those with seven or more.
     */
    int refcounts[] = new int[8];
    int cachehits, cachemisses;
    int fithits, fitmisses;
    int oldsize, newsize, hashed;

    static int totalstrings, totalobjects, totalclasses, totalobjectarrays, totalprimarrays;
    static int totalsmallrefs, totalmediumrefs, totallargerefs, totalsmallid, totalmediumid, totallargeid;
    static int totalsmallsize, totalmediumsize, totallargesize;
    static int totalrefcounts[] = new int[8];
    static int totalcachehits, totalcachemisses;
    static int totalfithits, totalfitmisses;
    static int totaloldsize, totalnewsize, totalhashed;

    StatHandler(AddressSpace space) {
	this.space = space;
    }

    /**
     * Holds the three most recently missed class names, replaced round-robin through cacheidx.
     * Lookups compare by identity, so only the same String instance counts as a hit.
     */
    String classcache[] = {"","",""};
    int    cacheidx;


    // Estimate the object size before compression of flags
    int calcOldSize(int id, int flags, int[] refs, int size) {
	int calcsize = 0;
	int refsize = refs==null ? 0 : refs.length;
	id &= 0xFFFFFFFFL;
	boolean smallrefs = true;

	if(refsize != 0) {
	    for(int i=0; i< refsize; i++) {
		if(Math.abs(refs[i] - id) > Short.MAX_VALUE)
		    smallrefs = false;
	    }
	    // 0x20: short references, 0x10: no references
	    if(smallrefs)
		flags |= 0x20;
	}else{
	    flags |= 0x10;
	}

	// lastid is still the previous record's ID here, because callers overwrite it only after this
	// call. Example: ID 0x1010 after 0x1000, size 24 and two nearby references take the one-byte
	// branch (3+1), plus 2 for a non-primitive type, plus 2+2 for the references, giving 10.
	int idgap = (int)(id - lastid);

	// 0x80: one-byte encoding, 0x40: two-byte encoding
	if(Math.abs(idgap) < 0x80 && size < 0x100 && refsize < 0x100) {
	    flags |= 0x80;
	    calcsize+=3;
	    if ((flags & 0x10) == 0)
		calcsize++;
	}else if(Math.abs(idgap) < 0x8000 && size < 0x10000 && refsize < 0x10000) {
	    flags |= 0x40;
	    calcsize+=5;
	    if ((flags & 0x10) == 0)
		calcsize+=2;
	}else{
	    calcsize+=9;
	    if ((flags & 0x10) == 0)
		calcsize+=4;
	}

	// Type 5 is a primitive array
	if((flags & 0xF) == 5) {
	    calcsize+=1;
	}else{
	    calcsize+=2;
	}

	for(int i=0; i<refsize; i++) {
	    if((flags & 0x20) == 0)
		calcsize+=4;
	    else
		calcsize+=2;
	}

	return calcsize;
    }

    // Return the number of bytes required to encode each of this object's references
    int refsSize(int id, int[] refs) {
	int maxdiff = 0;
	for(int i=0; i<refs.length; i++)
	    if(Math.abs(refs[i] - id) > maxdiff)
		maxdiff = Math.abs(refs[i] - id);
	// The largest distance is divided by eight before a width is chosen: 800 gives 100 and one
	// byte, while 2000 gives 250 and two bytes. An empty array yields 1, which callers multiply by
	// zero.
	int bitdiff = maxdiff>>3;
	if (bitdiff < 128)
	    return 1;
	if (bitdiff < 32768)
	    return 2;
	return 4;
    }

    int gapSize(int id) {
	int dist = Math.abs(id - lastid);
	if(dist < 128)
	    return 1;
	if(dist < 32768)
	    return 2;
	return 4;
    }

    int hashcodeLength(int addr) {
	try {
	    int flags = space.readInt(addr+4);
	    // Bit value 4 in the word after the object's address marks a four-byte hash code.
	    if((flags & 4) != 4)
		return 0;
	    return 4;
	}catch(Exception e) {
	    // If it can't be read, pretend we need a hashcode
	    return 4;
	}
    }

    public void instanceDump(int id, String name, int[] refs, int size) {
	// The fast path survives only with no hash code, an ID gap that fits in two bytes, at most
	// three references, and a class that is a string or a cache hit.
	boolean fastpath = true;
	int currentsize = calcOldSize(id, 1, refs, size);
	try {
	    int flags = space.readInt(id + 4);
	    if((flags & 4) == 4) {
		hashed++;
		fastpath = false;
	    }else{
		int type = space.readInt(id - 4);
		if (type < 0) {
		    hashed++;
		    fastpath = false;
		}
	    }
	}catch(Exception e) {
	    System.out.println("unexpected exception: " + e);
	}
	oldsize += currentsize;
	objects++;
	int idsize = gapSize(id);
	if(idsize == 1)
	    smallid++;
	else if(idsize == 2)
	    mediumid++;
	else{
	    largeid++;
	    fastpath = false;
	}

	// refs must not be null here, unlike in calcOldSize. Widths are tallied only for objects with
	// fewer than seven references.
	if(refs.length < refcounts.length-1) {
	    refcounts[refs.length]++;
	    if(refs.length > 0) {
		int rs = refsSize(id, refs);
		if(rs == 1)
		    smallrefs++;
		else if(rs == 2)
		    mediumrefs++;
		else
		    largerefs++;
	    }
	}else{
	    refcounts[refcounts.length-1]++;
	}
	if(refs.length > 3)
	    fastpath = false;
	if(name.equals("java/lang/String"))
	    strings++;
	else{
	    boolean found = false;
	    for(int i=0; i<3; i++) {
		if(classcache[i] == name) {
		    found = true;
		    break;
		}
	    }
	    if(found) {
		cachehits++;
	    }else{
		cachemisses++;
		classcache[cacheidx++%3] = name;
		fastpath = false;
	    }
	}

	if(fastpath) {
	    fithits++;
	    // Example: a one-byte gap and two one-byte references cost 1+1+2 = 4 bytes.
	    newsize += 1 + idsize + refsSize(id,refs)*refs.length;
	}else{
	    fitmisses++;
	    // The short slow form adds only a 4-byte word when the gap fits in two bytes, there are
	    // fewer than eight references and there is no hash code. Otherwise it also adds two header
	    // bytes, the hash code and a two-byte field.
	    if(idsize <= 2 && refs.length < 8 && hashcodeLength(id)==0)
		newsize += 1 + idsize + 4 + refsSize(id,refs)*refs.length;
	    else
		newsize += 2 + idsize + 4 + hashcodeLength(id) + 2 + refsSize(id,refs)*refs.length;
	}

	lastid = id;
    }
    public void classDump(int id, String name, int[] refs, int size) {
	int gapsize = gapSize(id);
	int currentsize = calcOldSize(id, 2, refs, size);
	oldsize += currentsize;
	oldsize += name.length() + 2;
	newsize++;
	newsize++;
	newsize+=gapsize;
	newsize+=4;
	newsize+=name.length() + 1;
	newsize+=refsSize(id,refs)*refs.length;
	classes++;
	lastid = id;
    }
    public void objectArrayDump(int id, String name, int[] refs, int size) {
	int currentsize = calcOldSize(id, 3, refs, size);
	oldsize += currentsize;
	newsize++;
	newsize++;
	newsize += gapSize(id);
	newsize += 4;
	newsize += hashcodeLength(id);
	newsize+=2;
	newsize+=refsSize(id,refs)*refs.length;
	objectarrays++;
	lastid = id;
    }
    public void primitiveArrayDump(int id, int arraytype, int size) {
	int currentsize = calcOldSize(id, 5, null, size);
	oldsize += currentsize;
	primarrays++;
	int idsize = gapSize(id);
	// Primitive arrays have no references, so only the ID gap and the size choose a 3, 5 or 9 byte
	// header.
	if(idsize == 1 && size < 0x100) {
	    smallsize++;
	    newsize+=3;
	}else if(idsize <= 2 && size < 0x10000) {
	    mediumsize++;
	    newsize+=5;
	}else{
	    largesize++;
	    newsize+=9;
	}
	lastid = id;
    }

    public void error(String msg) {}
    public void log(String msg) {}
    public void addEdge(int f, int t) {}
}
