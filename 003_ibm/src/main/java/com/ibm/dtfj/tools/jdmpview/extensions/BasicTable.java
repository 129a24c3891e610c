package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.java.diagnostics.utils.OutputBuilder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Class for formatting and displaying tables.
 * 
 *
 */
public class BasicTable {
	/**
	 * Constant LEFT_JUSTIFIED.
	 */
	public static final int LEFT_JUSTIFIED = 1;
	/**
	 * Constant RIGHT_JUSTIFIED.
	 */
	public static final int RIGHT_JUSTIFIED = 2;
	/**
	 * Constant HEX_ADDRESS.
	 */
	public static final int HEX_ADDRESS = 4;
	/**
	 * Constant HUMANIZE_BYTES.
	 */
	public static final int HUMANIZE_BYTES = 8;
	/**
	 * Constant TOTAL_COL.
	 */
	public static final int TOTAL_COL = 16;

	/**
	 * Rows keep the caller's raw values; they become strings only when the table is output.
	 */
	private ArrayList<Object[]> rows;
	private String[] title;
	private int[] colProperties;
	private int[] colWidths;
	private int numCols;
	/**
	 * Constant COL_SEP_BAR.
	 */
	public static final String COL_SEP_BAR = " | "; //$NON-NLS-1$
	/**
	 * Constant COL_SEP_SPACE.
	 */
	public static final String COL_SEP_SPACE = "  "; //$NON-NLS-1$

	private String colSep = COL_SEP_SPACE;
	private boolean totalizing = false;
	private long[] totals;

	/**
	 * BasicTable constructor.
	 * 
	 * @param title Titles for each column.
	 */
	@SuppressWarnings("boxing")
	public BasicTable(String... title) {
		// Every column starts left justified. Widths stay zero until getData measures them.
		this.rows = new ArrayList<Object[]>();
		this.numCols = title.length;
		this.title = title;
		this.colProperties = new int[numCols];
		this.colWidths = new int[numCols];
		for(int i = 0; i < numCols; i++){
			colProperties[i] = LEFT_JUSTIFIED;
		}
	}

