/*
 * Integer constants in two groups, OBJ_ flag and field values and T_ type codes. Values repeat
 * across groups, such as 2 and 5, so a number alone does not identify its constant. The mask 31
 * covers the low five bits.
 */
package com.ibm.jvm.dump;

public class DvTypeCodes
{
  public static final int OBJ_IsArray = 2;
  public static final int OBJ_HashedAndMoved = 4;
  public static final int OBJ_Hashed = 1;
  public static final int OBJ_TYPECODE = 5;
  public static final int OBJ_TYPECODE_SHIFT = 3;
  public static final int OBJ_TYPECODE_MASK = 31;
  public static final int T_CHAR = 5;
  public static final int T_BOOLEAN = 4;
  public static final int T_FLOAT = 6;
  public static final int T_DOUBLE = 7;
  public static final int T_BYTE = 8;
  public static final int T_SHORT = 9;
  public static final int T_INT = 10;
  public static final int T_UINTEGER = 12;
  public static final int T_LONG = 11;
  public static final int T_CLASS = 2;
  public static final int T_NORMAL_OBJECT = 0;
}
