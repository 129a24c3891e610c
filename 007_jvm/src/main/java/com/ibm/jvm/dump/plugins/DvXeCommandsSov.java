package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Vector;

/**
 ** General plugin supporting trace format commands (for sov)
 **/
public class DvXeCommandsSov extends DvXeCommands
{
   private static DvXeCommandsSov selfRef = null;
   /**
    * Stays at 4 until an instance is constructed and replaces it with the dump's pointer length.
    */
   private static int ptrLength = 4;

   /**
    * Running totals added to by displayCC across calls and cleared by getTotalJitMemUtilization.
    * They are static, so every instance and caller shares them.
    */
   private static long total = 0L;
   private static long count_jittd  = 0L;
   private static long count_recompiled  = 0L;

   /**
    * Appends the totals gathered since the last report and then resets them to zero. Each report
    * therefore covers only the displayCC walks since the previous one.
    */
   public static void getTotalJitMemUtilization(Vector out)
   {
      out.add("Total memory utilized by JIT'd methods  "+total+" bytes ");
      out.add("Total number of JIT'd methods including recompiled methods "+count_jittd);
      out.add("Total number of recompiled methods "+count_recompiled);
      total=0;count_jittd=0;count_recompiled=0;
   }

   private static String[] commandsSupported = {};

   private static String[] mySuffixes =  { "sov" };

   /**
    ** Constructor
    **/
   public DvXeCommandsSov ()
   {
      selfRef = this;
      ptrLength = DvUtils.pointerLength ();
   }

   /**
    ** Which suffixes this plugin supports, usually only one.
    **
    ** @return  Array of suffixes, each without a leading period
    **/
   public String[] getSuffixes()
   {
      return mySuffixes;
   }


   /**
    ** Return the plugins name for display purposes
    **
    ** @return   Name of the implementing class for GUI display
    **/
   public String pluginName()
   {  return "General plugin supporting trace format commands (for " + mySuffixes[0] + ")";
   }


   /**
    ** Returns the syntax for all plugin commands.
    **/
   public String[] getSyntax ()
   {
      return commandsSupported;
   }

   /**
    ** Return the command line syntax Strings to display in a popup menu
    */
   public String[] guiPopupSyntax()
   {
      return null;
   }

   /**
    ** Display the method signature, arguments and locals of a Java frame
    **
    ** @param results  The results array for appending results to
    ** @param addressSpace The address space the dump is using
    ** @param currFrame The frame whose details are to be shown
    */
   public static void showJavaFrameDetails (Vector results, DvAddressSpace addressSpace, DvJavaFrame currFrame)
   {
      // The low two bits of frameid hold the frame type, and the rest is the frame address. For
      // example, 0x1002 gives type 2 and address 0x1000.
      long _type = 0x00000003L;
      int ft = (int) (currFrame.frameid () & _type);
      long frameid = currFrame.frameid() & (~_type);
      
      // Nothing is added when detail is off, when the frame address is zero, or when the frame has
      // no method block.
      if (!showDetail || frameid == 0 || currFrame.getMb () == 0)
      {
         return;
      }

      try
      {
         // Get a CTypeObject for the method block and get its signature
         CTypeObject mb = new CTypeObject ("methodblock", currFrame.getMb (), addressSpace);
         results.add ("\t\tMethod signature: " + getMethodSignature (mb, addressSpace));

         // For type 0 frames, arguments and then locals lie one pointer apart, ascending from the
         // frame's "vars" address.
         if (0 == ft)
         {
            // Read the frame
            long argsAddr = new CTypeObject ("JavaFrame", frameid, addressSpace).getField ("vars").getValue();
            long argsSize = mb.getField ("args_size").getValue();

            DvAddress argsPtr = new DvAddress(argsAddr);

            results.add ("\t\tJavaFrame = 0x" + Long.toHexString (frameid));
            
            // Read the arguments
            results.add ("\t\targuments @ 0x" + Long.toHexString (argsAddr));
            if (argsAddr == 0)
            {
               return;
            }

            if (argsSize > 0)
            {
               String argsStr = "\t\tArguments = ";
               for (int i = 0; i < argsSize; i++)
               {
                  argsStr += "0x" + Long.toHexString (addressSpace.readPointer (argsPtr).getAddressAsLong()) + " ";      // only addresses or primitives currently
                  argsPtr.offsetBy (addressSpace.pointerSize());
               }
               results.add (argsStr);
            }
            else
            {
               results.add ("\t\tArguments : None");
            }

            // Read the locals
            results.add ("\t\tlocals    @ 0x" + Long.toHexString (argsAddr + (argsSize * addressSpace.pointerSize())));

            long nlocals = mb.getField ("nlocals").getValue();
            // nlocals includes the arguments, so only the remainder is listed as locals.
            long numLocals = nlocals - argsSize;
            if (numLocals > 0)
            {
               String localsStr = "\t\tLocals    = ";
               for (int i = 0; i < numLocals; i++)
               {
                  localsStr += "0x" + Long.toHexString (addressSpace.readPointer (argsPtr).getAddressAsLong()) + " ";     // only addresses or primitives currently
                  argsPtr.offsetBy (addressSpace.pointerSize());
               }
               results.add (localsStr);
            }
            else
            {
               results.add ("\t\tLocals    : None");
            }
         }
         else if ((DvConsole.theDump.getProcessor() == 1) && (1 == ft) && (4 == addressSpace.pointerSize()))
         {
            // show the arguments and locals
            long argsSize = mb.getField ("args_size").getValue();

            // For example, frameid 0x2000 with nlocals 3 gives argsAddr 0x2024 and localsAddr
            // 0x2030. Both lists are then read downward, one pointer at a time.
            long argsAddr = frameid + 4 + 32;
            long mb_nlocals = mb.getField ("nlocals").getValue();
            long localsAddr = argsAddr + (mb.getField ("nlocals").getValue() * addressSpace.pointerSize());

            results.add ("\t\tMmiFrame  = 0x" + Integer.toHexString((int)frameid));
            results.add ("\t\targuments @ 0x" + Integer.toHexString((int)localsAddr));

            DvAddress argsPtr = new DvAddress(localsAddr);
            if (argsSize > 0)
            {
               String argsStr = "\t\tArguments = ";
               for (int i = 0; i < argsSize; i++)
               {
                  argsStr += "0x" + Long.toHexString (addressSpace.readPointer (argsPtr).getAddressAsLong()) + " ";      // only addresses or primitives currently
                  argsPtr.offsetBy (-addressSpace.pointerSize());
               }
               results.add (argsStr);
            }
            else
            {
               results.add ("\t\tArguments : None");
            }

            // Read the locals
            results.add ("\t\tlocals    @ 0x" + Integer.toHexString((int)argsAddr));

            long numLocals = mb_nlocals - argsSize;
            DvAddress localsPtr = new DvAddress(argsAddr);
            if (numLocals > 0)
            {
               String localsStr = "\t\tLocals    = ";
               for (int i = 0; i < numLocals; i++)
               {
                  localsStr += "0x" + Long.toHexString (addressSpace.readPointer (localsPtr).getAddressAsLong()) + " ";     // only addresses or primitives currently
                  localsPtr.offsetBy (-addressSpace.pointerSize());
               }
               results.add (localsStr);
            }
            else
            {
               results.add ("\t\tLocals    : None");
            }
         }
      }
      catch (Exception e)
      {
         // A failed read ends the output for this frame, but lines already added to results stay.
         ; // ignored to avoid generating large number of exceptions
      }
   }

