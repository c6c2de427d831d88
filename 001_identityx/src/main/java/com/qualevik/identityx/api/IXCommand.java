/*
 * Parses one colon-separated instruction into a command code, a payload, a time allowance in
 * milliseconds and an optional flag. All four are fixed in the constructor and only read
 * afterwards.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.util.Strings;

/**
 *<p>
 *This class parses a single capture command (say, display, query, pause, repeat or play) from a colon-separated string.
 *</p>
 */
public class IXCommand {
	
	public static final int IX_CMD_NONE = -1;
	public static final int IX_CMD_PAUSE = 0;
	public static final int IX_CMD_SAY = 1;
	public static final int IX_CMD_QUERY = 2;
	public static final int IX_CMD_REPEAT = 3;
	public static final int IX_CMD_DISPLAY = 4;
	public static final int IX_CMD_PLAY = 5;
	
	private int command;
	private Object data;
	private long allowance;
	private boolean optional;
	
	/**
	 * Expects name:data[:seconds[:optional]]. Fewer than two tokens, or an unknown name, leaves
	 * IX_CMD_NONE with null data. For an unknown name, allowance and optional are still parsed.
	 * "Say:There are no instructions available.:3:0" yields IX_CMD_SAY, that text as data and an
	 * allowance of 3000.
	 */
	public IXCommand( String value ) {
		command = IX_CMD_NONE;
		data = null;
		allowance = 0;
		optional = false;
	
		String[] tokens = Strings.split( value, ":" );
		int size = tokens.length;
		
		if( size > 1 ) {
			if( size > 2 ) {
				// Seconds become milliseconds and the cast drops any fraction, so "1.5" gives
				// 1500.
				allowance = (long) ( Strings.doubleValue( tokens[2] ) * 1000 );
			}
			if( size > 3 ) {
				optional = Strings.booleanValue( tokens[3] );
			}
			
			String cmd = tokens[0];
			if( cmd != null ) {
				if( "say".equalsIgnoreCase( cmd ) ) {
					command = IX_CMD_SAY;
					data = tokens[1];
				}
				else if( "display".equalsIgnoreCase( cmd ) ) {
					command = IX_CMD_DISPLAY;
					data = tokens[1];
				}
				else if( "query".equalsIgnoreCase( cmd ) ) {
					command = IX_CMD_QUERY;
					data = tokens[1];
				}
				else if( "pause".equalsIgnoreCase( cmd ) ) {
					command = IX_CMD_PAUSE;
					// pause, repeat and play carry an Integer parsed from the second token, while
					// say, display and query keep the raw text.
					data = new Integer( Strings.intValue( tokens[1] ) );
				}
				else if( "repeat".equalsIgnoreCase( cmd ) ) {
					command = IX_CMD_REPEAT;
					data = new Integer( Strings.intValue( tokens[1] ) );
				}
				else if( "play".equalsIgnoreCase( cmd ) ) {
					command = IX_CMD_PLAY;
					data = new Integer( Strings.intValue( tokens[1] ) );
				}
			}
		}
	}
	
	public int getCommand() {
		return command;
	}
	
	public Object getData() {
		return data;
	}
	
	public long getAllowance() {
		return allowance;
	}
	
	public boolean isOptional() {
		return optional;
	}
	
}
