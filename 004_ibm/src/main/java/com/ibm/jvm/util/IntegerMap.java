/*
 * Int-to-int hash map with two schemes chosen at construction. One is open addressing with double
 * hashing over a prime-sized table. The other is a chained table whose collision chains live as
 * (key, value, next) triples in one int array. Public get and put always use open addressing; only
 * _get and _put, called by test, consult the mode. A result of -1 means the key is absent, and no
 * removal exists.
 */
package com.ibm.jvm.util;

import java.util.HashMap;
import java.util.Random;

/**
 Map from int keys to int values, using either open addressing
 or chained overflow. -1 means "not found".
*/
public final class IntegerMap {

  int[] keys;
  int[] values;
  int[] overflow;
  int tableSize = 16;
  int slotsInUse;
  byte[] flags;
  int overflowOffset = 0;
  int size;
  boolean useOpenAddressing;

  static final boolean doCheck = false;

  public IntegerMap(boolean useOpenAddressing) {
    keys = new int[tableSize];
    values = new int[tableSize];
    overflow = new int[2*tableSize];
    flags = new byte[tableSize];
    this.useOpenAddressing = useOpenAddressing;
    // Open addressing replaces the 16-slot arrays with 17 slots, a prime, and drops the overflow
    // array.
    if (useOpenAddressing) {
      tableSize = 17;
      keys = new int[tableSize];
      values = new int[tableSize];
      flags = new byte[tableSize];
      overflow = null;
    }
  }

  public IntegerMap() {
    this(true);
  }

  // build up chained hash table
  static final int EMPTY = 0, OCCUPIED = 1, OVERFLOW = 2;
  static final int OVERFLOW_SCALE = 1;

  private int oget(int key) {
    // Masking the sign bit keeps the index non-negative for negative keys.
    int index = (key&0x7fffffff)%tableSize;
    if (flags[index] == EMPTY) {
      return -1;
    } else if (flags[index] == OCCUPIED) {
      if (keys[index] == key) {
	return values[index];
      } else {
	return -1;
      }
    } else {
      // overflow
      int i = keys[index];
      // In an OVERFLOW slot, keys holds the offset of the chain head; each triple's third int
      // links to the next one, and -1 ends the chain.
      for (; i != -1; i = overflow[i+2]) {
	if (overflow[i] == key) {
	  return overflow[i+1];
	}
      }
      return -1;
    }
  }

  private void oput(int key, int value) {

    if (key == -1) {
      throw new Error("attempt to use key of -1 which is a reserved value");
    }
    if (value == -1) {
      throw new Error("attempt to use value of -1 which is a reserved value");
    }

    int index = (key&0x7fffffff)%tableSize;
    if (flags[index] == EMPTY) {
      // store directly in the slot
      flags[index] = OCCUPIED;
      keys[index] = key;
      values[index] = value;
    } else if (flags[index] == OCCUPIED) {
      // move the slot's entry and the new one into an overflow chain
      flags[index] = OVERFLOW;
      // The slot's old entry becomes the chain tail with next -1, and the new entry becomes its
      // head.
      int offset = alloc(keys[index], values[index], -1);
      keys[index] = alloc(key, value, offset);
    } else {
      // prepend to the existing overflow chain
      keys[index] = alloc(key, value, keys[index]);
    }
    // Grows once fewer than two free triples remain, so each later alloc has room.
    if (overflowOffset+6 >= overflow.length) {
      orehash();
    }
  }

  /**
   * Writes a triple at overflowOffset and returns its offset; it does no bounds check, relying on
   * the room test in oput.
   */
  int alloc(int key, int value, int next) {
    overflow[overflowOffset] = key;
    overflow[overflowOffset+1] = value;
    overflow[overflowOffset+2] = next;
    overflowOffset += 3;
    return overflowOffset-3;
  }

  /**
   * Doubles the table and overflow array, then reinserts every entry, chained ones included,
   * through oput.
   */
  void orehash() {
    int[] oldkeys = keys;
    int[] oldvalues = values;
    int[] oldoverflow = overflow;
    byte[] oldflags = flags;
    tableSize = tableSize<<1;
    overflowOffset = 0;
    keys = new int[tableSize];
    values = new int[tableSize];
    overflow = new int[tableSize<<1];
    flags = new byte[tableSize];
    int empty = 0;
    for (int i=0; i<oldkeys.length; ++i) {
      if (oldflags[i] == OCCUPIED) {
	oput(oldkeys[i], oldvalues[i]);
      } else if (oldflags[i] == OVERFLOW) {
	for (int k = oldkeys[i]; k != -1; k = oldoverflow[k+2]) {
	  oput(oldoverflow[k], oldoverflow[k+1]);
	}
      } else {
	++empty;
      }
    }
  }

