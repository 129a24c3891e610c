/*
 * Turns a heap Properties object into a java.util.Properties and prints its entries as key=value
 * lines through BasicCollection's ascending display.
 */
package com.ibm.dtfj.tools.jdmpview.extensions.classspecific.helpers;

import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.tools.jdmpview.extensions.BasicCollection;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class JavaUtilProperties {

	public JavaUtilProperties() {
	}

	public static int displayProperties(JavaObjectExt1 javaObject,
			PrintStream out) {
		Properties props = getProperties(javaObject);
		BasicCollection output = new BasicCollection();
		
		int count = 0;
		// stringPropertyNames yields only keys whose key and value are both Strings, and the count
		// returned is the number of lines added.
		for (Iterator<String> iterator = props.stringPropertyNames().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			String value = props.getProperty(key);
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append("=");
			sb.append(value);
			String entry = sb.toString();

			output.add(entry);
			count++;
		}
		output.displayAscending(out);
		return count;
	}

	public static Properties getProperties(JavaObjectExt1 javaObject) {
		Properties props = new Properties();
		// The Properties object is read as a Hashtable; a null table yields an empty Properties
		// instead of null.
		Hashtable<JavaObjectExt1,JavaObjectExt1> table = JavaUtilHashtable.getHashtable(javaObject);
		if (table != null) {
			for (Iterator<Map.Entry<JavaObjectExt1,JavaObjectExt1>> iterator = table.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<JavaObjectExt1,JavaObjectExt1> entry = iterator.next();
				// Each key and value object is converted with getStringObjectData, so both are
				// expected to be String objects in the heap.
				String key = entry.getKey().getStringObjectData();
				String value = entry.getValue().getStringObjectData();
				props.put(key, value);
			}
			return props;
		} else {
			return props;
		}
	}
}
