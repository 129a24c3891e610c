package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Iterator;

/**
 * Yields every known class first, then walks each heap segment object by object in order.
 */
public class J9ObjectIterator implements Iterator  {

	private static boolean CREATEOAFILE = false;
	
	private J9Heap[] theHeaps;
	private int currentHeap;
	private int numHeaps;
	private long currentInstance;
	private long prevInstance;
	private long currentHeapEnd;
	private Dump theDump;
	private int currentHeapCount;
	
	private long count;
	private long counted;
	private CommandPlugin callingPlugin;
	private int ptrSize;
	private Iterator classesIterator = null;
	
	protected J9ObjectIterator(){
		
	}
	private J9ObjectIterator(CommandPlugin callingPlugin){	
		
		this.callingPlugin = callingPlugin;
		if (true == CREATEOAFILE){
			

			
		}
		else {
			// get the heaps from the dump
			theDump = DumpConsole.getTheDump(); 
			// Segment 0 is read directly, so the dump must hold at least one heap.
			theHeaps = J9Heap.getTheHeaps();
			numHeaps = theHeaps.length;
			currentHeap = 0;
			currentInstance = theHeaps[0].getStart();
			currentHeapEnd = theHeaps[0].getEnd();
			currentHeapCount = theHeaps[0].getInCount();
			
	  	
			if(null != this.callingPlugin){
				this.callingPlugin.notifyObservers("\tStarting scan of heap segment " + currentHeap + "  start=0x" + Long.toHexString(currentInstance) 
					   + "   end=0x" + Long.toHexString(currentHeapEnd) + "   object count= " + currentHeapCount);
			}
		}
	}
	
	/**
	 * Create a J9ObjectIterator instance
	 */
	public static J9ObjectIterator getObjectIterator(CommandPlugin plugin){
		return new J9ObjectIterator(plugin != null ? plugin : CommandPlugin.getRunning());
	}
	
	public Object next() {
		// Pointer size is resolved on the first call, before the modulo below, which would divide
		// by zero while ptrSize is 0.
		if (0 == ptrSize){
			if (true == DumpConsole.getTheDump().is32bit()){
				ptrSize = 4;
			} 
			else{
				ptrSize = 8;
			}
		}
		
		if (null == classesIterator){
			classesIterator = J9JVMConsole.getKnownClassesByName().keySet().iterator();
		}
		Object o = null;
		J9Object object;
		
		// known classes are returned first, then the heap objects
		if (classesIterator.hasNext()){
			long classAddress = J9JVMConsole.getClass((String) classesIterator.next()).getClassAddress();
			// Class entries get heap index -1 because they do not come from a heap segment.
			object = new J9Object(classAddress,-1);
		}
		else {
			long currentInstance = this.currentInstance;
			object = new J9Object(currentInstance, currentHeap);
		
			prevInstance = this.currentInstance;
		
			// next instance is the end of the current instance + the size of the current 
			//  instance, rounded up to a pointer-size boundary.
			this.currentInstance += object.getInstanceSize();
			// Rounds up to the next multiple of ptrSize: with ptrSize 8, an address ending in 0x1C
			// has remainder 4, so 4 is added to reach 0x20.
			if (0 != (this.currentInstance % ptrSize)){
				this.currentInstance += ptrSize - (this.currentInstance % ptrSize);
			}
			// increment the number of instances returned
		
			counted++;	

			// the heap is done when its end is reached or the object count is reached
			if ((this.currentInstance >= this.currentHeapEnd) || (counted == currentHeapCount)){
				// move to the next heap
				currentHeap++;
				counted = 0;
			
				// After the last segment currentHeap equals the heap count, which makes hasNext
				// return false.
				if (currentHeap < theHeaps.length){
					// good move, update the descriptor
					this.currentInstance = theHeaps[currentHeap].getStart();
					currentHeapEnd = theHeaps[currentHeap].getEnd();
					currentHeapCount = theHeaps[currentHeap].getInCount();
				
					if (null !=  callingPlugin){
						callingPlugin.notifyObservers("\tStarting scan of heap segment " + currentHeap + "  start=0x" + Long.toHexString(this.currentInstance) 
								   + "   end=0x" + Long.toHexString(currentHeapEnd) + "   object count= " + currentHeapCount);
					}
				}
			}
		}
		return object;
	}
	
	public  void remove() {
	}

	
	public boolean hasNext() {
		if (true == CREATEOAFILE){
			if (counted >= count){
				return false;
			}
			else {
				return true;
			}
		}
		else {
			if (currentHeap < numHeaps){
				return true;
			}
			else {
				return false;
			}
		}	
	}

}
