/*
 * Copies the JVM and HPI Ras addresses and the C typedef data from the dump's DvRas into the Ras
 * fields.
 */
package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.dump.format.DvRas;

public class SvcRas extends Ras {
    
    SvcImageImpl image;
    DvRas ras;
    
    SvcRas(SvcImageImpl image, DvRas ras) {
        this.image = image;
        this.ras = ras;
        
        jvmRas = ras.jvmRas;
        hpiRas = ras.hpiRas;

        typedefs = ras.typedefs;
        typedefsLen = ras.typedefsLen;
    }
}
