package com.mitetia;

import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.t4android.T4Application;
import com.mitetia.util.EncodingUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Benchmark of the price encodings. It reads the TestPrices.csv asset through the application
 * context, so it only runs inside the app.
 */
public class T4EncodingTest {

    // Count of iterations per value to get an average number of time required to perform an operation on each value.
    private static final int kCOUNT_ITERATIONS = 50;

    // Encode each price as string bytes and as binary with a header byte, then decode both,
    // measuring the time of each operation and the size of the encoded bytes.
    public void run() {
        Metric encodeAsStringMetric = new Metric("String Encode");
        Metric decodeAsStringMetric = new Metric("String Decode");

        Metric encodeAsBinaryMetric = new Metric("Binary Encode");
        Metric decodeAsBinaryMetric = new Metric("Binary Decode");

        // Counts only the lines that parsed and finished all four measurements.
        int valueCounter = 0;

        // Test each value listed in the TestPrices.csv asset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(T4Application.getContext().getAssets().open("TestPrices.csv")))) {
            String line;
            // Read each price encoded as a string and perform our tests to analyze effeiciency around speed and size of encoding / decoding.
            while ((line = br.readLine()) != null) {
                try {
                    // Create the prices.
                    BigDecimal decimalPrice = new BigDecimal(line);
                    // These start as empty arrays because the compiler cannot prove the loops
                    // assign them.
                    byte[] bytesAsString = new byte[0];
                    byte[] bytesWitthHeaderByte = new byte[0];


                    // The timer spans all iterations, so each recorded duration is a total, not a
                    // per-call time. For example, 2,500,000 ns becomes 2.5 ms for 50 runs, about
                    // 0.05 ms each.
                    long startTime = System.nanoTime();
                    for (int iteration = 0; iteration < kCOUNT_ITERATIONS; ++iteration)
                        bytesAsString = encodeAsString(decimalPrice);
                    long stopTime = System.nanoTime();
                    encodeAsStringMetric.addMeasure(decimalPrice,
                            new BigDecimal((stopTime - startTime) / 1E06), // Time in milliseconds.
                            bytesAsString.length);

                    // Decoding reuses the bytes from the last encode iteration.
                    startTime = System.nanoTime();
                    for (int iteration = 0; iteration < kCOUNT_ITERATIONS; ++iteration)
                        decodeAsString(bytesAsString);
                    stopTime = System.nanoTime();
                    decodeAsStringMetric.addMeasure(decimalPrice,
                            new BigDecimal((stopTime - startTime) / 1E06), // Time in milliseconds.
                            bytesAsString.length);

                    startTime = System.nanoTime();
                    for (int iteration = 0; iteration < kCOUNT_ITERATIONS; ++iteration)
                        bytesWitthHeaderByte = encodeWithHeaderByte(decimalPrice);
                    stopTime = System.nanoTime();
                    encodeAsBinaryMetric.addMeasure(decimalPrice,
                            new BigDecimal((stopTime - startTime) / 1E06), // Time in milliseconds.
                            bytesWitthHeaderByte.length);

                    startTime = System.nanoTime();
                    for (int iteration = 0; iteration < kCOUNT_ITERATIONS; ++iteration)
                        decodeWithHeaderBytes(bytesWitthHeaderByte);
                    stopTime = System.nanoTime();
                    decodeAsBinaryMetric.addMeasure(decimalPrice,
                            new BigDecimal((stopTime - startTime) / 1E06), // Time in milliseconds.
                            bytesWitthHeaderByte.length);
                    ++valueCounter;
                } catch (Exception ex) {
                    // Any exception skips the line, including a NumberFormatException from
                    // BigDecimal and failures inside encode or decode. Measurements already added
                    // for that line stay in their metrics.
                    System.out.println("Ignoring improperly formatted value: " + line);
                }
            }
        } catch (IOException e) {
            // A failure opening or reading the asset still falls through to print the summary for
            // the values counted so far.
            e.printStackTrace();
        }

        System.out.println(String.format("Tested %d values over %d iterations each with the following results:", valueCounter, kCOUNT_ITERATIONS));
        System.out.println("------------------------------------------------------------------------------------");
        System.out.println(encodeAsStringMetric.toString());
        System.out.println(encodeAsBinaryMetric.toString());
        System.out.println("");
        System.out.println(decodeAsStringMetric.toString());
        System.out.println(decodeAsBinaryMetric.toString());
    }

    // Encode the price so that we're able to measure the time required for encoding / decoding
    // as well as the byte size.
    private byte[] encodeAsString(BigDecimal price)  {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // An IOException is only printed, and whatever bytes were written are returned.
        try {
            // The price uses a string-based encoding.
            Message.writePrice(byteArrayOutputStream, new Price(price));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    private byte[] encodeWithHeaderByte(BigDecimal price) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        EncodingUtil.encodeDecimal(price, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    // We can decode using the Message.readPrice method.
    private BigDecimal decodeAsString(byte[] bytesAsString)  {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytesAsString);
        Price price = null;
        try {
            price = Message.readPrice(byteArrayInputStream);
            // Returns null if readPrice throws IOException.
            return price.getDecimalValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // We'll decode with the EncodingUtil tooling.
    private BigDecimal decodeWithHeaderBytes(byte[] bytesWithHeaderByte) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytesWithHeaderByte);
        // decodeDecimal takes the array directly.
        return EncodingUtil.decodeDecimal(bytesWithHeaderByte);
    }

    // Helper class used to make dealing with various values that we'll be processing.
    static class Metric {
        /**
         * minTime starts at Integer.MAX_VALUE ms so the first duration replaces it. maxTime starts
         * at zero because durations are never negative.
         */
        BigDecimal    minTime = BigDecimal.valueOf(Integer.MAX_VALUE),
                maxTime = BigDecimal.ZERO,
                timeAcc = BigDecimal.ZERO,
                timeCount = BigDecimal.ZERO;
        int    minBytes = Integer.MAX_VALUE,
                maxBytes = 0;
        BigDecimal    bytesAcc = BigDecimal.ZERO,
                bytesCount = BigDecimal.ZERO;
        String    description;

        public Metric(String description) {
            this.description = description;
        }

        public void addMeasure(BigDecimal value, BigDecimal duration, int bytes) {
            if (duration.compareTo(minTime) < 0)
                minTime = duration;
            if (duration.compareTo(maxTime) > 0)
                maxTime = duration;
            timeAcc = timeAcc.add(duration);
            // timeCount and bytesCount are incremented together, so they always hold the same
            // value.
            timeCount = timeCount.add(BigDecimal.ONE);

            if (bytes < minBytes)
                minBytes = bytes;
            if (bytes > maxBytes)
                maxBytes = bytes;
            bytesAcc = bytesAcc.add(new BigDecimal(bytes));
            bytesCount = bytesCount.add(BigDecimal.ONE);
        }

        @Override
        public String toString() {
            // With no measures the counts are zero, so only the description is reported. Averages
            // are computed at scale 4 and printed at one decimal; for example, bytes 5, 6 and 7
            // give 18/3 = 6.0000, printed as 6.0.
            if (timeCount.signum() == 0)
                return description + " => No measures";
            return String.format("%s => Time [Min: %.1f, Max: %.1f, Avg: %.1f], Bytes [%d, Max: %d, Avg: %.1f]",
                    description,
                    minTime, maxTime, timeAcc.divide(timeCount, 4, RoundingMode.HALF_EVEN),
                    minBytes, maxBytes, bytesAcc.divide(bytesCount, 4, RoundingMode.HALF_EVEN));
        }
    }
}
