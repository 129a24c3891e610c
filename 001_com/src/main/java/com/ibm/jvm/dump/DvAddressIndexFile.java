/*
 * Keeps an on-disk hash index of long keys in a RandomAccessFile, with a header and slot table at
 * the start and 50-byte key records appended at the end. write hashes a key to a slot, appends a
 * record linking to that slot's previous head and repoints the slot. Each slot therefore holds a
 * newest-first chain ending at 0, which checkForKnownObject and getAllObjectsAtIndex walk. The
 * header values, the open file and the table are static, so the constructor must run before
 * anything else, and each new instance repoints them.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Index File For Address space
 *
 */
public class DvAddressIndexFile extends RandomAccessFile {
    private static String file_name;
    private static IndexHeader IH;
    /**
     * Every read and write in IndexHeader and dataRecord goes through this field, so the
     * constructor must set it first.
     */
    private static RandomAccessFile self;
    /**
     * Holds the slot table as loaded in read mode, or filled with -1 on creation. write changes
     * only the slots on disk.
     */
    private static long[] indexArray;
    private static long next_record_pos = 0; //end of file
    private static int index_table_size = 0;
    private long saved_prev_position = 0;
    private static class IndexHeader {
       static long magic;
       static int index_table_size;
       static int record_size;
       static int key_size;
       static long index_ptr;

       private int loadIH() {
         return 0;
       }

       private IndexHeader(){
       }

       private IndexHeader(int indexTableSize, int recordSize, long magicWord)
       throws IOException
       {
         magic = magicWord;
         // Rounds down to a multiple of 256, so 1000 becomes 768. Anything below 256 gives 0, and
         // the later modulo by table size would then throw ArithmeticException.
         index_table_size = indexTableSize/256 * 256;
         record_size = recordSize;
         key_size = key_size;
         writeIH();
       }

       private static IndexHeader readExistingHeader() throws IOException {
         IndexHeader ih = new IndexHeader();
         self.seek(0);
         magic = self.readLong();
         index_table_size = self.readInt();
         record_size = self.readInt();
         key_size = self.readInt();
         self.readInt();
         index_ptr = self.readLong();
         // Only the slot-table pointer is read back, and new records go at the file's current
         // length.
         next_record_pos = self.length();
         return ih;
       }

       /**
        * Writes from offset 0: magic, three sizes and a zero int fill 24 bytes, and two pointers
        * plus three zero longs reach 64. A 16-byte marker then ends at 80, where the table starts.
        * With 256 slots the table ends at 2128 and a second marker ends at 2144, the data start.
        */
       private boolean writeIH() throws IOException {
        self.writeLong(magic);
        self.writeInt(index_table_size);
        System.out.println("index_table_size:"+index_table_size);
        self.writeInt(record_size);
        self.writeInt(key_size);
        self.writeInt(0);
        long index_ptr_pos = self.getFilePointer();
        self.writeLong(0);
        self.writeLong(0);

        self.writeLong(0);
        self.writeLong(0);
        self.writeLong(0);
        int temp0 = 0x69;
        int temp1 = 0x6e;
        int temp2 = 0x64;
        int temp3 = 0x78;
        for(int i=0;i<4;i++){
          self.writeByte(temp0);
          self.writeByte(temp1);
          self.writeByte(temp2);
          self.writeByte(temp3);
        }
        index_ptr = self.getFilePointer();

        for(int i=0;i<index_table_size;i++){
          self.writeLong(-1);
        }

        temp0 = 0x64;
        temp1 = 0x61;
        temp2 = 0x74;
        temp3 = 0x61;
        for(int i=0;i<4;i++){
          self.writeByte(temp0);
          self.writeByte(temp1);
          self.writeByte(temp2);
          self.writeByte(temp3);
        }
        long recheck_index_ptr = self.getFilePointer();
        // Returns to fill in the two pointer fields that were first written as zero placeholders.
        self.seek(index_ptr_pos);
        self.writeLong(index_ptr);
        self.writeLong(recheck_index_ptr);
        next_record_pos = recheck_index_ptr;
        return true;
       }
    }

    private static class dataRecord {
       byte[] eye = new byte[2];
       long  key;
       long  prevPtr;
       long  rtoPtr;
       long  lastRtoDRA;
       long  rfrPtr;
       long  lastRfroDRA;

       /**
        * Reads one record in writeNewKeyRecord's layout. On IOException the fields stay 0, which
        * ends a chain walk.
        */
       private dataRecord( long position) {
         try {
           self.seek(position);
           self.read( eye );
           key = self.readLong() ;
           prevPtr = self.readLong() ;
           rtoPtr = self.readLong() ;
           lastRtoDRA = self.readLong() ;
           rfrPtr = self.readLong() ;
           lastRfroDRA = self.readLong() ;
         } catch (IOException ioex) {
           System.err.println("IOexception in dataRecord constructor");
         }
       }
    }

    public DvAddressIndexFile(String file_name, String mode, int index_table_size,
                              int record_size, int key_size, long magic_number)
    throws IOException {
      super(file_name, mode);
      self = this;

      // Only mode exactly "r" loads an existing file and rejects a wrong magic number. Any other
      // mode writes a fresh header and empty table from offset 0.
      if ( mode.equals("r")) {
        IH = IndexHeader.readExistingHeader();
        if ( IndexHeader.magic == magic_number ){
          seek( IndexHeader.index_ptr );
          indexArray = new long[IndexHeader.index_table_size];

          for (int i = 0; i < IndexHeader.index_table_size; i++) {
            indexArray[i]=readLong();
          }
        } else {
          throw new IOException("Magic numbers mismatch");
        }
      }
      else {
       initTheIndex(index_table_size, record_size, key_size, magic_number);

      }
    }

