/*
 * Base type for template pieces: an optional name, null for unnamed chunks, plus a render step
 * that appends output for the given variables into a target builder.
 */
package com.talnora.android.followme.Template;

import java.util.Map;

public abstract class TemplateChunk {
	
	protected String name = null;
	
	public TemplateChunk() {
		
	}
	
	public TemplateChunk(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract void renderWithVariables(Map<String, String> properties, StringBuilder target);

}
