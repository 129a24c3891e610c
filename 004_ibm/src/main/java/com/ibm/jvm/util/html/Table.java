package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

/** An HTML Table contains a list of Row instances, which themselves
 * have a list of Cells.
 */

public class Table extends Element
{
   // each Table contains a header Row, and any number
   // of other rows.
   protected Row headerRow;

   // arraylist of Rows
   protected ArrayList rows = new ArrayList();

   /** list of Columns */
   protected ArrayList columns = new ArrayList();

   /** number of blank spaces between columns in plain text*/
   protected int columnGap = 3;

   //Assorted variables -- mostly for HTML tables
   protected int cellspacing = -1;
   /**
    * Unlike cellspacing and width, where -1 leaves the attribute out, border and cellpadding are
    * always written.
    */
   protected int cellpadding = 4;
   protected int border = 1;
   protected int width = -1;
   protected boolean usePercent;
   protected String bgcolor;

   /** set by suppressEmptyColumns(); not consulted when rendering */
   protected boolean suppressEmptyColumns;

   //----------------------------------------------------------------------
   public Table()
   {
      // empty
   }

   //----------------------------------------------------------------------
   /** create header row and add header cells
    * @param labels labels for columns
    */
   public Table(String[] labels)
   {
      // The header row is given this table first, so each label added below also opens a Column.
      createHeaderRow();

      for (int i = 0; i < labels.length; i++)
      {
         Cell c = new Cell(labels[i]);
         headerRow.addCell(c);
      }
   }

   //----------------------------------------------------------------------
   /** create header row and add header cells
    * @param label1 label for first column
    * @param label2 label for second column
    */
   public Table(String label1, String label2)
   {
      this(new String[]
      {
         label1, label2
      });
   }

   //----------------------------------------------------------------------
   /** create header row and add header cells
    */
   public Table(String label1, String label2, String label3)
   {
      this(new String[]
      {
         label1, label2, label3
      });
   }

   //----------------------------------------------------------------------
   /** create header row and add header cells
    */
   public Table(String label1, String label2, String label3, String label4)
   {
      this(new String[]
      {
         label1, label2, label3, label4
      });
   }

   //----------------------------------------------------------------------
   /** create table of given dimensions
    */
   public Table(int border, int cellspacing, int cellpadding)
   {
      this.border = border;
      this.cellspacing = cellspacing;
      this.cellpadding = cellpadding;
   }

   //----------------------------------------------------------------------
   /** create table of given dimensions
    */
   public Table(int border, int cellspacing, int cellpadding, String bgcolor)
   {
      this(border, cellspacing, cellpadding);
      this.bgcolor = bgcolor;
   }

   //---------------------------------------------------------------------

   /** create table of given dimensions; width is a percentage
    */
   public Table(int width, int border, int cellspacing, int cellpadding, String bgcolor)
   {
      this(border, cellspacing, cellpadding, bgcolor);
      this.width = width;
      // Width from this constructor is always a percentage.
      this.usePercent = true;
   }

   //----------------------------------------------------------------------
   /** sets the suppressEmptyColumns flag */
   public void suppressEmptyColumns(boolean suppressEmptyColumns)
   {
      this.suppressEmptyColumns = suppressEmptyColumns;
   }

   //----------------------------------------------------------------------
   /**
    * @param cellspacing adjust to suit
    */
   public void setCellSpacing(int cellspacing)
   {
      this.cellspacing = cellspacing;
   }

   //----------------------------------------------------------------------
   /**
    * @param cellpadding adjust to suit
    */
   public void setCellPadding(int cellpadding)
   {
      this.cellpadding = cellpadding;
   }

   //----------------------------------------------------------------------
   /**
    * @param border adjust to suit
    */
   public void setBorder(int border)
   {
      this.border = border;
   }

   //----------------------------------------------------------------------
   public void setColumnGap(int columnGap)
   {
      this.columnGap = columnGap;
   }

   //----------------------------------------------------------------------
   public int columnGap()
   {
      // Number of spaces added after every cell, the last one included, in plain text.
      return columnGap;
   }

