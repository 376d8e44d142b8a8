/*
 * Renders a text chunk by replacing {KEY} markers with values from a map. The constructor splits
 * the text on '{' and each piece on '}' once, so rendering only walks the pieces. Unknown keys,
 * and braces without a closing partner, are copied through unchanged.
 */
package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateRawChunk extends TemplateChunk {
     private String[] chunks;
     private List<String[]> chunkParts;
     public TemplateRawChunk(String data) {
          chunks = data.split("\\{", -1);
          chunkParts = new ArrayList<String[]>();
          for (String chunk : chunks) {
               chunkParts.add(chunk.split("\\}", -1));
          }
     }

     @Override
     public void renderWithVariables(Map<String, String> vars, StringBuilder target) {
          target.append(chunks[0]);
          for (int i = 1; i < chunks.length; i++) {
               String[] parts = chunkParts.get(i);
               if (parts.length == 1) {
                    // no closing brace, keep the text as it was
                    target.append("{").append(chunks[i]);
                    continue;
               } else {
                    String key = parts[0];
                    if (vars.containsKey(key)) {
                         target.append(vars.get(key));
                    } else {
                         target.append("{").append(key).append("}");
                    }
                    for (int j = 1; j < parts.length; j++) {
                         if (j > 1) {
                              target.append("}");
                         }
                         target.append(parts[j]);
                    }
               }
          }
     }
}
