/* Stand-in for the plug-in host's structured output type (the host is not served). */
package com.ibm.java.diagnostics.utils;

import java.io.PrintStream;

public interface OutputBuilder {
	PrintStream getTextSection();

	TableSection getTableSection();

	interface TableSection {
		void setData(String[][] data);

		void setTitles(String[] titles);

		void setTotals(String[] totals);
	}
}
