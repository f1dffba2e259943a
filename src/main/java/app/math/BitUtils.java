/*
 * Rounds x up to a power of two: 5 gives 8, and 8 stays 8.
 */
package app.math;

public final class BitUtils {

    public static int nextPowerOfTwo(int x) {
        return 1 << (32 - Integer.numberOfLeadingZeros(x - 1));
    }
}
