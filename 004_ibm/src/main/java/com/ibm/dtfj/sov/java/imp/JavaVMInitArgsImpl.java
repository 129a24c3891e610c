/*
 * Reads a VM init-args structure from the dump at a fixed address: a 4-byte version at offset 0, a
 * 4-byte option count at 4, an options pointer at 8 and the ignore-unrecognized flag after that
 * pointer. Nothing is read at construction; each getter reads memory on demand, and getOptions
 * returns an iterator that builds one option proxy per entry of the options array.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class JavaVMInitArgsImpl implements JavaVMInitArgs {
  private long address;
  private AddressSpaceProxy context;

  public JavaVMInitArgsImpl(long addr, AddressSpaceProxy ctx) throws
     CorruptDataException, MemoryAccessException {
    context = ctx;
    address = addr;
  }
  public int getVersion() throws DataUnavailable, CorruptDataException {
    try {
      // The version is the int at the structure's start; a read failure becomes
      // CorruptDataException with the original exception as its cause.
      return (int)context.readInt(address);
    } catch (MemoryAccessException mae) {
        CorruptDataException cde = 
            new CorruptDataException(new CorruptDataImpl(mae.getPointer(), mae.toString()));
        cde.initCause(mae);
      throw cde;
    }
  }
  public boolean getIgnoreUnrecognized() throws DataUnavailable,
      CorruptDataException {
    try {
      // The flag offset depends on word length: 4 + 4 + 8 = 16 on a 64-bit image and 12 on a
      // 32-bit one; any non-zero value means true.
      if(context.readInt(address + 4 /*version*/ + 4 /*nOptions*/ + context.getWordLength().size /* options pointer*/) != 0) {
        return true;
      }
      return false;
    } catch(MemoryAccessException mae) {
        CorruptDataException cde = 
            new CorruptDataException(new CorruptDataImpl(mae.getPointer(), mae.toString()));
        cde.initCause(mae);
        throw cde;
    }
  }
  public int getNOptions() throws
      MemoryAccessException {
    // Unlike the other getters, a read failure here escapes as MemoryAccessException.
    return (int)context.readInt(address + 4);
  }
  public Iterator getOptions() throws DataUnavailable {
    try {
      long options = 0;
      // The width of the options pointer follows the image word length.
      if(context.getWordLength().size == 8) {
        options = context.readLong(address + 4 /*version*/ + 4 /* nOptions*/);
      } else {
        options = context.readInt(address + 4 /*version*/ + 4 /* nOptions*/);
      }
      return (Iterator)new OptionIterator(getNOptions(), options, context);
    } catch (MemoryAccessException mae) {
      // On a read failure the returned iterator holds a single corrupt-data entry instead of
      // options.
      Vector badVector = new Vector(1);
      badVector.add(new CorruptDataImpl(mae.getPointer(), mae.toString()));
      return badVector.iterator();
    }
  }
  
  class OptionIterator implements Iterator {
    private long address;
    private AddressSpaceProxy context;
    private int nOptions;
    OptionIterator(int nOptions, long firstAddress, AddressSpaceProxy _context) {
      this.address = firstAddress;
      this.context = _context;
      this.nOptions = nOptions;
    }
    public boolean hasNext() {
      // Iteration ends when the remaining count reaches 0; a negative count yields no options.
      if(this.nOptions > 0) {
        return true;
      } else {
      return false;
      }
    }
    public Object next() throws NoSuchElementException {
      if(hasNext()) {
        try {
          JavaVMOptionImpl jvopi  = new JavaVMOptionImpl(address, context);
          // Each option entry spans two words, so the next one starts 16 bytes later on a 64-bit
          // image.
          address  += (2 * context.getWordLength().size);
          nOptions--;
          return jvopi;
        } catch (CorruptDataException cd) {
          // A corrupt option is returned as corrupt data and ends the iteration by zeroing the
          // remaining count.
          nOptions = 0;
          return cd.getCorruptData();
        }
      }
      throw new NoSuchElementException();
    }
    public void remove() throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }
  }
}
