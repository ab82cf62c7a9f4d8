package com.melnodor.sb.convert;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.util.Msg;

/**
 * No SQL representation of the item is available.
 * 
 */
public class NoSQLRepException extends StreamBaseException {
	
	/**
	 * Create a new NoSQLRepException object with a detailed message indicating the item 
	 * whose SSQL representation is unavailable, and describing the reason.
	 * @param item the item whose SSQL representation is unavailable
	 * @param message a message describing the reason the SSQL representation is unavailable.
	 */
	public NoSQLRepException( final Item item, final String message){
		// The item must be non-null. For item F with message "m", the text is "StreamSQL
		// conversion for item F not available: m".
		super( Msg.format( "StreamSQL conversion for item {0} not available: {1}", 
				item.getName(),
				message));
		
	}
	
	/**
	 * Create a new NoSQLRepException object with a detailed message indicating the item 
	 * whose SSQL representation is unavailable.
	 * @param item the item whose SSQL representation is unavailable
	 */
	public NoSQLRepException( final Item item){
		// The message names the item only, with no reason.
		super( Msg.format( "StreamSQL conversion for item {0} not available", 
				item.getName()));
		
	}
	
	/**
	 * Create a new NoSQLRepException object with a detailed message indicating the item 
	 * whose SSQL representation is unavailable as well as the cause message.
	 * @param item the item whose SSQL representation is unavailable
	 * @param t the reason the SSQL representation is unavailable.
	 */
	public NoSQLRepException( final Item item, final Throwable t){
		// This has the same message as the item-only form, with the cause attached.
		super( Msg.format( "StreamSQL conversion for item {0} not available", 
				item.getName()),
				t);
		
	}
	
	/**
	 * Create a new NoSQLRepException object with a detailed message 
	 * @param message 
	 */
	public NoSQLRepException( final String message ){
		// The message is used exactly as given. visitOperator turns it into a conversion warning.
		super(message);
	}
}
