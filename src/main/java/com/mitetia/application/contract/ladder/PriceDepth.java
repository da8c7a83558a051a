/*
 * A single depth entry pairing a DepthType with a price and volume, fixed at construction.
 */
package com.mitetia.application.contract.ladder;

import com.mitetia.definitions.priceconversion.Price;

import java.util.Locale;

public final class PriceDepth
{
    public final DepthType Type;
    public final Price Price;
    public final int Volume;

    public PriceDepth(DepthType type, Price price, int volume) {
        Type = type;
        Price = price;
        Volume = volume;
    }

    public boolean isEmpty() {
        // A null price or zero volume counts as empty; negative volume does not.
        return Price == null || Volume == 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s %d@%s", Type, Volume, Price);
    }
}
