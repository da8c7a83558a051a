package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.AutoPullType;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.MarketDataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Details of log on process.
 */
public class MsgLoginResponse2 extends Message
{
	/**
	 * Exchange details structure.
	 */
	public static class Exchange implements Serializable
	{
		/**
		 * Gets or sets the id of the exchange.
		 */
		public String ExchangeID;
		
		/**
		 * Gets or sets the exchange description.
		 */
		public String Description;

		/**
		 * Gets or sets a value indicating whether the exchange is disabled.
		 */
		public boolean Disabled;

		/**
		 * Gets or sets the type of contracts traded by this exchange.
		 */
		public ContractType ContractType;
		
		/**
		 * Gets or sets whether user has permission to trade this exchange.
		 */
		public boolean HasPermission;

		/**
		 * Gets or sets whether user has permission to view quotes for this exchange.
		 */
		public boolean HasChartPermission;
		
		/**
		 * Gets or sets a value indicating whether the trader has Dead Trades Permission for this exchange.
		 */
		public boolean UDS;
		
		/**
		 * Contains the exchanges MarketDataType
		 */
		public Set<MarketDataType> MarketDataType = new HashSet<MarketDataType>();
		
		/**
		 * The clearing exchange code.
		 */
		public String ClearingExchange;
	}

	/**
	 * Represents an account the user may view on the exchanges.
	 */
	public static class Account
	{
		/**
		 * Gets or sets the ID of the account.
		 */
		public String AccountID;
		
		/**
		 * Gets or sets the account number of the account.
		 */
		public String AccountNumber;
		
		/**
		 * Gets or sets the name of the account.
		 */
		public String AccountName;
		
		/**
		 * The name of the default value to use to describe this account
		 */
		public String DisplayName;
	}


	/**
	 * Gets or sets the id of the user.
	 */
	public String UserID;

	/**
	 * Gets or sets the result of the logon. 
	 */
	public LoginResult Result;	

	/**
	 * Gets or sets the roles bit string for T4 roles.
	 */
	public String Roles;

	/**
	 * Either the reseller name or the name of the firm.
	 */
	public String BrandName;

	/**
	 * The user name.
	 */
	public String UserName;
	
	/**
	 * The name of the system the user is connected to.
	 */
	public String ServerName;
	
	/**
	 * Whether complex passwords are required
	 */
	public boolean PwdComplexity;
	
	/**
	 * How long passwords expire
	 */
	public int PwdExpireDays;

	/**
	 * How long the password history is kept (you can use the same password after this many days)
	 */
	public int PwdHistoryDays;

	/**
	 * Gets or sets type of auto-pulling.
	 */
	public AutoPullType AutoPull;
	
	/**
	 * Gets the date/time the user's password will expire using the server's date/time
	 */
	public NDateTime PwdExpiresAt;
	
	/** 
	 * The server version in String format
	 */
	public String ServerVersion;
	
	/**
	 * The exchanges this user has access to.
	 */
	public List<Exchange> Exchanges;
	
	/**
	 * The accounts the user can view.
	 */
	public List<Account> Accounts;
	
	/**
	 * Any prompts or messages contained in the response.
	 */
	public List<Message> Messages;
	
	/**
	 * If the response was to a roaming profile logon, returns the ID of the firm
	 * the profile was authenticated for, else empty.
	 */
	public String FirmID;

	/**
	 * If the response was to a roaming profile logon, returns the full name of the firm 
	 * the profile was authenticated for, else empty.
	 */
	public String Firm;
	
	/**
	 * The ID of the parent firm
	 */
	public String ParentFirmID;
	
	/**
	 * The name of the parent firm
	 */
	public String ParentFirm;
	
	/**
	 * Returns true if device has been authorized for this user
	 */
	public boolean DeviceAuthorized = false;