	/**
	 * Method setColProperties.
	 * 
	 * @param properties Justification and formatting for each column.
	 * @throws IllegalArgumentException if properties.length does not match the number of columns defined in the constructor.
	 */
	public void setColProperties(int ... properties){
		if(properties.length != numCols){
			throw new IllegalArgumentException("Invalid number of columns setting table justifications: " + properties.length + " expected " + numCols); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The array is stored as given, so later changes to it by the caller affect this table.
		this.colProperties = properties;
		for(int i = 0; i < properties.length; i++){
			// totals is allocated as soon as any column carries TOTAL_COL. handleElement relies on
			// this, because it indexes totals only for such columns.
			if ((properties[i] & TOTAL_COL) == TOTAL_COL){
				totalizing = true;
				totals = new long[numCols];
				for(int j = 0; j < totals.length; j++){
					totals[j] = 0;
				}
				break;
			}
		}
	}

	/**
	 * Method setColSep.
	 * 
	 * @param columnSeparator String to place between columns. The default is the COL_SEP_SPACE constant.
	 */
	public void setColSep(String columnSeparator) {
		this.colSep = columnSeparator;
	}

	/**
	 * Method addRow.
	 * Add a row to the table.
	 * 
	 * @param row New row.
	 * @throws IllegalArgumentException if the length of row does not match the number of columns defined in the constructor.
	 */
	public void addRow(Object ... row){
		if(row.length != numCols){
			throw new IllegalArgumentException("Invalid number of columns adding row to table: " + row.length + " " + numCols + " expected"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Each embedded newline starts a continuation row. For ("a\nb", 5) the caller's own array
		// becomes ["a", 5] and a new row ["b", ""] is added. Other columns of continuation rows
		// are blank.
		ArrayList<Object[]> trows = new ArrayList<Object[]>();
		trows.add(row);
		for (int i = 0; i < row.length; i++) {
			if (row[i] instanceof String) {
				String[] data = ((String)row[i]).split("\n"); //$NON-NLS-1$
				if (data.length > 1) {
					while (trows.size() < data.length) {
						Object[] newRow = new Object[row.length];
						for (int k = 0; k < newRow.length; k++) {
							newRow[k] = ""; //$NON-NLS-1$
						}
						trows.add(newRow);
					}
					for (int j = 0; j < data.length; j++) {
						trows.get(j)[i] = data[j];
					}
				}
			}
		}
		rows.addAll(trows);
	}

	/**
	 * @return the processed data for the table in a List of strings.
	 */
	@SuppressWarnings("boxing")
	public List<String> getData(){
		List<String> result = new ArrayList<String>(rows.size() + 2);
		int numDataRows = rows.size();
		if (totalizing) {
			numDataRows++; //The totals row
			numDataRows++; //Separator row before totals.
		}
		List<String[]> data = new ArrayList<String[]>(numDataRows);
		if (totalizing) {
			totals = new long[numCols];
		}
		ListIterator<Object[]> iterator = rows.listIterator();
		//Convert to strings and scrape totals
		while(iterator.hasNext()) {
			Object[] row = iterator.next();
			String[] newRow = new String[row.length];
			for(int col = 0; col < row.length; col++) {
				if (row[col] == null) {
					newRow[col] = "null"; //$NON-NLS-1$
				} else if (row[col] instanceof String) {
					newRow[col] = (String)row[col];
				} else if (row[col] instanceof Character) {
					newRow[col] = ((Character)row[col]).toString();
				} else if (row[col] instanceof Long) {
					// handleElement both formats the value and adds it to the column total. Byte,
					// Short and Integer are widened to long first.
					newRow[col] = handleElement(col, (Long)row[col]);
				} else if (row[col] instanceof Integer) {
					newRow[col] = handleElement(col, ((Integer)row[col]).longValue());
				} else if (row[col] instanceof Byte) {
					newRow[col] = handleElement(col, ((Byte)row[col]).longValue());
				} else if (row[col] instanceof Short) {
					newRow[col] = handleElement(col, ((Short)row[col]).longValue());
				} else if (row[col] instanceof Boolean) {
					if((Boolean)row[col]){
						newRow[col] = "True"; //$NON-NLS-1$
					} else {
						newRow[col] = "False"; //$NON-NLS-1$
					}
				} else {
					newRow[col] = row[col].toString();
				}
			}
			data.add(newRow);
		}
		// Entries stay null unless totalizing, and they are read only when totalizing.
		String[] totalRow = new String[numCols];
		if(totalizing) {
			totalRow[0] = "Totals:"; //$NON-NLS-1$
			// Column 0 always shows the "Totals:" label, so any total kept for it is not shown.
			for(int col = 1; col < totalRow.length; col++){
				if((colProperties[col] & TOTAL_COL) == TOTAL_COL){
					if((colProperties[col] & HUMANIZE_BYTES) == HUMANIZE_BYTES){
						totalRow[col] = (com.ibm.java.diagnostics.core.NumberUtils.humanize(totals[col]));
					} else {
						totalRow[col] = (String.valueOf(totals[col]));
					}
				} else {
					totalRow[col] = ""; //$NON-NLS-1$
				}
			}
		}
		//W00t. We're done preprocessing the data.
		//populate colwidth
		for(int i = 0; i < colWidths.length; i++){
			// Width is the longest of the title, every cell and the totals cell. For title "Name"
			// with cells "abc" and "abcdef" the width is 6, so the title gets 2 padding spaces.
			int colWidth = title[i].length();
			ListIterator<String[]> dataIterator = data.listIterator();
			while (dataIterator.hasNext()) {
				String[] row = dataIterator.next();
				int cw = row[i].length();
				if (cw > colWidth) {
					colWidth = cw;
				}
			}
			if (totalizing) {
				int cw = totalRow[i].length();
				if (cw > colWidth) {
					colWidth = cw;
				}
			}
			colWidths[i] = colWidth;
		}
		//Constuct titles
		StringBuilder line = new StringBuilder();
		for(int i = 0; i < numCols; i++){
			line.append(title[i]);
			for(int j = 0; j < (colWidths[i] - title[i].length()); j++){
				line.append(" "); //$NON-NLS-1$
			}
			if(i < numCols - 1){
				line.append(colSep);
			}
		}
		result.add(line.toString());
		StringBuilder separatorLine = new StringBuilder();
		for(int i = 0; i < numCols; i++){
			for(int j = 0; j < colWidths[i]; j++){
				separatorLine.append("-"); //$NON-NLS-1$
			}
			if(i < numCols - 1){
				separatorLine.append(colSep);
			}
		}
		result.add(separatorLine.toString());
		//Process rows
		ListIterator<String[]> dataIterator = data.listIterator();
		while(dataIterator.hasNext()){
			result.add(constructOutputRow(dataIterator.next()));
		}
		// The totals row is set off by the same dashed line used under the titles.
		if (totalizing) {
			result.add(separatorLine.toString());
			result.add(constructOutputRow(totalRow));
		}
		return result;
	}
	
	private String handleElement(int col, Long input) {
		String result;
		// HUMANIZE_BYTES wins over HEX_ADDRESS when both are set. The total still adds the raw
		// number.
		if ((colProperties[col] & HUMANIZE_BYTES) == HUMANIZE_BYTES) {
			result = (com.ibm.java.diagnostics.core.NumberUtils.humanize(input));
		} else if ((colProperties[col] & HEX_ADDRESS) == HEX_ADDRESS) {
			result = (com.ibm.java.diagnostics.core.NumberUtils.toHexStringAddr(input));
		} else {
			result = (String.valueOf(input));
		}
		if ((colProperties[col] & TOTAL_COL) == TOTAL_COL) {
			totals[col] += input;
		}
		return result;
	}

	private String constructOutputRow(String[] row) {
		StringBuilder line = new StringBuilder();
		for(int i = 0; i < numCols; i++){
			// Properties are bit flags. Left-justified text comes before its padding and
			// right-justified text after it. For width 6, "42" right justified gives "    42".
			if((colProperties[i] & LEFT_JUSTIFIED) == LEFT_JUSTIFIED){
				line.append(row[i]);
			}
			for(int j = 0; j < (colWidths[i] - row[i].length()); j++){
				line.append(" "); //$NON-NLS-1$
			}
			if((colProperties[i] & RIGHT_JUSTIFIED) == RIGHT_JUSTIFIED){
				line.append(row[i]);
			}
			if(i < numCols - 1){
				line.append(colSep);
			}
		}
		return line.toString();
	}

	/**
	 * Method displayData.
	 * Print a pretty, aligned representation of the table to the given stream.
	 * 
	 * @param out stream to print the table to.
	 */
	public void displayData(PrintStream out){		
		Iterator<String> iterator = getData().iterator();
		while(iterator.hasNext()){
			String line = iterator.next();
			out.println(line);
		}
	}
	
	/** Convenience method to format into a table, have an optional footer, and display
	 * to the out print stream. This method is here to save every command implementing
	 * the same null check for a footer.
	 * 
	 * @param out
	 * @param footer
	 */
	public void displayData(PrintStream out, String footer){
		displayData(out);
		if (footer != null) {
			out.println(footer);
		}
	}
	
	public void displayData(final OutputBuilder out) {
		
		// This path computes no column widths; layout is left to the table section. Cells are
		// converted as in getData.
		final String[][] data = new String[rows.size()][];
		if (totalizing) {
			totals = new long[numCols];
		}
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = rows.get(i);
			String[] newRow = new String[row.length];
			for(int col = 0; col < row.length; col++) {
				if (row[col] == null) {
					newRow[col] = "null"; //$NON-NLS-1$
				} else if (row[col] instanceof String) {
					newRow[col] = (String)row[col];
				} else if (row[col] instanceof Character) {
					newRow[col] = ((Character)row[col]).toString();
				} else if (row[col] instanceof Long) {
					newRow[col] = handleElement(col, (Long)row[col]);
				} else if (row[col] instanceof Integer) {
					newRow[col] = handleElement(col, ((Integer)row[col]).longValue());
				} else if (row[col] instanceof Byte) {
					newRow[col] = handleElement(col, ((Byte)row[col]).longValue());
				} else if (row[col] instanceof Short) {
					newRow[col] = handleElement(col, ((Short)row[col]).longValue());
				} else if (row[col] instanceof Boolean) {
					if((Boolean)row[col]){
						newRow[col] = "True"; //$NON-NLS-1$
					} else {
						newRow[col] = "False"; //$NON-NLS-1$
					}
				} else {
					newRow[col] = row[col].toString();
				}
			}
			data[i] = newRow;
		}

		final String[] totalRow = new String[numCols];
		if(totalizing) {
			totalRow[0] = "Totals:"; //$NON-NLS-1$
			for(int col = 1; col < totalRow.length; col++){
				if((colProperties[col] & TOTAL_COL) == TOTAL_COL){
					if((colProperties[col] & HUMANIZE_BYTES) == HUMANIZE_BYTES){
						totalRow[col] = (com.ibm.java.diagnostics.core.NumberUtils.humanize(totals[col]));
					} else {
						totalRow[col] = (String.valueOf(totals[col]));
					}
				} else {
					totalRow[col] = ""; //$NON-NLS-1$
				}
			}
		}
		
		final OutputBuilder.TableSection tableSection = out.getTableSection();
		tableSection.setData(data);
		tableSection.setTitles(title);
		// Totals are passed only when some column carries TOTAL_COL.
		if (totalizing) {
			tableSection.setTotals(totalRow); 
		}		
	}

	/**
	 * Method getNumRows.
	 * 
	 * @return number of rows in the table.
	 */
	public int getNumRows(){
		return this.rows.size();
	}

	/**
	 * Method toString.
	 * Get a pretty, aligned string representation of the table.
	 * 
	 * @return a pretty, aligned string representation of the table.
	 */
	@Override
	public String toString(){
		StringBuilder table = new StringBuilder();
		Iterator<String> iterator = getData().iterator();
		while(iterator.hasNext()){
			String line = iterator.next();
			table.append(line);
			// Every line, including the last, ends with a newline.
			table.append("\n"); //$NON-NLS-1$
		}
		return table.toString();
	}

	/**
	 * Method clear.
	 * 
	 * Clears the table.
	 */
	public void clear() {
		// Only rows are removed. Titles, column properties and the separator are kept.
		this.rows.clear();
	}
}
