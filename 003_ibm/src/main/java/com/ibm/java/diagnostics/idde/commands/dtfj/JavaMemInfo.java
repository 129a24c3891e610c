package com.ibm.java.diagnostics.idde.commands.dtfj;

import com.ibm.dtfj.data.model.J9DataModel;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.dtfj.tools.jdmpview.extensions.BaseIDDECommand;
import com.ibm.dtfj.tools.jdmpview.extensions.BasicTable;
import com.ibm.java.diagnostics.core.cache.CacheManager;
import com.ibm.java.diagnostics.core.cache.ICacheInstance;
import com.ibm.java.diagnostics.core.cache.entry.SerialisedObjectCacheEntry;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Iterator;

@DTFJPlugin(version="1.*",runtime=true)
@SuppressWarnings("restriction")
public class JavaMemInfo extends BaseIDDECommand {

	private static final String COMMAND = "javameminfo";
	private static final int MB = 1024*1024;
	
	public JavaMemInfo(){
		super();
		
		/* set up command properties */
		addCommand(COMMAND, "", "Display information about Java memory usage");
	}

	private J9DataModel model = null;
	/**
	 * Keeps at most two fraction digits and no trailing zeros, so 1.5 prints as "1.5" and 0.126 as
	 * "0.13".
	 */
	private DecimalFormat twoDecimalPlaces = new DecimalFormat("##0.##");
	

	
	/**
	 * Loads the Java model from the context properties, the cache, or builds it
	 */
	private void loadJ9Model(){
		// The model is kept in the context properties, so later runs in the same context reuse it
		// instead of rebuilding.
		if (ctx.getProperties().containsKey("com.ibm.dtfj.j9.plugin.j9model")) {
			model = (J9DataModel) ctx.getProperties().get("com.ibm.dtfj.j9.plugin.j9model");
		} else {
			/* Not in memory */
			if (!loadedFromCache()) {
				/* really build it from scratch */
				model = new J9DataModel(ctx);
				model.initialise();
			}
			/* We have it again now either way, so cache the model in memory */
			ctx.getProperties().put("com.ibm.dtfj.j9.plugin.j9model", model);
		}
	}

	/**
	 * Attempts to load the model from the cache
	 * @return true if the model is loaded from the cache, false otherwise
	 */
	@SuppressWarnings("deprecation")
	private boolean loadedFromCache() {
		if (CacheManager.isCacheEnabled("com.ibm.java.diagnostics.idde.core.cache.rest.call")) {
			String cacheBase = J9DataModel.getCacheID(ctx);
			// Without a cache ID there is no key to look the model up under, so it gets built
			// instead.
			if (cacheBase == null) return false;
			ICacheInstance cache = CacheManager.getCache("com.ibm.java.diagnostics.idde.core.cache.rest.call");
			// Load object from cache
			SerialisedObjectCacheEntry entry = new SerialisedObjectCacheEntry(J9DataModel.getETag(), getClass().getClassLoader());
			cache.load(cacheBase, entry);
			Object[] objs = entry.getObjects();
			// Only an entry that holds exactly one J9DataModel is accepted; anything else falls
			// back to building the model.
			if (objs != null && objs.length == 1 && objs[0] instanceof J9DataModel) {
				model = (J9DataModel) objs[0];
				return true;
			}
		}
		return false;
	}	
	
