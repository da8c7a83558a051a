package com.mitetia.definitions.priceconversion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Variable price tick table: the size of one price increment depends on the price.
 *
 * Spec (MsgMarketDetails.VTT): entries "price=tick" separated by ';', e.g. "0=0.01;3=0.05" means
 * a tick of 0.01 from 0 and of 0.05 from 3 upward. The table applies to the distance from zero
 * (negative prices mirror positive ones). Below the first entry, or with an empty spec, the tick
 * is baseIncrement.
 *
 * A minCabPrice ("cabinet" price) smaller than the tick at zero adds one valid price between zero
 * and that tick: the levels are 0, minCabPrice, tick, ... so from the first tick on every price
 * is one increment further from zero than the table alone gives.
 */
public class VPT {
    private static final int SCALE = 16;

    public final String spec;
    public final String marketID;
    public final Price baseIncrement;
    public final Price minCabPrice;

    /** Segment k starts at starts[k] (starts[0] = 0), has tick ticks[k], and begins at increment counts[k] of the table. */
    private final BigDecimal[] starts;
    private final BigDecimal[] ticks;
    private final BigDecimal[] counts;
    /** The cabinet price in use, or null. */
    private final BigDecimal cab;

    public VPT(String spec, String marketID, Price baseIncrement, Price minCabPrice) {
        this.spec = spec;
        this.marketID = marketID;
        this.baseIncrement = baseIncrement;
        this.minCabPrice = minCabPrice;

        List<BigDecimal[]> rows = new ArrayList<BigDecimal[]>();
        if (spec != null) {
            for (String entry : spec.split(";")) {
                if (entry.trim().length() == 0) continue;
                String[] parts = entry.split("=");
                if (parts.length != 2) throw new IllegalArgumentException("Invalid VTT entry '" + entry + "' for market " + marketID);
                rows.add(new BigDecimal[] { new BigDecimal(parts[0].trim()).abs(), new BigDecimal(parts[1].trim()) });
            }
        }
        Collections.sort(rows, new Comparator<BigDecimal[]>() {
            @Override
            public int compare(BigDecimal[] a, BigDecimal[] b) { return a[0].compareTo(b[0]); }
        });
        if (rows.isEmpty() || rows.get(0)[0].signum() > 0) {
            rows.add(0, new BigDecimal[] { BigDecimal.ZERO, baseIncrement.getDecimalValue() });
        }

        int n = rows.size();
        starts = new BigDecimal[n];
        ticks = new BigDecimal[n];
        counts = new BigDecimal[n];
        for (int k = 0; k < n; k++) {
            starts[k] = rows.get(k)[0];
            ticks[k] = rows.get(k)[1];
            counts[k] = k == 0 ? BigDecimal.ZERO : counts[k - 1].add(divide(starts[k].subtract(starts[k - 1]), ticks[k - 1]));
        }

        cab = minCabPrice != null && minCabPrice.getDecimalValue().signum() > 0
                && minCabPrice.getDecimalValue().compareTo(ticks[0]) < 0 ? minCabPrice.getDecimalValue() : null;
    }

    /** Number of increments (possibly fractional) from zero to the price. */
    public BigDecimal toIncrements(BigDecimal price) {
        BigDecimal a = price.abs();
        BigDecimal n;
        if (cab != null && a.compareTo(ticks[0]) < 0) {
            n = a.compareTo(cab) < 0 ? divide(a, cab) : BigDecimal.ONE.add(divide(a.subtract(cab), ticks[0].subtract(cab)));
        } else {
            int k = starts.length - 1;
            while (starts[k].compareTo(a) > 0) k--;
            n = counts[k].add(divide(a.subtract(starts[k]), ticks[k]));
            if (cab != null) n = n.add(BigDecimal.ONE);
        }
        return price.signum() < 0 ? n.negate() : n;
    }

    /** The price the given number of increments away from zero. */
    public BigDecimal fromIncrements(BigDecimal increments) {
        BigDecimal a = increments.abs();
        BigDecimal p;
        if (cab != null && a.compareTo(BigDecimal.ONE) <= 0) {
            p = a.multiply(cab);
        } else if (cab != null && a.compareTo(BigDecimal.valueOf(2)) < 0) {
            p = cab.add(a.subtract(BigDecimal.ONE).multiply(ticks[0].subtract(cab)));
        } else {
            if (cab != null) a = a.subtract(BigDecimal.ONE);
            int k = counts.length - 1;
            while (counts[k].compareTo(a) > 0) k--;
            p = starts[k].add(a.subtract(counts[k]).multiply(ticks[k]));
        }
        return increments.signum() < 0 ? p.negate() : p;
    }

    static BigDecimal divide(BigDecimal a, BigDecimal b) {
        BigDecimal q = a.divide(b, SCALE, RoundingMode.HALF_EVEN);
        return q.signum() == 0 ? BigDecimal.ZERO : q.stripTrailingZeros();
    }
}
