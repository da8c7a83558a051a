/*
 * Receive-only account currency message: parsing reads a currency code, a rate and an import
 * factor, while encoding always throws MessageEncodingNotSupported.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MsgAccountCurrency extends Message {

  public String Currency;
  public double Rate;
  public double ImportFactor;

  public MsgAccountCurrency() {
    super(MessageType.AccountCurrency);

    // Until a message is parsed, the currency is empty and the rate and import factor are both 1.
    Currency = "";
    Rate = 1;
    ImportFactor = 1;
  }

  @Override
  protected void parseMessageStream(short version, InputStream message_stream)
          throws IOException, MessageVersionNotSupportedException,
          MessageDecodingNotSupported {

    // Versions 0 and 1 are rejected before any bytes are read.
    if (version < 2)
      throw new MessageVersionNotSupportedException(getMessageType(),
              version, 2);

    // Locale.US keeps the upper-casing independent of the default locale, so "usd" always becomes
    // "USD".
    this.Currency = readString(message_stream).toUpperCase(Locale.US);
    this.Rate = readDouble(message_stream);
    this.ImportFactor = readDouble(message_stream);
  }

  @Override
  protected byte[] buildMessageBytes() throws IOException,
          MessageEncodingNotSupported {

    throw new MessageEncodingNotSupported(getMessageType());
  }

  public String toString() {

    StringBuilder message = new StringBuilder();

    message.append("MsgAccountCurrency[");

    message.append("currency: ").append(this.Currency).append(", ");
    message.append("rate: ").append(this.Rate).append(", ");
    message.append("importFactor: ").append(this.ImportFactor);

    message.append("]");

    return message.toString();
  }

}
