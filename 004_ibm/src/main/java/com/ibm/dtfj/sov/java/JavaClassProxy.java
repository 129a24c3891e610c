/*
 * Adds no members to JavaClass and serves only as a marker subtype.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.java.JavaClass;

public interface JavaClassProxy extends JavaClass {
}