    public boolean write( long key, short klass_index ) {
      long hash = hashTheKey( key );
      int probe = 0;
      // With 256 slots, key 4096 hashes to (4096>>>3)%256 = 0, so slot_ptr equals index_ptr.
      int slot_number = (int)(hash%IndexHeader.index_table_size );
      long slot_ptr = IndexHeader.index_ptr + (8*slot_number);

      try {
        seek( slot_ptr );
        long objPos = readLong(); //position for single object at this location
        // An empty slot (-1) gets a record whose link is 0, ending the chain, and otherwise the
        // link holds the old head. Either way the slot then points to the new record, and true is
        // returned even when an IOException was only printed.
        if (-1 == objPos) {
          long slot_record_ptr = writeNewKeyRecord( slot_ptr, key, objPos);
          seek( slot_ptr );
          writeLong( slot_record_ptr );
        } else {
          long newObjPos = writeNewKeyRecord( slot_ptr, key, objPos);
          seek( slot_ptr );
          writeLong( newObjPos );
        }
      } catch ( IOException ioex )
      {
        System.out.println("IOException "+slot_ptr+" "+key);
      }
      return true;
    }

    /**
     * Appends 'K', ':', the key, the link and four zero longs, 50 bytes in all. Returns the
     * record's offset, or 0 if writing failed.
     */
    private long writeNewKeyRecord( long slot_ptr, long key, long continuation ) {
      long rc = 0;
      byte k_type = 'K';
      byte k_sep = ':';
      long temp = 0;
      long temp_nextptr = 0;
      long  rtoPtr = 0;
      long  lastRtoDRA = 0;
      long  rfrPtr = 0;
      long  lastRfroDRA = 0;
      try{
        seek( length() );
        long recordPos = getFilePointer();
        writeByte( k_type );
        writeByte( k_sep );
        writeLong( key );
        if ( -1 != continuation )
          writeLong( continuation );
        else
          writeLong( temp_nextptr );
        writeLong( rtoPtr );
        writeLong( lastRtoDRA );
        writeLong( rfrPtr );
        writeLong( lastRfroDRA );
        rc = recordPos;
      }
      catch ( IOException ioex ) {
        System.err.println("IOException in writeNewKeyRecord");
      }
      return rc;
    }

    /**
     * Appends an 80-byte record: four marker bytes, int 1, the key and eight zero longs. It stores
     * the record's offset at linkmap_slot and, when continuation is non-zero, at that offset too.
     */
    private long writeNewDataRecord( long key, long linkmap_slot, long continuation ) {
      long rc = 0;
      long temp_nextptr = 0;
      byte t0 = 'O';
      byte t1 = 'b';
      byte t2 = 'j';
      byte t3 = ':';
      int checkpoint = 1;

      try {
        seek( length() );
        rc = getFilePointer();
        writeByte(t0);
        writeByte(t1);
        writeByte(t2);
        writeByte(t3);
        writeInt(checkpoint);
        writeLong( key );
        for (int i = 0; i < 8; i++) {
          writeLong(temp_nextptr);
        }
        seek( linkmap_slot );
        writeLong( rc );
        if ( (long)0 != continuation )
        {
          seek( continuation );
          writeLong( rc );
        }
      } catch ( IOException ioex )
      {
        System.err.println("IOException in writeNewDataRecord");
      }
      return rc;
    }

    private static boolean initTheIndex(int index_table_size, int record_size, int key_size,
                                 long magic_number
                                 )throws IOException {

          IH = new IndexHeader( index_table_size, record_size, magic_number );
          indexArray = new long[ index_table_size ];

          for( int i=0; i<index_table_size; i++ ) {
            indexArray[i] = -1;
          }
          return true;
    }

    /**
     * The unsigned shift drops the low three bits and keeps negative keys non-negative, so -8
     * becomes a large positive value before the modulo.
     */
    private long hashTheKey( long key ) {
     long key_cache = 0;
         key_cache = key>>>3;
      return key_cache%IndexHeader.index_table_size;
    }

    /**
     * Returns true once a record in the key's chain holds ref exactly. An empty slot or a read
     * failure yields false.
     */
    boolean checkForKnownObject( long ref )
    {
      int slot_number = (int)(hashTheKey(ref)%IndexHeader.index_table_size);
      long slot_ptr = IndexHeader.index_ptr + (8*slot_number);
      boolean find = false;
      try {
        seek(slot_ptr);
        long ptr = readLong();
        while (0 != ptr && -1 != ptr && false == find)
        {
          dataRecord keyRec = new dataRecord( ptr );
          if (keyRec.key == ref )
            find = true;
          else
            ptr = keyRec.prevPtr;
        }
      }
      catch (IOException ioex )
      {
        System.err.println("IOError in checkForKnownObject");
      }
      return find;
    }

   public int sizeOfIndex( )
   {
     return IndexHeader.index_table_size;
   }

   /**
    * Reads the chain at slot index directly, taking each key and then its link field, so keys come
    * back newest first. The index must lie between 0 and sizeOfIndex()-1.
    */
   public Vector getAllObjectsAtIndex( int index ){
     Vector rc = new Vector();
     long slot_ptr = IndexHeader.index_ptr + (8*index);
     long objPtr = -1;
     byte[] eyecatcher = new byte[2];
     try {
       seek( slot_ptr );
       objPtr = readLong();
       while (0 != objPtr && -1 != objPtr)
       {
         seek(objPtr);
         read( eyecatcher );
         long thisObject = readLong();
         rc.add( new Long(thisObject) );
         //then read the next object
         objPtr = readLong();
       }
     } catch (IOException ioex ){
       System.err.println("IOError in getAllObjectsAtIndex");

     }
     return rc;
   }

}
