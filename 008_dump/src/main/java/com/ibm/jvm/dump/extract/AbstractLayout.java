package com.ibm.jvm.dump.extract;

/**
 * A reader of one core file layout (Elf reads ELF cores).
 */
interface AbstractLayout {
}
