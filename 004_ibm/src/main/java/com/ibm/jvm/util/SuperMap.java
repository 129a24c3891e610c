package com.ibm.jvm.util;

import java.util.BitSet;

/**
 * SuperMap is a superclass holding the integer-keyed hash table shared
 * by its subclasses, which supply the value storage.
 */
public abstract class SuperMap
{
   //----------------------------------------------------------------------

   /**
    * INITIAL_SIZE is the starting number of slots in the hash table.
    * The table is enlarged by rehash() when it becomes too full.
    */
   static final int INITIAL_SIZE = 17;

   //----------------------------------------------------------------------

   /**
    * keys is an array containing the key values 
    */
   int[] keys = new int[INITIAL_SIZE];

   /**
    * tableSize is always a prime number.  Table size always grows,
    * never shrinks.
    */
   int tableSize = INITIAL_SIZE;

   /**
    * slotsInUse counts occupied slots and drives checkRehash; rehash recounts it from zero as
    * entries are reinserted.
    */
   int slotsInUse;


   /**
    * occupied is a bit set where every bit corresponds to a slot in the
    * hash table.  If the bit is set, it means the corresponding slot holds
    * an entry of some kind.  If not, the slot is free.
    */
   BitSet occupied = new BitSet();

   /**
    * number of entries
    */
   int size;
   //======================================================================
   // section: resource usage
   //----------------------------------------------------------------------
   /** number of bytes in hash table */
   public int memoryUsage()
   {
      // Example: the starting 17-slot table reports 17 * 9 = 153 bytes.
      return tableSize * 9;
   }
   //----------------------------------------------------------------------
   // Section: hashtable impl
   //----------------------------------------------------------------------
   /**
    * abstract method; returns array of values stored
    */
   abstract Object getValues();

   //----------------------------------------------------------------------
   /**
    * abstract method; allocate a new value array of size n
    */
   abstract void allocNewValues(int n);

   //----------------------------------------------------------------------
   /**
    * abstract method; insert the value at index
    */
   abstract void put(int key, Object value, int index);

   //----------------------------------------------------------------------
   /**
    * [internal] enlarge and rehash the hash table.
    */
   void rehash()
   {
      int[] oldkeys = keys;
      Object oldvalues = getValues();
      BitSet oldOccupied = occupied;

      // the next prime after twice the current size is the new tableSize

      tableSize <<= 1;
      // tableSize is doubled and then stepped up until isprime accepts it, so the new size is
      // always greater than twice the old.
      while (!isprime(++tableSize))
      {
         //empty
      }

      // clear the table
      keys = new int[tableSize];
      // The subclass must size its value storage to the new tableSize before any entry is
      // reinserted.
      allocNewValues(tableSize);
      occupied = new BitSet();

      // transfer existing items to their new slots
      slotsInUse = 0;
      // size is saved and restored so that reinserting existing entries through put leaves the
      // entry count unchanged.
      int oldSize = size;
      for (int i = 0; i < oldkeys.length; i++)
      {
         // put receives the whole old value array and the old slot index i, not a single value.
         if (oldOccupied.get(i))
         {
            // put it in the new slot
            put(oldkeys[i], oldvalues, i);
         }
      }
      size = oldSize;
   }

   //----------------------------------------------------------------------
   /**
    * [internal] get the index of the given key, or -1 if the key is not 
    * present in the table.
    */
   int getIndex(int key)
   {
      // progressively iterate over the table looking for an occupied 
      // slot which matches the requested key.  The order of search is
      // determined by the double hashing expression h(key,i).

      for (int i = 0; i < tableSize; i++)
      {
         // Masking clears the sign bit so the hash functions see a non-negative value; the stored
         // key keeps its sign.
         int index = h(key & 0x7fffffff, i);

         // A free slot ends the search: putIndex fills the first free slot on this same probe
         // sequence, so the key cannot lie further along.
         if (!occupied.get(index))
         {
            // found a hole; 
            break;
         }

         if (keys[index] == key)
         {
            return index;
         }
      }
      return -1;
   }

   //----------------------------------------------------------------------
   /**
    * Check to see if the hashtable is almost full; if so, rehash it.
    * rehashing increases the tableSize so that the range over which 
    * contents are randomly dispersed is increased.
    */
   void checkRehash()
   {
      // rehash if 3/4 full
      if (slotsInUse > tableSize * 3 / 4)
      {
         // With integer arithmetic a 17-slot table allows 12 slots in use; rehash happens once
         // slotsInUse reaches 13.
         rehash();
      }
   }
   //----------------------------------------------------------------------

