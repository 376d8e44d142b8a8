/*
 * Renders text from one glyph atlas with OpenGL ES 1.x float buffers. The constructor reads a
 * tab-separated raw resource into per-character Glyph records and the atlas width and height. It
 * then uploads the atlas through a GLTextures instance. drawText writes two triangles per
 * character into buffers supplied by the caller, scaling each glyph from its atlas size to a
 * requested height. measureText and heightToFitTextInWidth use the same advance arithmetic without
 * writing anything, and set must bind the atlas before the caller draws those buffers.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
* Loads a glyph atlas bitmap and a tab-separated resource with the offsets of each glyph.
*/
public class GLFont {

    /**
     * drawText emits two separate triangles per character, so a draw over n characters uses this
     * mode with n * CHAR_VERTEX_COUNT vertices.
     */
    public static final int PRIMITIVE_INSTRUCTION = GL10.GL_TRIANGLES;
    public static final int  CHAR_VERTEX_COUNT = 6;

    int bitmapId; // Resource id of the glyph atlas
    GLTextures textures;
    HashMap<Integer, Glyph> glyphMap;

    /**
     * Atlas size, read from the fontMapWidth and fontMapHeight lines. Dividing atlas positions by
     * these gives 0..1 texture coordinates. Both stay 0 if those lines are missing.
     */
    float mapWidth, mapHeight;