   /** expects a CTypeObject corresponding to a method block and returns its signature */
   private static String getMethodSignature (CTypeObject mbPtr, DvAddressSpace as) throws DvAddressException
   {
      long methodSignaturePtr = mbPtr.getField ("member.signature").getValue();
      // At most 1024 bytes are read at the signature pointer.
      return DvUtils.getStringFromBytes (as.readBytes(methodSignaturePtr, 1024));
   }

   /**
    * Routine to process the tree of committed code regions
    * Recursively traverse the tree to look for JIT code by method and signature
    *
    * @param  cc   Committed code object
    * @param  as   Address space to use
    * @param  msgs Vector of output results
    */
   public static void displayCC (CTypeObject cc, DvAddressSpace as, Vector msgs)
   {
      if (null == cc)
      {
         return;
      }

      try
      {
         // Display width is 8 digits, or 16 on 64-bit architectures. The length being compared
         // excludes the "0x" prefix.
         int len = 8;
         String zeros8 = "00000000";
         String zeros16 = "0000000000000000";

         if (DvUtils.is64BitSystem (DvConsole.theDump.getArchitecture()))
         {
            len = 16;
         }

         CTypeObject method = cc.getField("mb").deReference();
         String methodName = getMethodName (method, as);
         // Only methods matching the filter are listed, but both subtrees are still visited
         // whatever the result.
         if (DvUtils.filtrate (methodName, DvXeCommands.filter))
         {
            String start = Long.toHexString(cc.getField("start").getValue());
            int currLen = start.length();
            if ((8 == len) && (currLen < len))
            {
               start = zeros8.substring(currLen) + start;
            }
            if ((16 == len) && (currLen < len))
            {
               start = zeros16.substring(currLen) + start;
            }

            String end = Long.toHexString(cc.getField("end").getValue());
            currLen = end.length();
            if ((8 == len) && (currLen < len))
            {
               end = zeros8.substring(currLen) + end;
            }
            if ((16 == len) && (currLen < len))
            {
               end = zeros16.substring(currLen) + end;
            }

            total += cc.getField("end").getValue() - cc.getField("start").getValue();
            count_jittd++;
            int b = 0;
            try {
               // Top byte of the int at JITProfilingInfo; the high bit with CompiledCode inside
               // start..end marks a recompiled method.
               b = as.readInt(as.createAddress(method.getField("xe.jit_data.JITProfilingInfo").getAddr())) >>> 24;
            } catch (DvAddressException d) {
            }
            long compiledCode = method.getField("xe.jit_data.CompiledCode").getValue();
            if ((b & 0x80) == 0x80 && cc.getField("start").getValue() <= compiledCode && compiledCode <= cc.getField("end").getValue())
            {
               count_recompiled++;
            }

            // The " : " separator is what DvXeCommandsGui splits on to swap name and range.
            msgs.add (methodName + " " + getMethodSignature (method, as) + " : (0x" + start + " - 0x" + end + ")");
         }
      }
      catch (Exception e)
      {
        // A node that cannot be read is left out, but its subtrees are still walked.
      }

      try
      {
         CTypeObject left = cc.getField("left").deReference();
         CTypeObject right = cc.getField("right").deReference();

         // Preorder walk, left before right. A null child ends that branch through the check at
         // the top.
         displayCC(left, as, msgs);
         displayCC(right, as, msgs);
      }
      catch (Exception e)
      {
        // ignored
      }
   }

