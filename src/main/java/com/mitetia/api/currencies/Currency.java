/*
 * Wraps an account currency record and converts amounts between that currency and USD by
 * multiplying or dividing by its Rate, with double and BigDecimal variants. A currency code equal
 * to USD passes amounts through unchanged. A conversion that throws is logged, and the input
 * amount is returned unconverted.
 */
package com.mitetia.api.currencies;

import com.mitetia.Log;
import com.mitetia.messages.MsgAccountCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class Currency
{
    public static final String TAG = "Currency";

    private final MsgAccountCurrency mDetails;

    /**
     * Builds a record with an identity rate of 1.0. Upper-casing with Locale.US lets a code such
     * as usd match the USD check whatever the default locale is.
     */
    public Currency(String currency)
    {
        mDetails = new MsgAccountCurrency();
        mDetails.Currency = currency.toUpperCase(Locale.US);
        mDetails.Rate = 1.0;
        mDetails.ImportFactor = 1.0;
    }

    /**
     * Keeps the given message by reference, so later changes to its fields change every
     * conversion. Nothing is upper-cased or defaulted here.
     */
    public Currency(MsgAccountCurrency details)
    {
        mDetails = details;
    }

    public String getCurrency() { return mDetails.Currency; }
    public double getRate() { return mDetails.Rate; }

    @Deprecated
    public double toUSD(double amount)
    {
        if (mDetails.Currency.equals("USD"))
            return amount;

        try
        {
            return amount * mDetails.Rate; // TODO Import factor
        }
        catch (Exception ex)
        {
            Log.e(TAG, "toUSD(), Error converting " + mDetails.Currency + " " + amount + " using rate " + mDetails.Rate, ex);
            return amount;
        }
    }

    public BigDecimal toUSD(BigDecimal amount)
    {
        if (mDetails.Currency.equals("USD"))
            return amount;

        try
        {
            // Rate is the USD value of one unit, e.g. 100 at rate 1.25 gives 125.
            // BigDecimal.valueOf(double) takes the decimal string form of Rate.
            return amount.multiply(BigDecimal.valueOf(mDetails.Rate)); // TODO Import factor
        }
        catch (Exception ex)
        {
            Log.e(TAG, "toUSD(), Error converting " + mDetails.Currency + " " + amount + " using rate " + mDetails.Rate, ex);
            return amount;
        }
    }

    @Deprecated
    public double fromUSD(double amount)
    {
        if (mDetails.Currency.equals("USD"))
            return amount;

        try
        {
            return amount / mDetails.Rate; // TODO Import factor
        }
        catch (Exception ex)
        {
            Log.e(TAG, "fromUSD(), Error converting " + mDetails.Currency + " " + amount + " using rate " + mDetails.Rate, ex);
            return amount;
        }
    }

    public BigDecimal fromUSD(BigDecimal amount)
    {
        if (mDetails.Currency.equals("USD"))
            return amount;

        try
        {
            // The result keeps the scale of amount, rounded half-even: 10 at rate 3 gives 3, while
            // 10.00 gives 3.33. A zero Rate makes divide throw ArithmeticException, which the
            // catch turns into the unconverted amount.
            return amount.divide(BigDecimal.valueOf(mDetails.Rate), RoundingMode.HALF_EVEN); // TODO Import factor
        }
        catch (Exception ex)
        {
            Log.e(TAG, "fromUSD(), Error converting " + mDetails.Currency + " " + amount + " using rate " + mDetails.Rate, ex);
            return amount;
        }
    }
}
