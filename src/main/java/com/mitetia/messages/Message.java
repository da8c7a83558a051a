package com.mitetia.messages;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.EncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every wire message: the frame, the factory over MessageType and the codecs the message
 * bodies are written with. Client and server use the same codecs.
 *
 * Byte layout (all multi-byte numbers little-endian, as .NET's BinaryWriter):
 * <ul>
 * <li>Short 2 bytes, Integer 4, Long 8, Double 8 (IEEE-754 bits as a Long).</li>
 * <li>IntBytes(n), n in {1, 2, 4}: the low n bytes of the value; read back signed for n = 1 and 4
 *     (enum values such as Sell = -1), unsigned for n = 2.</li>
 * <li>Boolean and BooleanAlt: 1 byte, 0 = false, 1 = true (any non-zero reads as true).</li>
 * <li>7-bit Integer: unsigned LEB128 of the 32-bit two's-complement value (.NET
 * Write7BitEncodedInt); 7-bit Long: the same over 64 bits.</li>
 * <li>ShortString: 1-byte length + UTF-8; MediumString: 2-byte length + UTF-8; String: Integer
 * length + UTF-8. null is written as "".</li>
 * <li>DateTime: Long .NET ticks (NDateTime.getTicks()); 7-bit DateTime: 7-bit Long ticks.</li>
 * <li>7-bit Decimal: one header byte (bit 7 = negative, bits 0..6 = scale) then the unscaled
 * magnitude as a 7-bit Long. 7-bit Price: the 7-bit Decimal of the price. 7-bit nullable Price:
 * the header 0xFF alone for null, otherwise the 7-bit Decimal.</li>
 * <li>Price (nullable): ShortString of the plain decimal text; "" is null.</li>
 * <li>Integer array: Integer count + count Integers. String dictionary: Integer count + count
 * (String key, String value).</li>
 * <li>Frame (getMessage/getMessage2/writeMessage): Short type, Short version, Integer length,
 * then length bytes of body. The socket adds an Integer sequence number before and an Integer
 * checksum after each frame.</li>
 * </ul>
 */
public abstract class Message {
	private static final String TAG = "T4Android.Message";

	private final MessageType messageType;

