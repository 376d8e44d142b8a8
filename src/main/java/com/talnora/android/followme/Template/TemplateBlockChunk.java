/*
 * Holds a named block's child chunks and a buffer of rendered output. prepareWithProperties
 * renders every child into the buffer. renderWithVariables runs when the parent is prepared: it
 * copies that buffer into the parent's target and empties it, so each prepared copy is emitted
 * once.
 */
package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateBlockChunk extends TemplateChunk {
	
	private StringBuilder output = new StringBuilder();
	private List<TemplateChunk> contents = new ArrayList<TemplateChunk>();
	
	public TemplateBlockChunk() {
		super();
	}
	
	public TemplateBlockChunk(String name) {
		super(name);
	}

	public void addContent(TemplateChunk chunk) {
		contents.add(chunk);
	}

	public List<TemplateChunk> getContents() {
		return contents;
	}

	public String getOutput() {
		return output.toString();
	}

	public void prepareWithProperties(Map<String, String> properties) {
		for (TemplateChunk chunk : contents) {
			chunk.renderWithVariables(properties, output);
		}
	}

	@Override
	public void renderWithVariables(Map<String, String> properties, StringBuilder target) {
		if (output != null) {
			target.append(output);
		}
		
		output.setLength(0);
	}
	
}
