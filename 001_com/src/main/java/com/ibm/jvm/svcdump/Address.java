/*
 * Holds a raw address as a long for code working with DvAddress.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.DvAddress;
import com.ibm.jvm.dump.DvAddressException;

/**
 * This class just wraps a long address as a DvAddress.
 */
public class Address extends DvAddress {

  long address;

  public String convertToHex() {
    // Only the low 32 bits are printed, zero-padded to 8 digits: an address of 0x1000000ab gives
    // 000000ab.
    String hex = Integer.toHexString((int)address);
    int n;
    for (n = hex.length(); n < 8; ++n)
      hex = "0" + hex;
    return hex;
  }

  public long getAddressAsLong() {
    return address;
  }

  public void offsetBy(long offset) throws DvAddressException {
    address += offset;
  }

  public boolean equals(DvAddress a) {
    return ((Address) a).address == address;
  }

  Address(int address) {
    // The int is sign-extended, so Address(-1) stores 0xffffffffffffffff yet prints as ffffffff.
    this.address = address;
  }
}
