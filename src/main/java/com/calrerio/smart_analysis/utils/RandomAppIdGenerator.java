/*
 * Produces fixed-length random strings by drawing each character independently from a symbol set.
 * By default it makes 21 characters from the 62 letters and digits, using SecureRandom.
 */
package com.calrerio.smart_analysis.utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class RandomAppIdGenerator {

    public static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String lower = upper.toLowerCase(Locale.ROOT);
    public static final String digits = "0123456789";
    public static final String alphanum = upper + lower + digits;

    private final Random random;

    private final char[] symbols;

    private final char[] buffer;

    public RandomAppIdGenerator(final int length, final Random random, final String symbols) {
        // Rejects lengths below one and symbol sets shorter than two characters. A null symbols
        // string throws at length().
        if (length < 1) throw new IllegalArgumentException();
        if (symbols.length() < 2) throw new IllegalArgumentException();
        this.random = Objects.requireNonNull(random);
        this.symbols = symbols.toCharArray();
        this.buffer = new char[length];
    }

    public RandomAppIdGenerator(final int length, final Random random) {
        this(length, random, alphanum);
    }

    public RandomAppIdGenerator(final int length) {
        this(length, new SecureRandom());
    }

    public RandomAppIdGenerator() {
        this(21);
    }

    /**
     * Each position takes symbols[nextInt(symbols.length)]. The shared buffer is copied into the
     * returned String, so later calls do not change earlier results.
     */
    public String nextString() {
        for (int idx = 0; idx < buffer.length; ++idx)
            buffer[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buffer);
    }
}
