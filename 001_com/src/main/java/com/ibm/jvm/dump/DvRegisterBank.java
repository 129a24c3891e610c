/*
 * Abstract register bank giving its registers, a type string and a stack pointer.
 */
package com.ibm.jvm.dump;

public abstract class DvRegisterBank
{
  public abstract DvRegister[] getRegisters();
  
  public abstract String type();
  
  public abstract DvAddress getStackPointer();
}