   /**
    ** Describes the JIT-compiled method whose code contains the given address
    **
    ** @param address  Address to check
    ** @param apt      Unused
    ** @param dump     DvDump object for the dump in use
    **
    ** @return description of the method, or null if none was found
    */
   public String whatIs (DvAddress address, String apt, DvDump dump)
   {
      try
      {
         // The apt parameter is ignored, and the "A" address space of the dump is used instead.
         DvAddressSpace addressSpace = (DvAddressSpace) DvUtils.getAPT(dump, "A");
         long address_l = address.getAddressAsLong();

         CTypeObject root = findAvlTreeRoot (addressSpace, dump);
         CTypeObject avlTreeNode = null;

         // Returns null when no node's range contains the address, or when the tree root could not
         // be found.
         if (null == (avlTreeNode = findJitMethod(root, address_l)))
         {
            return null;
         }

         CTypeObject method = avlTreeNode.getField("mb").deReference();
         String methodName = getMethodName (method, addressSpace);

         String msg = "Address is in JITed code for method " + methodName + " " + getMethodSignature(method, addressSpace);
         return msg;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Routine to find the root of the committed code AVL tree
    * @param  as   Address space to use
    * @param  dump DvDump object of the dump in use
    */
   public static CTypeObject findAvlTreeRoot (DvAddressSpace as, DvDump dump)
   {
      try
      {
         // jvm_ras_t -> ras.data.jitRas -> jit_ras_t -> ras.data.avl_tree_root -> committed_code
         DvRas ras = dump.getRas();

         CTypeObject jvmRas = new CTypeObject ("jvm_ras_t", ras.jvmRas, as);
         DvAddress jitStuffPtr =  new DvAddress(jvmRas.getField("ras.data.jitRas").getValue());

         CTypeObject jitStuff = null;
         // When jitRas is zero, jitStuff stays null and the next field access throws, so the
         // method returns null.
         if (0 != jitStuffPtr.getAddressAsLong())
         {
            // The field value is the address of a pointer, so it is followed once more before the
            // structure is read.
            jitStuff = new CTypeObject ("jit_ras_t", as.readPointer(jitStuffPtr), as);
         }

         DvAddress jitRootPtr = new DvAddress(jitStuff.getField("ras.data.avl_tree_root").getValue());
         return new CTypeObject ("committed_code", as.readPointer(jitRootPtr), as);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    ** expects a CTypeObject corresponding to a method block and returns the name of the method prefixed by the classname [ClassName/methodName] */
   private static String getMethodName (CTypeObject mbPtr, DvAddressSpace as) throws DvAddressException
   {
      // The result has the form "ClassName/methodName", and each name is read as at most 1024
      // bytes.
      String methodName = DvUtils.getStringFromBytes (as.readBytes(mbPtr.getField("member.name").getValue(), 1024));

      // Get class name for this method
      CTypeObject classPtr = mbPtr.getField ("member.clazz").deReference();
      long classNamePtr = classPtr.getField ("obj.name").getValue();
      String className = DvUtils.getStringFromBytes (as.readBytes(classNamePtr, 1024));

      return className + "/" + methodName;
   }


   /**
    ** Method to search for the given address in the tree of committed code regions
    ** Recursively traverses the tree
    **
    ** @param  cc   Committed code object
    ** @param address Address to find
    **
    ** @return the committed code node containing the address, or null
    */
   public static CTypeObject findJitMethod (CTypeObject cc, long address) throws DvAddressException
   {
      if (null == cc)
      {
         return null;
      }

      CTypeObject avlTreeNode = cc;

      DvAddress from = new DvAddress((avlTreeNode.getField("start").getValue()));
      DvAddress to = new DvAddress((avlTreeNode.getField("end").getValue()));
      DvAddress add = new DvAddress(address);

      // Return this node if its range contains the address
      if ((add.compare (from) <= 0) && (add.compare (to) >= 0))
      {
         return avlTreeNode;
      }

      // Both subtrees are always searched, not one chosen by key, so a lookup can visit every
      // node.
      CTypeObject left = null;
      if (null != (left = findJitMethod(avlTreeNode.getField("left").deReference(), address)))
      {
         return left;
      }

      CTypeObject right = null;
      if (null != (right = findJitMethod(avlTreeNode.getField("right").deReference(), address)))
      {
         return right;
      }

      return null;
   }

}
