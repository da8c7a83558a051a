/*
 * Describes one contract and converts it to and from the binary body of the ContractDetails2
 * message type. parseMessageStream reads fields in a fixed order. It reads the yield block only
 * when the yield-years value is positive, and reads later fields only when the message version is
 * high enough, so fields that older versions lack keep their initial values. buildMessageBytes
 * writes the same sequence but always includes every version-gated field, which produces the
 * newest layout. Relations are split in two in both directions: the fixed part of each relation
 * comes before Currency, and its details string comes after ContractRef.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.CategoryType;
import com.mitetia.definitions.ContractType;
import com.mitetia.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgContractDetails2 extends Message
{
	/**
	 * One related-contract entry. Its details field is filled in a second pass after all other
	 * message fields up to ContractRef have been read, so until then it holds an empty string.
	 */
	public static class Relation 
	{
		public Relation(String exchangeID, String contractID, NDateTime startDate, NDateTime endDate, 
		                ContractType contractType, int priority, String details)
		{
			this.exchangeID = exchangeID;
			this.contractID = contractID;
			this.startDate = startDate;
			this.endDate = endDate;
			this.contractType = contractType;
			this.priority = priority;
			this.details = details;
		}
		public String exchangeID;
		public String contractID;
		public NDateTime startDate;
		public NDateTime endDate;
		public ContractType contractType;
		public int priority;
		public String details;
		
		/**
		 * Lists every relation field, unlike the enclosing message's toString, which shows only
		 * five of its own fields.
		 */
		@Override public String toString()
		{
			List<String> items = new ArrayList<String>();
			items.add("exchangeID: " + exchangeID);
			items.add("contractID: " + contractID);
			items.add("startDate: " + startDate);
			items.add("endDate: " + endDate);
			items.add("contractType: " + contractType);
			items.add("priority: " + priority);
			items.add("details: " + details);
			return "Relation[" + TextUtils.join(", ", items) + "]";
		}
		
	}
	
	public String ExchangeID = "";
	public String ContractID = "";
    /**
     * Sent as its getValue() written at width 1 and mapped back on read with ContractType.get.
     */
    public ContractType ContractType_2 = ContractType.Unknown;
	public String Description = "";
	public NDateTime DayChangeTime = NDateTime.MinValue;
	public String DayChangeTimeExceptions = "Sat=N;Sun=N";
	/**
	 * Starts 30 minutes after MinValue and is overwritten only by messages above version 10; it is
	 * always written on build.
	 */
	public NDateTime DayChangeTimeAlt = NDateTime.MinValue.AddMinutes(30);
	public boolean Disabled = false;
	/**
	 * The yield fields after YieldYears travel only when YieldYears is greater than zero; with
	 * YieldYears 0 they stay 0 on parse and are left out on build.
	 */
	public int YieldYears = 0;
	public double YieldParValue = 0;
	public double YieldRate = 0;
	public int YieldValueDenominator = 0;
	public double YieldRedemption = 0;
	public double YieldPaymentsPerYear = 0;
	public int YieldBasis = 0;
	public String Currency = "";
	public CategoryType Category = CategoryType.Unknown;
	public String StrikeDetails = "";
	public String ContractRef = "";
	public String TradingSchedule = "";
	public String ClearingCode = "";
	public String ProductDescription = "";
	public String MarginMaintToInit = "";
	public String MarginVolScan = "";
	public String MarginSOM = "";
	public String MarginInitialSpec = "";
	public String MarginMaintenanceSpec = "";
	public String MarginInitialHedge = "";
	public String MarginMaintenanceHedge = "";
	public String FloorCode = "";
	public int MaxDecimals = 0;
	
	/**
	 * parseMessageStream appends to this list without clearing it, so a parse expects it to start
	 * empty; on build its size is the relation count that gets written.
	 */
	public List<Relation> Relations = new ArrayList<Relation>();

	public MsgContractDetails2()
	{
		super(MessageType.ContractDetails2);
	}
	
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// The version check runs before any field is read, so an unsupported version fails without
		// consuming the body.
		if(messageVersion < getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(getMessageType(), messageVersion, getMessageType().getMinSupportedVersion());
		
		ExchangeID = readShortString(stream);
		ContractID = readShortString(stream);
		ContractType_2 = ContractType.get(readIntBytes(stream, 1));
		Description = readShortString(stream);
		
		DayChangeTime = readDateTime(stream);
		DayChangeTimeExceptions = readShortString(stream);
		Disabled = readBooleanAlt(stream);
		
		YieldYears = readIntBytes(stream, 1);
		if(YieldYears > 0)
		{
			YieldParValue = readDouble(stream);
			YieldRate = readDouble(stream);
			YieldValueDenominator = readInteger(stream);
			YieldRedemption = readDouble(stream);
			YieldPaymentsPerYear = readDouble(stream);
			YieldBasis = readInteger(stream);
		}
		
		// This count also drives the second loop below, which reads the same number of details
		// strings after ContractRef; each Relation gets an empty details placeholder for now.
		int nRelations = readIntBytes(stream, 1);
		for(int i=0; i<nRelations; i++)
		{
			String exchangeID = readShortString(stream);
			String contractID = readShortString(stream);
			NDateTime startDate = readDateTime(stream);
			NDateTime endDate = readDateTime(stream);
			ContractType contractType = ContractType.get(readIntBytes(stream, 1));
			int priority = readIntBytes(stream, 1);
			Relations.add(new Relation(exchangeID, contractID, startDate, endDate, contractType, priority, ""));
		}

		Currency = readShortString(stream);
		Category = CategoryType.get(readIntBytes(stream, 1));
		StrikeDetails = readShortString(stream);
		ContractRef = readShortString(stream);
		
		// Details arrive in the same order as the relations, so the i-th string belongs to the
		// i-th relation created above.
		for(int i=0; i<nRelations; i++)
			Relations.get(i).details = readShortString(stream);

		// Each gate is a strict comparison. A version-7 message reads TradingSchedule but not
		// ClearingCode, and a version-8 message reads both but no margin fields. Skipped fields
		// keep whatever value the object already held. TradingSchedule uses the long-string
		// helper, unlike its neighbours.
		if(messageVersion > 6)
			TradingSchedule = readString(stream);
		
		if(messageVersion > 7)
		{
			ClearingCode = readShortString(stream);
			ProductDescription = readShortString(stream);
		}
		
		if(messageVersion > 8)
		{
			MarginMaintToInit = readShortString(stream);
			MarginVolScan = readShortString(stream);
			MarginSOM = readShortString(stream);
		}
		
		if(messageVersion > 9)
		{
			MarginInitialSpec = readShortString(stream);
			MarginMaintenanceSpec = readShortString(stream);
			MarginInitialHedge = readShortString(stream);
			MarginMaintenanceHedge = readShortString(stream);
		}
		
		if(messageVersion > 10)
			DayChangeTimeAlt = readDateTime(stream);
		
		if(messageVersion > 11)
			FloorCode = readShortString(stream);
		
		// MaxDecimals uses the 7-bit integer encoding, unlike the fixed-width integers used
		// elsewhere.
		if(messageVersion > 12)
			MaxDecimals = read7BitInteger(stream);
	}
	
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		// Field order must match parseMessageStream exactly, because the reader finds fields by
		// position only.
		writeShortString(buffer, ExchangeID);
		writeShortString(buffer, ContractID);
		writeIntBytes(buffer, ContractType_2.getValue(), 1);
		writeShortString(buffer, Description);
		
		writeDateTime(buffer, DayChangeTime);
		writeShortString(buffer, DayChangeTimeExceptions);
		writeBooleanAlt(buffer, Disabled);
		
		writeIntBytes(buffer, YieldYears, 1);
		if(YieldYears > 0)
		{
			writeDouble(buffer, YieldParValue);
			writeDouble(buffer, YieldRate);
			writeInteger(buffer, YieldValueDenominator);
			writeDouble(buffer, YieldRedemption);
			writeDouble(buffer, YieldPaymentsPerYear);
			writeInteger(buffer, YieldBasis);
		}
		
		// The relation count is written at width 1 from the list size, followed by the fixed part
		// of each relation; details are written later.
		writeIntBytes(buffer, Relations.size(), 1);
		for(int i=0; i<Relations.size(); i++)
		{
			Relation relation = Relations.get(i);
			
			writeShortString(buffer, relation.exchangeID);
			writeShortString(buffer, relation.contractID);
			writeDateTime(buffer, relation.startDate);
			writeDateTime(buffer, relation.endDate);
			writeIntBytes(buffer, relation.contractType.getValue(), 1);
			writeIntBytes(buffer, relation.priority, 1);
		}

		writeShortString(buffer, Currency);
		writeIntBytes(buffer, Category.getValue(), 1);
		writeShortString(buffer, StrikeDetails);
		writeShortString(buffer, ContractRef);
	
		// Second pass over the same list, in the same order, so each details string pairs with its
		// relation on read.
		for(int i=0; i<Relations.size(); i++)
			writeShortString(buffer, Relations.get(i).details);
		
		// Nothing below is version-gated. Every field through MaxDecimals is always written, so
		// the output matches the layout a reader at version 13 or above expects.
		writeString(buffer, TradingSchedule);
		
		writeShortString(buffer, ClearingCode);
		writeShortString(buffer, ProductDescription);
		
		writeShortString(buffer, MarginMaintToInit);
		writeShortString(buffer, MarginVolScan);
		writeShortString(buffer, MarginSOM);
		
		writeShortString(buffer, MarginInitialSpec);
		writeShortString(buffer, MarginMaintenanceSpec);
		writeShortString(buffer, MarginInitialHedge);
		writeShortString(buffer, MarginMaintenanceHedge);
		
		writeDateTime(buffer, DayChangeTimeAlt);
		
		writeShortString(buffer, FloorCode);
		
		// Argument order here is value then buffer, the reverse of the other write helpers.
		write7BitInteger(MaxDecimals, buffer);
		
		return buffer.toByteArray();
	}
	
	/**
	 * Shows only identity and status fields; relation and margin data are not included.
	 */
	public String toString()
	{
		List<String> items = new ArrayList<String>();
		items.add("ExchangeID: " + ExchangeID);
		items.add("ContractID: " + ContractID);
		items.add("ContractType: " + ContractType_2);
		items.add("Description: " + Description);
		items.add("Disabled: " + Disabled);
		
		return "MsgContractDetails2[" + TextUtils.join(", ", items) + "]";
	}

	
}
