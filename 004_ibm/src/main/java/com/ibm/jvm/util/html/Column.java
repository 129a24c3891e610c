/*
 * Collects the cells of one table column and reports the longest cell text, which Row uses to pad
 * plain-text output. Each addCell also links the cell back to this column.
 */
package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

public class Column
{

   // The owning Table
   protected Table table;

   // ArrayList of Cells
   protected ArrayList cells = new ArrayList();

   //----------------------------------------------------------------------
   // widest cell text, computed on first use
   private int width = -1;

   public void setTable(Table t)
   {
      table = t;
   }

   //----------------------------------------------------------------------
   public void addCell(Cell cell)
   {
      cells.add(cell);
      // Row.toTextString reaches this column through cell.column() to pad each cell.
      cell.setColumn(this);
   }

   //----------------------------------------------------------------------
   public void addCell(String s)
   {
      addCell(new Cell(s));
   }

   //----------------------------------------------------------------------
   public int width()
   {
      // Computed once and cached. Cells added after the first call are not counted, and an empty
      // column keeps returning -1. For example, cells "ab" and "abcd" give 4.
      if (width == -1)
      {
         Iterator i = cells.iterator();

         while (i.hasNext())
         {
            Cell c = (Cell) i.next();
            if (c.width() > width)
            {
               width = c.width();
            }
         }
      }
      return width;
   }

}
// end of Column
