package com.valvotia.blackpinksong;

// How the player plays tracks
public enum PlayerType {
	/**
	 * The only constant of this type.
	 */
	STREAM
}
