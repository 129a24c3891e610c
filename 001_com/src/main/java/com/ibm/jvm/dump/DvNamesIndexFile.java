/*
 * Keeps an on-disk hash index that maps byte-string keys to an instance count, a running byte
 * total and a chain of long addresses. The file holds a header, an 'indx' marker, a bucket table
 * of longs set to -1 and a 'data' marker. Key records ('Key:<') and 80-byte address records
 * ('Obj:', eight slots) are then appended and linked by absolute offsets. write hashes a key to a
 * bucket and starts or extends its chain, while summary, getAllClassNames and getInstancesForClass
 * walk the chains from an in-memory copy of the bucket heads. The header fields, that copy and the
 * handle used by the nested record readers are static, so they always follow the most recently
 * constructed object.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

/**
 * Methods seek to absolute offsets before reading or writing; only the header writer relies on the
 * pointer being at the start of a freshly opened file.
 */
public class DvNamesIndexFile extends RandomAccessFile {
    private static long next_record_pos = 0;
    private static int index_table_size = 0;

    private static int ptrLength;
    private static String file_name;
    private static IndexHeader IH;
    /**
     * Set by the constructor; IndexHeader, dataRecord and instanceRecord do all their I/O through
     * it.
     */
    private static RandomAccessFile self;
    /**
     * In-memory bucket heads: -1 for an empty bucket, otherwise the offset of the first key record
     * in that bucket's chain.
     */
    private static long[] indexArray;

    /**
     * Offset of the next-record field in the last key record examined; updateExisting uses it to
     * link a new key record to the tail of a chain.
     */
    private long saved_next_position = 0;

    /**
     * In mode "r" the header is read from offset 0, the magic is checked (a mismatch throws
     * IOException) and the bucket table is copied into memory. Any other mode writes a fresh
     * header and empty table.
     */
    public DvNamesIndexFile(String filename, String mode, int size, int rec_size, int keysize, long magic) throws IOException {
        super(filename, mode);
        self = this;

        // Queries the current dump's architecture, so a dump must be loaded before construction.
        initPtrLength();

        if ( mode.equals ("r") ) {
           IH = IndexHeader.readExistingHeader ();
           if ( IndexHeader.magic != magic  ) throw new IOException ("Magic numbers mismatch");
           seek (IndexHeader.index_ptr);
           indexArray = new long [IndexHeader.index_table_size];
           for ( int x = 0 ; x < IndexHeader.index_table_size ; x++ ) {
               indexArray[x] = readLong ();
           }
        } else {
            initTheIndex (size,rec_size,keysize, magic);
        }
    }
    /**
     * Uses the platform default charset, as getInstancesForClass does, so both produce the same
     * key bytes.
     */
    public boolean write (String key , long instance_address, short type, long size) {
        return this.write (key.getBytes(), instance_address, type, size);
    }

    /**
     * The bucket head is read from the file, where -1 means empty. Always returns true; an
     * IOException is only printed. Example: with 256 slots and a hash of 914, the bucket is 146,
     * at index_ptr + 1168.
     */
    public boolean write (byte[] key , long instance_address, short type, long size) {
        long keyhash = hashTheKey (key);
        int n = 0;

        // Bucket number is the hash modulo the table size. The hash can be negative because Java
        // bytes are signed, so the floor modulo keeps the bucket inside the table.
        int array_index = (int)Math.floorMod(keyhash, (long)IndexHeader.index_table_size );
        if ( array_index < 0 ) System.out.println ( "array index is " + array_index );
        long pos = IndexHeader.index_ptr + 8*array_index;
        if ( pos < 0 ) System.out.println ( "pos is " + pos );

        try {
            seek (pos);
            long x = readLong ();

            if ( x < -1 ) System.out.println ( "x is "+x+"@"+pos+":" +IndexHeader.index_ptr+":"+array_index);

            if ( -1 == x ) {
                // writeNewKeyRecord also writes the new offset into the file slot, so the file and
                // indexArray agree.
                indexArray  [array_index] = writeNewKeyRecord (pos, key, instance_address, size);   // updates indexArray
            } else {
                updateExisting ( pos, key, x, instance_address, size);
            }

        } catch (IOException e ) {
            String s = new String (key);
            System.out.println ("IOException " + pos + " " +s);
        }
        return true;
    }

