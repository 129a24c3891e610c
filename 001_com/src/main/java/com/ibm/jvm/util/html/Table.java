/*
 * Builds a table from an optional header row and body rows, and keeps a parallel list of columns
 * so cells can be reached by column index. Rows hand each cell to addCellToColumn with its
 * position, which adds a column when the index equals the current column count. HTML rendering
 * writes the table attributes, then the header row, then the body rows. Text rendering joins the
 * rows' text output, and its padding depends on the columns gathered here.
 */
package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

public class Table extends Element {

	protected Row headerRow;
	protected ArrayList rows = new ArrayList();
	protected ArrayList columns = new ArrayList(); // arrayList of Column's
	/**
	 * Number of spaces written after each cell in plain-text output.
	 */
	protected int columnGap = 3;
	
	// -1 means no cellspacing was set, so the attribute is left out.
	protected int cellspacing = -1;
	
	/**
	 * Cellpadding and border are always written, so these defaults appear in the HTML unless they
	 * are changed.
	 */
	protected int cellpadding = 4;
	
	protected int border = 1;
	
	// The width may be set to -1 if it isn't set by us. Otherwise, it will
	// be set to some value using a percent or absolute (specified by 
	// usePercent. 
	protected int width = -1;
	protected boolean usePercent;
	
	protected String bgcolor;
	
	protected boolean suppressEmptyColumns;
	
	public Table() {
		
	}
	
	/**
	 * The header row is linked to this table before any cells are added, so header cells fill
	 * columns 0 to n-1.
	 */
	public Table(String [] s) {
		createHeaderRow();
		for (int i=0 ; i<s.length ; i++) {
			Cell cell = new Cell(s[i]);
			headerRow.addCell(cell);
		}
	}
	
	public Table(String a, String b) {
		this(new String[] {a,b});
	}

	public Table(String a, String b, String c) {
		this(new String [] {a,b,c});
	}
	
	public Table(int border, int cellspacing, int cellpadding) {
		this.border      = border;
		this.cellspacing = cellspacing;
		this.cellpadding = cellpadding;
	}
	public Table(int border, int cellspacing, int cellpadding, String bgcolor) {
		this(border, cellspacing, cellpadding);
		this.bgcolor = bgcolor;
	}
	/**
	 * This width is always read as a percentage, so width 80 renders as width="80%".
	 */
	public Table(int width, int border, int cellspacing, int cellpadding, String bgcolor) {
		this(border, cellspacing, cellpadding, bgcolor);
		this.width = width;
		usePercent = true;
	}
	public void suppressEmptyColumns(boolean b) {
		suppressEmptyColumns = b;
	}
	public void setCellSpacing(int n) {
		cellspacing = n;
	}
	public void setCellPadding(int n) {
		cellpadding = n;
	}
	public void setBorder(int n) {
		border = n;
	}
	public void setColumnGap(int n) {
		columnGap = n;
	}
	public int columnGap() {
		return columnGap;
	}
	private void createHeaderRow() {
		headerRow = new Row(true);
		headerRow.setTable(this);
	}
	public void addHeaderCell(String s) {
		if (headerRow == null) {
			createHeaderRow();
		}
		Cell cell = new Cell(s);
		headerRow.addCell(cell);
	}
	/**
	 * Indexes must arrive in order. When n equals the column count, a new column is appended. A
	 * smaller n reuses an existing column, and a larger n makes columns.get throw.
	 */
	public void addCellToColumn(Cell cell, int n) {
		Column column;
		if (n == columns.size()) {
			column = new Column();
			addColumn(column);
		} else {
			column = (Column) columns.get(n);
		}
		column.addCell(cell);
	}
	public void addColumn(Column column) {
		columns.add(column);
	}
	/**
	 * Setting the table first means cells added to this row later also reach their columns. Header
	 * and body cells at the same index share one column.
	 */
	public void addRow(Row row) {
		rows.add(row);
		row.setTable(this);
		for (int i=0; i < row.size(); i++) {
			addCellToColumn(row.cellAt(i), i);
		}
	}
	public void addRow(String [] s) {
		Row row = new Row(s);
		addRow(row);
	}
	public void addRow(String a, String b) {
		String [] s = new String [] {a, b};
		addRow(s);
	}
	public void addRow(String a, String b, String c) {
		String [] s = new String [] {a, b, c};
		addRow(s);
	}
	protected String toHtmlString() {
		
		String s = "<table border=\""+border+"\" cellpadding=\""+cellpadding+"\"";
		
		if ( cellspacing != -1 ) {
			s += " cellspacing=\""+cellspacing+"\"";
		}
		
		if ( bgcolor != null ) {
			s += " bgcolor=\"" + bgcolor + "\"";
		}
		
		// The % sign is added only when usePercent is set; otherwise width 80 renders as
		// width="80".
		if ( width != -1 ) {
			s += " width=\"" + width;			
			if ( usePercent ) s += "%";
			s +="\"";			
		}
		
		s += ">";
		s = beautify(s);
		if ( headerRow != null ) {
			s += headerRow.toHtmlString();
		}
		Iterator iter = rows.iterator();
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			s += row.toHtmlString();
		}
		s += "</table>";
		s = beautify(s);
		
		return s;	
	}
	/**
	 * Adds no gap lines or borders; each row ends its own output with a line separator.
	 */
	protected String toTextString() {
		String s = "";
		if (headerRow != null) {
			s += headerRow.toTextString();
		}
		Iterator iter = rows.iterator();
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			s += row.toTextString();
		}
		return s;
	}
}
