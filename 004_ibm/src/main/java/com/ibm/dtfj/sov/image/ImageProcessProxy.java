package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;

/**
 * A process of a dump together with its Java threads, found by their execution environment.
 */
public interface ImageProcessProxy extends ImageProcess {
	Iterator getJavaThreads();

	JavaThreadProxy getJavaThread(Long eeAddress);
}