    /**
     * Appends 'Key:<', key length, count 1, the byte size, three offsets (next key record, first
     * and last address record), the key and '>'. A non-zero pos receives the new offset; it is
     * either a bucket slot or the next field of a chain's last record. Returns the offset, or 0
     * after an IOException.
     */
    private long writeNewKeyRecord (long pos, byte[] key, long instance_address, long size) {
        long ret_addr = 0;
        try {
            seek (length());
            long addr = getFilePointer();

            writeByte ('K'); // key structure identifier "Key:"
            writeByte ('e');
            writeByte ('y');
            writeByte (':');
            writeByte ('<');
            writeInt (key.length);
            writeInt (1);
            writeLong (size);
            writeLong (0);

            // Despite the variable name, this is the field dataRecord reads as dataPtr, the head
            // of the address chain; the next long is lastDRA.
            long store_next_record_ptr = getFilePointer ();
            writeLong (0);

            long store_instance_record_ptr_ptr = getFilePointer ();
            writeLong (0);

            write (key);

            writeByte ('>');

            if ( 0 != pos ) {
                seek (pos);
                writeLong (addr);
            }

            ret_addr = addr;
            // With k 0 a first address record is appended and its offset stored in the last-record
            // field; new_head then fills the first-record field, so both name the same record.
            long new_head = addInstanceAddress (  0 , instance_address ,  store_instance_record_ptr_ptr );
            seek (store_next_record_ptr);
            writeLong (new_head);
        } catch (IOException e) {
            System.err.println("IOException in writeNewKeyRecord");
        }

        return ret_addr;
    }

    private void initPtrLength()
    {
        if ( DvUtils.is64BitSystem(DvConsole.getCurrentDump().getArchitecture()))
        {
            ptrLength = 8;
        }
        else
            ptrLength = 4;
    }

    private static class IndexHeader {
        static long magic;
        static int  index_table_size;
        static int  record_size;
        static int  key_size;
        static long index_ptr = 0;

        private IndexHeader () {}

        private IndexHeader ( int size, int rec_size, long _magic) throws IOException {
            magic = _magic;
            // Rounds down to a multiple of 256: 1000 becomes 768, and any size below 256 becomes
            // 0.
            index_table_size = (size / 256)*256;
            record_size = rec_size;
            key_size = key_size;
            writeIH();
        }

        private int loadIH () { return 0;}

        /**
         * Reads magic (8 bytes), then table size, record size, key size and a padding int (4 bytes
         * each), then the table offset stored at 24.
         */
        private static IndexHeader readExistingHeader () throws IOException {
           IndexHeader ih = new IndexHeader ();
           self.seek (0);
           magic = self.readLong ();
           index_table_size = self.readInt ();
           record_size = self.readInt (); 
           key_size = self.readInt ();  
           self.readInt (); // dummy
           index_ptr = self.readLong (); 

           next_record_pos = self.length ();
           return ih;
        }

        /**
         * Writes from the current file pointer, so the offsets it stores match readExistingHeader
         * only when that pointer is 0.
         */
        private boolean writeIH () throws IOException {
           self.writeLong (magic);
           self.writeInt (index_table_size);
           System.err.println ( "index_table_size:" + index_table_size);
           self.writeInt (record_size);
           self.writeInt (key_size);
           self.writeInt ( 0); // dummy
           
           // pointer fields; the first two are filled in with the index and data positions below

           long n0 = self.getFilePointer();

           self.writeLong (0);
           self.writeLong (0);
           self.writeLong (0);

           self.writeLong (0);
           self.writeLong (0);

           for ( int x =0 ; x < 4 ; x++ ) {
               self.writeByte ('i');
               self.writeByte ('n');
               self.writeByte ('d');
               self.writeByte ('x');
           }

           // After 24 fixed bytes, 40 bytes of reserved longs and 16 marker bytes, the table
           // starts at offset 80.
           index_ptr = self.getFilePointer ();
           for ( int y = 0 ; y < index_table_size ; y++ ) {
               self.writeLong ( -1 );
           }
           for ( int x =0 ; x < 4 ; x++ ) {
               self.writeByte ('d');
               self.writeByte ('a');
               self.writeByte ('t');
               self.writeByte ('a');
           }
           // Example: 256 slots put the data area at 80 + 2048 + 16 = 2144.
           long npos = self.getFilePointer ();
           self.seek (n0);
           self.writeLong (index_ptr);
           self.writeLong (npos);
           next_record_pos = npos;
           return true;
        }
    }

