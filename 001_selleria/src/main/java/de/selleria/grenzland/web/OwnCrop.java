/*
 * Crops an oversized column array around (x, z). It first computes each column's chessboard
 * distance, then binary-searches the largest radius whose columns all fit, then tops up from the
 * next ring in array order. When cropping happens, the result holds exactly LIMIT entries.
 */
package de.selleria.grenzland.web;

import de.selleria.grenzland.border.DimBorder;

import java.util.Arrays;

/**
 * A player's own column list, cut down to at most {@link #LIMIT} entries, keeping the columns
 * nearest to a given point.
 */
public final class OwnCrop {
    public static final int LIMIT = 2_000_000;

    private OwnCrop() {}

    /** Returns own unchanged when it is within the limit, anything else is a fresh, bounded array. */
    public static long[] crop(long[] own, int x, int z) {
        if (own == null || own.length <= LIMIT) {
            return own;
        }
        // Chessboard distance of every column to (x, z).
        int n = own.length;
        int[] dist = new int[n];
        int max = 0;
        for (int i = 0; i < n; i++) {
            long dx = Math.abs((long) DimBorder.keyX(own[i]) - x);
            long dz = Math.abs((long) DimBorder.keyZ(own[i]) - z);
            // Coordinates are widened to long because an int difference can overflow, and the
            // result is clamped back into int.
            dist[i] = (int) Math.min(Math.max(dx, dz), Integer.MAX_VALUE);
            if (dist[i] > max) {
                max = dist[i];
            }
        }
        // Find the largest distance lo whose columns still fit within the limit; hi is the first
        // distance that does not fit.
        int lo = -1;
        // The search keeps two rules: at most LIMIT columns lie within lo (none within -1), and
        // more than LIMIT lie within hi (all n within max). It ends with hi = lo + 1.
        int hi = max;
        while (hi - lo > 1) {
            // Long arithmetic keeps lo + hi from overflowing.
            int mid = (int) (((long) lo + hi) / 2);
            int count = 0;
            for (int d : dist) {
                if (d <= mid) {
                    count++;
                }
            }
            if (count <= LIMIT) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        long[] out = new long[LIMIT];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (dist[i] <= lo) {
                out[k++] = own[i];
            }
        }
        // Fill what room is left from the ring at distance hi.
        for (int i = 0; i < n && k < LIMIT; i++) {
            if (dist[i] == hi) {
                out[k++] = own[i];
            }
        }
        return Arrays.copyOf(out, k);
    }
}