	/**
	 * Every string defaults to empty, every list to a new empty list, Result to Unknown and
	 * PwdExpiresAt to NDateTime.MinValue, so an unparsed response has no null fields.
	 */
	public MsgLoginResponse2()
	{
		super(MessageType.LoginResponse2);

		UserID = "";
		Result = LoginResult.Unknown;
		Roles = "";

		BrandName = "";

		UserName = "";
		ServerName = "";

		AutoPull = AutoPullType.None;
		PwdExpiresAt = NDateTime.MinValue;
		
		ServerVersion = "";

		Exchanges = new ArrayList<Exchange>();
		Accounts = new ArrayList<Account>();
		Messages = new ArrayList<Message>();
		
		FirmID = "";
		Firm = "";
		
		ParentFirmID = "";
		ParentFirm = "";
	}

	@Override
	protected void parseMessageStream(short pMessageVersion, InputStream pStream)
			throws IOException, MessageVersionNotSupportedException {
		// The version is checked before any byte is consumed, so a rejected message leaves the
		// stream unread.
		if (pMessageVersion < getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(getMessageType(), pMessageVersion, getMessageType().getMinSupportedVersion());
		}

		// Upper-casing with Locale.US keeps the result independent of the device locale. Under a
		// Turkish default, for example, "i" would not become "I".
		this.UserID = readShortString(pStream).toUpperCase(Locale.US);
		this.Result = LoginResult.get(readIntBytes(pStream, 1));
		this.Roles = readMediumString(pStream);
		this.BrandName = readShortString(pStream);
		
		this.UserName = readShortString(pStream);
		this.ServerName = readShortString(pStream);
		this.PwdComplexity = readBooleanAlt(pStream);
		this.PwdExpireDays = readInteger(pStream);
		this.PwdHistoryDays = readInteger(pStream);
		this.PwdExpiresAt = readDateTime(pStream);
		this.AutoPull = AutoPullType.get(readIntBytes(pStream, 1));
		this.ServerVersion = readShortString(pStream);
		
		// Clearing keeps a second parse on the same instance from appending to earlier entries.
		this.Exchanges.clear();
		// exchangeCount and accountCount also drive the later per-exchange and per-account passes.
		// Exchanges and Accounts must still hold exactly that many entries, in wire order, when
		// those passes run.
		int exchangeCount = readInteger(pStream);
		for (int i = 0; i < exchangeCount; i++) {
			Exchange ex = new Exchange();
			ex.ExchangeID = readShortString(pStream);
			ex.Description = readShortString(pStream);
			ex.Disabled = readBooleanAlt(pStream);
			ex.ContractType = ContractType.get(readIntBytes(pStream, 1));
			ex.HasPermission = readBooleanAlt(pStream);
			ex.HasChartPermission = readBooleanAlt(pStream);
			this.Exchanges.add(ex);
		}
		this.Accounts.clear();
		int accountCount = readInteger(pStream);
		for (int i = 0; i < accountCount; i++) {
			Account account = new Account();
			account.AccountID = readShortString(pStream);
			account.AccountNumber = readShortString(pStream);
			this.Accounts.add(account);
		}
		// The UDS flags come as a second pass, one per exchange. They arrive only after the
		// account block, in the same order as the exchange block.
		for (int i = 0; i < exchangeCount; i++) {
			this.Exchanges.get(i).UDS = readBooleanAlt(pStream);
		}
		this.Messages.clear();
		int messageCount = readInteger(pStream);		
		for (int i = 0; i < messageCount; i++) {
			// A null result is dropped, so Messages.size() can be smaller than messageCount.
			Message msg = Message.getMessage(pStream);
			if (msg != null) {
				this.Messages.add(msg);
			}
		}
		
		for (int i = 0; i < exchangeCount; i++) {
			// Each exchange has one flag byte, expanded into a set that replaces the empty
			// default.
			this.Exchanges.get(i).MarketDataType = MarketDataType.fromFlags(readIntBytes(pStream, 1));
		}
		
		for (int i = 0; i < exchangeCount; i++) {
			this.Exchanges.get(i).ClearingExchange = readShortString(pStream);
		}
		
		for (int i = 0; i < accountCount; i++) {
			this.Accounts.get(i).AccountName = readShortString(pStream);
			this.Accounts.get(i).DisplayName = readShortString(pStream);
		}
		
		this.FirmID = readShortString(pStream);
		this.Firm = readShortString(pStream);
		
		this.ParentFirmID = readShortString(pStream);
		this.ParentFirm = readShortString(pStream);

		// DeviceAuthorized is on the wire only above version 7. Older messages keep the false
		// default.
		if (pMessageVersion > 7) {
			this.DeviceAuthorized = readBooleanAlt(pStream);
		}
	}