    /**
     * Walks every bucket chain and builds one line per key with its count and byte total; the two
     * totals become the last two entries.
     */
    public Vector summary () {
        Vector values = new Vector ();
        int x = 0;
        long pos = 0;
        dataRecord dRecord;
        int total_instances = 0;
        int total_bytesize  = 0;
        for ( int y = 0 ; y < IndexHeader.index_table_size ; y++ ) {
            if ( -1 != indexArray[y] ) {
                pos = indexArray[y];
                while ( 0 != pos ) {
                    dRecord = new dataRecord ( pos );
                    String key = new String ( dRecord.name );
                    values.add ( key + "  : " + dRecord.count + " instances " + " (=" + dRecord.totalsize + " bytes)" );
                    pos = dRecord.nextPtr;
                    total_instances += dRecord.count;
                    total_bytesize  += dRecord.totalsize;
                }
            }
        }
        // then sort the vector into some order ...
        String [] v = new String [ values.size() + 2 ];
        for ( x = 0 ; x < values.size() ; x++ ) {
            v [x] = (String) values.get(x);
        }
        // These long 'z' runs normally sort after every key line; afterwards the last two slots
        // are replaced by the totals.
        v [x] = "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz";
        v [x+1] = "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz";

        Arrays.sort (v);

        v [x] = "\n Total number of objects = " + total_instances;
        v [x+1] = "\n Total byte count = " + total_bytesize ;

        values.clear ();
        for ( x = 0 ; x < v.length ; x++ ) {
            values.add ( v[x] );
        }
        return values;
    }

    public Vector getAllClassNames () {
        Vector values = new Vector ();
        long pos = 0;
        dataRecord dRecord;
        for ( int y = 0 ; y < IndexHeader.index_table_size ; y++ ) {
            if ( -1 != indexArray[y] ) {
                pos = indexArray[y];
                while ( 0 != pos ) {
                    dRecord = new dataRecord ( pos );
                    String key = new String ( dRecord.name );
                    values.add ( key );
                    pos = dRecord.nextPtr;
                }
            }
        }
        return values;
    }

    /**
     * Searches only the key's own bucket chain. The result is sized by the record's count and
     * filled from every address record in its chain; null when the key is absent.
     */
    public long [] getInstancesForClass (String s) {

        DvUtils.trace ("Entry to getInstancesForClass: " + s, 0, false);
        long [] instances = null;

        // Same hash and bucket as write, so keys of four bytes or fewer all land in bucket 0.
        long k = hashTheKey ( s.getBytes() );
        long pos = indexArray [ (int)Math.floorMod(k, (long)IndexHeader.index_table_size ) ];
        int tot = 0;
        boolean found = false;
        instanceRecord iRecord;
        long pos2;
        dataRecord dRecord;

        while ( !found && pos != 0 && pos != -1 ) {
           dRecord = new dataRecord ( pos );
           if ( new String ( dRecord.name ).equals (s) ) {
              found = true;
              instances = new long [ dRecord.count ];
              tot = 0;
              pos2 = dRecord.dataPtr;
              while ( 0 != pos2 ) {
                  iRecord = new instanceRecord ( pos2 );
                  for ( int y = 0 ; y < iRecord.count ; y++ ) {
                      instances [ tot ++ ] = iRecord.instance [ y ];
                  }
                  pos2 = iRecord.nextIRptr;
              }
           }
           pos = dRecord.nextPtr;
        }
        if ( null != instances ) {
            DvUtils.trace ("Exit from getInstancesForClass: " + instances.length, 0, false);
        } else {
            DvUtils.trace ("Exit from getInstancesForClass: no instances found", 0, false);
        }

        return instances;
    }

