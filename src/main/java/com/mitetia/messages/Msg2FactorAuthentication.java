/*
 * Two-factor authentication message that reads and writes the same four fields in the same order:
 * delivery method as an int, request type as an int, the authorization token as a string and the
 * authorization type as an int. The enum fields travel as their getValue numbers and are turned
 * back into constants through each enum's get. Parsing first rejects versions below the
 * TwoFactorAuthentication minimum.
 */
package com.mitetia.messages;

import com.mitetia.definitions.TwoFactorAuthTokenDeliveryMethod;
import com.mitetia.definitions.TwoFactorAuthorizationType;
import com.mitetia.definitions.TwoFactorTokenRequestType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Msg2FactorAuthentication extends Message {

  public TwoFactorAuthTokenDeliveryMethod DeliveryMethod;
  public TwoFactorTokenRequestType RequestType;
  public String AuthorizationToken;
  public TwoFactorAuthorizationType AuthorizationType;

  public Msg2FactorAuthentication() {
    super(MessageType.TwoFactorAuthentication);

	// Defaults let a fresh instance be encoded without null fields: SMS delivery, initial request,
	// empty token and Forever authorization.
	DeliveryMethod = TwoFactorAuthTokenDeliveryMethod.SMS;
	RequestType = TwoFactorTokenRequestType.InitialRequest;
	AuthorizationToken = "";
	AuthorizationType = TwoFactorAuthorizationType.Forever;
  }

  @Override
  protected void parseMessageStream(short version, InputStream message_stream)
          throws IOException, MessageVersionNotSupportedException {

    // Version 0 fails here because the TwoFactorAuthentication minimum is 1, and nothing is read
    // from the stream before the throw.
    if (version < getMessageType().getMinSupportedVersion())
      throw new MessageVersionNotSupportedException(getMessageType(),
              version, getMessageType().getMinSupportedVersion());

	DeliveryMethod = TwoFactorAuthTokenDeliveryMethod.get(readInteger(message_stream));
	RequestType = TwoFactorTokenRequestType.get(readInteger(message_stream));
	AuthorizationToken = readString(message_stream);
	AuthorizationType = TwoFactorAuthorizationType.get(readInteger(message_stream));
  }

  @Override
  protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	
	// The field order must match parseMessageStream exactly, because the stream carries no field
	// tags.
	writeInteger(stream, this.DeliveryMethod.getValue());
	writeInteger(stream, this.RequestType.getValue());
	writeString(stream, this.AuthorizationToken);
	writeInteger(stream, this.AuthorizationType.getValue());

    return stream.toByteArray();
  }

  public String toString() {
    StringBuilder message = new StringBuilder();

	message.append("Msg2FactorAuthentication[");
	
	message.append("DeliveryMethod: ").append(this.DeliveryMethod).append(", ");
	message.append("RequestType: ").append(this.RequestType).append(", ");
	message.append("AuthorizationToken: ").append(this.AuthorizationToken).append(", ");
	message.append("AuthorizationType: ").append(this.AuthorizationType);
	
	message.append("]");
	
    return message.toString();
  }

}
