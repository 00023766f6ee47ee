package com.welvibex.premset.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The Interface LoggingEnabled.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LoggingEnabled {
	
	/**
	 * Level.
	 *
	 * @return the int
	 */
	int level() default 4;
}
