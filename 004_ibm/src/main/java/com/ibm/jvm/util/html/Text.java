package com.ibm.jvm.util.html;

/**
 * Text is a component of a document which is simply text.
 */

public class Text extends Element
{
   // text string to print out
   protected String text;

   // true to add a line break after text is written out
   protected boolean newline;

   // if 0, don't make it a header
   protected int headerLevel;

   //----------------------------------------------------------------------
   public Text()
   {
      // empty
   }

   //----------------------------------------------------------------------
   /**
    * plain text with no formatting
    */
   public Text(String text)
   {
      // No line break and no header: the text runs straight into whatever element follows.
      this.text = text;
   }

   //----------------------------------------------------------------------
   /**
    * plain text with optional line break afterwards
    */
   public Text(String text, boolean newline)
   {
      this.text = text;
      this.newline = newline;
   }

   //----------------------------------------------------------------------
   /**
    * header text of the given level
    */
   public Text(String text, int headerLevel)
   {
      this.text = text;
      // Level 1 is underlined in plain text; any other non-zero level is framed with ***.
      this.headerLevel = headerLevel;
   }

   //----------------------------------------------------------------------
   /**
    * return HTML Code which draws this text
    */
   protected String toHtmlString()
   {
      String rep = text;

      if (headerLevel != 0)
      {
         rep = "<h" + headerLevel + ">" + text + "</h" + headerLevel + ">";
      }

      if (newline)
      {
         // The break goes after the closing header tag when both are set.
         rep += "<br>";
      }

      // empty output is returned without a trailing line separator
      return (rep.length() == 0 ? rep : beautify(rep));
   }

   //----------------------------------------------------------------------
   /** return plain text representation */

   protected String toTextString()
   {
      String rep = text;

      if (headerLevel != 0)
      {
         if (headerLevel == 1)
         {
            // top-level header: underline it
            rep += Document.lineSeparator;
            // Example: "Threads" is followed by a line of 7 dashes.
            rep += Document.pad(text.length(), '-');
         }
         else
         {
            // lesser header: surround with *** 's
            rep = "*** " + text + " ***";
         }
         // Every header ends with a line separator; newline adds a second one below.
         rep += Document.lineSeparator;
      }
      if (newline)
      {
         rep += Document.lineSeparator;
      }
      return rep;
   }
}
// end of class Text
