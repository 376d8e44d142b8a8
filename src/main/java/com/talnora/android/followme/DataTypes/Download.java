/*
 * Plain record of a file download tied to an owner; the three constructors fill different subsets
 * of the fields, so which fields are null depends on which constructor built the object.
 */
package com.talnora.android.followme.DataTypes;

public class Download {
	public String id;
	public String ownerId;
	public String url;
	public String localPath;
	public Integer completed;
	public String name;
	public Integer status;
	
	public Download(String ownerId, String name, String url, Integer completed) {
		this.ownerId = ownerId;
		this.name = name;
		this.url = url;
		this.completed = completed;
		this.localPath = null;
	}


	public Download(String ownerId, String name, String url, String localPath, Integer completed) {
		this.ownerId = ownerId;
		this.name = name;
		this.url = url;
		this.completed = completed;
		this.localPath = localPath;
	}
	

	/**
	 * Builds a status record keyed by id; name, url and localPath stay null here, while the other
	 * constructors leave id and status null.
	 */
	public Download(String ownerId, String id, Integer completed, Integer status) {
		this.ownerId = ownerId;
		this.id = id;
		this.completed = completed;
		this.status = status;
	}
}
