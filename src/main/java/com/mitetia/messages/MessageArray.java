/*
 * Bundles several messages into one. Parsing reads a short count, then calls Message.getMessage
 * once per entry and keeps each non-null result. Encoding writes the count, then for each child
 * its type value, its getVersion, an int byte length and the child's own bytes. Both directions
 * and toString use the same list.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageArray extends Message {
	
	private List<Message> messages = new ArrayList<Message>();

	public MessageArray() {
		super(MessageType.MessageArray);
	}
	
	/**
	 * Returns the live list itself, so anything a caller adds here is what buildMessageBytes later
	 * encodes.
	 */
	public List<Message> getMessages() {
		return this.messages;
	}
	
	@Override
	protected void parseMessageStream(short version, InputStream message_stream) throws IOException {
		
		// Clearing first stops a reused instance from mixing old entries with newly parsed ones; a
		// zero or negative count leaves the list empty.
		this.messages.clear();

		final short message_count = readShort(message_stream);
		
		for (int m = 0; m < message_count; m++) {
			Message message = Message.getMessage(message_stream);
					
			if (message != null) {
				messages.add(message);
			}
		}
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		this.writeShort(stream, (short) this.messages.size());
		
		for (Message message : messages) {
			this.writeShort(stream, (short) message.getMessageType().getValue());
			this.writeShort(stream, message.getMessageType().getVersion());
			
			byte[] message_bytes = message.getBytes();
			
			this.writeInteger(stream, message_bytes.length);
			stream.write(message_bytes);
		}
		
		return stream.toByteArray();
	}
		
	@Override
	public String toString() {
		
		StringBuilder message = new StringBuilder();
		
		message.append("MsgArray[");
		
		message.append("count: ").append(this.messages.size());
	
		// Counts children per type, e.g. two Heartbeat and one Login give "count: 3, Heartbeat(2),
		// Login(1)", though HashMap leaves the order of the type entries unspecified.
		Map<MessageType, Integer> types = new HashMap<MessageType, Integer>();
		
		for (Message msg : this.messages) {
			MessageType t = msg.getMessageType();
			
			if (types.containsKey(t)) {
				types.put(t, types.get(t) +1);
			}
			else {
				types.put(t, 1);
			}
		}
		
		for (MessageType mt : types.keySet()) {
			message.append(", ");
			message.append(mt.name()).append("(").append(types.get(mt)).append(")");
		}
		
		message.append("]");
		
		return message.toString();
	}
}
