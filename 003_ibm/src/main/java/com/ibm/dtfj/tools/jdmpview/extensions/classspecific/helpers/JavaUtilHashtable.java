/*
 * Reads a heap Hashtable's bucket array and rebuilds its key/value pairs as a java.util.Hashtable
 * of heap objects. getHashtable copies the elementData array, then passes each non-null bucket to
 * handleHashtableEntry, which follows the entry chain through next fields.
 */
package com.ibm.dtfj.tools.jdmpview.extensions.classspecific.helpers;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;

import java.util.Hashtable;

public class JavaUtilHashtable {
	
// This method finds all entries in a Hashtable, and returns them as a native Hashtable
	public static Hashtable<JavaObjectExt1, JavaObjectExt1> getHashtable(
			JavaObjectExt1 hashtableJavaObject) {
		Hashtable<JavaObjectExt1, JavaObjectExt1> result = new Hashtable<JavaObjectExt1, JavaObjectExt1>();
		JavaObjectExt1 hashtableElements = (JavaObjectExt1) hashtableJavaObject.getFieldValue("elementData");
		try {
			if ((hashtableElements != null) && hashtableElements.isArray()) {
				JavaObject[] element = getArrayElements(hashtableElements);
				// A null from the copy means the array could not be read, so null is returned
				// rather than a partial table.
				if (element == null) {
					return null;
				}
				for ( int i=0; i < element.length; i++) {
					if (element[i] != null) {
						handleHashtableEntry(result, element[i]);
					}
				}
				return result; // Hashtable detected and recursively scanned.
			}
		} catch (CorruptDataException e) {
			return null;
		}
		
		// Reached when elementData is missing or is not an array.
		return null;
	}

	private static void handleHashtableEntry(Hashtable<JavaObjectExt1, JavaObjectExt1> result,
			JavaObject hashtableEntryJavaObject) {
		JavaObjectExt1 jo;
		if (hashtableEntryJavaObject instanceof JavaObjectExt1) {
			jo = (JavaObjectExt1)hashtableEntryJavaObject;
		} else {
			// Array elements may be plain JavaObject instances, so they are adapted to the
			// extended interface before their fields are read.
			jo = (JavaObjectExt1)DTFJExt1Adapter.adapt(hashtableEntryJavaObject, JavaObjectExt1.class);
		}
		
		try {
			JavaClass jc = jo.getJavaClass();
			JavaObjectExt1 next = (JavaObjectExt1) jo.getFieldValue(jc, "next");
			// Recursion handles the rest of the chain before this entry, so a chain of n entries
			// nests n calls deep.
			if (next != null) {
				handleHashtableEntry(result, next);
			}
			JavaObjectExt1 key = (JavaObjectExt1) jo.getFieldValue(jc, "key");
			JavaObjectExt1 value = (JavaObjectExt1) jo.getFieldValue(jc, "value");
			result.put(key, value);
			return;
		} catch (CorruptDataException e) {
			// A corrupt entry is skipped; if the failure came before next was read, the rest of
			// its chain is skipped too, while entries already put stay in the result.
			return;
		}
		
	}

	private static JavaObject[] getArrayElements(JavaObject javaObject) {
		try {
			int numArrayElements = javaObject.getArraySize();
			JavaObject[] myArray = new JavaObject[numArrayElements];
			javaObject.arraycopy(0, myArray, 0, numArrayElements);
			return myArray;
		} catch (CorruptDataException e) {
			e.printStackTrace();
		} catch (MemoryAccessException e) {
			e.printStackTrace();
		}
		return null;
		
	}
}
