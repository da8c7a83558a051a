/*
 * Wraps another message in a compressed envelope. buildMessageBytes encodes the inner message and
 * splits its bytes into chunks of at most CHUNK_SIZE, deflating each one. It writes a header of
 * inner type, inner version, uncompressed length and chunk count, then each compressed chunk after
 * its length. parseMessageStream reads the same header, inflates the chunks in order into one
 * buffer and passes the buffer, type and version to Message.getMessage.
 */
package com.mitetia.messages;

import com.mitetia.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A message containing another message, that has been compressed.
 */
public class MsgCompressed extends Message {

	private static final String TAG = "T4Android.MsgCompressed";
	/**
	 * Number of uncompressed bytes per chunk. Encoder and decoder must agree on it, because the
	 * decoder caps each chunk's inflated output at this size.
	 */
	private static final int CHUNK_SIZE = 30000;
	
	/**
	 * Null until a constructor sets it or a parse of a recognised type replaces it.
	 */
	public Message PackedMessage;
	
	public MsgCompressed() {
		super(MessageType.Compressed);
		PackedMessage = null;
	}
	
	public MsgCompressed(Message message) {
		super(MessageType.Compressed);
		PackedMessage = message;
	}

	@Override
	protected void parseMessageStream(short messageVersion, InputStream in) throws IOException {
		short packedMessageType = readShort(in); //peek at type, so if it's not supported, we can move forward
		MessageType type = MessageType.get(packedMessageType);
		short payloadVersion = readShort(in);
		
		// Total uncompressed length of the inner message, used to size the output buffer.
		int dataLength = readInteger(in);      
		short chunkCount = readShort(in);
		
		// each chunk holds at most CHUNK_SIZE bytes of the uncompressed content
		if(dataLength < 0 || dataLength > Math.max(chunkCount, 0) * CHUNK_SIZE) {
			throw new IOException("MsgCompressed.parseMessageStream(), Invalid content length " + dataLength + ".");
		}
		
		// The buffer is sized from the checked length. For example, 70000 bytes is accepted only
		// with at least 3 chunks, since 3 × 30000 = 90000.
		byte[] contentBuf = new byte[dataLength];
		// Scratch buffer that readChunk reuses for every chunk.
		byte[] buf = new byte[CHUNK_SIZE]; //chunk size
		int index = 0;
		
		for(int i = 0; i < chunkCount; i++) {
			int chunkLength = readInteger(in);     
			
			// a compressed chunk may be larger than the uncompressed chunk size
			byte[] chunk = readChunk(in, chunkLength, buf);
					
			// Each chunk is its own zlib stream, so a new inflater is made for each chunk.
			InflaterInputStream gzin = new InflaterInputStream(new ByteArrayInputStream(chunk));
			
			// Inflates at most one chunk's worth, or less for the final chunk. With 70000 bytes
			// the third chunk fills indexes 60000 to 69999.
			int totalRemainingBytesToRead = Math.min(dataLength - index, CHUNK_SIZE);
			while(totalRemainingBytesToRead > 0) {
				int bytesRead = gzin.read(contentBuf, index, totalRemainingBytesToRead);
				// A chunk that inflates short ends here, and the next chunk continues at the same
				// index. Any bytes never filled stay zero.
				if(bytesRead == -1) break; //end of content
				index += bytesRead;
				totalRemainingBytesToRead -= bytesRead;
			}
			gzin.close();
		}
		
		if(type != null) {
			PackedMessage = Message.getMessage(type, payloadVersion, contentBuf);
		}
		else {
			// An unknown type is only logged, and PackedMessage keeps its prior value. Every chunk
			// has already been consumed, so the stream is still positioned past this message.
			Log.e(TAG, "Message type '" + packedMessageType + "' not recognized.");
		}
	}
	
	/**
	 * Reads exactly chunkLength compressed bytes through buf, looping because the length may
	 * exceed the buffer. End of stream before that throws IOException. A zero or negative length
	 * gives an empty array.
	 */
	private static byte[] readChunk(InputStream in, int chunkLength, byte[] buf) throws IOException {
		// The initial capacity is clamped to between 0 and buf.length, so a negative or huge
		// length cannot size it.
		ByteArrayOutputStream chunk = new ByteArrayOutputStream(Math.max(0, Math.min(chunkLength, buf.length)));
		int remaining = chunkLength;
		while(remaining > 0) {
			int bytesRead = in.read(buf, 0, Math.min(buf.length, remaining));
			if(bytesRead == -1) throw new IOException("MsgCompressed.parseMessageStream(), Unexpected end of stream.");
			chunk.write(buf, 0, bytesRead);
			remaining -= bytesRead;
		}
		return chunk.toByteArray();
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// With no inner message the body is empty.
		if(PackedMessage != null) {
			//calculate chunks
			byte[] bytes = PackedMessage.getBytes();
			writeShort(baos, (short)PackedMessage.getMessageType().getValue());
			writeShort(baos, PackedMessage.getMessageType().getVersion());
			writeInteger(baos, bytes.length);
			// Ceiling division: 70000 bytes gives (70000 + 29999) / 30000 = 3 chunks, and 0 bytes
			// gives 0.
			short chunkCount = (short)((bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
			writeShort(baos, chunkCount);
			
			//build each chunk
			int index = 0;
			for(int i = 0; i < chunkCount; i++) {
				int chunkLength = Math.min(CHUNK_SIZE, bytes.length - index);
				if(chunkLength > 0) {
					ByteArrayOutputStream chunkBaos = new ByteArrayOutputStream();
					DeflaterOutputStream gzout = new DeflaterOutputStream(chunkBaos);
					gzout.write(bytes, index, chunkLength);
					gzout.flush();
					// Closing finishes the deflate stream and writes its trailer, so it must
					// happen before the compressed bytes are taken.
					gzout.close();
					chunkBaos.close();
					index += chunkLength;
					
					//write chunk to main stream
					byte[] compressedChunk = chunkBaos.toByteArray();
					writeInteger(baos, compressedChunk.length);
					baos.write(compressedChunk);
				}
			}
		}
		return baos.toByteArray();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MsgCompressed[");
		if(PackedMessage != null) {
			sb.append("Message: ").append(PackedMessage);
		}
		else {
			sb.append("Message: <none>");
		}
		sb.append("]");
		return sb.toString();
	}

}
