/*
 * Holds the public address, count and version fields for one class in a VM snapshot. toString
 * renders them as a multi-line, indented report, with every address printed as hex and no leading
 * zeros.
 */
package com.ibm.jvm.dump.format;

/** 
*  A <code>ClassDetails</code> represents the details of a class
*  within a vm snapshot.
*/  

public class ClassDetails  {
   public String name;
   public long address, mirror_obj, methods, fields;
   public long static_variable_values;
   public long static_variable_count;
   public long methods_count, fields_count, instance_size;
   public String superName;
   public long superAddress;
   public short major_version, minor_version;
   public boolean loaderInitd;
 
   public String toString()
   {
      String retString = "\nClass:" + name;
      // A nonzero mirror_obj marks the class as shared and adds the mirror address to the header
      // line; zero leaves that line as just the class name.
      if (mirror_obj != 0) retString+=" (*** Shared Class ***, mirror@0x"+Long.toHexString(mirror_obj)+")";
      // Long.toHexString treats values as unsigned, so a negative address such as -1 prints as
      // ffffffffffffffff.
      return retString+"\n"+
                   "  @0x"+ Long.toHexString(address) + 
                   "  version:"+major_version+"."+minor_version+"\n" +
                   "  super:" + superName + 
                   "  @0x"+ Long.toHexString(superAddress) + "\n" +
                   "  methods:@0x" + Long.toHexString(methods) +
                   "   method count:" + methods_count + "\n" +
                   "  Class Loader Initialized: " + loaderInitd + "\n" +
                   "  fields:@0x" + Long.toHexString(fields) +
                   "   fields count:" + fields_count +
                   "   instance size:" + instance_size + "\n" +
                   "  statics:@0x" + Long.toHexString(static_variable_values) +
                   "   statics count:" + static_variable_count;
   }

   public String name() 
   { return name;
   }
}