	public void run(String command, String[] args, IContext context, PrintStream out) throws CommandException {
		
		// A true result from initCommand ends the command before any output.
		if (initCommand(command, args, context, out)) {
			return;
		}		
		
		loadJ9Model();		
		
		/* Output the memory information */
		out.println("\nJava memory information :-\n");
		
		/* Get summary of Java memory usage */
		/* if there are multiple heaps then we just take a sum */
		long totalSize = 0;
		BasicTable table = new BasicTable("Heap", "Size");
		table.setColProperties(1, 25);
		int numHeaps = 0;
		Iterator<?> heaps = ctx.getRuntime().getHeaps();
		while (heaps.hasNext()) {
			Object obj = heaps.next();
			// Entries that are not JavaHeap are skipped and do not count towards numHeaps.
			if (obj instanceof JavaHeap) {
				numHeaps++;
				JavaHeap heap = (JavaHeap) obj;
				long size = 0;
				Iterator<?> sections = heap.getSections();
				while (sections.hasNext()) {
					obj = sections.next();
					if (obj instanceof ImageSection) {
						ImageSection section = (ImageSection) obj;
						size += section.getSize();
					}
				}
				
				// Heaps of zero bytes are added with an int 0
				if (size == 0)
				    table.addRow(heap.getName(), 0);
				else
				    table.addRow(heap.getName(), size);
				
				totalSize += size;
			}
		}
		// Resetting numHeaps here stops the Occupancy row from being added below.
		if((numHeaps != 0) && (table.getNumRows() != 0)){
			table.displayData(out, "\n");
		} else {
			out.println("\nHeap information is not available\n");
			numHeaps = 0;
		}
		
		// This is a fraction of the summed section sizes, scaled by 100 only when printed. For
		// example, 64 MB used of 256 MB gives 0.25, shown as "25%".
		float percent = (totalSize > 0) ? (float) model.getUsedHeap() / (float) totalSize : 0f;
		double occupancy = model.getUsedHeap() / (double) MB;
		table = new BasicTable("Heap Totals", "Size");
		table.setColProperties(1, 1);
		if (numHeaps > 0)
		    table.addRow("Occupancy", twoDecimalPlaces.format(occupancy) + " MB (" + twoDecimalPlaces.format(percent * 100) + "%)");
		// Classes and class loaders are subtracted from the model's object count. If the result is
		// zero or less, the row is left out.
		int numObjects = model.getNumberOfObjects() - model.getNumberOfClassLoaders() - model.getNumberOfClasses();
		if (numObjects > 0)
		    table.addRow("Number of objects", numObjects);
		table.addRow("Number of classes", model.getNumberOfClasses());
		table.addRow("Number of classloaders", model.getNumberOfClassLoaders());
		table.displayData(out, "\n");
		
		if (model.isClassHistogramAvailable()) {
			/* Get top frequency and size classes (by name) */		
			int TOP_SIZE = 10;
			int[] counts = new int[TOP_SIZE];
			long[] addresses = new long[TOP_SIZE];
			long[] addressesSize = new long[TOP_SIZE];
			long[] sizes = new long[TOP_SIZE];
			for (int i=0;i<model.getClassTree().getItemCount();i++) {
				long address = model.getClassTree().getValue(i);
				int count = model.getObjectCount(address);
				
				long usedHeap = model.getUsedHeap(address);
				
				/* find minimum slot in counts for frequency */
				long min = Integer.MAX_VALUE;
				int index = -1;
				for (int j=0;j<counts.length;j++) {
					if (counts[j] <= min) {
						min = counts[j];
						index = j;
					}
				}		
				
				/* check against existing minimum and add if necessary */
				if (counts[index] < count) {
					counts[index] = count;
					addresses[index] = address;
				}
				
				/* find minimum slot in sizes for size */
				min = Long.MAX_VALUE;
				index = -1;
				for (int j=0;j<sizes.length;j++) {
					if (sizes[j] <= min) {
						min = sizes[j];
						index = j;
					}
				}				
				
				/* add into sizes too if applicable */
				if (sizes[index] < usedHeap) {
					sizes[index] = usedHeap;
					addressesSize[index] = address;
				}
			}
		
			table = new BasicTable("Top "+TOP_SIZE+" classes by frequency", "Frequency");
			table.setColProperties(1, 1);
			for (int i=0;i<counts.length;i++) {
				/* Find the top remaining slot and use it */
				int largestIndex = 0;
				for (int j=0;j<counts.length;j++) {
					if (counts[j] > counts[largestIndex]) {
						largestIndex = j;
					}
				}
				
				String className = model.getClassName(addresses[largestIndex]);
                if (counts[largestIndex] > 0 && className != null)
                table.addRow(className, counts[largestIndex]);
				
				// Marking the slot -1 makes the next pass pick the next largest. Slots that were
				// never filled stay 0 and fail the "> 0" check.
				counts[largestIndex] = -1;				
			}			

			table.displayData(out, "\n");
			
			table = new BasicTable("Top "+TOP_SIZE+" classes by size", "Size");
			table.setColProperties(1, 10);
			for (int i=0;i<sizes.length;i++) {
				/* Find the top remaining slot and use it */
				int largestIndex = 0;
				for (int j=0;j<sizes.length;j++) {
					if (sizes[j] > sizes[largestIndex]) {
						largestIndex = j;
					}
				}
				
				String className = model.getClassName(addressesSize[largestIndex]);
                if (sizes[largestIndex] > 0 && className != null)
				table.addRow(className, sizes[largestIndex]);
				
				// As with counts, -1 retires this slot so the next pass finds the next largest
				// size.
				sizes[largestIndex] = -1;				
			}			

			table.displayData(out, "\n");
		} else {
			out.println("\nClass histogram information is not available\n");
		}
	}
	
	public void printDetailedHelp(PrintStream out) {
		out.println("Display information about Java memory usage including:\n\n" +
				"  A summary of Java heap sizes and occupany\n" +
				"  Top classes by frequency\n" +
				"  Top classes by size");
	}

}
