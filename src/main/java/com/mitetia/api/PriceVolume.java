/*
 * Immutable pair of a Price and a volume; rounding returns a new pair with the price rounded
 * through the given market conversion and the same volume.
 */
package com.mitetia.api;

import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.definitions.priceconversion.Price;

/**
 * Struct used to hold a price and volume together.
 */
public final class PriceVolume {
    public static final PriceVolume Empty;

    static {
        Empty = new PriceVolume(null, 0);
    }

    public final Price Price;
    public final int Volume;

    public PriceVolume(Price price, int volume) {
        Price = price;
        Volume = volume;
    }

    public boolean isEmpty() {
        // A missing price or zero volume makes it empty, so Empty qualifies on both counts.
        return (Price == null) || (Volume == 0);
    }

    public PriceVolume roundDown(IMarketConversion conversion) {
        // With no price there is nothing to round, so the same instance comes back.
        if (Price == null)
            return this;

        return new PriceVolume(Price.roundDown(conversion), Volume);
    }

    public PriceVolume roundUp(IMarketConversion conversion) {
        if (Price == null)
            return this;

        return new PriceVolume(Price.roundUp(conversion), Volume);
    }

    @Override
    public String toString() {
        if (Price != null)
            return String.format("%d@%s", Volume, Price.toString());
        else
            return "<empty>";
    }
}
