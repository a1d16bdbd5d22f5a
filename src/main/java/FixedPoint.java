/**
 * Signed fixed-point arithmetic on plain ints, with a shared, adjustable number of fraction bits
 * (12 by default, so 1.0 is 4096). multiply and divide work on magnitudes and restore the sign
 * afterwards, dropping low fraction bits when an operand is too large for the intermediate
 * products. sqrt iterates through divide, and toInt rounds with a half that is also computed by
 * divide. Every method but add reads the static precision, so setPrecision changes how all
 * existing values are read.
 */
public abstract class FixedPoint {
    private static int fractionBits = 12;
    private static int decimalDigits = 4;
    private static int one = 1 << FixedPoint.fractionBits;
    private static int fractionMask;
    private static int decimalScale;

    static {
        FixedPoint.fractionMask = FixedPoint.one - 1;
        FixedPoint.decimalScale = 10000;
    }

    /**
     * Only 0 to 12 bits are accepted; anything else changes nothing and returns the current digit
     * count. For 8 bits, one is 256 and three divisions by 10 reach 0, so 3 is returned and
     * decimalScale becomes 1000.
     */
    public static int setPrecision(int bits) {
        if (bits <= 12) {
            if (bits < 0) {
                return FixedPoint.decimalDigits;
            }
            FixedPoint.fractionBits = bits;
            FixedPoint.one = 1 << bits;
            int digits = FixedPoint.decimalDigits = 0;
            FixedPoint.decimalScale = 1;
            FixedPoint.fractionMask = FixedPoint.one - 1;
            bits = FixedPoint.one;
            while (bits != 0) {
                bits /= 10;
                FixedPoint.decimalDigits = 1 + digits;
                FixedPoint.decimalScale *= 10;
                digits = 1 + digits;
            }
            return digits;
        }
        return FixedPoint.decimalDigits;
    }

    public static int toInt(final int value) {
        if (value < 0) {
            // Rounds half away from zero by rounding the magnitude: 1.5 (6144) becomes 8192 and
            // shifts to 2, so -1.5 gives -2.
            return -(addHalf(-value, 0) >> FixedPoint.fractionBits);
        }
        return addHalf(value, 0) >> FixedPoint.fractionBits;
    }

    public static int fromInt(final int value) {
        return value << FixedPoint.fractionBits;
    }

    private static int max(final int x, final int y) {
        return (x >= y) ? x : y;
    }

    private static int addHalf(final int value, final int ignored) {
        // 10.0 has no fraction bits, so divide takes its whole-number branch: 20480 / 10 = 2048,
        // which is 0.5.
        int half = divide(5 << FixedPoint.fractionBits, 10 << FixedPoint.fractionBits);
        if (value < 0) {
            half = -half;
        }
        return value + half;
    }

    public static int multiply(int x, int y) {
        boolean negative = false;
        int fractionBits = FixedPoint.fractionBits;
        int fractionMask = FixedPoint.fractionMask;
        if ((x & fractionMask) == 0x0) {
            return (x >> fractionBits) * y;
        }
        if ((y & fractionMask) == 0x0) {
            return x * (y >> fractionBits);
        }
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = true;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        // Drop precision until the partial products fit
        while (max(x, y) >= 1 << 31 - fractionBits) {
            --fractionBits;
            x >>= 1;
            y >>= 1;
            fractionMask >>= 1;
        }
        // Sums the four partial products of the whole and fraction parts, then shifts back any
        // precision dropped above. For 1.5 * 2.5: 8192 + 1024 + 2048 + 4096 = 15360, which is
        // 3.75.
        final int result = ((x >> fractionBits) * (y >> fractionBits) << fractionBits) + ((x & fractionMask) * (y & fractionMask) >> fractionBits) + ((x & ~fractionMask) * (y & fractionMask) >> fractionBits) + ((x & fractionMask) * (y & ~fractionMask) >> fractionBits) << FixedPoint.fractionBits - fractionBits;
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        if (negative) {
            return -result;
        }
        return result;
    }

    public static int divide(int x, int y) {
        boolean negative = false;
        int fractionBits = FixedPoint.fractionBits;
        if (y == FixedPoint.one) {
            return x;
        }
        // Whole-number divisors divide directly and truncate toward zero; a divisor of zero throws
        // ArithmeticException here.
        if ((y & FixedPoint.fractionMask) == 0x0) {
            return x / (y >> fractionBits);
        }
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = true;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        while (max(x, y) >= 1 << 31 - fractionBits) {
            --fractionBits;
            x >>= 1;
            y >>= 1;
        }
        // The dividend is shifted first so the quotient keeps its fraction bits: 1.0 / 0.5 gives
        // (4096 << 12) / 2048 = 8192, which is 2.0.
        final int result = (x << fractionBits) / y << FixedPoint.fractionBits - fractionBits;
        if (negative) {
            return -result;
        }
        return result;
    }

    public static int add(final int x, final int y) {
        return x + y;
    }

    public static int sqrt(final int value) {
        if (value < 0) {
            throw new ArithmeticException("Bad Input");
        }
        if (value == 0) {
            return 0;
        }
        // Newton iterations
        int estimate = value + FixedPoint.one >> 1;
        // Runs a fixed 16 steps with no convergence test. For 4.0 the estimate goes 10240, 8396,
        // 8194, 8192 and then holds.
        for (int iteration = 0; iteration < 16; ++iteration) {
            estimate = estimate + divide(value, estimate) >> 1;
        }
        if (estimate < 0) {
            throw new ArithmeticException("Overflow");
        }
        return estimate;
    }
}
