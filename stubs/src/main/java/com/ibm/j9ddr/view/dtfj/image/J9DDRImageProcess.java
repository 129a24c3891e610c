/*
 * Stand-in for the native-memory command layer's view of a process (not served): wraps a process of
 * the dump-reading API, and getIProcess searches the memory sections of its address space.
 */
package com.ibm.j9ddr.view.dtfj.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.j9ddr.corereaders.memory.IProcess;

import java.util.Iterator;
import java.util.Properties;

public class J9DDRImageProcess implements ImageProcess {
	private final ImageAddressSpace addressSpace;
	private final ImageProcess process;

	public J9DDRImageProcess(ImageAddressSpace addressSpace, ImageProcess process) {
		this.addressSpace = addressSpace;
		this.process = process;
	}

	/** The process's memory: a pattern is found where it lies whole inside one section of the address space. */
	public IProcess getIProcess() {
		return (pattern, alignment, start) -> {
			long found = -1;
			for (Iterator<?> sections = addressSpace.getImageSections(); sections.hasNext();) {
				Object section = sections.next();
				if (section instanceof ImageSection) {
					long at = find((ImageSection) section, pattern, Math.max(alignment, 1), start);
					if (at != -1 && (found == -1 || Long.compareUnsigned(at, found) < 0)) {
						found = at;
					}
				}
			}
			return found;
		};
	}

	private static long find(ImageSection section, byte[] pattern, int alignment, long start) {
		ImagePointer base = section.getBaseAddress();
		long first = Math.max(0, start - base.getAddress());
		first += (alignment - (base.getAddress() + first) % alignment) % alignment;
		for (long offset = first; offset + pattern.length <= section.getSize(); offset += alignment) {
			try {
				int i = 0;
				while (i < pattern.length && base.getByteAt(offset + i) == pattern[i]) {
					i++;
				}
				if (i == pattern.length) {
					return base.getAddress() + offset;
				}
			} catch (MemoryAccessException | CorruptDataException e) {
				// an unreadable byte matches nothing
			}
		}
		return -1;
	}

	public String getID() throws DataUnavailable, CorruptDataException {
		return process.getID();
	}

	public String getCommandLine() throws DataUnavailable, CorruptDataException {
		return process.getCommandLine();
	}

	public Properties getEnvironment() throws DataUnavailable, CorruptDataException {
		return process.getEnvironment();
	}

	public ImageThread getCurrentThread() throws CorruptDataException {
		return process.getCurrentThread();
	}

	public Iterator getThreads() {
		return process.getThreads();
	}

	public Iterator getLibraries() throws DataUnavailable, CorruptDataException {
		return process.getLibraries();
	}

	public ImageModule getExecutable() throws DataUnavailable, CorruptDataException {
		return process.getExecutable();
	}

	public int getSignalNumber() throws DataUnavailable, CorruptDataException {
		return process.getSignalNumber();
	}

	public String getSignalName() throws DataUnavailable, CorruptDataException {
		return process.getSignalName();
	}

	public Iterator getRuntimes() {
		return process.getRuntimes();
	}
}