   //----------------------------------------------------------------------
   //
   // instance functions:
   //
   //----------------------------------------------------------------------
   private void createHeaderRow()
   {
      // Marked as header, so its cells render as th and get an underline in plain text.
      headerRow = new Row(true);
      headerRow.setTable(this);
   }

   //----------------------------------------------------------------------
   public void addHeaderCell(String header)
   {
      if (headerRow == null)
      {
         // Created lazily so header cells can be added to a table built without labels; each still
         // goes into the column of its position.
         createHeaderRow();
      }

      Cell cell = new Cell(header);
      headerRow.addCell(cell);
   }

   // adds cell to (possibly empty) column, and creates the column if necessary
   public void addCellToColumn(Cell cell, int colindex)
   {
      Column col;

      // colindex may be at most columns.size(): equal appends a new Column, larger makes
      // ArrayList.get throw.
      if (colindex == columns.size())
      {
         col = new Column();
         addColumn(col);
      }
      else
      {
         col = (Column) columns.get(colindex);
      }

      col.addCell(cell);
   }

   public void addColumn(Column col)
   {
      columns.add(col);
   }

   //----------------------------------------------------------------------
   /** adds a row which has already been constructed */
   public void addRow(Row row)
   {
      rows.add(row);
      // Cells already in the row are registered in columns below; cells added later go through
      // Row.addCell, which registers them itself now that the table is set.
      row.setTable(this);

      // update the Columns
      for (int i = 0; i < row.size(); i++)
      {
         Cell cell = row.cellAt(i);

         // Cell i of every row goes to Column i, so columns line up by position, not by header
         // label.
         addCellToColumn(cell, i);
      }
   }

   //----------------------------------------------------------------------
   /** adds a Row with integer data */
   public void addRow(int[] data)
   {
      Row row = new Row(data);

      addRow(row);
   }

   //----------------------------------------------------------------------
   /** adds a Row with string data.
    * @param data string array of String to put into table
    */
   public void addRow(String[] data)
   {
      Row row = new Row(data);
      addRow(row);
   }

   //----------------------------------------------------------------------
   public void addRow(String one, String two)
   {
      this.addRow(new String[]
              {
                 one, two
              });
   }

   //----------------------------------------------------------------------
   public void addRow(String one, String two, String three)
   {
      this.addRow(new String[]
              {
                 one, two, three
              });
   }

   //----------------------------------------------------------------------
   protected String toHtmlString()
   {
      String rep;

      // this is the text to beautify
      rep = "<table border=\"" + border + "\" cellpadding=\"" + cellpadding + "\"";

      if (cellspacing != -1)
      {
         rep += " cellspacing=\"" + cellspacing + "\"";
      }
      if (bgcolor != null)
      {
         rep += " bgcolor=\"" + bgcolor + "\"";
      }
      if (width != -1)
      {
         rep += " width=\"" + width;
         if (usePercent)
         {
            rep += "%";
         }
         rep += "\"";
      }

      rep += ">";
      // The opening tag ends its own line; the closing tag is beautified with the whole table, so
      // a set comment appears twice.
      rep = beautify(rep);

      // put in the header row first (if it exists)
      if (headerRow != null)
      {
         // The header row precedes the data rows regardless of the order rows were added.
         rep += headerRow.toHtmlString();
      }

      // loop through the rows, add them one at a time
      Iterator it = rows.iterator();

      while (it.hasNext())
      {
         Row row = (Row) it.next();
         rep += row.toHtmlString();
      }

      rep += "</table>";
      return beautify(rep);
   }

   //----------------------------------------------------------------------

   protected String toTextString()
   {
      StringBuffer rep = new StringBuffer();

      // put in the header row first (if it exists)
      if (headerRow != null)
      {
         // Plain text has no borders; columns are aligned by padding to Column widths, so every
         // cell must already sit in a Column.
         rep.append(headerRow.toTextString());
      }

      // loop through the rows, add them one at a time
      Iterator it = rows.iterator();

      while (it.hasNext())
      {
         Row row = (Row) it.next();
         rep.append(row.toTextString());
      }

      return rep.toString();
   }

}

//end of class Table
