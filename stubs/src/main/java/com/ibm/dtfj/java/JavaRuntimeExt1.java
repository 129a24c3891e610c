/*
 * Stand-in for an extension of the dump-reading API (not served; see ../README.md): a runtime that
 * finds classes and objects by name pattern or address, and the monitor of an object. Works over
 * the plain JavaRuntime it wraps, by walking its class loaders, heaps and monitors.
 *
 * A name pattern is a class name in slash form that may start or end (or both) with '*': "*"
 * matches every name, "java/lang/*" a prefix, "*String" a suffix, "*util*" a part.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.NumberUtilsException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JavaRuntimeExt1 implements JavaRuntime {
	private final JavaRuntime runtime;

	public JavaRuntimeExt1(JavaRuntime runtime) {
		this.runtime = runtime instanceof JavaRuntimeExt1 ? ((JavaRuntimeExt1) runtime).runtime : runtime;
	}

	static boolean matches(String pattern, String name) {
		boolean any = pattern.startsWith("*");
		String text = any ? pattern.substring(1) : pattern;
		if (text.endsWith("*")) {
			text = text.substring(0, text.length() - 1);
			return any ? name.contains(text) : name.startsWith(text);
		}
		return any ? name.endsWith(text) : name.equals(text);
	}

	/** Whether the class's name, or with superclassCheck the name of any class it extends, matches the pattern. */
	static boolean matches(String pattern, JavaClass javaClass, boolean superclassCheck) throws CorruptDataException {
		for (JavaClass c = javaClass; c != null; c = superclassCheck ? c.getSuperclass() : null) {
			if (matches(pattern, c.getName())) {
				return true;
			}
		}
		return false;
	}

	/** The classes defined by the class loaders that match the pattern; see matches. */
	public Set<JavaClassExt1> getJavaClasses(String pattern, boolean superclassCheck) {
		Set<JavaClassExt1> result = new LinkedHashSet<JavaClassExt1>();
		for (Iterator<?> loaders = runtime.getJavaClassLoaders(); loaders.hasNext();) {
			Object loader = loaders.next();
			if (!(loader instanceof JavaClassLoader)) {
				continue;
			}
			for (Iterator<?> classes = ((JavaClassLoader) loader).getDefinedClasses(); classes.hasNext();) {
				Object javaClass = classes.next();
				try {
					if (javaClass instanceof JavaClass && matches(pattern, (JavaClass) javaClass, superclassCheck)) {
						result.add(new JavaClassExt1((JavaClass) javaClass));
					}
				} catch (CorruptDataException e) {
					// a class whose name cannot be read matches no pattern
				}
			}
		}
		return result;
	}

	/** The class whose ID is at address, or null. */
	public JavaClass getJavaClassAtAddress(ImagePointer address) {
		for (JavaClassExt1 javaClass : getJavaClasses("*", false)) {
			if (javaClass.getID().getAddress() == address.getAddress()) {
				return javaClass;
			}
		}
		return null;
	}

	/** The objects on the heaps whose class matches the pattern (see matches); "*" alone takes every object, its class read or not. */
	public Iterator<JavaObjectExt1> getObjects(String pattern, boolean superclassCheck) {
		List<JavaObjectExt1> result = new ArrayList<JavaObjectExt1>();
		for (Iterator<?> heaps = runtime.getHeaps(); heaps.hasNext();) {
			Object heap = heaps.next();
			if (!(heap instanceof JavaHeap)) {
				continue;
			}
			for (Iterator<?> objects = ((JavaHeap) heap).getObjects(); objects.hasNext();) {
				Object object = objects.next();
				try {
					if (object instanceof JavaObject && (pattern.equals("*") && !superclassCheck
							|| matches(pattern, ((JavaObject) object).getJavaClass(), superclassCheck))) {
						result.add(new JavaObjectExt1((JavaObject) object));
					}
				} catch (CorruptDataException e) {
					// an object whose class cannot be read matches no pattern
				}
			}
		}
		return result.iterator();
	}

	/**
	 * The heap object at the address given as text (as NumberUtils.toLong reads it): the object
	 * whose ID, or whose first section, starts there. Null when the text is no address or no
	 * object starts there.
	 */
	public JavaObjectExt1 createJavaObject(String address) {
		long wanted;
		try {
			wanted = NumberUtils.toLong(address);
		} catch (NumberUtilsException e) {
			return null;
		}
		for (Iterator<JavaObjectExt1> objects = getObjects("*", false); objects.hasNext();) {
			JavaObjectExt1 object = objects.next();
			Iterator<?> sections = object.getSections();
			Object section = sections.hasNext() ? sections.next() : null;
			if (object.getID().getAddress() == wanted
					|| (section instanceof ImageSection && ((ImageSection) section).getBaseAddress().getAddress() == wanted)) {
				return object;
			}
		}
		return null;
	}

	/** The monitor of the object, or null when it has none. */
	public JavaMonitor getJavaMonitorForObject(JavaObjectExt1 object) {
		for (Iterator<?> monitors = runtime.getMonitors(); monitors.hasNext();) {
			Object monitor = monitors.next();
			if (monitor instanceof JavaMonitor && ((JavaMonitor) monitor).getObject() != null
					&& ((JavaMonitor) monitor).getObject().getID().getAddress() == object.getID().getAddress()) {
				return (JavaMonitor) monitor;
			}
		}
		return null;
	}

	/** The system monitor (one with no object) whose ID is at address, or null. */
	public JavaMonitor getJavaMonitorForSystemMonitor(long address) {
		for (Iterator<?> monitors = runtime.getMonitors(); monitors.hasNext();) {
			Object monitor = monitors.next();
			if (monitor instanceof JavaMonitor && ((JavaMonitor) monitor).getObject() == null
					&& ((JavaMonitor) monitor).getID().getAddress() == address) {
				return (JavaMonitor) monitor;
			}
		}
		return null;
	}

	public Iterator getThreads() {
		return runtime.getThreads();
	}

	public Iterator getHeaps() {
		return runtime.getHeaps();
	}

	public Iterator getHeapRoots() {
		return runtime.getHeapRoots();
	}

	public Iterator getJavaClassLoaders() {
		return runtime.getJavaClassLoaders();
	}

	public Iterator getMonitors() {
		return runtime.getMonitors();
	}

	public Iterator getCompiledMethods() {
		return runtime.getCompiledMethods();
	}

	public JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable, CorruptDataException {
		return runtime.getJavaVMInitArgs();
	}

	public JavaObject getObjectAtAddress(ImagePointer address) throws CorruptDataException, MemoryAccessException {
		return runtime.getObjectAtAddress(address);
	}

	public String getVersion() throws CorruptDataException {
		return runtime.getVersion();
	}

	public ImagePointer getJavaVM() throws CorruptDataException {
		return runtime.getJavaVM();
	}

	public boolean equals(Object other) {
		return runtime.equals(other instanceof JavaRuntimeExt1 ? ((JavaRuntimeExt1) other).runtime : other);
	}

	public int hashCode() {
		return runtime.hashCode();
	}

	public String toString() {
		return runtime.toString();
	}
}
