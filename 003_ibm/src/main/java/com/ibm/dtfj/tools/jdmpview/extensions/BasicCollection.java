package com.ibm.dtfj.tools.jdmpview.extensions;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Helper class.  Collects data of the same type and displays it with an optional filter.
 * Data items must be supplied with the add method, once all the data items have been added they can be sent to
 * a PrintStream using one of the display methods or retrieved as an ArrayList.
 *
 */
public class BasicCollection {
	/**
	 * Set once an add has been dropped. getAscending then appends a notice as the last line.
	 */
	private boolean truncated = false;
	private int maxItemCount = DEFAULT_MAX_ITEMS;
	public static final int DEFAULT_MAX_ITEMS = 10000;

	/**
	 * List to store the data, the data list needs to contain Strings or object that implement the Comparable interface
	 */
	@SuppressWarnings("rawtypes")
	private LinkedList data = new LinkedList();
	
	/**
	 * Add an item to the collection
	 * @param element
	 */
	@SuppressWarnings("unchecked")
	public void add(Object element) {
		// Items past maxItemCount are dropped and not queued. Only the truncated flag records the
		// loss, so with the default of 10000 the 10001st add sets it.
		if (data.size() < maxItemCount) {
			data.add(element);
		} else {
			truncated = true;
		}
	}

	/**
	 * Returns the contents of the collection as an ArrayList
	 * @return
	 */
	public List<String> getAscending() {
		return getAscending(false);  //Safe option
	}

	/**
	 * Get maximum number of items allowed in this collection
	 * @return
	 */
	public int getMaxItemCount() {
		return maxItemCount;
	}

	/**
	 * Set maximum number of items allowed in this collection before it is trimmed
	 * @param maxItemCount
	 */
	public void setMaxItemCount(int maxItemCount) {
		// Affects later adds only. Items already held are kept even if they exceed the new limit.
		this.maxItemCount = maxItemCount;
	}

	/** 
	 * Displays the collection
	 * @param out PrintStream to send data to
	 */
	public void displayAscending(PrintStream out) {
		displayAscending(out,false);  //Safe option
	}

