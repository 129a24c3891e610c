/*
 * Abstract register exposing its value as an address or string, plus a description.
 */
package com.ibm.jvm.dump;

public abstract class DvRegister
{
  public abstract DvAddress getAddressValue();
  
  public abstract String getStringValue();
  
  public abstract String description();
}
