/*
 * Lists three ordered circle constants that carry no data or behaviour.
 */
package com.prinolix.watch.lifestyle;

public enum BubbleCircleType {
	CIRCLE_1,
	CIRCLE_2,
	CIRCLE_3
}
