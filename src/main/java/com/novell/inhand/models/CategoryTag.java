/*
 * A tag name with an order; getOrder reads values below zero as 0, so -3 gives 0.
 */
package com.novell.inhand.models;

public class CategoryTag {

	public String tag;
	public int order;
	
	public int getOrder() {
		return order > 0?order: 0;
	}
	
	@Override
	public String toString() {
		return tag;
	}
	
}