    /**
     * p is the bucket slot and pos the first key record of the chain. On a match, count and byte
     * total are updated and the address is added; otherwise a new key record is linked after the
     * chain's last record. Always returns true.
     */
    public boolean updateExisting (long p, byte[] key, long pos, long instance_address, long size) {
        try {
            boolean found = false;
            boolean done  = false;
            int z = 0;
            long pos2 = pos;
            while ( ! done ) {
                pos2 = checkItOut ( pos, key );
                z++;
                if ( pos2 == pos ) done = found = true;
                if ( 0 == pos2 )  done = true;
                if ( ! done )     pos = pos2;
            }

            if ( found ) {
                seek ( pos );
                byte[] b = new byte[4];
                read (b);
                readByte ();
                int keylength  = key.length;
                readInt ();
                long npos1 = getFilePointer ();
                int  nr_of_instances = readInt();
                long size_add_pos = getFilePointer ();
                long old_size = readLong ();
                seek (size_add_pos);
                writeLong (old_size + size);
                saved_next_position = getFilePointer ();
                long npos6 = readLong (); // next record ptr
                long npos = getFilePointer ();
                npos6 = readLong (); // instance record ptr
                long npos2 = getFilePointer ();
                seek (npos1);
                nr_of_instances ++;
                seek (npos1); writeInt (nr_of_instances);

                // npos only serves as a non-zero k; the address goes into the record named by the
                // last-record field at npos2.
                addInstanceAddress ( npos , instance_address ,  npos2 );
                return true;
            }

            // saved_next_position still holds the next field of the last record checkItOut
            // visited, so the new record becomes the chain's tail.
            writeNewKeyRecord ( saved_next_position, key, instance_address, size);

            return true;
        } catch (IOException e ) {
            System.out.println (" IOError in updateExisting");
        }
        return true;
    }

    /**
     * Returns p when the stored key equals key, the record's next offset otherwise, and 0 on a
     * missing 'Key:' tag or an I/O failure. Leaves saved_next_position at the record's next field.
     */
    private long checkItOut (long p, byte[] key) {
        long ret = 0;
        try {
            seek (p);
            byte [] b = new byte [4];
            read (b);
            String s = new String (b);
            if ( s.equals("Key:") ) {
                  readByte();
                  int keylength = readInt();
                  int nr_of_instances = readInt();
                  long total_size_of_instance_space = readLong();
                  saved_next_position = getFilePointer ();
                  long npos = readLong ();
                  long npos2_instance_record_ptr = readLong();
                  npos2_instance_record_ptr = readLong();

                  byte[] b2 = new byte [keylength];
                  read ( b2 );

                  String sb2 = new String (b2);
                  if ( new String (key).equals(sb2) ) {
                      ret = p;
                  } else {
                      ret = npos;
                  }
            } else {
                System.err.println ("Bad format detected in checkItOut");
            }
        } catch (IOException e) {
            System.err.println ("IOException in checkItOut");
        }
        return ret;
    }

    /**
     * k of 0 starts a new address chain. Otherwise pos is the last-record field: that record takes
     * the address in its next free slot if it holds fewer than eight, and a full one gets a new
     * record chained after it. Returns k or the new offset.
     */
    private long addInstanceAddress (long k, long instance_address, long pos) {
        long ret = k;
        if ( 0 == k ) {
            ret = writeNewDataRecord ( instance_address, pos, 0);
        } else {
           try {
              seek ( pos );
              seek ( readLong () );
              long npi = getFilePointer ();
              readInt (); // "Obj:" identifier
              long npi2 = getFilePointer ();
              int nr_instances = readInt();
              if ( nr_instances < 8 ) {
                  // Slots start 8 bytes in, after tag and count: with 3 addresses stored, the new
                  // one goes to npi + 32, slot 3.
                  seek ( npi  + (nr_instances+1)*8 );
                  writeLong ( instance_address ) ;
                  nr_instances ++;
                  seek ( npi2 );
                  writeInt ( nr_instances );
              } else {
                  // npi + 72 is the full record's trailing next field.
                  ret = writeNewDataRecord ( instance_address, pos, (npi + 8 + 8*8));
              }
           } catch (IOException e) {
               System.err.println ("IOException in addInstanceAddress");
           }
        }
        return ret;
    }

