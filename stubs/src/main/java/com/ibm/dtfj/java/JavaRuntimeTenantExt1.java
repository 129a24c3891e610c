/* Stand-in for an extension of the dump-reading API (not served; see ../README.md): a runtime of one tenant of a shared JVM. This API's dumps hold none. */
package com.ibm.dtfj.java;

public interface JavaRuntimeTenantExt1 extends JavaRuntime {
}
