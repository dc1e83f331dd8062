package de.cynomex.foundation.functional;

/**
 * 
 * Simple action without parameters
 *
 */
public  interface Action {
	 /**
	  * Called for its side effects only; takes and returns nothing.
	  */
	 void call();
}
