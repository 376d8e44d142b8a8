/*
 * Holds one name and value pair as two public, mutable strings.
 */
package com.talnora.android.followme.friend;

public class FieldEntry {
    
	public String name;
	public String value;
	
    public FieldEntry(String name, String value) {
    	this.name = name;
    	this.value = value;
    }
}
