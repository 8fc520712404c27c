/*
 * Picks each bubble's chart slot and title; REST goes bottom-centre, the others on top.
 */
package com.prinolix.watch.lifestyle;

public enum BubbleType {
	LIGHTLY_ACTIVE,
	VERY_ACTIVE,
	REST
}