   /**
    * [internal] insert a key into the table.
    * Note that this method does NOT set the corresponding value array;
    * the caller of this method needs to handle this.
    */
   int putIndex(int key)
   {
      // does this key already exist?
      int i;

      // Probe at most tableSize slots; with a prime tableSize this sequence visits every slot
      // once.
      for (i = 0; i < tableSize; i++)
      {
         // get the next slot in
         // the hashtable chain
         int index = h(key & 0x7fffffff, i);

         if (!occupied.get(index))
         {
            // found a hole
            size++;
            keys[index] = key;
            occupied.set(index);
            slotsInUse++;
            return index;
         }
         if (keys[index] == key)
         {
            // matching entry is already in 
            // table; just change the value
            return index;
         }
      }

      throw new Error("table full! key = " + key + " tableSize = " + tableSize + " slotsInUse = " + slotsInUse);
   }

   /** 
    * return the size of the collection, in entries 
    */
   public int size()
   {
      return size;
   }

   //----------------------------------------------------------------------

   /**
    * Enumerator for integer keys in table.
    */
   class KeyEnum implements IntEnumeration
   {
      /**
       * index is the current index in the occupied and keys arrays.
       */
      int index = 0;
      /**
       * index always rests on an occupied slot or on tableSize. The enumeration reads the live
       * table, so a rehash during enumeration changes what it yields.
       */
      boolean hasMore = true;

      /**
       * create and reset the enumerator
       */
      KeyEnum()
      {
         reset();
      }

      /** advance to the next member */
      void next()
      {
         // progressively scan the occupied bit set for the next 
         // valid entry
         while (index < tableSize && !occupied.get(index))
         {
            index++;
         }

         if (index == tableSize)
         {
            // no more entries in the bit map
            hasMore = false;
         }
      }

      /** false once the end of the table has been reached
      */
      public boolean hasMoreElements()
      {
         return hasMore;
      }

      /** get the next item, wrapped in an Integer.
      */
      public Object nextElement()
      {
         return new Integer(nextInt());
      }

      /** get the next item.  This method can only be called
       * if there is a next item (hasMoreElements()).  Otherwise,
       * it will probably throw an exception.
      */
      public int nextInt()
      {
         // Read the current slot, then move on to the next occupied one so hasMore is already
         // correct for the caller.
         int key = keys[index++];
         next();
         return key;
      }

      public int peekInt()
      {
         // Returns the key the next nextInt would return, without advancing; valid only while
         // hasMoreElements is true.
         return keys[index];
      }

      /** reset the enumerator
      */
      public void reset()
      {
         index = 0;
         hasMore = true;
         // For an empty table this scan reaches tableSize at once and clears hasMore again.
         next();
      }
   }
   //----------------------------------------------------------------------
   /** get an enumerator of this instance's contents
    */
   public IntEnumeration getKeys()
   {
      return new KeyEnum();
   }



   //----------------------------------------------------------------------
   // Section: double hashing

   /**
    * [internal] primary hash function for double hashing
    */
   private int h1(int k)
   {
      // k is non-negative because callers mask the sign bit, so the result lies in 0..tableSize-1.
      return k % tableSize;
   }

   //---------------------------------------------------------------------
   /**
    * [internal] secondary hash function for double hashing
    */
   private int h2(int k)
   {
      // The step lies in 1..tableSize-2, so probes always move and share no factor with a prime
      // tableSize. Example: tableSize 17, key 20 gives start 3, step 6, probing 3, 9, 15, 4.
      return 1 + (k % (tableSize - 2));
   }

   //---------------------------------------------------------------------
   /**
    * [internal] final double hash function
    * <p>
    * equation: (h1 + i * h2) % tableSize
    */
   private int h(int k, int i)
   {
      // Computed in long because i * h2 can exceed the int range in a large table.
      long l = ((long) h1(k)) + ((long) i) * ((long) h2(k));

      return (int) (l % tableSize);
   }

   //----------------------------------------------------------------------
   /**
    * list of primes to test against when figuring out if a
    * number is prime (for double hashing).
    */
   static final int[] smallPrimes =
   {
      2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37
   };




   //---------------------------------------------------------------------
   /**
    * returns true if the given input number is prime
    */
   private boolean isprime(int x)
   {
      int div = 0;

      // first test for divisibility against a small list of primes to 
      // give us a quick rough estimate
      for (int i = 0; i < smallPrimes.length; i++)
      {
         div = smallPrimes[i];
         if (x % div == 0)
         {
            return false;
         }
      }

      // rough upper bound for the square root of x
      int stop;

      // Halve stop until stop*stop no longer exceeds x, then double it for a bound at or above the
      // square root. Example: for 41, stop goes 41, 20, 10, 5 and ends at 10.
      for (stop = x; x / stop < stop; stop >>= 1)
      {
         //empty
      }
      stop <<= 1;

      // test against higher odd numbers up to the bound
      div += 2;
      while (div < stop)
      {
         if (x % div == 0)
         {
            return false;
         }
         div += 2;
      }

      return true;
   }
}
