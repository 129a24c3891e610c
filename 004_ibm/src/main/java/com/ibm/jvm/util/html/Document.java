package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

/** A Document consists of a set of HTML elements that are inserted
 * between an html and body tag.
 *
*/
public class Document extends Base
{

   // Each Document contains an ArrayList of Elements

   protected boolean usePlainText;

   /**
    * Because addElement flushes at once, this list holds only elements not yet written to
    * System.out.
    */
   protected ArrayList elements = new ArrayList();

   protected String title;
   protected final static String lineSeparator = System.getProperty("line.separator");
   protected int marginwidth = -1;
   protected int marginheight = -1;

   public Document(String title)
   {
      this.title = title;
   }

   public Document(String title, int marginw, int marginh)
   {
      this.title = title;
      this.marginwidth = marginw;
      this.marginheight = marginh;
   }

   //----------------------------------------------------------------------

   /**
    * no title
    */
   public Document()
   {
      this.title = "";
   }

   //----------------------------------------------------------------------

   /**
    * plain text doc with no title
    * @param plainText true for text-only output
    */
   public Document(boolean plainText)
   {
      this.title = "";
      this.usePlainText = plainText;
   }

   //----------------------------------------------------------------------

   /**
    * add an element and write it out immediately
    */
   public void addElement(Element e)
   {
      // let the item know which Document it belongs to
      e.setDocument(this);

      // The element is written and the list emptied right away, so toString never sees it.
      elements.add(e);

      flush();
   }

   //----------------------------------------------------------------------
   /**
    * same as addElement
    */
   public void add(Element e)
   {
      addElement(e);
   }

   //----------------------------------------------------------------------
   public void setPlainText(boolean b)
   {
      // The HTML head is decided on the first flush only, so set this before the first element is
      // added.
      this.usePlainText = b;
   }

   //----------------------------------------------------------------------
   /**
    * add plain text to the document
    */
   public void print(String text)
   {
      addElement(new Text(text));
   }

   //----------------------------------------------------------------------
   /**
    * add plain text to the document, with a line break
    */
   public void println(String text)
   {
      addElement(new Text(text, true));
   }

   //----------------------------------------------------------------------
   /**
    * add a header to the document; default level is 2
    * @param header text to include in header
    */
   public void printHeader(String header)
   {
      printHeader(header, 2);
   }

   //----------------------------------------------------------------------
   /**
    * add a header to the document
    * @param header text to include in header
    * @param level header level
    */
   public void printHeader(String header, int level)
   {
      addElement(new Text(header, level));
   }

   //----------------------------------------------------------------------
   /**
    * Stringify entire document
    */
   protected String toHtmlString()
   {
      // Builds the same head and body tags as flush, around only the elements still pending.
      String str = "<html><head><title>" + title + "</title></head>";
      String body = "<body";
      if (marginwidth != -1)
      {
         body += " marginwidth=\"" + marginwidth + "\"";
      }
      if (marginheight != -1)
      {
         body += " marginheight=\"" + marginheight + "\"";
      }
      body += ">";

      // append each element to the body
      Iterator i = elements.iterator();
      while (i.hasNext())
      {
         Element e = (Element) i.next();
         body += e.toHtmlString();
      }

      str += (body + "</body></html>");
      return str;
   }

   //----------------------------------------------------------------------
   
   protected static String pad(int n, char c)
   {
      // n must be non-negative; 0 gives an empty string.
      Assert(n >= 0);

      String str = "";

      for (int i = 0; i < n; i++)
      {
	 str += c;
      }
      return str;
   }

   /**
    * Stringify entire document
    */
   protected String toTextString()
   {
      String str = "";
      Iterator i = elements.iterator();
      while (i.hasNext())
      {

	 Element e = (Element) i.next();

	 str += e.toTextString();
      }
      return str;
   }

   //----------------------------------------------------------------------
   /**
    * Stringify entire document
    */
   public String toString()
   {
      return (usePlainText ? toTextString() : toHtmlString());
   }

   //---------------------------------------------------------------------
   
   /**
    * true until the <HTML> tags have been output
    */
   boolean firstFlush = true;

   void flush()
   {
      /*
       * this function is called to write the pending elements to
       * System.out.  The first time, the HTML header is written as well.
      */
      String str;

      if (firstFlush)
      {
	 // Cleared before writing so the head is emitted at most once per Document; in plain-text mode
	 // it is never written.
	 firstFlush = false;

	 // write HTML tags unless plain text is requested
	 if (!usePlainText)
	 {
	    str = "<html><head><title>" + title + "</title></head>";
	    String body = "<body";

	    if (marginwidth != -1)
	    {
	       body += " marginwidth=\"" + marginwidth + "\"";
	    }
	    if (marginheight != -1)
	    {
	       body += " marginheight=\"" + marginheight + "\"";
	    }
	    body += ">";

	    // write the html header itself.
	    System.out.println(str);
	    System.out.println(body);
	 }

      }
      str = "";

      // now go through our contents and dump them to System.out.
      // ** NOTE: all the Elements are responsible for the beautifying of
      //        * the HTML output itself.
      Iterator i = elements.iterator();

      Element e;
      while (i.hasNext())
      {
	 e = (Element) i.next();
	 if (usePlainText)
	 {
	    str += e.toTextString();
	 }
	 else
	 {
	    str += e.toHtmlString();
	 }
      }

      // print, not println: each Element supplies its own line separators through beautify.
      System.out.print(str);

      // these elements have been written; start a new list
      elements = new ArrayList();

   }

   //----------------------------------------------------------------------
   /** terminate document.
    * contains the HTML code for closing the document and cleaning 
    * up any remaining data.
    */
   public void close()
   {
      // Pending elements are written before the closing tags.
      flush();

      // add html closing tags
      if (!usePlainText)
      {
         // These tags close the ones written by the first flush; plain-text output gets neither.
         System.out.println("</body></html>");
      }
   }

}
