/*
 * Holds a row's cells in order and renders them as HTML tr markup or as aligned plain text. Once
 * the row is attached to a table, each added cell is also registered in the table column at the
 * same position, which lets text output pad to column widths. A header row marks its cells as
 * headers during HTML rendering, and in text it adds a dash underline.
 */
package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

public class Row extends Element {
	protected ArrayList cells = new ArrayList();
	protected Table table;
	protected boolean isHeader;
	public Row() {
	}
	public Row(String [] s) {
		for (int i=0; i<s.length; i++) {
			addCell(s[i]);
		}
	}
	public Row(boolean header) {
		this.isHeader = header;
	}
	public void setHeader(boolean b) {
		isHeader = b;
	}
	public void setTable(Table table) {
		this.table = table;
	}
	/**
	 * The column is chosen by cells.size(), which is this cell's index. Cells added before
	 * setTable are registered later by Table.addRow.
	 */
	public void addCell(Cell cell) {
		if (table != null) {
			table.addCellToColumn(cell, cells.size());
		}
		cells.add(cell);
	}
	public void addCell(String s) {
		assert_(s != null);
		addCell(new Cell(s));
	}
	public void addCell(Element e) {
		addCell(new Cell(e));
	}
	public int size() {
		return cells.size();
	}
	public Cell cellAt(int n) {
		return (Cell) cells.get(n);
	}
	protected String toHtmlString() {
		String s = beautify("<tr>");
		
		Iterator iter = cells.iterator();
		while (iter.hasNext()) {
			Cell cell = (Cell) iter.next();

			if ( isHeader ) {
				cell.setHeader(true);
			}	
			
			s += cell.toHtmlString();
		}
		
		s += "</tr>";
		
		s = beautify(s);
		
		return s;
	}
	protected String toTextString() {
		String s = "";
		Iterator iter = cells.iterator();
		while (iter.hasNext()) {
			Cell cell = (Cell) iter.next();
			s += cell.toTextString();
			// Pads each cell to its column's width plus the table gap. For example, column width
			// 8, cell width 5 and gap 3 give 6 spaces. This needs the table to be set.
			s += Document.pad(cell.column().width() - cell.width(), ' ');
			s += Document.pad(table.columnGap(), ' ');
		}
		s += Document.lineSeparator;
		
		if ( isHeader ) {
			iter = cells.iterator();
			while (iter.hasNext()) {
				Cell cell = (Cell) iter.next();
				// The underline matches the cell text width, and the cell is then padded the same
				// way as the line above.
				s += Document.pad(cell.width(), '-');
				s += Document.pad(cell.column().width() - cell.width(), ' ');
				s += Document.pad(table.columnGap(), ' ');
			}
			s += Document.lineSeparator;
		}
		
		return s;
	}
}