    /**
     * Needs a current GL context, because loadTextures creates and uploads the texture right away.
     * Each resource line is split on tabs, and parts[0] names the record type.
     */
    public GLFont(GL10 gl, Context context, int textureId, int xmlId) {

        InputStream in = context.getResources().openRawResource(xmlId);
        ArrayList<String[]> lines = new ArrayList<String[]>();

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line.split("\t"));
            }

            in.close();

        } catch (Exception e) {
        }

        textures = new GLTextures(gl, context);
        textures.add(textureId);
        bitmapId = textureId;
        // If the atlas is stretched to power-of-two sides, the whole image is scaled, so
        // coordinates normalised by mapWidth and mapHeight still land on the same glyph.
        textures.loadTextures();

        glyphMap = new HashMap<Integer, Glyph>();

        for (String[] parts : lines) {

            // A characterRecord needs eight fields after the type. Number parsing sits outside the
            // try, so a bad number throws from the constructor. A repeated code replaces the
            // earlier glyph.
            if ("characterRecord".equals(parts[0])) {
                Glyph glyph = new Glyph();
                int charCode = Integer.parseInt(parts[1]);
                glyph.height = Float.parseFloat(parts[2]);
                glyph.ascent = Float.parseFloat(parts[3]);
                glyph.width = Float.parseFloat(parts[4]);
                glyph.mapLocLeft = Float.parseFloat(parts[5]);
                glyph.leftOffset = Float.parseFloat(parts[6]);
                glyph.mapLocTop = Float.parseFloat(parts[7]);
                glyph.advance = Float.parseFloat(parts[8]);
                glyphMap.put(charCode, glyph);

            }else if ("fontMapWidth".equals(parts[0])) {
                mapWidth = Integer.parseInt(parts[1]);

            }else if ("fontMapHeight".equals(parts[0])) {
                mapHeight = Integer.parseInt(parts[1]);
            }
        }

    }


    public int textureCoordinateCount() {
        return glyphMap.size() * 4;
    }


    /**
     * Writes four (u, v) corners, 8 floats, per glyph starting at float index offset, and records
     * each start in textureCoordinateOffset. The buffer needs room for textureCoordinateCount() *
     * 2 floats from offset. Order follows HashMap iteration. Example: with offset 16, the third
     * glyph starts at 16 + 2 * 8 = 32.
     */
    public void loadTextureCoordinates(FloatBuffer tBuf, int offset) {

        int counter = 0;

        for (Glyph g : glyphMap.values()) {

            g.textureCoordinateOffset = offset + (counter * 4 * 2);

            tBuf.put(g.textureCoordinateOffset, (g.mapLocLeft / mapWidth)); // BOTTOM-LEFT
            tBuf.put(g.textureCoordinateOffset + 1, (g.mapLocTop / mapHeight)); // BOTTOM-LEFT
            tBuf.put(g.textureCoordinateOffset + 2, (g.mapLocLeft / mapWidth)); // TOP-LEFT
            tBuf.put(g.textureCoordinateOffset + 3, ((g.mapLocTop + g.height) / mapHeight)); // TOP-LEFT
            tBuf.put(g.textureCoordinateOffset + 4, ((g.mapLocLeft + g.width) / mapWidth)); // TOP-RIGHT
            tBuf.put(g.textureCoordinateOffset + 5, ((g.mapLocTop + g.height) / mapHeight)); // TOP-RIGHT
            tBuf.put(g.textureCoordinateOffset + 6, ((g.mapLocLeft + g.width) / mapWidth)); // BOTTOM-RIGHT
            tBuf.put(g.textureCoordinateOffset + 7, (g.mapLocTop / mapHeight)); // BOTTOM-RIGHT

            counter ++;
        }
    }


    /**
     * offset counts vertices, not floats: character i starts at float offset * 3 + i * 18 in vBuf
     * and offset * 2 + i * 12 in tBuf. Absolute puts leave both buffer positions unchanged.
     */
    public void drawText(GL10 gl, String text, float x, float y, float z, float h, FloatBuffer vBuf, FloatBuffer tBuf, int offset) {

        // Each glyph is two triangles: 3 floats (x, y, z) per vertex and 2 floats (u, v) per texture coordinate.

        for (int i=0; i < text.length(); i++) {
            char ch = text.charAt(i);

            Glyph glyph = glyphMap.get((int) ch);
            // Characters missing from the map use '?', so the resource must define '?' for such
            // text.
            if (glyph == null) glyph = glyphMap.get((int) '?');

            // Capture l and t in texture space (converted using mapWidth and mapHeight).
            float l = (glyph.mapLocLeft / mapWidth);
            float t = (glyph.mapLocTop / mapHeight);

            // Use l and t to make the other coordinates.

            int textureOffset = offset * 2 + (i * 2 * CHAR_VERTEX_COUNT);

            tBuf.put(textureOffset, l); // BOTTOM-LEFT
            tBuf.put(textureOffset + 1, t); // BOTTOM-LEFT
            tBuf.put(textureOffset + 2, l); // TOP-LEFT
            tBuf.put(textureOffset + 3, ((glyph.mapLocTop + glyph.height) / mapHeight)); // TOP-LEFT
            tBuf.put(textureOffset + 4, ((glyph.mapLocLeft + glyph.width) / mapWidth)); // TOP-RIGHT
            tBuf.put(textureOffset + 5, ((glyph.mapLocTop + glyph.height) / mapHeight)); // TOP-RIGHT
            tBuf.put(textureOffset + 6, l); // BOTTOM-LEFT
            tBuf.put(textureOffset + 7, t); // BOTTOM-LEFT
            tBuf.put(textureOffset + 8, ((glyph.mapLocLeft + glyph.width) / mapWidth)); // TOP-RIGHT
            tBuf.put(textureOffset + 9, ((glyph.mapLocTop + glyph.height) / mapHeight)); // TOP-RIGHT
            tBuf.put(textureOffset + 10, ((glyph.mapLocLeft + glyph.width) / mapWidth)); // BOTTOM-RIGHT
            tBuf.put(textureOffset + 11, t); // BOTTOM-RIGHT

            // Create the vertices, scaled from glyph size to the requested height.
            float bottomLeftX = (x - (glyph.leftOffset * (h / glyph.height)));
            float bottomLeftY = y;
            float topRightY = (bottomLeftY + h);
            float topRightX = (bottomLeftX + (glyph.width * (h / glyph.height)));

            int vertexOffset = offset * 3 + (i * (3 * 3) * 2);

            // 1st Triangle

            vBuf.put(vertexOffset, bottomLeftX);
            vBuf.put(vertexOffset + 1, bottomLeftY);
            vBuf.put(vertexOffset + 2, z);

            vBuf.put(vertexOffset + 3, bottomLeftX);
            vBuf.put(vertexOffset + 4, topRightY);
            vBuf.put(vertexOffset + 5, z);

            vBuf.put(vertexOffset + 6, topRightX);
            vBuf.put(vertexOffset + 7, topRightY);
            vBuf.put(vertexOffset + 8, z);

            // 2nd Triangle

            vBuf.put(vertexOffset + 9, bottomLeftX);
            vBuf.put(vertexOffset + 10, bottomLeftY);
            vBuf.put(vertexOffset + 11, z);

            vBuf.put(vertexOffset + 12, topRightX);
            vBuf.put(vertexOffset + 13, topRightY);
            vBuf.put(vertexOffset + 14, z);

            vBuf.put(vertexOffset + 15, topRightX);
            vBuf.put(vertexOffset + 16, bottomLeftY);
            vBuf.put(vertexOffset + 17, z);

            // In that example an advance of 12 moves x by 24. Because each glyph is scaled by its
            // own height, every quad is exactly h tall.
            x += glyph.advance * (h / glyph.height);
        }
    }


    /**
     * Returns the total x movement drawText would make for the same text and h. leftOffset and
     * width play no part in it.
     */
    public float measureText(String text, float h) {

        float x = 0;

        for (int i=0; i < text.length(); i++) {
            char ch = text.charAt(i);

            Glyph glyph = glyphMap.get((int) ch);
            if (glyph == null) glyph = glyphMap.get((int) '?');

            x += glyph.advance * (h / glyph.height);
        }

        return x;
    }


    /**
     * Sums raw advances and scales the last glyph's height by maxWidth over that sum. Example:
     * advances of 200, height 20 and maxWidth 100 give 10. For empty text this is 0 * (maxWidth /
     * 0), which is NaN.
     */
    public float heightToFitTextInWidth(String text, float maxWidth) {

        float height = 0;
        float width = 0;

        for (int i=0; i < text.length(); i++) {
            char ch = text.charAt(i);

            Glyph glyph = glyphMap.get((int) ch);
            if (glyph == null) glyph = glyphMap.get((int) '?');

            height = glyph.height;
            width += glyph.advance;
        }

        return height * (maxWidth / width);
    }


    /**
     * Binds the atlas texture; call this before drawing what drawText wrote.
     */
    public void set() {
        textures.setTexture(bitmapId);
    }



    ////////////////////////////////////////////////////////////////////////////
    ////////////
    ////////////   Subclasses
    ////////////
    ////////////////////////////////////////////////////////////////////////////



    class Glyph {
        int textureCoordinateOffset;
        float height;
        float ascent;
        float width;
        float mapLocLeft;
        float leftOffset;
        float mapLocTop;
        float advance;
    }

}
