/* Stand-in for an extension of the dump-reading API (not served; see ../../README.md): gives the extended view (JavaObjectExt1 and the like) of a plain API object. */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaRuntimeExt1;

public class DTFJExt1Adapter {
	/** The object as type: itself when it already is one, null for null. */
	public static <T> T adapt(Object object, Class<T> type) {
		if (object == null || type.isInstance(object)) {
			return type.cast(object);
		}
		if (type == JavaObjectExt1.class) {
			return type.cast(new JavaObjectExt1((JavaObject) object));
		}
		if (type == JavaClassExt1.class) {
			return type.cast(new JavaClassExt1((JavaClass) object));
		}
		if (type == JavaFieldExt1.class) {
			return type.cast(new JavaFieldExt1((JavaField) object));
		}
		if (type == JavaRuntimeExt1.class) {
			return type.cast(new JavaRuntimeExt1((JavaRuntime) object));
		}
		throw new IllegalArgumentException("No " + type.getName() + " view of " + object.getClass().getName());
	}
}
