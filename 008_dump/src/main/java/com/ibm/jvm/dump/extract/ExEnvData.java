package com.ibm.jvm.dump.extract;

/**
 * The process environment. ExProcess holds one; the extract writes none (-1 in PROCESS): the
 * console reads the environment from the dump's memory.
 */
class ExEnvData
{
}
