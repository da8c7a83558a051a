/*
 * Maps each wire message number to a named type that carries a category, the version this API
 * writes and the lowest version it accepts when reading. Entries built with three arguments use
 * their own version as the minimum, and four-argument entries give a lower one. A static table,
 * filled once when the enum loads, turns a number read from the stream back into its constant
 * through get. Parsers compare an incoming version against getMinSupportedVersion.
 */
package com.mitetia.messages;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {	

	// ************* C O N T R O L *************
	SignalMessage(-1, MessageCategory.None, (short) 1),
	Heartbeat(0, MessageCategory.Misc, (short) 1),
	HeartbeatResponse(1, MessageCategory.Misc, (short) 1),
	Disconnecting(2, MessageCategory.Misc, (short) 1),
	
	/**
	 * Login writes version 12 but has minimum 8, so a parser checking the minimum rejects version
	 * 7 and accepts 8 through 12.
	 */
	Login(10, MessageCategory.Misc, (short) 12, (short) 8),
	TwoFactorAuthentication(11, MessageCategory.Misc, (short) 1, (short) 1),
	UserSettings(14, MessageCategory.Misc, (short) 5),
	ConnectionSettings(15, MessageCategory.Misc, (short) 2),
	ChangePassword(17, MessageCategory.Misc, (short) 2, (short) 1),
	ChangePasswordResponse(18, MessageCategory.Misc, (short) 1),
	
	LoginResponse2(19, MessageCategory.Misc, (short) 8, (short) 7),
	Notification(20, MessageCategory.Misc, (short) 2),
	
	ChangeSSI(30, MessageCategory.Misc, (short) 1),
	ChangeSSIResponse(31, MessageCategory.Misc, (short) 1),
	SSIChallenge(32, MessageCategory.Misc, (short) 1),

	/**
	 * MessageArray stores each child's type value and getVersion from this table ahead of that
	 * child's bytes.
	 */
	MessageArray(50, MessageCategory.None, (short) 1),
	Compressed(51, MessageCategory.None, (short) 1),
	
	AccountDetails(101, MessageCategory.Account, (short) 25),
	AccountSubscribe(102, MessageCategory.Account, (short) 4),
	/**
	 * Version and minimum are both 2 here, so MsgAccountDayChange rejects version 1.
	 */
	AccountDayChange(105, MessageCategory.Account, (short) 2),
	AccountNotify(108, MessageCategory.Account, (short) 2),
	/**
	 * Deprecated constants stay in values(), so get still resolves their numbers, e.g. get(122)
	 * returns AccountComplete; the annotation only warns at compile time where they are
	 * referenced.
	 */
	@Deprecated
	AccountComplete(122, MessageCategory.Account, (short) 1),
	/**
	 * The minimum here equals version 2, which matches the literal 2 that MsgAccountCurrency
	 * checks against.
	 */
	AccountCurrency(124, MessageCategory.Account, (short) 2),
	

	AccountDetails2(127, MessageCategory.Account, (short) 11, (short) 7),
	AccountUpdate2(128, MessageCategory.Account, (short) 6),
	AccountPosition2(129, MessageCategory.Account, (short) 11),
	AccountSnapshot(130, MessageCategory.Account, (short) 1),
	
	OrderPerformance3(208, MessageCategory.Order, (short) 1),

	@Deprecated
	OrderUpdateMulti(210, MessageCategory.Order, (short) 1),
	@Deprecated
	OrderUpdate(211, MessageCategory.Order, (short) 17, (short) 11),
	@Deprecated
	OrderUpdateFailed(212, MessageCategory.Order, (short) 4, (short) 3),
	@Deprecated
	OrderUpdateStatus(213, MessageCategory.Order, (short) 16, (short) 10),
	@Deprecated
	OrderUpdateTrade(214, MessageCategory.Order, (short) 4, (short) 2),
	
	OrderHistoryRequest(215, MessageCategory.Order, (short) 2),
	
	@Deprecated
	OrderUpdateTradeLeg(217, MessageCategory.Order, (short) 4, (short) 2),
	
	@Deprecated
	OrderUpdateMulti2(240, MessageCategory.Order, (short) 1),
	@Deprecated
	OrderUpdate2(241, MessageCategory.Order, (short) 12, (short) 7),
	@Deprecated
	OrderUpdateFailed2(242, MessageCategory.Order, (short) 4, (short) 3),
	@Deprecated
	OrderUpdateStatus2(243, MessageCategory.Order, (short) 13, (short) 6),
	@Deprecated
	OrderUpdateTrade2(244, MessageCategory.Order, (short) 4, (short) 2),
	@Deprecated
	OrderUpdateTradeLeg2(245, MessageCategory.Order, (short) 4, (short) 2),
	
	OrderSubmission2(250, MessageCategory.Order, (short) 8, (short) 5),
	OrderRevision2(251, MessageCategory.Order, (short) 9, (short) 6),
	OrderPull2(252, MessageCategory.Order, (short) 4, (short) 3),
	
	OrderHistory2(253, MessageCategory.Order, (short) 1),
	OrderHistoryItem2(254, MessageCategory.Order, (short) 8, (short) 5),

	OrderUpdateD(261, MessageCategory.Order, (short) 1, (short) 1),
	OrderUpdateMultiD(262, MessageCategory.Order, (short) 1, (short) 1),
	OrderUpdateFailedD(263, MessageCategory.Order, (short) 1, (short) 1),
	OrderUpdateStatusD(264, MessageCategory.Order, (short) 1, (short) 1),
	OrderUpdateTradeD(265, MessageCategory.Order, (short) 1, (short) 1),
	OrderUpdateTradeLegD(266, MessageCategory.Order, (short) 1, (short) 1),
	
	ContractRequest(303, MessageCategory.Depth, (short) 1),
	ContractDetailsMulti(305, MessageCategory.Depth, (short) 1),
	ContractDetails2(312, MessageCategory.Depth, (short) 13),
	MarketDetails(400, MessageCategory.Depth, (short) 14),
	MarketDetailsMulti(401, MessageCategory.Depth, (short) 3),
	
	MarketDepthSubscribe(402, MessageCategory.Depth, (short) 7),
	MarketDepthSubscribeReject(403, MessageCategory.Depth, (short) 1),
	
	@Deprecated
	MarketSettlement(407, MessageCategory.Depth, (short) 10, (short) 7),
	
	MarketFilterRequest(411, MessageCategory.Depth, (short) 2),
	
	@Deprecated
	MarketTradeVolume(412, MessageCategory.Depth, (short) 4, (short) 3),
	@Deprecated
	MarketTradeHistory(414, MessageCategory.Depth, (short) 4, (short) 3),
	@Deprecated
	MarketDepth2(415, MessageCategory.Depth, (short) 9, (short) 8),
	
	MarketIdent(416, MessageCategory.Depth, (short) 1),
	
	@Deprecated
	MarketSettlement2(417, MessageCategory.Depth, (short) 9, (short) 7),
	
	@Deprecated
	MarketHighLow2(418, MessageCategory.Depth, (short) 4, (short) 3),
	@Deprecated
	MarketPriceLimits(419, MessageCategory.Depth, (short) 5, (short) 4),
	@Deprecated
	MarketDepthTrade2(420, MessageCategory.Depth, (short) 6, (short) 3),
	@Deprecated
	MarketSnapshot(422, MessageCategory.Depth, (short) 2),
	
	CreateUDS(424, MessageCategory.Order, (short) 2, (short) 2),
	CreateUDSResponse(425, MessageCategory.Order, (short) 2, (short) 2),
	
	MarketDepthD(427, MessageCategory.Depth, (short) 1, (short) 1),
	MarketDepthTradeD(428, MessageCategory.Depth, (short) 1, (short) 1),
	MarketSettlementD(429, MessageCategory.Depth, (short) 1, (short) 1),
	MarketHighLowD(430, MessageCategory.Depth, (short) 1, (short) 1),
	MarketTradeVolumeD(431, MessageCategory.Depth, (short) 1, (short) 1),
	MarketTradeHistoryD(432, MessageCategory.Depth, (short) 1, (short) 1),
	MarketPriceLimitsD(433, MessageCategory.Depth, (short) 1, (short) 1),
	MarketSnapshotD(434, MessageCategory.Depth, (short) 1, (short) 1),

	ChartContractDataRequest(452, MessageCategory.Misc, (short) 1),
	ChartContractData(453, MessageCategory.Misc, (short) 4),
	ChartDataBatchRequest(457, MessageCategory.Misc, (short) 2),
	ChartDataBatch(458, MessageCategory.Misc, (short) 6),
	ChartCacheGenerationRequest(461, MessageCategory.Misc, (short) 1),
	ChartCacheGeneration(462, MessageCategory.Misc, (short) 2, (short) 1),
	ChartAggregatedDataRequest(463, MessageCategory.Misc, (short) 1, (short) 1),
	ChartAggregatedData(464, MessageCategory.Misc, (short) 1, (short) 1),
	
	UserMessagingToken(875, MessageCategory.Automation, (short) 1);

	/**
	 * Keyed by wire value; every value listed above is distinct, so no constant replaces another
	 * when the table is filled.
	 */
	private static Map<Integer, MessageType> map = new HashMap<Integer, MessageType>();

	static {
		// Java constructs all enum constants before this static block runs, so values() already
		// holds every entry in declaration order.
		for (MessageType messageType : MessageType.values()) {
            map.put(messageType.getValue(), messageType);
        }
    }
	
	private final int value;
	private final short version;
	private final short minSupportedVersion;
	private MessageCategory category;
	
	/**
	 * Three-argument form: the minimum equals the version, e.g. Heartbeat(0, Misc, 1) writes 1 and
	 * accepts 1 and above.
	 */
	MessageType(int value, MessageCategory category, short version) {
	    this.value = value;
	    this.category = category;
	    this.version = version;
	    this.minSupportedVersion = version;
	}
	
	/**
	 * Four-argument form for types that still read older versions, e.g. OrderUpdate(211, Order,
	 * 17, 11) writes 17 and accepts 11 and above.
	 */
	MessageType(int value, MessageCategory category, short version, short minSupportedVersion) {
        this.value = value;
        this.category = category;
        this.version = version;
        this.minSupportedVersion = minSupportedVersion;
    }

	public int getValue() {
	    return value;
	}
	
	public MessageCategory getCategory() {
		return this.category;
	}
	
	/**
	 * The version this API writes; MessageArray puts it in front of each child's bytes.
	 */
	public short getVersion() {
		return this.version;
	}
	
	/**
	 * The lowest version a parser accepts; Msg2FactorAuthentication and MsgAccountDayChange throw
	 * MessageVersionNotSupportedException below it.
	 */
	public short getMinSupportedVersion() {
		return this.minSupportedVersion;
	}

	/**
	 * The int is boxed for the lookup, and a number with no constant, such as 3, yields null, so
	 * callers must handle an unknown type.
	 */
	public static MessageType get(int i) {
	    return map.get(i);
	}
}