	/** 
	 * Displays the collection
	 * @param out PrintStream to send data to
	 */
	public void displayAscending(PrintStream out,  boolean details) {
		List<String> data = getAscending(details);	
		for (Iterator<String> iterator = data.iterator(); iterator.hasNext();) {
			out.println(iterator.next());
		}
	}
	/**
	 * Returns the contents of the collection as an ArrayList
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<String> getAscending(boolean details) {	
		ArrayList result = new ArrayList();
		// Sorts the stored list in place, so the new order persists for later calls. Elements must
		// all be Strings or all BasicCollectionContainers, since the sort compares them pairwise.
		Collections.sort(data);
		for (Iterator iterator = data.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if (element instanceof String) {
				result.add((String)element);
			} else {
				// Any element that is not a String is treated as a BasicCollectionContainer.
				result.add(((BasicCollectionContainer)element).toString(details));
			}
		}
		// Added after sorting so the truncation notice always comes last.
		if (truncated) {
			result.add("Too much data returned from command, the output has been truncated");
		}
		return result;
	}
	
	/** 
	 * Displays the collection with an optional filter.  The filter checks to see if lines are the same by looking at the first numCompareFields
	 * delimited by a space.  Only the first numDuplicates are displayed with the additional duplicates counted and a summary message is displayed..
	 * @param out
	 * @param numCompareFields
	 * @param numDuplicates
	 * @param comment
	 * @return boolean true if information has been filtered from the output
	 */
	public boolean displayAscendingFilteringSimilar(PrintStream out,  int numCompareFields, int numDuplicates, String comment) {
		return displayAscendingFilteringSimilar(out, false, numCompareFields, numDuplicates, comment);
	}
	/** 
	 * Displays the collection with an optional filter.  The filter checks to see if lines are the same by looking at the first numCompareFields
	 * delimited by a space.  Only the first numDuplicates are displayed with the additional duplicates counted and a summary message is displayed.
	 * @param out
	 * @param includeDetails
	 * @param numCompareFields
	 * @param numDuplicates
	 * @param comment
	 * @return boolean true if information has been filtered from the output
	 */
	@SuppressWarnings("unchecked")
	public boolean displayAscendingFilteringSimilar(PrintStream out,  boolean includeDetails, int numCompareFields, int numDuplicates, String comment) {
		// Sorting puts lines with the same leading fields next to each other, so comparing each
		// line with the previous group's first line finds every duplicate.
		Collections.sort(data);
		// Starts as all nulls, so the first line never matches and always starts a group. Every
		// line must have at least numCompareFields space-separated fields.
		String[] saved = new String[numCompareFields];
		int count = 1;
		int duplicateCount = 1;
		boolean commentToDisplay = false;
		boolean filtered = false;
		for (Iterator<Object> iterator = data.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			String[] tokens;
			if (element instanceof String) {
				tokens = ((String)element).split(" ");
			} else {
				tokens = ((BasicCollectionContainer)element).split(" ");
			}
			boolean duplicate = true;
			for (int i = 0; i < numCompareFields; i++) {
				if (!tokens[i].equals(saved[i])) {
					duplicate = false;
					break;
				}
			}
			// With numDuplicates 2 and three lines sharing a key, the first starts the group
			// (count 1), the second prints (count 2), and the third is suppressed (count 3),
			// leaving duplicateCount at 3.
			if (duplicate) {
				duplicateCount++;
				count++;
				if (count > numDuplicates) {
					// With a null comment, lines past the limit are suppressed silently and no
					// summary is printed.
					filtered = true;
					if (comment != null) commentToDisplay = true;
				} else {
					if (element instanceof String) {
						out.println(element);
					} else {
						out.println(((BasicCollectionContainer)element).toString(includeDetails));
					}
				}
			} else {
				// The summary for the group that just ended is printed before the first line of
				// the new group.
				if (commentToDisplay) {
					out.println(getDuplicatemessage(comment, duplicateCount, numDuplicates));
					commentToDisplay = false;
				} 
				duplicateCount = 1;
				if (element instanceof String) {
					out.println(element);
				} else {
					out.println(((BasicCollectionContainer)element).toString(includeDetails));
				}
				saved = tokens;
				count = 1;
			}
		}
		// Summary for the last group. The result reflects every group, since filtered is never
		// cleared.
		if (commentToDisplay) out.println(getDuplicatemessage(comment, duplicateCount, numDuplicates));
		return filtered;
	}
	
	/**
	 * For comment "X", duplicateCount 3 and numDuplicates 2, gives "X 3 duplicates found, only the
	 * first 2 displayed". The count includes the group's first line.
	 */
	private String getDuplicatemessage(String comment, int duplicateCount, int numDuplicates) {
		StringBuffer sb = new StringBuffer(comment);
		sb.append(" ");
		sb.append(duplicateCount);
		sb.append(" duplicates found, only the first ");
		sb.append(numDuplicates);
		sb.append(" displayed");
		return sb.toString();
	}
	
	/**
	 * Display the collection in descending order
	 * @param out PrintStream to send data to
	 */
	@SuppressWarnings("unchecked")
	public void displayDescending(PrintStream out) {
		// Elements are printed with plain toString, so containers show their name only.
		Collections.sort(data);
		ListIterator<Object> iterator = data.listIterator(data.size());
		while (iterator.hasPrevious()) {
			Object element = iterator.previous();
			out.println(element);
		} 
	}
	/**
	 * Display the collection in descending order
	 * @param out PrintStream to send data to
	 */
	@SuppressWarnings("unchecked")
	public void displayDescending(PrintStream out, boolean details) {
		Collections.sort(data);
		ListIterator<Object> iterator = data.listIterator(data.size());
		while (iterator.hasPrevious()) {
			Object element = iterator.previous();
			if (element instanceof String) {
				out.println(element);
			} else {
				out.println(((BasicCollectionContainer)element).toString(details));
			}
		} 
	}
	/**
	 * Get the size of the collection
	 * @return
	 */
	public int size() {
		return data.size();
	}

}
