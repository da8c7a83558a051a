package com.mitetia.messages;

import com.mitetia.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reports many order updates in one message.
 */
public class MsgOrderUpdateMultiD extends Message
{
	
	/**
	 * The market identifier the orders are associated with.
	 */
	public String MarketID;
	
	
	/**
	 * The account identifier the orders are associated with.
	 */
	public String     AccountID;
	
	
	/**
	 * Is the context is historical or live
	 */
	public boolean  Historical;
	
	
	/**
	 * The list of order updates
	 */
	public List<MsgOrderUpdateBaseD> Messages;
	
	/**
	 * This renders the object as a string representation
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "MsgOrderUpdateMultiD[");
		sb.append( "MarketID: " ).append( MarketID ).append( ", ");
		sb.append( "AccountID: " ).append( AccountID ).append( ", ");
		sb.append( "Historical: " ).append( Historical ).append( ",\n");
		// Messages is never null here because the constructor creates it. Each update is printed
		// by its own toString.
		for( MsgOrderUpdateBaseD msg : Messages )
			sb.append( "   Message." ).append( msg.toString() );
		sb.append( "]" );
		return sb.toString();
	}

	
	/**
	 * The OrderUpdateMultiD message constructor
	 */
	public MsgOrderUpdateMultiD()
	{
		super( MessageType.OrderUpdateMultiD );
		// Created once and reused. Parsing clears it rather than replacing it.
		Messages = new ArrayList<MsgOrderUpdateBaseD>();
	}
	
	/**
	 * Parse the message content from the stream of data 
	 */
	@Override
	protected void parseMessageStream( short version, java.io.InputStream stream ) throws java.io.IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		if (version < getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException( getMessageType(), version, getMessageType().getMinSupportedVersion() );
		MarketID = readShortString( stream );
		// Upper-cased with Locale.US so the result does not vary with the default locale. MarketID
		// keeps its case.
		AccountID = readShortString( stream ).toUpperCase(Locale.US);
		Historical = readBooleanAlt( stream );
		// Clear so a reused instance holds only this message's updates.
		Messages.clear();
		// nmsg counts the nested messages in the stream. Messages can end up smaller when some are
		// skipped below.
		int nmsg = read7BitInteger( stream );
		for (int x = 0; x < nmsg; x++)
		{
			// A null result is skipped, so it adds nothing to Messages.
			Message msg = getMessage2( stream );
			if (msg != null)
			{
				try
				{
					// A message of any other type fails this cast. It is logged and dropped, and
					// the loop goes on with the next nested message.
					Messages.add( (MsgOrderUpdateBaseD) msg );
				}
				catch( Exception ex )
				{
					Log.e( this.getClass().getName(), "Unexpected message type '" + msg.getClass().getName() + "' encountered." );
				}
			}
		}
	}
	/**
	 * Construct the message content as a stream of data 
	 */
	@Override
	protected byte[] buildMessageBytes() throws java.io.IOException, MessageEncodingNotSupported
	{
		// This message is decode-only, and any attempt to encode it throws.
		throw new MessageEncodingNotSupported( getMessageType() );
	}
	
}