    /**
     * Appends an 80-byte record whose slot 0 holds the address and whose other seven slots and
     * next offset are 0. Its offset goes into first_record_ptr and, if prev is non-zero, into
     * prev. Returns it, or 0 after an IOException.
     */
    private long writeNewDataRecord (long instance_address, long first_record_ptr, long prev) {
        long ret_addr = 0;
        try {
            seek (length());
            long datapos = getFilePointer ();
            writeByte ('O'); // instance structure identifier "Obj:"
            writeByte ('b');
            writeByte ('j');
            writeByte (':');

            writeInt (1);
            writeLong (instance_address);
            for ( int y = 0 ; y < 8 ; y++ ) {
                writeLong (0);
            }
            seek (first_record_ptr);
            writeLong (datapos);
            if ( 0 != prev ) {
                seek (prev);
                writeLong (datapos);
            }
            return datapos;
        } catch (IOException e) {
            System.err.println ("IOException in writeNewDataRecord");
        }
        return ret_addr;
    }

    /**
     * The 5-byte tag covers 'Key:<'. nextPtr continues the bucket chain, dataPtr heads the address
     * chain, and lastDRA names the record that receives appends. After an IOException the
     * remaining fields keep their defaults.
     */
    private static class dataRecord {
        byte [] eye = new byte [5];
        int length;
        int count;
        long  totalsize;
        long  nextPtr;
        long  dataPtr;
        long  lastDRA;
        byte [] name;

        private dataRecord (long addr) {
            try {
                self.seek ( addr );
                self.read (eye);
                length = self.readInt ();
                count  = self.readInt ();
                totalsize  = self.readLong ();
                nextPtr = self.readLong ();
                dataPtr = self.readLong ();
                lastDRA = self.readLong ();
                name = new byte [length];
                self.read (name);

            } catch (IOException e) {
                System.err.println ("IOexception in dataRecord constructor");
            }
        }
    }

    /**
     * Only the first count entries of instance are valid; a nextIRptr of 0 ends the chain.
     */
    private static class instanceRecord {
        byte [] eye = new byte [4];
        int count;
        long [] instance = new long [8];
        long nextIRptr;

        private instanceRecord (long addr) {
            try {
                self.seek ( addr );
                self.read (eye);
                count = self.readInt ();
                for ( int x = 0 ; x < 8 ; x++) {
                    instance [x] = self.readLong ();
                }

                nextIRptr = self.readLong ();
            } catch (IOException e) {
                System.err.println ("IOexception in instanceRecord constructor");
            }
        }
    }

    /**
     * Writes the header and empty table, then fills the in-memory bucket heads with -1 to match.
     */
    private static boolean initTheIndex (int size, int rec_size, int keysize, long magic) throws IOException {
        IH = new IndexHeader (size,rec_size, magic);
        indexArray = new long [size];
        for ( int x = 0 ; x < size ; x++ ) {
            indexArray[x] = -1;
        }
        return true;
    }

    /**
     * Keys of four bytes or fewer hash to 0. Otherwise hash is still 0 when bytes 1 to 3 multiply
     * it, so the result is the sum of each byte from index 4 on times its index. For "abcdef" this
     * gives 101*4 + 102*5 = 914. Bytes above 127 are negative and can make it negative.
     */
    private long hashTheKey (byte[] b) {
        long hash = 0;
        if ( b.length > 4 ) {
            for (int i = 0; i < b.length; i++) {
                long c = b[i];
                if (i > 0 && i < 4) {
                    hash *= c;
                } else {
                    hash += c*i;
                }
            }
        }
        return hash;
    }

}
