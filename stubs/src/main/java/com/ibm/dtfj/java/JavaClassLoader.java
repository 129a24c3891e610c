/* Stand-in of the dump-reading API (see ../README.md): a class loader. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

public interface JavaClassLoader {
	Iterator getDefinedClasses();

	Iterator getCachedClasses();

	JavaObject getObject() throws CorruptDataException;

	JavaClass findClass(String name) throws CorruptDataException;
}
