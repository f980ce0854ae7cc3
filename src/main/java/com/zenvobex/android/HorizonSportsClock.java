package com.zenvobex.android;

/**
 * Wall clock the sports agenda stamps its fetched_at with.
 */
public final class HorizonSportsClock {
    private HorizonSportsClock() {
    }

    static long nowMillis() {
        return System.currentTimeMillis();
    }
}
