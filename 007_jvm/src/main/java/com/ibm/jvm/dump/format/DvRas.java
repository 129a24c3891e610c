package com.ibm.jvm.dump.format;

/**
 * Container class for the RAS structure pointers.
 */

public class DvRas
{
    public long jvmRas;     //pointer to jvm ras structure
    public long hpiRas;     //pointer to hpi ras structure
    public long typedefs;   //pointer to char* containing typedef string
    public long typedefsLen;

    public DvRas()
    {
        super();
    }

    /**
     * The arguments come hpi first, then jvm, which is the reverse of the field order.
     */
    public DvRas( long hpi, long jvm, long td, long tdLen )
    {
        hpiRas = hpi;
        jvmRas = jvm;
        this.typedefs = td;
        this.typedefsLen = tdLen;
    }
    /**
     * Traces at level 2, with addresses in hex and the typedef length in decimal and hex.
     */
    public void dump()
    {
        DvUtils.trace( "DvRas: jvmRas   is  at address 0x" + Long.toHexString( jvmRas ) ,2 ,false );
        DvUtils.trace( "DvRas: hpiRas   is  at address 0x" + Long.toHexString( hpiRas ) ,2 ,false );
        DvUtils.trace( "DvRas: typedefs are at address 0x" + Long.toHexString( typedefs )
                       + " length "+ typedefsLen + "(" + "0x" + Long.toHexString( typedefsLen ) + ")" ,2 ,false );

    }

}
