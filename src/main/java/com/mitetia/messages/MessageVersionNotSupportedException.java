/*
 * Checked exception holding the message type, the version received and the minimum accepted, in
 * public fields and in its text, e.g. version 1 of AccountCurrency with minimum 2.
 */
package com.mitetia.messages;

public class MessageVersionNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public final MessageType MessageType;
	public final int Version;
	public final int MinSupportedVersion;
	
	public MessageVersionNotSupportedException(MessageType message_type, int version, int min_supported_version) {
		super(String.format("Version %d of message %s is not supported in this API. Min supported version is %d.", version, message_type.name(), min_supported_version));
		
		this.MessageType = message_type;
		this.Version = version;
		this.MinSupportedVersion = min_supported_version;
	}
}
