package com.mitetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Just enough ASN.1 DER decoding for the simple sign-in keys and signatures.
 */
public class CryptoUtil {

	public enum X509Algorithm {
		/** An EC public key on the P-256 (prime256v1) curve. */
		ECDH_ECDSA_256
	}

	public static class PublicKeyRawData {
		public final X509Algorithm algorithm;
		/** The key's encoded point (0x04, X, Y for an uncompressed EC key). */
		public final byte[] encodedBytes;

		PublicKeyRawData(X509Algorithm algorithm, byte[] encodedBytes) {
			this.algorithm = algorithm;
			this.encodedBytes = encodedBytes;
		}
	}

	// OID 1.2.840.10045.2.1 (id-ecPublicKey) and 1.2.840.10045.3.1.7 (prime256v1).
	private static final byte[] OID_EC_PUBLIC_KEY = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02, 0x01};
	private static final byte[] OID_PRIME256V1 = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07};

	private CryptoUtil() {
	}

	/** Reads DER tag-length-value items one after another from a byte array. */
	private static class DerReader {
		private final byte[] mBytes;
		private int mPos;

		DerReader(byte[] bytes) {
			mBytes = bytes;
		}

		private int next() throws IOException {
			if (mPos >= mBytes.length) throw new IOException("DER data truncated");
			return mBytes[mPos++] & 0xFF;
		}

		/** The content of the next item, which must have the given tag. */
		byte[] read(int tag) throws IOException {
			if (next() != tag) throw new IOException("Expected DER tag " + tag);
			int length = next();
			if (length > 0x80 && length <= 0x84) {
				int count = length & 0x7F;
				length = 0;
				while (count-- > 0) length = length << 8 | next();
			} else if (length >= 0x80) {
				throw new IOException("Unsupported DER length");
			}
			if (length < 0 || length > mBytes.length - mPos) throw new IOException("DER data truncated");
			mPos += length;
			return Arrays.copyOfRange(mBytes, mPos - length, mPos);
		}
	}

	/**
	 * Converts an ECDSA signature from DER, SEQUENCE { INTEGER r, INTEGER s }, to the raw form r || s,
	 * each big-endian and left-padded to the curve's size (32, 48 or 66 bytes).
	 */
	public static byte[] decodeECDSADERSignature(byte[] der) throws IOException {
		DerReader sequence = new DerReader(new DerReader(der).read(0x30));
		byte[] r = stripLeadingZeros(sequence.read(0x02));
		byte[] s = stripLeadingZeros(sequence.read(0x02));
		int length = Math.max(r.length, s.length);
		int size = length <= 32 ? 32 : length <= 48 ? 48 : 66;
		if (length > size) throw new IOException("ECDSA signature value too long");
		ByteArrayOutputStream out = new ByteArrayOutputStream(2 * size);
		out.write(new byte[size - r.length]);
		out.write(r);
		out.write(new byte[size - s.length]);
		out.write(s);
		return out.toByteArray();
	}

	private static byte[] stripLeadingZeros(byte[] value) {
		int i = 0;
		while (i < value.length - 1 && value[i] == 0) i++;
		return Arrays.copyOfRange(value, i, value.length);
	}

	/**
	 * Decodes an X.509 SubjectPublicKeyInfo, SEQUENCE { SEQUENCE { OID algorithm, OID curve },
	 * BIT STRING key }. Returns null when the data cannot be decoded or the key is not a P-256 EC
	 * key.
	 */
	public static PublicKeyRawData decodeX509SubjectPublicKeyInfo(byte[] encoded) {
		try {
			DerReader info = new DerReader(new DerReader(encoded).read(0x30));
			DerReader algorithm = new DerReader(info.read(0x30));
			byte[] algorithmOid = algorithm.read(0x06);
			byte[] curveOid = algorithm.read(0x06);
			byte[] key = info.read(0x03);
			if (Arrays.equals(algorithmOid, OID_EC_PUBLIC_KEY) && Arrays.equals(curveOid, OID_PRIME256V1) && key.length > 1)
				// The first content byte of a BIT STRING counts its unused bits (0 here).
				return new PublicKeyRawData(X509Algorithm.ECDH_ECDSA_256, Arrays.copyOfRange(key, 1, key.length));
		} catch (IOException e) {
			// not decodable: null below
		}
		return null;
	}
}
