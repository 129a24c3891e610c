package com.ibm.jvm.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * contains support methods to store and retrieve svcdump-related
 * properties persistently.  Properties are initialized from:
 *    1 $HOME/.svcdumprc, if it exists
 *    2 Java system properties specified by -Dname=value
 *
 * Properties can be updated during run time; changes with
 * setProperty are appended to $HOME/.svcdumprc so they persist.
 */
public class SvcdumpProperties
{

   //----------------------------------------------------------------------
   /** the Properties instance */
   protected static Properties props;

   //----------------------------------------------------------------------
   static
   {
      // initializer block.
      // set up the props file
      try
      {
         // props is created before the file is opened, so it stays a usable empty table when the
         // file is missing or unreadable.
         props = new Properties();
         String home = System.getProperty("user.home");
         String sep = System.getProperty("file.separator");
         FileInputStream fis = new FileInputStream(home + sep + ".svcdumprc");

         // Later lines for a key override earlier ones, so values appended by setProperty win on
         // the next load.
         props.load(fis);
         fis.close();
      }
      catch (Exception e)
      {
         // the config file is optional
      }
   }

   //----------------------------------------------------------------------
   /** get a property from System properties or $HOME/.svcdumprc
    * use this method instead of System.getProperty to also check
    * the config file.  Note that system properties override settings
    * in the config file.
    */
   public static String getProperty(String key)
   {
      // follow this pattern: 
      // 1) check for system properties with that name
      // 2) check .svcdumprc
      // 3) if found, return the value
      // 4) if not found, return null

      String prop = System.getProperty(key);
      // A system property wins even over a value stored with setProperty during this run.
      if (prop != null)
      {
         return prop;
      }
      else
      {
         return props.getProperty(key);
      }
   }

   //----------------------------------------------------------------------
   public static boolean getBooleanProperty(String key, boolean defaultValue)
   {
      String prop = getProperty(key);

      if (prop == null)
      {
         return defaultValue;
      }

      // "-D=true" and "-Dprop" both mean "yes it's true"
      if (prop.equals("") || prop.equalsIgnoreCase("true"))
      {
         // Example: -Dname with no value yields the empty string and counts as true; "yes" or "1"
         // count as false.
         return true;
      }
      else
      {
         // any other value is assumed to be false
         return false;
      }
   }

   //----------------------------------------------------------------------
   /**
    * how to look up a numeric property, such as breakpoint or memory address.
    */
   public static int getIntProperty(String key, int defaultValue, int radix)
   {
      String prop = getProperty(key);

      if (prop == null)
      {
         return defaultValue;
      }
      else
      {
         try
         {
            // Only an absent property falls back to defaultValue; a present but malformed value
            // raises an Error naming the key.
            return parseInt(prop, radix);

         }
         catch (NumberFormatException e)
         {
            // it's not right
            throw new Error("bad property: " + key + " should be numeric but found " + prop);
         }
      }
   }

   //----------------------------------------------------------------------
   public static int getIntProperty(String key, int defaultValue)
   {
      return getIntProperty(key, defaultValue, 10);
   }

   //----------------------------------------------------------------------
   /**
    * similar to Integer.parseInt, but a leading "0x" or "0X" is
    * stripped before parsing in the given radix.
    */
   public static int parseInt(String s, int radix) throws NumberFormatException
   {
      if (s.startsWith("0x") || s.startsWith("0X"))
      {
         // The prefix is stripped whatever the radix: "0x1F" in radix 16 gives 31, "0x10" in radix
         // 10 gives 10. A sign before the prefix is not stripped, so "-0x10" fails.
         s = s.substring(2);
      }
      return Integer.parseInt(s, radix);
   }

   //----------------------------------------------------------------------
   /**
    * similar to Integer.parseInt, but textual hexadecimal values are
    * interpreted if they begin with "0x".
    */
   public static int parseInt(String s) throws NumberFormatException
   {
      if (s.startsWith("0x") || s.startsWith("0X"))
      {
         return parseInt(s, 16);
      }
      else
      {
         // Without the prefix the text is decimal, so "010" gives 10.
         return Integer.parseInt(s);
      }
   }

   //----------------------------------------------------------------------
   public static void setProperty(String key, String value) throws Exception
   {
      String home = System.getProperty("user.home");
      String sep = System.getProperty("file.separator");

      // append to $HOME/.svcdumprc
      try
      {
         // The in-memory value is set before writing, so it stays visible for this run even if the
         // append fails.
         props.setProperty(key, value);
         FileOutputStream fos = new FileOutputStream(home + sep + ".svcdumprc", true);
         PrintWriter pw = new PrintWriter(fos);

         pw.println(key + "=" + value);
         pw.close();
         fos.close();

      }
      catch (Exception e)
      {
         throw new Exception("Problem writing to " + home + sep + ".svcdumprc: " + e);
      }

   }
}