	/**
	 * Exchanges, accounts and messages are never written, only zero counts. With all three counts
	 * zero, every per-item pass in parseMessageStream is empty. FirmID then follows the message
	 * count directly, which matches the read layout.
	 */
	@Override
	protected byte[] buildMessageBytes() throws IOException,
			MessageEncodingNotSupported {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		writeShortString(bs,this.UserID);
		// Result and AutoPull take one byte each, matching the one-byte reads in
		// parseMessageStream.
		writeIntBytes(bs,this.Result.getValue(),1);
		writeMediumString(bs,this.Roles);
		writeShortString(bs,this.BrandName);
		writeShortString(bs,this.UserName);
		writeShortString(bs,this.ServerName);
		writeBooleanAlt(bs,this.PwdComplexity);
		writeInteger(bs,this.PwdExpireDays);
		writeInteger(bs,this.PwdHistoryDays);
		writeDateTime(bs,this.PwdExpiresAt);
		writeIntBytes(bs,this.AutoPull.getValue(),1);
		writeShortString(bs,this.ServerVersion);
		writeInteger(bs,0); // Exchange count
		writeInteger(bs,0); // Account count
		writeInteger(bs,0); // Message count
		writeShortString(bs,this.FirmID);
		writeShortString(bs, this.Firm);
		writeShortString(bs, this.ParentFirmID);
		writeShortString(bs, this.ParentFirm);
		writeBooleanAlt(bs, this.DeviceAuthorized);
		return bs.toByteArray();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("MsgLoginResponse[");
		buffer.append("UserID: ").append(UserID).append(", ");
		buffer.append("Result: ").append(Result).append(", ");
		buffer.append("Roles: ").append(Roles).append(", ");
		buffer.append("BrandName: ").append(BrandName).append(", ");
		buffer.append("UserName: ").append(UserName).append(", ");
		buffer.append("ServerName: ").append(ServerName).append(", ");
		buffer.append("PwdComplexity: ").append(PwdComplexity).append(", ");
		buffer.append("PwdExpireDays: ").append(PwdExpireDays).append(", ");
		buffer.append("PwdHistoryDays: ").append(PwdHistoryDays).append(", ");
		buffer.append("AutoPull: ").append(AutoPull).append(", ");
		buffer.append("PwdExpiresAt: ").append(PwdExpiresAt).append(", ");
		buffer.append("ServerVersion: ").append(ServerVersion).append(", ");
		buffer.append("n Exchanges: ").append(Exchanges.size()).append(", ");
		buffer.append("n Accounts: ").append(Accounts.size()).append(", ");
		buffer.append("n Messages: ").append(Messages.size()).append(", ");
		buffer.append("FirmID: ").append(FirmID).append(", ");
		buffer.append("Firm: ").append(Firm).append(", ");
		buffer.append("ParentFirmID: ").append(ParentFirmID).append(", ");
		buffer.append("ParentFirm: ").append(ParentFirm).append(", ");
		buffer.append("DeviceAuthorized: ").append(DeviceAuthorized).append("]");
		
		return buffer.toString();
	}
}
