package com.mitetia.util;

import com.mitetia.definitions.priceconversion.Price;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Compact binary forms shared by the messages and the market cache:
 * <ul>
 * <li>7-bit integer: unsigned LEB128 (.NET Write7BitEncodedInt) of the 32-bit two's-complement
 * value; 7-bit long: the same of the 64-bit value.</li>
 * <li>Decimal: a header byte (bit 7 = negative, bits 0..6 = scale) then the unscaled magnitude as
 * a 7-bit long.</li>
 * <li>Nullable price: the header byte 0xFF alone for null, otherwise the decimal form.</li>
 * </ul>
 */
public class EncodingUtil {
	private static final int NullPriceHeader = 0xFF;

	private EncodingUtil() {
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	public static void encode7BitLong(long value, OutputStream out) throws IOException {
		while ((value & ~0x7FL) != 0) {
			out.write((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.write((int) value);
	}

	public static long decode7BitLong(InputStream in) throws IOException {
		long result = 0;
		for (int shift = 0; shift < 70; shift += 7) {
			int b = readByte(in);
			result |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return result;
		}
		throw new IOException("Bad 7-bit encoded long");
	}

	public static void encode7BitInt(int value, OutputStream out) throws IOException {
		encode7BitLong(value & 0xFFFFFFFFL, out);
	}

	/** @throws IOException at the end of the stream or after more than 5 bytes. */
	public static int decode7BitInt(InputStream in) throws IOException {
		int result = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			int b = readByte(in);
			result |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return result;
		}
		throw new IOException("Bad 7-bit encoded int");
	}

	/** A negative scale (1E+3) is written as scale 0 (1000). */
	public static void encodeDecimal(BigDecimal value, OutputStream out) {
		if (value.scale() < 0) value = value.setScale(0);
		try {
			out.write((value.signum() < 0 ? 0x80 : 0) | value.scale());
			encode7BitLong(value.unscaledValue().abs().longValue(), out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static BigDecimal decodeDecimal(InputStream in) throws IOException {
		return decodeDecimal(readByte(in), in);
	}

	public static BigDecimal decodeDecimal(byte[] bytes) {
		try {
			return decodeDecimal(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad encoded decimal", e);
		}
	}

	private static BigDecimal decodeDecimal(int header, InputStream in) throws IOException {
		BigInteger magnitude = BigInteger.valueOf(decode7BitLong(in));
		return new BigDecimal((header & 0x80) != 0 ? magnitude.negate() : magnitude, header & 0x7F);
	}

	public static void encodePriceN(Price price, OutputStream out) throws IOException {
		if (price == null) out.write(NullPriceHeader);
		else encodeDecimal(price.getDecimalValue(), out);
	}

	public static Price decodePriceN(InputStream in) throws IOException {
		int header = readByte(in);
		return header == NullPriceHeader ? null : new Price(decodeDecimal(header, in));
	}
}
