package com.ibm.jvm.dump;

/**
 * Constants for frame handling, architecture codes and java access flags
 */
public class DvConstants {
    /**
     * Frame attribute bits. Each is a separate bit, so they can be OR-ed together and tested with
     * &.
     */
    static final int FRAME_IS_RESIZEABLE    =0x01;
    static final int FRAME_IS_CLOSEABLE     =0x02;
    static final int FRAME_IS_MAXIMIZEABLE  =0x04;
    static final int FRAME_IS_ICONIFIABLE   =0x08;
    /**
     * Frame types are plain codes, not bits. FRAMETYPE_IS_WM (0x03) equals MASTER|TRACE, so
     * compare with ==, not &.
     */
    static final int FRAMETYPE_IS_MASTER    =0x01;
    static final int FRAMETYPE_IS_TRACE     =0x02;
    static final int FRAMETYPE_IS_WM        =0x03;
    static final int FRAMETYPE_IS_NORMAL    =0x00;
    static final int FRAMETYPE_IS_STATUSLINE=0x04;
    static final int FRAMETYPE_IS_MMAP      =0x05;
    static final int FRAMETYPE_IS_MS        =0x06;


    static final int ANSWER_UNKNOWN   = -1;
    
    // Architecture codes
    static final int ARCH_IS_32BIT  =0x01;
    /**
     * Architecture bits for combining. ARCH_DESCRIPTIONS is indexed by bit position, so
     * ARCH_IS_BIGENDIAN (0x04, bit 2) maps to entry 2.
     */
    static final int ARCH_IS_64BIT  =0x02;
    static final int ARCH_IS_BIGENDIAN =0x04;
    static final int ARCH_IS_LITTLEENDIAN =0x08;
    
    static String[] ARCH_DESCRIPTIONS = new String[] {
        "32-bit ",      // position 0
        "64-bit ",      // position 1
        "BigEndian ",    // position 2
        "LittleEndian "  // position 3
    };
    
    
    // Codes for java access bitvalues
    /**
     * Supportive bit value indicating field is static
     */
    static final short  ACCESS_STATIC = (short)8;
    /**
     * Supportive bit value indicating field is public
     */
    static final short  ACCESS_PUBLIC = (short)0x0001;
    /**
     * Supportive bit value indicating field is private
     */
    static final short  ACCESS_PRIVATE = (short)0x0002;
    /**
     * Supportive bit value indicating field is protected
     */
    static final short  ACCESS_PROTECTED = (short)0x0004;
    /**
     * Supportive bit value indicating field is final
     */
    static final short  ACCESS_FINAL = (short)0x0010;
    /**
     * Supportive bit value indicating field is synchronized
     */
    static final short  ACCESS_SYNCHRONIZED = (short)0x0020;
    /**
     * Supportive bit value indicating field is super (same as synchronized)
     */
    static final short  ACCESS_SUPER = ACCESS_SYNCHRONIZED;  
    /**
     * Supportive bit value indicating field is volatile
     */
    static final short  ACCESS_VOLATILE =(short)0x0040;     
    /**
     * Supportive bit value indicating field is transient
     */
    static final short  ACCESS_TRANSIENT =(short)0x0080;
    /**
     * Supportive bit value indicating field is native
     */
    static final short  ACCESS_NATIVE =(short)0x0100;
    /**
     * Supportive bit value indicating field is a member of an interface
     */
    static final short  ACCESS_INTERFACE =(short)0x0200;
    /**
     * Supportive bit value indicating field is abstract
     */
    static final short  ACCESS_ABSTRACT =(short)0x0400;
    /**
     * Supportive bit value indicating field is strict - ignore floating point issues
     */
    static final short  ACCESS_STRICT =(short)0x0800;
    
    /**
     * HEAP_MID has the same numeric value as ANSWER_UNKNOWN (-1).
     */
    static final short  HEAP_MID=(short)-1;
    static final short  HEAP_ACS=(short)-2;
    static final short  HEAP_TRANS=(short)-3;
    static final short  HEAP_SYS=(short)-4 ;
    /**
     * Generate a human readable string listing the field access mechanisms (the modifiers) that
     * relate to the 'flags' variable
     * 
     * @param flags short integer containing bitflags representing the access associated with a
     *            given object such a field or method
     * @return String a human readable string related to 'flags'
     */
    public static String interpretAccess(short flags) {
        // Tests each flag independently; the values match the class-file access flag bits.
        // ACCESS_SUPER equals ACCESS_SYNCHRONIZED, so 0x0020 always yields both " synchronized "
        // and " super ". Each word is padded on both sides, so 0x0009 gives " static  public "
        // with two spaces between words, and 0 gives "". Words follow the order of the tests, not
        // bit order.
        String result = "";
        // interpret each access bit in turn
        if (ACCESS_STATIC == (ACCESS_STATIC & flags)) {
            result = result + " static ";
        }
        if (ACCESS_PUBLIC == (ACCESS_PUBLIC & flags)) {
            result = result + " public ";
        }
        if (ACCESS_PRIVATE == (ACCESS_PRIVATE & flags)) {
            result = result + " private ";
        }
        if (ACCESS_PROTECTED == (ACCESS_PROTECTED & flags)) {
            result = result + " protected ";
        }
        if (ACCESS_FINAL == (ACCESS_FINAL & flags)) {
            result = result + " final ";
        }
        if (ACCESS_SYNCHRONIZED == (ACCESS_SYNCHRONIZED & flags)) {
            result = result + " synchronized ";
        }
        if (ACCESS_SUPER == (ACCESS_SUPER & flags)) {
            result = result + " super ";
        }
        if (ACCESS_VOLATILE == (ACCESS_VOLATILE & flags)) {
            result = result + " volatile ";
        }
        if (ACCESS_TRANSIENT == (ACCESS_TRANSIENT & flags)) {
            result = result + " transient ";
        }        
        if (ACCESS_NATIVE == (ACCESS_NATIVE & flags)) {
            result = result + " native ";
        }
        if (ACCESS_INTERFACE == (ACCESS_INTERFACE & flags)) {
            result = result + " interface ";
        }
        if (ACCESS_ABSTRACT == (ACCESS_ABSTRACT & flags)) {
            result = result + " abstract ";
        }
        if (ACCESS_STRICT == (ACCESS_STRICT & flags)) {
            result = result + " strict ";
        }
        return result;
    }

}
