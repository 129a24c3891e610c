package com.ibm.jvm.util.html;

/**
 * An Element is the base class which designates the
 * object as an HTML "element" -- for lack of a better term.
 */
public class Element extends Base
{

   /**
    * the document this Element belongs to
    */
   protected Document document;

   /**
    * store a comment string to make the HTML print out more legibly
    * (ie make a new line and insert the comment string)
    */
   protected String comment;

   //----------------------------------------------------------------------
   public void setDocument(Document document)
   {
      // Set by Document.addElement when the element is added.
      this.document = document;
   }

   //----------------------------------------------------------------------
   /** set a comment which is added with beautify */
   public void setComment(String comment)
   {
      this.comment = comment;
   }

   //----------------------------------------------------------------------
   /**
    * This method adds a newline character to the
    * outputted text so that childclasses can properly
    * output legible HTML code
    */
   protected String beautify(String s)
   {
      String r = s;

      if (comment != null)
      {
         // The comment goes after the markup on the same line, before the line separator.
         r += " <!-- " + comment + " -->";
      }

      // Every beautified piece ends with the platform line separator, keeping the HTML output one
      // tag per line.
      return r + Document.lineSeparator;
   }

   //----------------------------------------------------------------------
   /** subclasses override the functions that they need.  This is the HTML part. */
   protected String toHtmlString()
   {
      // fails since subclass should have overridden this method
      Assert(false);
      // Never reached: Assert(false) always throws.
      return null;
   }

   //----------------------------------------------------------------------
   /** subclasses override the functions that they need.  This is the plain-text part. */
   protected String toTextString()
   {
      // fails since subclass should have overridden this method
      Assert(false);
      return null;
   }

}

//end of class Element
