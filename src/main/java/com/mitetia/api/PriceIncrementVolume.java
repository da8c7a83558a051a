/*
 * Immutable pair of a price-increment count and a volume; any zero-volume instance, including
 * Empty, counts as empty.
 */
package com.mitetia.api;

public final class PriceIncrementVolume
{
    public static final PriceIncrementVolume Empty;

    static
    {
        Empty = new PriceIncrementVolume(0, 0);
    }

    public final int PriceIncrements;
    public final int Volume;

    public PriceIncrementVolume(int priceIncrements, int volume)
    {
        PriceIncrements = priceIncrements;
        Volume = volume;
    }

    public boolean isEmpty()
    {
        return (Volume == 0);
    }

    @Override
    public String toString()
    {
        // Volume 5 at 3 increments prints as 5@#3#.
        return String.format("%d@#%d#", Volume, PriceIncrements);
    }
}