	protected Message(MessageType messageType) {
		this.messageType = messageType;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	/** The version getBytes() writes: the current version of the type. */
	public short getVersion() {
		return messageType.getVersion();
	}

	/** The body bytes; a message that cannot be encoded gives an IOException. */
	public byte[] getBytes() throws IOException {
		try {
			return buildMessageBytes();
		} catch (MessageEncodingNotSupported ex) {
			throw new IOException(ex);
		}
	}

	protected abstract void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported;

	protected abstract byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported;

	// region Framing and factory

	/**
	 * Reads one frame. The whole body is consumed even when the result is null (unknown type,
	 * unsupported version, or a type this API does not decode).
	 */
	public static Message getMessage(InputStream in) throws IOException {
		short type = readShort(in);
		short version = readShort(in);
		byte[] body = readBytes(in, readInteger(in));

		MessageType messageType = MessageType.get(type);
		if (messageType == null) {
			Log.e(TAG, "getMessage(), Unknown message type " + type + ", " + body.length + " bytes skipped.");
			return null;
		}
		return getMessage(messageType, version, body);
	}

	/** Reads a message nested in a compact ("D") message; the frame is the same as getMessage's. */
	public static Message getMessage2(InputStream in) throws IOException {
		return getMessage(in);
	}

	/** Decodes a body of the given type and version; null when it cannot be decoded. */
	public static Message getMessage(MessageType type, short version, byte[] body) throws IOException {
		Message message = create(type);
		if (message == null) {
			Log.e(TAG, "getMessage(), No decoder for message type " + type + ".");
			return null;
		}
		try {
			if (version < type.getMinSupportedVersion())
				throw new MessageVersionNotSupportedException(type, version, type.getMinSupportedVersion());
			message.parseMessageStream(version, new ByteArrayInputStream(body));
			return message;
		} catch (MessageVersionNotSupportedException | MessageDecodingNotSupported ex) {
			Log.e(TAG, "getMessage(), " + ex.getMessage());
			return null;
		}
	}

	public static void writeMessage(OutputStream out, Message message) throws IOException {
		byte[] body = message.getBytes();
		writeShort(out, (short) message.getMessageType().getValue());
		writeShort(out, message.getVersion());
		writeInteger(out, body.length);
		out.write(body);
	}

	private static Message create(MessageType type) {
		switch (type) {
			case Heartbeat: return new MsgHeartbeat();
			case HeartbeatResponse: return new MsgHeartbeatResponse();
			case Disconnecting: return new MsgDisconnecting();
			case Login: return new MsgLogin();
			case TwoFactorAuthentication: return new Msg2FactorAuthentication();
			case UserSettings: return new MsgUserSettings();
			case ConnectionSettings: return new MsgConnectionSettings();
			case ChangePassword: return new MsgChangePassword();
			case ChangePasswordResponse: return new MsgChangePasswordResponse();
			case LoginResponse2: return new MsgLoginResponse2();
			case Notification: return new MsgNotification();
			case ChangeSSI: return new MsgChangeSSI();
			case ChangeSSIResponse: return new MsgChangeSSIResponse();
			case SSIChallenge: return new MsgSSIChallenge();
			case MessageArray: return new MessageArray();
			case Compressed: return new MsgCompressed();
			case AccountDetails: return new MsgAccountDetails();
			case AccountSubscribe: return new MsgAccountSubscribe();
			case AccountDayChange: return new MsgAccountDayChange();
			case AccountNotify: return new MsgAccountNotify();
			case AccountCurrency: return new MsgAccountCurrency();
			case AccountDetails2: return new MsgAccountDetails2();
			case AccountUpdate2: return new MsgAccountUpdate2();
			case AccountPosition2: return new MsgAccountPosition2();
			case AccountSnapshot: return new MsgAccountSnapshot();
			case OrderPerformance3: return new MsgOrderPerformance3();
			case OrderHistoryRequest: return new MsgOrderHistoryRequest();
			case OrderSubmission2: return new MsgOrderSubmission2();
			case OrderRevision2: return new MsgOrderRevision2();
			case OrderPull2: return new MsgOrderPull2();
			case OrderHistory2: return new MsgOrderHistory2();
			case OrderHistoryItem2: return new MsgOrderHistoryItem2();
			case OrderUpdateD: return new MsgOrderUpdateD();
			case OrderUpdateMultiD: return new MsgOrderUpdateMultiD();
			case OrderUpdateFailedD: return new MsgOrderUpdateFailedD();
			case OrderUpdateStatusD: return new MsgOrderUpdateStatusD();
			case OrderUpdateTradeD: return new MsgOrderUpdateTradeD();
			case OrderUpdateTradeLegD: return new MsgOrderUpdateTradeLegD();
			case ContractRequest: return new MsgContractRequest();
			case ContractDetailsMulti: return new MsgContractDetailsMulti();
			case ContractDetails2: return new MsgContractDetails2();
			case MarketDetails: return new MsgMarketDetails();
			case MarketDetailsMulti: return new MsgMarketDetailsMulti();
			case MarketDepthSubscribe: return new MsgMarketDepthSubscribe();
			case MarketDepthSubscribeReject: return new MsgMarketDepthSubscribeReject();
			case MarketFilterRequest: return new MsgMarketFilterRequest();
			case MarketIdent: return new MsgMarketIdent();
			case CreateUDS: return new MsgCreateUDS();
			case CreateUDSResponse: return new MsgCreateUDSResponse();
			case MarketDepthD: return new MsgMarketDepthD();
			case MarketDepthTradeD: return new MsgMarketDepthTradeD();
			case MarketSettlementD: return new MsgMarketSettlementD();
			case MarketHighLowD: return new MsgMarketHighLowD();
			case MarketTradeVolumeD: return new MsgMarketTradeVolumeD();
			case MarketTradeHistoryD: return new MsgMarketTradeHistoryD();
			case MarketPriceLimitsD: return new MsgMarketPriceLimitsD();
			case MarketSnapshotD: return new MsgMarketSnapshotD();
			case ChartContractDataRequest: return new MsgChartContractDataRequest();
			case ChartContractData: return new MsgChartContractData();
			case ChartDataBatchRequest: return new MsgChartDataBatchRequest();
			case ChartDataBatch: return new MsgChartDataBatch();
			case ChartCacheGenerationRequest: return new MsgChartCacheGenerationRequest();
			case ChartCacheGeneration: return new MsgChartCacheGeneration();
			case ChartAggregatedDataRequest: return new MsgChartAggregatedDataRequest();
			case ChartAggregatedData: return new MsgChartAggregatedData();
			case UserMessagingToken: return new MsgUserMessagingToken();
			default: return null;
		}
	}

	// endregion

	// region Readers

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		if (length < 0) throw new IOException("Invalid length " + length + ".");
		byte[] bytes = new byte[length];
		int index = 0;
		while (index < length) {
			int n = in.read(bytes, index, length - index);
			if (n < 0) throw new EOFException();
			index += n;
		}
		return bytes;
	}

	private static long readLE(InputStream in, int n) throws IOException {
		long value = 0;
		for (int i = 0; i < n; i++) value |= (long) readByte(in) << (8 * i);
		return value;
	}

	public static short readShort(InputStream in) throws IOException {
		return (short) readLE(in, 2);
	}

	public static int readInteger(InputStream in) throws IOException {
		return (int) readLE(in, 4);
	}

	public static long readLong(InputStream in) throws IOException {
		return readLE(in, 8);
	}

	public static double readDouble(InputStream in) throws IOException {
		return Double.longBitsToDouble(readLong(in));
	}

	public static int readIntBytes(InputStream in, int n) throws IOException {
		return n == 1 ? (byte) readLE(in, 1) : (int) readLE(in, n);
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return readByte(in) != 0;
	}

	public static boolean readBooleanAlt(InputStream in) throws IOException {
		return readByte(in) != 0;
	}

	public static String readShortString(InputStream in) throws IOException {
		return new String(readBytes(in, readByte(in)), StandardCharsets.UTF_8);
	}

