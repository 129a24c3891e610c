/*
 * Adds a JIT menu to the dump viewer GUI and lists JIT-compiled methods in a read-only text
 * window. displayJitMethods has the inherited command fill a response vector, then sorts and
 * reorders the lines before handing them to displayGUIOutput. That window uses the shared selfRef
 * instance as its mouse listener, so a double left click on a selected hex address opens a memory
 * display.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvUtils;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

public class DvXeCommandsGui extends DvXeCommands implements MouseListener
{
   private static String thisName = "com.ibm.jvm.dump.plugins.DvXeCommandsGui";
   /**
    * Set by the constructor. The static entry points and the text area listener both depend on it,
    * so an instance must exist before they run.
    */
   public static DvXeCommandsGui selfRef;

   /**
    * Constructor
    */
   public DvXeCommandsGui ()
   {
      selfRef = this;
   }

   public Vector guiMenus ()
   {
      Vector options = new Vector();
      options.add (new DvMenu ("JIT", KeyEvent.VK_J, false));
      options.add (new DvMenuItem ("JIT", "JITted Methods", -1, null, false, "displayJitMethods", thisName, null, null, null, null));
      return options;
   }

   public static void displayJitMethods (String cmdString)
   {
      Vector results = new Vector();
      // The response has to be installed before the inherited displayJitMethods call, because that
      // call fills it.
      selfRef.cpr = new CommandPluginResponse (results);
      selfRef.displayJitMethods ();

      // The whole response is flattened to text only to look for the no-methods message. Otherwise
      // the first element is taken as the vector of method lines.
      if (-1 == DvUtils.convertResponse(results, false).indexOf("No jitted methods"))
      {
         Vector theMethods = (Vector) results.get (0);
         Collections.sort(theMethods);

         int s = theMethods.size ();
         String msg = "";

         for (int i = 0; i < s; i++)
         {
            String temp = (String) theMethods.get (i);
            int ind = temp.indexOf (" : ");
            if (-1 != ind)
            {
               // Swaps the two sides, so "A/m ()V : (0x10 - 0x20)" becomes "(0x10 - 0x20) : A/m
               // ()V". Lines without " : " are dropped, and the order is still that of the sort on
               // the original text.
               msg = msg + temp.substring (ind + 3) + " : " + temp.substring (0, ind) + "\n";
            }
         }
         displayGUIOutput (cmdString, msg);
      }
      else
      {
         Dumpviewer.genericInfoMessage( "No jitted methods were found");
      }
   }
   
   private static void displayGUIOutput (String title, String msg)
   {
      JInternalFrame iframe = Dumpviewer.theIFM.createNewFrame(title, Dumpviewer.theIFM.getDefaultProperties(), JInternalFrame.DO_NOTHING_ON_CLOSE);
      Dumpviewer.addIFrameToDesktop (iframe, 430, 450, 5, (Dumpviewer.selfRef.getHeight () - 530));
      
      Font font = new Font("Monospaced", Font.PLAIN, 12);
      JTextArea ta = new JTextArea(msg, 8, 25);
      ta.setEditable(false);
      ta.setFont(font);
      Dumpviewer.theIFM.addContentToFrame(iframe, ta);
      ta.addMouseListener(DvXeCommandsGui.selfRef);
   }

   public void mouseClicked (MouseEvent me)
   {
      DvUtils.writetoTrace("DVXeCommands: mouseClicked entry");
      // Cap the click count at two
      int clickcount = me.getClickCount ();
      // Triple and faster clicks also count as a double click.
      if (clickcount > 2) clickcount = 2;

      // On a double left click, display memory at the selected hex address if possible
      if (2 == clickcount)
      {
         if (0 == (me.getModifiers () & MouseEvent.BUTTON3_MASK))
         {
            DvUtils.writetoTrace("    ....Its a double left click");
            Object o = me.getSource ();

            if (o instanceof JTextArea)
            {
               // get the selected text
               JTextArea ta = ((JTextArea) o);
               String theText = ta.getSelectedText ();

               // The search is case-insensitive and everything after the prefix is parsed, so a
               // selection of "0x1a2b" gives address 0x1a2b. A null selection does nothing.
               int ind = (null == theText) ? -1 : theText.toUpperCase().indexOf("0X");
               if (-1 != ind)
               {
                  String h = theText.substring (ind + 2);
                  // Text after the prefix that is not valid hex is silently ignored.
                  try
                  {
                     long address = DvUtils.hexToLong (h);
                     DvBaseCommandsGui.displayMemory (new DvAddress(address), 512);
                  }
                  catch (java.lang.NumberFormatException nfe)
                  {
                  }
               }
            }
         }
      }
      DvUtils.writetoTrace("DVXeCommands: mouseClicked exit");
   }

   public void mousePressed (MouseEvent me)
   {
   }

   public void mouseReleased (MouseEvent me)
   {
   }

   public void mouseEntered (MouseEvent me)
   {
   }

   public void mouseExited (MouseEvent me)
   {
   }
}
