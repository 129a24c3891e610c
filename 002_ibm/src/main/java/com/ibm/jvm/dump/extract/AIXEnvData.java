package com.ibm.jvm.dump.extract;

/**
 * The environment of an AIX process. AIXProcess holds one; nothing is written for it (-1).
 */
class AIXEnvData {
}
