/*
 * Stores a class name, a method name and one int support value for each of three artifact kinds;
 * isSupported returns the value that matches the given artifact type.
 */
package com.ibm.jvm.dtfjview.commands;

/**
 * Object oriented representation of a DTFJ Method
 */
class DTFJMethod {
	private String className;
	private String methodName;
	private int coreSupported;
	private int javacoreSupported;
	private int phdSupported;
	
	DTFJMethod(String cName, String mName, int core, int javacore, int phd) {
		className = cName;
		methodName = mName;
		coreSupported = core;
		javacoreSupported = javacore;
		phdSupported = phd;
	}
	
	int isSupported(BaseJdmpviewCommand.ArtifactType type) {
		switch (type) {
		case core: return coreSupported;
		case phd: return phdSupported;
		case javacore: return javacoreSupported;
		}	
		// Reached only for an artifact type with no case above, which is reported as 0.
		return 0;
	}
	
	String getClassName() {
		return className;
	}
	
	String getMethodname() {
		return methodName;
	}
}