	public static String readMediumString(InputStream in) throws IOException {
		return new String(readBytes(in, (int) readLE(in, 2)), StandardCharsets.UTF_8);
	}

	public static String readString(InputStream in) throws IOException {
		return new String(readBytes(in, readInteger(in)), StandardCharsets.UTF_8);
	}

	public static NDateTime readDateTime(InputStream in) throws IOException {
		return new NDateTime(readLong(in));
	}

	public static NDateTime read7BitDateTime(InputStream in) throws IOException {
		return new NDateTime(EncodingUtil.decode7BitLong(in));
	}

	public static int read7BitInteger(InputStream in) throws IOException {
		return EncodingUtil.decode7BitInt(in);
	}

	public static BigDecimal read7BitDecimal(InputStream in) throws IOException {
		return EncodingUtil.decodeDecimal(in);
	}

	/** Null when the text is empty. */
	public static Price readPrice(InputStream in) throws IOException {
		String text = readShortString(in);
		return text.length() == 0 ? null : new Price(new BigDecimal(text));
	}

	public static Price read7BitPrice(InputStream in) throws IOException {
		return new Price(EncodingUtil.decodeDecimal(in));
	}

	public static Price read7BitPriceN(InputStream in) throws IOException {
		return EncodingUtil.decodePriceN(in);
	}

	public static int[] readIntegerArray(InputStream in) throws IOException {
		int[] values = new int[readInteger(in)];
		for (int i = 0; i < values.length; i++) values[i] = readInteger(in);
		return values;
	}

	public static LinkedHashMap<String, String> readStringDictionary(InputStream in) throws IOException {
		int count = readInteger(in);
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < count; i++) {
			String key = readString(in);
			map.put(key, readString(in));
		}
		return map;
	}

	// endregion

	// region Writers

	private static void writeLE(OutputStream out, long value, int n) throws IOException {
		for (int i = 0; i < n; i++) out.write((int) (value >>> (8 * i)));
	}

	public static void writeShort(OutputStream out, short value) throws IOException {
		writeLE(out, value, 2);
	}

	public static void writeInteger(OutputStream out, int value) throws IOException {
		writeLE(out, value, 4);
	}

	public static void writeLong(OutputStream out, long value) throws IOException {
		writeLE(out, value, 8);
	}

	public static void writeDouble(OutputStream out, double value) throws IOException {
		writeLong(out, Double.doubleToLongBits(value));
	}

	public static void writeIntBytes(OutputStream out, long value, int n) throws IOException {
		writeLE(out, value, n);
	}

	public static void writeBoolean(OutputStream out, boolean value) throws IOException {
		out.write(value ? 1 : 0);
	}

	public static void writeBooleanAlt(OutputStream out, boolean value) throws IOException {
		out.write(value ? 1 : 0);
	}

	private static void writeText(OutputStream out, String value, int lengthBytes, long maxLength) throws IOException {
		byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maxLength) throw new IOException("String of " + bytes.length + " bytes is too long for its " + lengthBytes + "-byte length.");
		writeLE(out, bytes.length, lengthBytes);
		out.write(bytes);
	}

	public static void writeShortString(OutputStream out, String value) throws IOException {
		writeText(out, value, 1, 0xFF);
	}

	public static void writeMediumString(OutputStream out, String value) throws IOException {
		writeText(out, value, 2, 0xFFFF);
	}

	public static void writeString(OutputStream out, String value) throws IOException {
		writeText(out, value, 4, Integer.MAX_VALUE);
	}

	/** null (a field its builder leaves unset, e.g. MsgOrderPull2.Time) is written as 0 ticks, like a null string as "". */
	public static void writeDateTime(OutputStream out, NDateTime value) throws IOException {
		writeLong(out, value == null ? 0 : value.getTicks());
	}

	public static void write7BitDateTime(NDateTime value, OutputStream out) throws IOException {
		EncodingUtil.encode7BitLong(value.getTicks(), out);
	}

	public static void write7BitInteger(int value, OutputStream out) throws IOException {
		EncodingUtil.encode7BitInt(value, out);
	}

	public static void write7BitDecimal(BigDecimal value, OutputStream out) throws IOException {
		EncodingUtil.encodeDecimal(value, out);
	}

	/** Null is written as "". */
	public static void writePrice(OutputStream out, Price value) throws IOException {
		writeShortString(out, value == null ? "" : value.getDecimalValue().toPlainString());
	}

	public static void write7BitPrice(Price value, OutputStream out) throws IOException {
		EncodingUtil.encodeDecimal(value.getDecimalValue(), out);
	}

	public static void write7BitPriceN(Price value, OutputStream out) throws IOException {
		EncodingUtil.encodePriceN(value, out);
	}

	public static void writeIntegerArray(OutputStream out, int[] values) throws IOException {
		writeInteger(out, values.length);
		for (int value : values) writeInteger(out, value);
	}

	public static void writeStringDictionary(OutputStream out, Map<String, String> map) throws IOException {
		writeInteger(out, map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			writeString(out, entry.getKey());
			writeString(out, entry.getValue());
		}
	}

	// endregion
}
