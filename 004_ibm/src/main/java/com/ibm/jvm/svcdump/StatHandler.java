/*
 * Heapdump handler that sizes each reported object in two ways and counts objects per size class.
 * calcOldSize gives the bytes a record takes in the current tagged format, which go into oldsize.
 * Each method also adds an estimate for a more compact layout into newsize. Every record's id gap
 * is measured from lastid, which each detailed dump method sets last, so callbacks must arrive in
 * address order. The overloads taking a class address, and error, log and addEdge, do nothing.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.findroots.HeapdumpContentHandler;

class StatHandler implements com.ibm.jvm.findroots.HeapdumpContentHandler {
  AddressSpace space;
  int strings;
  int objects;
  int classes;
  int objectarrays;
  int primarrays;
  int lastid;
  int smallrefs, mediumrefs, largerefs;
  int smallid, mediumid, largeid;
  int smallsize, mediumsize, largesize;
  int[] refcounts = new int[8];
  int cachehits, cachemisses;
  int fithits, fitmisses;
  int oldsize;
  int newsize;
  int hashed;

  static int totalstrings;
  static int totalobjects;
  static int totalclasses;
  static int totalobjectarrays;
  static int totalprimarrays;
  static int totalsmallrefs, totalmediumrefs, totallargerefs;
  static int totalsmallid, totalmediumid, totallargeid;
  static int totalsmallsize, totalmediumsize, totallargesize;
  static int[] totalrefcounts = new int[8];
  static int totalcachehits, totalcachemisses;
  static int totalfithits, totalfitmisses;
  static int totaloldsize;
  static int totalnewsize;
  static int totalhashed;

      StatHandler(AddressSpace space) {
	this.space = space;
      }

  /**
   * Holds the last three distinct class names seen by instanceDump, replaced round robin through
   * cacheidx and compared by reference, not equals.
   */
  String[] classcache = new String[] {
    "", "", ""
  };
  int cacheidx;

  // tag bits:
  // 0-3: gc type
  // 4: leaf
  // 5: refs ok in short form
  // 6: short sizes
  // 7: byte sizes

  int calcOldSize(int id, int tag, int[] refs, int size) {

    // A record in the current format has a tag, then the id gap, data size and (for non-leaves)
    // the ref count as 1, 2 or 4 bytes each. A 1-byte type follows for primitive arrays (type 5),
    // else 2 bytes, then 2 or 4 bytes per ref. Example: id 1000, lastid 900, size 40, refs {1010,
    // 1200} gives short refs and byte sizes, so 1+1+1+1+2+2*2 = 10.
    final int USE_BYTE_SIZES = 1<<7;
    final int USE_SHORT_SIZES = 1<<6;
    final int USE_SHORT_REFS = 1<<5;
    final int IS_LEAF = 1<<4;
    final int TAG_MASK = (1<<4)-1;

    int count = 0;

    int refCount = (refs==null) ? 0 : refs.length;

    id = (int)(id&0xffffffffL);

    // refs ok in short form?
    if (refCount != 0) {
      boolean useShortRefs = true;
      int i;
      for (i=0; i<refCount; ++i) {
	int ref = refs[i];
	// Short refs need every ref within 32767 of id; one far ref forces 4 bytes for all of them.
	if (Math.abs(ref-id) > 32767) {
	  useShortRefs = false;
	}
      }
      if (useShortRefs) {
	tag |= USE_SHORT_REFS;
      }
    } else {
      tag |= IS_LEAF;
    }

    // The widest of gap, size and ref count picks the width class; for example, gap 200 with size
    // 10 falls to short sizes.
    int idGap = id-lastid;
    // tag
    if (Math.abs(idGap) < 128 && size < 256 && refCount < 256) {
      // use byte sizes
      tag |= USE_BYTE_SIZES;
      count += 1;             // tag
      count += 1;             // id gap size
      count += 1;             // data size
      if ((tag&IS_LEAF) == 0) {
	count += 1;             // ref count
      }
    } else if (Math.abs(idGap) < 32768 && size < 65536 && refCount < 65536) {
      // use short sizes
      tag |= USE_SHORT_SIZES;
      count += 1;             // tag
      count += 2;             // id gap size
      count += 2;             // data size
      if ((tag&IS_LEAF) == 0) {
	count += 2;             // ref count
      }
    } else {
      // use long sizes
      count += 1;             // tag
      count += 4;             // id gap size
      count += 4;             // data size
      if ((tag&IS_LEAF) == 0) {
	count += 4;             // ref count
      }
    }

    if ((tag&TAG_MASK) == 5) { // primitive array
      count += 1;
    } else {
      count += 2;             // type
    }

    for (int i=0; i<refCount; ++i) {
      if ((tag&USE_SHORT_REFS) == 0) {
	count += 4;             // ref id
      } else {
	count += 2;             // ref id
      }
    }

    return count;
  }

  /**
   * Bytes per ref in the compact layout: the farthest ref's distance divided by 8 picks 1, 2 or 4.
   * For example, a ref 2000 bytes away gives 250 and so 2. With no refs it returns 1, which
   * callers multiply by zero.
   */
  int refsSize(int id, int[] references) {
    // find largest gap in bytes
    int biggestgap = 0;
    for (int i=0; i<references.length; ++i) {
      if (Math.abs(references[i]-id) > biggestgap)
      biggestgap = Math.abs(references[i]-id);
    }
    // convert a number of bytes to an alignment
    biggestgap = biggestgap >> 3;
    // return size req'd for this gap
    if (biggestgap < 128) return 1;
    else if (biggestgap < 32768) return 2;
    else return 4;
  }

  /**
   * Unlike refsSize, this measures the gap from lastid in bytes without scaling.
   */
  int gapSize(int id) {
    int gap = Math.abs(id-lastid);
    if (gap < 128) return 1;
    else if (gap < 32768) return 2;
    else return 4;
  }

  /**
   * Extra hashcode bytes for the compact layout: 4 when bit 2 of the word at id+4 is set, and also
   * 4 when that word can't be read.
   */
  int hashcodeLength(int id) {
    try {
      int locknflags = (int)space.readInt(id+4);
      if ((locknflags & (1<<2)) != (1<<2)) {
	return 0;
      } else {
	return 4;
      }
    } catch (Exception e) {
      return 4;
    }
  }

  /**
   * An instance fits the shortest compact record only if it is not hashed, its gap needs at most 2
   * bytes, it has at most 3 refs and its class is in the cache; each failed test clears fits.
   */
  public void instanceDump(int id, java.lang.String className, int[] references, int size) {
    boolean fits = true;

    int osize = calcOldSize(id, 1, references, size);
    try {
      int locknflags = (int)space.readInt(id+4);

      // An object counts as hashed when bit 2 of the lock word is set or the word before the
      // object is negative; a read failure is printed and leaves fits unchanged.
      if ((locknflags & (1<<2)) == (1<<2)) {
	hashed += 1;
	fits = false;
      } else {
	int link = (int)space.readInt(id-4);
	if (link < 0) {
	  hashed += 1;
	  fits = false;
	}
      }
    } catch (Exception e) {
      System.out.println("unexpected exception: " + e);
    }

    oldsize += osize;
    ++objects;

    int gapSize = gapSize(id);
    if (gapSize == 1) {
      ++smallid;
    } else if (gapSize == 2) {
      ++mediumid;
    } else {
      ++largeid;
      fits = false;
    }

    // refcounts is a histogram in which 0 to 6 refs get their own bucket and 7 or more share
    // bucket 7; ref widths are tallied only for 1 to 6 refs.
    if (references.length < refcounts.length-1) {
      ++refcounts[references.length];
      if (references.length>0) {
	int refsSize = refsSize(id, references);
	if (refsSize == 1) {
	  ++smallrefs;
	} else if (refsSize == 2) {
	  ++mediumrefs;
	} else {
	  ++largerefs;
	}
      }
    } else {
      ++refcounts[refcounts.length-1];
    }

    if (references.length > 3) fits = false;

    // Strings bypass the class cache, so they never clear fits on that account.
    if (!className.equals("java/lang/String")) {
      boolean hit = false;
      for (int i=0; i<3; ++i) {
	if (classcache[i] == className) {
	  // contained in cache
	  hit = true;
	  break;
	}
      }
      if (hit) {
	++cachehits;
      } else {
	++cachemisses;
	classcache[(cacheidx++)%3] = className;
	fits = false;
      }
    } else {
      // string
      ++strings;
    }

    if (fits) {
      // all cool, no need for extras to fit in one block
      ++fithits;
      // type, id gap, ref ids
      newsize += 1 + gapSize + refsSize(id, references)*references.length;
    } else {
      ++fitmisses;
      // A miss still gets a one-byte header when gap, ref count and hashcode allow. For example,
      // gap 1 with two refs under 1024 bytes away, unhashed, costs 1+1+4+2 = 8. Otherwise a
      // two-byte header, any hashcode and a ref count are added.
      if ((gapSize <= 2) && (references.length < 8)
	  && (hashcodeLength(id) == 0)) {
	// can fit in single block
	newsize += 1 + gapSize
	  + 4 // lockword
	  + refsSize(id, references)*references.length;
      } else {
	newsize += 2 + gapSize
	  + 4 // lockword
	  // optional hashcode
	  + hashcodeLength(id)
	  + 2 // ref count
	  + refsSize(id, references)*references.length;
      }
    }

    lastid = id;
  }

  public void instanceDump(int address, int classAddress, int[] references) {
  }

  public void classDump(int id, java.lang.String className, int[] references, int size) {
    int osize = calcOldSize(id, 2, references, size);
    oldsize += osize;
    // Old class records also carry the name plus 2 bytes; the compact record carries the name plus
    // 1.
    oldsize += className.length()+2;

    newsize += 1; // ref count
    newsize += 1; // type
    newsize += gapSize(id);
    newsize += 4; // lock word
    newsize += className.length()+1;
    newsize += refsSize(id, references) * references.length;

    ++classes;
    lastid = id;
  }

  public void classDump(int address, int superAddress, java.lang.String name, int instanceSize, int[] refs) {
  }

  public void objectArrayDump(int id, java.lang.String className, int[] references, int size) {

    int osize = calcOldSize(id, 3, references, size);
    oldsize += osize;

    newsize += 1; // ref count
    newsize += 1; // type
    newsize += gapSize(id);
    newsize += 4; // lock word
    newsize += hashcodeLength(id); // maybe hashcode
    newsize += 2; // array length
    newsize += refsSize(id, references) * references.length;

    ++objectarrays;
    lastid = id;
  }

  public void objectArrayDump(int address, int classAddress, int[] references) {
  }

  public void primitiveArrayDump(int id, int type, int size) {

    // Passing type 5 with no refs makes calcOldSize count a leaf with a one-byte type.
    int osize = calcOldSize(id, 5, null, size);
    oldsize += osize;

    ++primarrays;

    int gapSize = gapSize(id);
    // There are three width classes: a 1-byte gap with size under 256, a gap of at most 2 bytes
    // with size under 65536, and otherwise a 4-byte gap and size.
    if (gapSize == 1 && size < 256) {
      ++smallsize;
      newsize += 1+gapSize+1; // type, gap, size
    } else if (gapSize <= 2 && size < 65536) {
      ++mediumsize;
      newsize += 1+2+2; // type, gap, size
    } else {
      ++largesize;
      newsize += 1+4+4; // type, gap, size
    }

    lastid = id;
  }

  public void error(java.lang.String msg) {}
  public void log(java.lang.String msg) {}
  public void addEdge(int fromId, int toId) {}
}
