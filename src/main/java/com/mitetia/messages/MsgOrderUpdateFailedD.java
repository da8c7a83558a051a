package com.mitetia.messages;

/**
 * Reports that an order update has failed.
 */
public class MsgOrderUpdateFailedD extends MsgOrderUpdateBaseD
{
	
	/**
	 * The client assigned identifier for the order.
	 */
	public String  TagClOrdID;
	
	/**
	 * The sequence order of this update; -1 means it is not known.
	 */
	public int                 SequenceOrder = -1;
	
	
	/**
	 * Constructor. 
	 */
	protected MsgOrderUpdateFailedD()
	{
		super( MessageType.OrderUpdateFailedD );
	}
	
	/**
	 * Parse the message content from the stream of data 
	 */
	@Override
	protected void parseMessageStream( short version, java.io.InputStream stream ) throws java.io.IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// Reject unsupported versions before reading, so no field is changed on failure.
		if (version < getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException( getMessageType(), version, getMessageType().getMinSupportedVersion() );
		 
		// The base fields come first, so the two error fields follow them in the stream.
		baseParseMessageStream( version, stream );
		
		// Error Information
		TagClOrdID = readShortString( stream );
		// The stream value replaces the -1 default, which stays only if parsing never runs.
		SequenceOrder = read7BitInteger( stream );
	}
	
	/**
	 * This renders the object as a string representation
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "MsgOrderUpdateFailedD[");
		baseToString( sb );
		sb.append( ", " );
		sb.append( "TagClOrdID: " ).append( TagClOrdID ).append( ", ");
		// TagClOrdID has no initialiser and prints "null" before a parse.
		sb.append( "SequenceOrder: " ).append( SequenceOrder );
		sb.append( "]" );
		return sb.toString();
	}
}
