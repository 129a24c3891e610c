package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * this class is either a header row or a normal row
 */

public class Row extends Element
{
   // parent Table
   protected Table table;

   // Arraylist of cells
   protected ArrayList cells = new ArrayList();

   protected boolean isHeader;

   //----------------------------------------------------------------------
   public Row()
   {
      // empty
   }

   //----------------------------------------------------------------------
   /**
    * @param s array of values for this Row
    */
   public Row(String[] s)
   {
      for (int i = 0; i < s.length; i++)
      {
         // No table is set yet, so these cells join no Column until Table.addRow registers them.
         addCell(s[i]);
      }
   }

   //----------------------------------------------------------------------
   /**
    * @param s array of integer values for this Row, will be converted to string
    */
   public Row(int[] s)
   {
      for (int i = 0; i < s.length; i++)
      {
         // Each int becomes its decimal text.
         addCell(s[i] + "");
      }
   }

   //----------------------------------------------------------------------
   /**
    * @param header true for header row
    */
   public Row(boolean header)
   {
      this.isHeader = header;
   }

   //---------------------------------------------------------------------
   /**
    * @param b true for header row
    */
   public void setHeader(boolean b)
   {
      this.isHeader = b;
   }

   //----------------------------------------------------------------------
   /**
    * @param t the parent Table for this Row
    */
   public void setTable(Table t)
   {
      this.table = t;
   }

   //----------------------------------------------------------------------
   /**
    * @param c the Cell to add to this Row
    */
   public void addCell(Cell c)
   {
      // add it to the appropriate column first
      if (table != null)
      {
         // The column index is the cell's position in this row, taken before the cell is appended.
         table.addCellToColumn(c, cells.size());
      }

      cells.add(c);
   }

   //----------------------------------------------------------------------
   /**
    * convenience routine -- creates a new Cell containing text
    * @param str text of the new Cell
    */
   public void addCell(String str)
   {
      Assert(str != null);
      addCell(new Cell(str));
   }

   //----------------------------------------------------------------------
   /**
    * convenience routine -- creates a new Cell containing an element
    * @param loot the element to include in this Cell
    */
   public void addCell(Element loot)
   {
      addCell(new Cell(loot));
   }

   //----------------------------------------------------------------------
   /**
    * @return number of elements in row
    */

   public int size()
   {
      return cells.size();
   }

   //----------------------------------------------------------------------
   /** get a cell by index */
   public Cell cellAt(int i)
   {
      return (Cell) (cells.get(i));
   }

   //----------------------------------------------------------------------
   protected String toHtmlString()
   {
      String rep = beautify("<tr>");


      Iterator i = cells.iterator();

      while (i.hasNext())
      {
         Cell cell = (Cell) i.next();

         if (this.isHeader)
         {
            // Header marking happens at render time and stays set on the cell afterwards.
            cell.setHeader(true);
         }
         rep += cell.toHtmlString();
      }
      rep += "</tr>";
      return beautify(rep);
   }

   //----------------------------------------------------------------------------
   protected String toTextString()
   {
      // Needs table set and every cell placed in a Column, since the padding below reads both.
      StringBuffer rep = new StringBuffer();

      Iterator i = cells.iterator();

      while (i.hasNext())
      {
         Cell cell = (Cell) i.next();
         rep.append(cell.toTextString());

         // Pads each cell to its column's widest text, then adds the table's gap. Example: width
         // 7, text "Name", gap 3 gives "Name" and six spaces.
         for (int j = 0; j < cell.column().width() - cell.width(); j++)
         {
            rep.append(' ');
         }

         for (int j = 0; j < table.columnGap(); j++)
         {
            rep.append(' ');
         }
      }
      rep.append(Document.lineSeparator);

      if (isHeader)
      {
         // draw line under each cell
         i = cells.iterator();

         while (i.hasNext())
         {
            Cell cell = (Cell) i.next();

            // Dashes cover only the cell's own text; the rest of the column width is filled with
            // spaces, as above.
            for (int j = 0; j < cell.width(); j++)
            {
               rep.append('-');
            }

            for (int j = 0; j < cell.column().width() - cell.width(); j++)
            {
               rep.append(' ');
            }

            for (int j = 0; j < table.columnGap(); j++)
            {
               rep.append(' ');
            }
         }
         rep.append(Document.lineSeparator);
      }
      return rep.toString();
   }
}

//end of class Row