  void rehash() {
    int[] oldkeys = keys;
    int[] oldvalues = values;
    int[] oldoverflow = overflow;
    byte[] oldflags = flags;
    tableSize = tableSize<<1;
    // Moves to the first number above double the size that isprime accepts. isprime rejects every
    // multiple of a smallPrimes entry, those primes included, so 17 becomes 41 rather than 37.
    while (!isprime(++tableSize)) {}
    keys = new int[tableSize];
    values = new int[tableSize];
    flags = new byte[tableSize];
    int empty = 0;
    // put counts each reinsertion, so slotsInUse is reset here and size is restored afterwards.
    slotsInUse = 0;
    int oldSize = size;
    for (int i=0; i<oldkeys.length; ++i) {
      if (oldflags[i] == OCCUPIED) {
	put(oldkeys[i], oldvalues[i]);
      } else {
	++empty;
      }
    }
    size = oldSize;
  }
  /**
   * Follows the probe sequence until it finds the key or an empty slot; since nothing is removed,
   * an empty slot proves the key absent.
   */
  public int get(int key) {
    for (int i=0; i<tableSize; ++i) {
      int index = h(key&0x7fffffff, i);
      if (flags[index] == EMPTY) {
	return -1;
      } else if (keys[index] == key) {
	return values[index];
      }
    }
    return -1;
  }

  public void put(int key, int value) {
    for (int i=0; i<tableSize; ++i) {
      int index = h(key&0x7fffffff, i);
      if (flags[index] == EMPTY) {
	size++;
	keys[index] = key;
	values[index] = value;
	flags[index] = OCCUPIED;
	// Grows once more than three quarters of the slots are used; at 17 slots, the 13th key
	// triggers rehash.
	if ((++slotsInUse) > (tableSize*3)/4) rehash();
	return;
      } else if (keys[index] == key) {
	// replace existing value
	values[index] = value;
	return;
      }
    }
    throw new Error("table full!");
  }

  public int size() { return size; }

  /**
   * Walks the live table in slot order, stopping only on OCCUPIED slots; index always points at
   * the next key to return.
   */
  class KeyEnum implements IntEnumeration {
    int index = 0;
    boolean hasMore = true;
    KeyEnum() {
      reset();
    }
    void next() {
      while ((index < tableSize) && (flags[index] != OCCUPIED))
	++index;
      if (index == tableSize) hasMore = false;
    }    
    public boolean hasMoreElements() {
      return hasMore;
    }
    public Object nextElement() {
      return new Integer(nextInt());
    }
    public int nextInt() {
      int key = keys[index++];
      next();
      return key;
    }
    public int peekInt() {
      return keys[index];
    }
    public void reset() {
      index = 0;
      hasMore = true;
      next();
    }
  }

  public IntEnumeration getKeys() {
    return new KeyEnum();
  }


  // **************************************************************
  // utils
  // **************************************************************

  private void _put(int key, int value) {
    if (useOpenAddressing) {
      put(key, value);
    } else {
      oput(key, value);
    }
  }

  private int _get(int key) {
    if (useOpenAddressing) {
      return get(key);
    } else {
      return oget(key);
    }
  }
  private int h1(int k) {
    return k % tableSize;
  }
  
  private int h2(int k) {
    // The step runs from 1 to tableSize-2 and is never 0, so each probe moves; with a prime table
    // size, the sequence reaches every slot.
    return 1 + k % (tableSize-2);
  }
  
  private int h(int k, int i) {
    // double hashing
    long l = h1(k)+((long)i)*h2(k);
    return (int)(l%tableSize);
  }

  static final int[] smallPrimes = new int[] {
    2,3,5,7,11,13,17,19,23,29,31,37,
  };

  /**
   * Uses trial division by smallPrimes, then by odd numbers from 39 up to stop, which the halving
   * and doubling make at least the square root. For 41, stop becomes 10, so no further division
   * runs.
   */
  private boolean isprime(int x) {
    int div=0;
    for (int i=0; i<smallPrimes.length; ++i) {
      div = smallPrimes[i];
      if ((x % div)==0) {
	return false;
      }
    }
    int stop = x;
    while (x/stop < stop) {
      stop = stop >> 1;
    }
    stop = stop<<1;
    div += 2;
    while (div < stop) {
      if ((x % div)==0) {
	return false;
      }
      div += 2;	
    }
    return true;
  }

    void test() {
      Random rand = new Random(23);
      new HashMap();
      for (int i=0; i<500000; ++i) {
	int key = rand.nextInt();
	int value = rand.nextInt();
	if (_get(key) == -1) {
	  _put(key, value);
	}
      }
    }

    /**
     * Runs each scheme once untimed, then times each on 500000 random keys from seed 23, and
     * checks that get finds every enumerated key.
     */
    public static void main(String[] args) {
      IntegerMap map = new IntegerMap(false);
      map.test();
      map = new IntegerMap(true);
      map.test();
      map = new IntegerMap(false);
      long t1 = System.currentTimeMillis();
      map.test();
      long t2 = System.currentTimeMillis();
      System.out.println("first test used " + (t2-t1) + " millis"
			 +" usage " + (16*map.tableSize));
      map = new IntegerMap(true);
      t1 = System.currentTimeMillis();
      map.test();
      t2 = System.currentTimeMillis();
      System.out.println("second test used " + (t2-t1) + " millis"
			 +" usage " + (8*map.tableSize));

      int n = 0;
      IntEnumeration e = map.getKeys();
      while (e.hasMoreElements()) {
	int key = e.nextInt();
	if (map.get(key) == -1) {
	  throw new Error("huh");
	}
	++n;
      }
      System.out.println("finished!");
    }
}
