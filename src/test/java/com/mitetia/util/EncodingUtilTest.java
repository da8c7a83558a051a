/*
 * Pins EncodingUtil, Base64 and CryptoUtil to exact byte layouts: 7-bit variable-length ints, the
 * sign-and-scale decimal and nullable price forms, Base64 against the JDK encoder, and DER ECDSA
 * signatures and X.509 EC keys turned into fixed-size raw bytes. Inputs are built by hand or with
 * the JDK key generator, and encoders are checked byte for byte.
 */
package com.mitetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitetia.definitions.priceconversion.Price;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.junit.Test;

public class EncodingUtilTest {

    /**
     * Casts each int to a byte, so values 0x80 to 0xFF can be written without (byte) casts.
     */
    private static ByteArrayInputStream bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return new ByteArrayInputStream(b);
    }

    @Test
    public void sevenBitIntsAndDecimalsDecodeKnownBytes() throws IOException {
        // The three calls share one stream, so each decode must stop after its own bytes. 0xAC
        // 0x02 is 44 + 2*128 = 300. Four 0xFF bytes give 28 one-bits and 0x0F adds four more,
        // filling all 32 bits, which is the int -1.
        ByteArrayInputStream in = bytes(0xAC, 0x02, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F, 0x00);
        assertEquals(300, EncodingUtil.decode7BitInt(in));
        assertEquals(-1, EncodingUtil.decode7BitInt(in));
        assertEquals(0, EncodingUtil.decode7BitInt(in));

        // -12.345: header 0x80 | scale 3, then 12345 as LEB128 (0xB9 0x60)
        assertEquals(new BigDecimal("-12.345"), EncodingUtil.decodeDecimal(new byte[]{(byte) 0x83, (byte) 0xB9, 0x60}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncodingUtil.encodeDecimal(new BigDecimal("-12.345"), out);
        // 1E+3 has scale -3 but comes out as header 0x00 (positive, scale 0) and unscaled 1000,
        // since 0xE8 0x07 = 104 + 7*128.
        EncodingUtil.encodeDecimal(new BigDecimal("1E+3"), out);
        assertArrayEquals(new byte[]{(byte) 0x83, (byte) 0xB9, 0x60, 0x00, (byte) 0xE8, 0x07}, out.toByteArray());

        // 0xFF alone decodes as a null price and uses one byte. The rest is scale 2 with unscaled
        // 0x69 + 7*128 = 1001, giving 10.01. compareTo is used because BigDecimal.equals also
        // compares scale.
        ByteArrayInputStream prices = bytes(0xFF, 0x02, 0xE9, 0x07);
        assertNull(EncodingUtil.decodePriceN(prices));
        assertEquals(0, new BigDecimal("10.01").compareTo(EncodingUtil.decodePriceN(prices).getDecimalValue()));
    }

    @Test(expected = EOFException.class)
    public void truncatedSevenBitIntThrows() throws IOException {
        // 0x80 sets the continuation bit, so the decoder needs another byte and the stream ends
        // first.
        EncodingUtil.decode7BitInt(bytes(0x80));
    }

    @Test
    public void base64MatchesTheStandardAlphabetAndPadding() {
        // Lengths 0 to 4 give two, one and no padding characters.
        for (String s : new String[]{"", "f", "fo", "foo", "foob", "\u00ff\u00fe\u00fd"}) {
            // ISO_8859_1 maps each of these chars to one byte, so the last sample has bytes with
            // the high bit set, which are negative in Java.
            byte[] data = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            String encoded = Base64.encodeBytes(data);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
            assertArrayEquals(data, Base64.decode(encoded));
        }
    }

    @Test
    public void ecdsaDerSignatureBecomesFixedSizeRS() throws IOException {
        // r has a sign byte (0x00) before 32 bytes; s is only 2 bytes long
        byte[] r = new byte[32];
        Arrays.fill(r, (byte) 0x81);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        // Sequence length 39 = (2 + 33) + (2 + 2). r takes 33 bytes because 0x81 has its high bit
        // set, so DER puts a 0x00 in front to keep it positive.
        der.write(new byte[]{0x30, 39, 0x02, 33, 0x00});
        der.write(r);
        der.write(new byte[]{0x02, 2, 0x01, 0x02});
        byte[] raw = CryptoUtil.decodeECDSADERSignature(der.toByteArray());
        assertEquals(64, raw.length);
        // The sign byte is dropped, and the short s is right-aligned in the second 32 bytes with
        // zeros in front.
        assertArrayEquals(r, Arrays.copyOfRange(raw, 0, 32));
        assertArrayEquals(new byte[]{0x01, 0x02}, Arrays.copyOfRange(raw, 62, 64));
        assertEquals(0, raw[32]);
    }

    @Test
    public void subjectPublicKeyInfoYieldsTheP256Point() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key = (ECPublicKey) gen.generateKeyPair().getPublic();
        CryptoUtil.PublicKeyRawData data = CryptoUtil.decodeX509SubjectPublicKeyInfo(key.getEncoded());
        assertEquals(CryptoUtil.X509Algorithm.ECDH_ECDSA_256, data.algorithm);
        // The P-256 point is uncompressed: 0x04, then 32 bytes of X and 32 of Y, each unsigned
        // big-endian.
        assertEquals(65, data.encodedBytes.length);
        assertEquals(0x04, data.encodedBytes[0]);
        assertEquals(key.getW().getAffineX(), new BigInteger(1, Arrays.copyOfRange(data.encodedBytes, 1, 33)));
        assertEquals(key.getW().getAffineY(), new BigInteger(1, Arrays.copyOfRange(data.encodedBytes, 33, 65)));

        gen.initialize(new ECGenParameterSpec("secp384r1"));
        // A P-384 key gives null, not an exception, and so does input cut short inside the outer
        // sequence.
        assertNull(CryptoUtil.decodeX509SubjectPublicKeyInfo(gen.generateKeyPair().getPublic().getEncoded()));
        assertNull(CryptoUtil.decodeX509SubjectPublicKeyInfo(new byte[]{0x30, 0x05, 0x30}));
    }
}
