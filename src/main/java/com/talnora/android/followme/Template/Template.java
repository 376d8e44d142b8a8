/*
 * Renders text templates split into named blocks, marked by HTML comments of the form BEGIN: name
 * and END: name. The constructor parses the text into a tree of raw and block chunks. assign sets
 * or clears variables; parse renders one block, found by a dotted path, into that block's buffer;
 * out renders the whole tree, pulling in whatever each block has buffered. A block that is never
 * parsed contributes nothing. Repeated parse calls with different assigned variables produce
 * repeated copies of the block.
 */
package com.talnora.android.followme.Template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Template {
	private TemplateBlockChunk tree;
	private Map<String, String> properties;

	public Template(String contents) {
		initTree(contents);
	}
	
	/**
	 * Reads the whole stream one char at a time until read returns -1, then parses it like the
	 * String constructor. The reader is not closed here.
	 */
	public Template(InputStreamReader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		while (true) {
			int thisChar;
			thisChar = reader.read();
			if (thisChar != -1) {
				builder.append(Character.toString((char) thisChar));
			} else {
				break;
			}
		}
		
		initTree(builder.toString());
	}
	
	public void assign(String var) {
		assign(var, null);
	}
	
	/**
	 * A null value removes the variable instead of storing null, which is how assign(var) clears
	 * it.
	 */
	public void assign(String var, String value) {
		if (value != null) {
			properties.put(var, value);
		} else {
			if (properties.containsKey(var)) {
				properties.remove(var);
			}
		}
	}
	
	/**
	 * Each dotted element must name a direct child block of the previous level. For "list.row",
	 * "list" is looked up at the top level and "row" inside list. A missing element, or a name
	 * matching only a non-block chunk, makes the call return without rendering.
	 */
	public void parse(String path) {
		String[] pathElements = path.split("\\.");
		TemplateBlockChunk currentBlock = tree;
		for (String pathElement : pathElements) {
			List<TemplateChunk> contents = currentBlock.getContents();
			// Reset so that a level with no matching block is detected below.
			currentBlock = null;
			for (TemplateChunk chunk : contents) {
				if (pathElement.equals(chunk.getName())) {
					if (chunk instanceof TemplateBlockChunk) {
						currentBlock = (TemplateBlockChunk) chunk;
						break;
					}
				}
			}
			
			if (currentBlock == null) {
				return;
			}
		}
		
		// Renders the block with the current variables into its own buffer. Each call appends
		// another copy, which stays there until the enclosing block renders and empties it.
		currentBlock.prepareWithProperties(properties);
	}
	
	public String out() {
		// Renders top-level raw chunks and any buffered block output into the tree's buffer, then
		// returns it.
		tree.prepareWithProperties(properties);
		return tree.getOutput();
	}
	
	private void initTree(String contents) {
		properties = new HashMap<String, String>();
		tree = new TemplateBlockChunk();
		// Trace: "a<!-- BEGIN: row -->x<!-- END: row -->b" splits into "a", " BEGIN: row -->x" and
		// " END: row -->b". The result is top-level raw "a", a block row holding raw "x", then raw
		// "b" back at the top level after END pops the stack.
		String[] segments = contents.split("<\\!\\-\\-");
		Stack<TemplateBlockChunk> stack = new Stack<TemplateBlockChunk>();
		stack.push(tree);
		tree.getContents().add(new TemplateRawChunk(segments[0]));
		for (int s = 1; s < segments.length; s++) {
			String segment = segments[s];
			String[] comment = segment.split("\\-\\-\\>");
			// A segment that is just "-->" splits into an empty array because Java drops trailing
			// empty strings, so it is skipped.
			if (comment.length == 0) {
				continue;
			}
			// Comments other than BEGIN or END lose only their own text; the text after them still
			// becomes a raw chunk in the current block.
			String[] blockDesignator = comment[0].split(":");
			if ("BEGIN".equals(blockDesignator[0].trim())) {
				String newName = blockDesignator[1].trim();
				TemplateBlockChunk nestedBlock = new TemplateBlockChunk(newName);
				TemplateBlockChunk topElement = stack.peek();
				topElement.addContent(nestedBlock);
				stack.push(nestedBlock);
			} else if ("END".equals(blockDesignator[0].trim())) {
				stack.pop();
			}
			
			// Text after the first "-->" is rejoined with "-->", so later closing markers inside
			// plain text survive.
			StringBuilder remaining = new StringBuilder();
			for (int i = 1; i < comment.length; i++) {
				if (i > 1) {
					remaining.append("-->");
				}
				remaining.append(comment[i]);
			}
			TemplateRawChunk rawContent = new TemplateRawChunk(remaining.toString());
			TemplateBlockChunk topElement = stack.peek();
			topElement.getContents().add(rawContent);
		}
	}
}
