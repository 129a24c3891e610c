/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.jvm.dump;

class DvAddressIndexFile$1
{
}
