/* Stand-in for the native-memory command layer's marker of commands over a process's memory (not served). */
package com.ibm.j9ddr.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
	String version();

	String pkg();
}
