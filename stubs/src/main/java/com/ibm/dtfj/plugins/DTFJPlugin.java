/* Stand-in for the plug-in host's marker of commands that run over the dump-reading API (the host is not served). */
package com.ibm.dtfj.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DTFJPlugin {
	/** API versions the command works with, as a pattern. */
	String version();

	/** Whether the command needs a Java runtime in the dump. */
	boolean runtime();
}
