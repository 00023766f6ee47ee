package com.welvibex.premset.common;

/**
 * The Interface LoggingEnabled.
 */
public @interface LoggingEnabled {
	
	/**
	 * Level.
	 *
	 * @return the int
	 */
	int level() default 4;
}
