/*
 * Stand-in for the plug-in host's model of a Java runtime's memory (the host is not served):
 * initialise walks the heaps' objects and the class loaders once, for the counts, sizes and class
 * histogram that javameminfo prints. The model is serialisable so that it can be cached.
 */
package com.ibm.dtfj.data.model;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.plugins.IDTFJContext;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

public class J9DataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient IDTFJContext ctx;
	private long usedHeap;
	private int numberOfObjects;
	private int numberOfClasses;
	private int numberOfClassLoaders;
	/** Per class address: object count, bytes used, class name. */
	private final TreeMap<Long, Integer> counts = new TreeMap<Long, Integer>();
	private final TreeMap<Long, Long> sizes = new TreeMap<Long, Long>();
	private final TreeMap<Long, String> names = new TreeMap<Long, String>();
	private ClassTree classTree = new ClassTree(new long[0]);

	public J9DataModel(IDTFJContext ctx) {
		this.ctx = ctx;
	}

	/** The key the model of this dump is cached under: its process ID and creation time; null when either is unknown. */
	public static String getCacheID(IDTFJContext ctx) {
		try {
			return "j9model-" + ctx.getProcess().getID() + "-" + ctx.getImage().getCreationTime();
		} catch (Exception e) {
			return null;
		}
	}

	/** The version of this model's form; a cached model of another version is not used. */
	public static String getETag() {
		return J9DataModel.class.getName() + "-" + serialVersionUID;
	}

	public void initialise() {
		for (Iterator<?> heaps = ctx.getRuntime().getHeaps(); heaps.hasNext();) {
			Object heap = heaps.next();
			if (!(heap instanceof JavaHeap)) {
				continue;
			}
			for (Iterator<?> objects = ((JavaHeap) heap).getObjects(); objects.hasNext();) {
				Object object = objects.next();
				if (object instanceof JavaObject) {
					addObject((JavaObject) object);
				}
			}
		}
		for (Iterator<?> loaders = ctx.getRuntime().getJavaClassLoaders(); loaders.hasNext();) {
			Object loader = loaders.next();
			if (!(loader instanceof JavaClassLoader)) {
				continue;
			}
			numberOfClassLoaders++;
			for (Iterator<?> classes = ((JavaClassLoader) loader).getDefinedClasses(); classes.hasNext();) {
				if (classes.next() instanceof JavaClass) {
					numberOfClasses++;
				}
			}
		}
		// the count covers all the model holds: heap objects, classes and class loaders
		numberOfObjects += numberOfClasses + numberOfClassLoaders;
		long[] addresses = new long[counts.size()];
		int i = 0;
		for (Long address : counts.keySet()) {
			addresses[i++] = address;
		}
		classTree = new ClassTree(addresses);
	}

	private void addObject(JavaObject object) {
		numberOfObjects++;
		try {
			long size = object.getSize();
			usedHeap += size;
			JavaClass javaClass = object.getJavaClass();
			Long address = javaClass.getID().getAddress();
			counts.merge(address, 1, Integer::sum);
			sizes.merge(address, size, Long::sum);
			if (!names.containsKey(address)) {
				names.put(address, javaClass.getName());
			}
		} catch (CorruptDataException e) {
			// counted, but with no size or class
		}
	}

	public long getUsedHeap() {
		return usedHeap;
	}

	public long getUsedHeap(long classAddress) {
		Long size = sizes.get(classAddress);
		return size == null ? 0 : size;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}

	public int getNumberOfClasses() {
		return numberOfClasses;
	}

	public int getNumberOfClassLoaders() {
		return numberOfClassLoaders;
	}

	public boolean isClassHistogramAvailable() {
		return !counts.isEmpty();
	}

	public ClassTree getClassTree() {
		return classTree;
	}

	public int getObjectCount(long classAddress) {
		Integer count = counts.get(classAddress);
		return count == null ? 0 : count;
	}

	public String getClassName(long classAddress) {
		return names.get(classAddress);
	}

	/** The addresses of the classes that have objects on the heaps, in ascending order. */
	public static class ClassTree implements Serializable {
		private static final long serialVersionUID = 1L;
		private final long[] values;

		ClassTree(long[] values) {
			this.values = values;
		}

		public int getItemCount() {
			return values.length;
		}

		public long getValue(int index) {
			return values[index];
		}
	}
}
