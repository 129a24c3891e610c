package com.ibm.jvm.dump;

import java.io.IOException;

interface Mapper 
{
/**
 * Translates a memory address into its offset in the dump file.
 */
long getOffset(long mmOffset) throws IOException;
}
