package com.ibm.jvm.util.html;

/** Common methods for the HTML package
 */
abstract class Base
{
    //---------------------------------------------------------------------
    /** fail if boolean test is false
     * @param b condition that must be true
     */
    static void Assert(boolean b)
    {
        if (!b)
        {
            // Throws Error, so the check runs whether or not Java assertions are enabled.
            throw new Error("assert failed!");
        }
    }

    //---------------------------------------------------------------------
    /** return hexadecimal string representing i
     * @param i integer to represent
     */
    static String hex(int i)
    {
        // Negative values give two's complement digits, so -1 becomes "ffffffff".
        return Integer.toHexString(i);
    }
}

// end of class Base
