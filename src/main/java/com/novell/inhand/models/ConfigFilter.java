/*
 * A plain holder for a filter's name, type and integer state, with public fields and no behavior.
 */
package com.novell.inhand.models;

public class ConfigFilter {

	public String name;
	public String type;
	public int state;
	
}
