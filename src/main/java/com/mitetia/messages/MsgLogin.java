/*
 * Login request that the client encodes and that can also be decoded. Parsing checks the minimum
 * version and reads a fixed base block, then adds fields as the version rises: auto-subscribe
 * above 8, the settings file above 9, the four provider pings above 10 and the sign-in method
 * above 11. Encoding always writes the full newest layout with every gated field. toString masks
 * the password and any non-empty new password.
 */
package com.mitetia.messages;

import com.mitetia.definitions.SimpleSignInMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgLogin extends Message
{
	/**
	 * Codes for the APISystem field. That field has no default assignment, so it is 0, matching
	 * APISYSTEM_UNKNOWN, unless set.
	 */
	public static final int APISYSTEM_UNKNOWN = 0;
	public static final int APISYSTEM_API     = 1;
	public static final int APISYSTEM_APIPLUS = 2;
	public static final int APISYSTEM_FIX42   = 3;
	public static final int APISYSTEM_ANDROID = 4;
	public static final int APISYSTEM_IOS     = 5;
	
	/**
	 * Four ping results, each a long starting at -1. A parsed login of version 10 or lower keeps
	 * these defaults, because the values are read only above version 10.
	 */
	public static class InternetProviderPing
	{
		public long Internap = -1;
		public long Level3 = -1;
		public long Yipes = -1;
		public long ATT = -1;
	}
	
	public String Firm = "";
	public String UserName = "";
	public String Password = "";
	public String Version = "";
	public String AppName = "";
	public String AppLicense = "";
	/**
	 * FirstLogin defaults to true and AdditionalUser to false; both use the plain boolean helpers,
	 * while VirtualMachine and AutoAccountSubscribe use the Alt helpers.
	 */
	public boolean FirstLogin = true;
	public boolean AdditionalUser = false;
	public String NewPassword = "";
	public int APISystem;
	public String MACAddress = "";
	public String ClientIP = "";
	public String Culture  = "";
	public String OSPlatform = "";
	public String OSVersion = "";
	public boolean VirtualMachine = false;
	public boolean AutoAccountSubscribe = false;
	public String UserSettingsFile = "";
	public InternetProviderPing InternetProviders = new InternetProviderPing();
	public SimpleSignInMethod SSIMethod = SimpleSignInMethod.None;
	
	public MsgLogin()
	{
		super(MessageType.Login);
	}
	
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException, MessageVersionNotSupportedException
	{
		if(messageVersion < getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(getMessageType(), messageVersion, getMessageType().getMinSupportedVersion());
		
		// The first group of strings uses the long-string helper and the later device fields use
		// the short-string helper; using the wrong one would shift every field that follows.
		Firm = readString(stream);
		UserName = readString(stream);
		Password = readString(stream);
		Version = readString(stream);
		AppName = readString(stream);
		AppLicense = readString(stream);
		FirstLogin = readBoolean(stream);
		AdditionalUser = readBoolean(stream);
		NewPassword = readString(stream);
		APISystem = readInteger(stream);
		MACAddress = readShortString(stream);
		ClientIP = readShortString(stream);
		Culture = readShortString(stream);
		OSPlatform = readShortString(stream);
		OSVersion = readShortString(stream);
		VirtualMachine = readBooleanAlt(stream);
		
		// Gates use strict comparison. A version-9 message reads AutoAccountSubscribe but not
		// UserSettingsFile, and a version-11 message reads the pings but leaves SSIMethod at None.
		if(messageVersion > 8)
			AutoAccountSubscribe = readBooleanAlt(stream);
		
		if(messageVersion > 9)
			UserSettingsFile = readShortString(stream);
		
		if(messageVersion > 10)
		{
			InternetProviders.Internap = readLong(stream);
			InternetProviders.Level3 = readLong(stream);
			InternetProviders.Yipes = readLong(stream);
			InternetProviders.ATT = readLong(stream);
		}
		
		if(messageVersion > 11)
			SSIMethod = SimpleSignInMethod.get(readIntBytes(stream, 1));
	}
	
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Same order as parseMessageStream but with no version gates, so the bytes match the
		// layout read at version 12 or above.
		writeString(buffer, Firm);
		writeString(buffer, UserName);
		writeString(buffer, Password);
		writeString(buffer, Version);
		writeString(buffer, AppName);
		writeString(buffer, AppLicense);
		writeBoolean(buffer, FirstLogin);
		writeBoolean(buffer, AdditionalUser);
		writeString(buffer, NewPassword);
		writeInteger(buffer, APISystem);
		writeShortString(buffer, MACAddress);
		writeShortString(buffer, ClientIP);
		writeShortString(buffer, Culture);
		writeShortString(buffer, OSPlatform);
		writeShortString(buffer, OSVersion);
		writeBooleanAlt(buffer, VirtualMachine);
		writeBooleanAlt(buffer, AutoAccountSubscribe);
		writeShortString(buffer, UserSettingsFile);
		writeLong(buffer, InternetProviders.Internap);
		writeLong(buffer, InternetProviders.Level3);
		writeLong(buffer, InternetProviders.Yipes);
		writeLong(buffer, InternetProviders.ATT);
		writeIntBytes(buffer, SSIMethod.getValue(), 1);
		return buffer.toByteArray();
	}
	
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("MsgLogin[");
		ret.append("Firm: ").append(Firm).append(", ");
		ret.append("UserName: ").append(UserName).append(", ");
		// The password is never printed; NewPassword shows as empty when blank and as a mask
		// otherwise.
		ret.append("Password: ").append("****").append(", ");
		ret.append("Version: ").append(Version).append(", ");
		ret.append("AppName: ").append(AppName).append(", ");
		ret.append("AppLicense: ").append(AppLicense).append(", ");
		ret.append("FirstLogin: ").append(FirstLogin).append(", ");
		ret.append("AdditionalUser: ").append(AdditionalUser).append(", ");
		ret.append("NewPassword: ").append(NewPassword.isEmpty() ? "" : "****").append(", ");
		ret.append("APISystem: ").append(APISystem).append(", ");
		ret.append("MACAddress: ").append(MACAddress).append(", ");
		ret.append("ClientIP: ").append(ClientIP).append(", ");
		ret.append("Culture: ").append(Culture).append(", ");
		ret.append("OSPlatform: ").append(OSPlatform).append(", ");
		ret.append("OSVersion: ").append(OSVersion).append(", ");
		ret.append("VirtualMachine: ").append(VirtualMachine).append(", ");
		ret.append("AutoAccountSubscribe: ").append(AutoAccountSubscribe).append(", ");
		ret.append("UserSettingsFile: ").append(UserSettingsFile).append(", ");
		ret.append("SSIMethod: ").append(SSIMethod).append(", ");
		// Provider pings are printed as a nested bracketed group after the sign-in method.
		ret.append("InternetProviders[");
		ret.append("Internap: ").append(InternetProviders.Internap).append(", ");
		ret.append("Level3: ").append(InternetProviders.Level3).append(", ");
		ret.append("Yipes: ").append(InternetProviders.Yipes).append(", ");
		ret.append("ATT: ").append(InternetProviders.ATT).append(", ");
		ret.append("]").append("]");
		
		return ret.toString();
	}
	
}
