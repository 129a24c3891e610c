/*
 * Represents one page of an address space at a fixed address, whose words are read on demand
 * through getBlock.
 */
package com.ibm.jvm.svcdump;

public class Page extends Base{
      AddressSpace space;
      int address;
      Page(AddressSpace space,int address) {
	  this.space = space;
	  this.address = address;
      }
      public int[] getIntArray() {
	  try {
	     return space.getBlock(address);
	  } catch (Exception e) {
	     // this should never be here
	     e.printStackTrace();
	     // Any read failure becomes an unchecked Error carrying the page address in hex.
	     throw new Error("should never happen: " + e + ": " + hex(address));
	  }
      }
      public int getAddress() {return address;}
}
