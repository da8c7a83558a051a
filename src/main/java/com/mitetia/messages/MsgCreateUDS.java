/*
 * Builds an outbound request whose body embeds a complete MsgMarketDetails message.
 * buildMessageBytes writes the identifying strings first. Next comes the nested message, framed by
 * its type value, its type's version and its byte length. Last come the exchange login, location,
 * user-type, application-type and session fields. Parsing always throws, so the class is
 * send-only.
 */
package com.mitetia.messages;

import com.mitetia.definitions.ApplicationType;
import com.mitetia.definitions.PrimaryUserType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgCreateUDS extends Message
{
	public String RequestID;
	public String AccountID;
	public String UserID;
	public String ExecutingGroupID;
	public String ExecutingLoginID;
	public String ExchangeLoginID;
	public String ExchangeLocation;
	public PrimaryUserType PrimaryUser = PrimaryUserType.Primary;
	public ApplicationType AppType = ApplicationType.Manual;
	public String SessionID;
	/**
	 * Encoded as a nested message; its own getBytes supplies the body placed inside this one.
	 */
	public MsgMarketDetails Details = new MsgMarketDetails();
	
	public MsgCreateUDS()
	{
		super(MessageType.CreateUDS);
	}
	
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		throw new MessageDecodingNotSupported(getMessageType());
	}
	
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		writeShortString(buffer, RequestID);
		writeShortString(buffer, AccountID);
		writeShortString(buffer, UserID);
		writeShortString(buffer, ExecutingGroupID);
		writeShortString(buffer, ExecutingLoginID);
		
		// The nested message is framed as type value (short), version (short) and body length
		// (integer), followed by the body bytes, so its length always comes before its content.
		writeShort(buffer, (short)Details.getMessageType().getValue());
		writeShort(buffer, Details.getMessageType().getVersion());
		writeInteger(buffer, Details.getBytes().length);
		buffer.write(Details.getBytes());

		writeShortString(buffer, ExchangeLoginID);
		writeShortString(buffer, ExchangeLocation);
		// PrimaryUser and AppType go out as their getValue() at width 1, after the nested details
		// rather than next to the other identity fields.
		writeIntBytes(buffer, PrimaryUser.getValue(), 1);
		writeIntBytes(buffer, AppType.getValue(), 1);
		
		writeShortString(buffer, SessionID);
		
		return buffer.toByteArray();
	}
	
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("MsgCreateUDS[");
		ret.append("RequestID: ").append(RequestID).append(", ");
		ret.append("AccountID: ").append(AccountID).append(", ");
		ret.append("UserID: ").append(UserID).append(", ");
		ret.append("ExecutingGroupID: ").append(ExecutingGroupID).append(", ");
		ret.append("ExecutingLoginID: ").append(ExecutingLoginID).append(", ");
		ret.append("ExchangeLoginID: ").append(ExchangeLoginID).append(", ");
		ret.append("ExchangeLocation: ").append(ExchangeLocation).append(", ");
		ret.append("PrimaryUser: ").append(PrimaryUser).append(", ");
		ret.append("AppType: ").append(AppType).append(", ");
		ret.append("Details: ").append(Details.toString()).append(",\n");
		
		return ret.toString();
	}
}
