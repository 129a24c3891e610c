/* Stand-in of the dump-reading API (see ../README.md): describes data that could not be read as it should be. */
package com.ibm.dtfj.image;

/**
 * Stands in an iterator's results where an item could not be read; its toString says what and where.
 */
public interface CorruptData {
}
