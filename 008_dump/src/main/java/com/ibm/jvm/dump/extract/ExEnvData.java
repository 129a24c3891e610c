package com.ibm.jvm.dump.extract;

/**
 * The process environment. ExProcess holds one; the extract writes none (-1 in PROCESS).
 */
class ExEnvData
{
}
