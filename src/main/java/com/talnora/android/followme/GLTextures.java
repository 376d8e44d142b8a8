package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLTextures {

    private int[] textures;
    private int[] textureFiles;
    private float[] textureHeightScales;
    private float[] textureWidthScales;

    private GL10 gl;
    private Context context;

    private HashMap<Integer, Integer> textureMap;
    private HashMap<String, Integer> stringTextureMap;

    private ArrayList<TextureKey> textureKeys;

    /**
    * Creates an empty texture manager for the given GL context.
    */
    public GLTextures(GL10 GL, Context CONTEXT) {

        gl = GL;
        context = CONTEXT;
        textureMap = new HashMap<Integer, Integer>();
        stringTextureMap = new HashMap<String, Integer>();

        textureKeys = new ArrayList<TextureKey>();
    }


    public void loadTextures() {

        // Resource textures take the first indices and named bitmaps follow them. textureFiles
        // must be set by add(int) first, or this throws NullPointerException.
        textures = new int[textureFiles.length + textureKeys.size()];
        textureHeightScales = new float[textures.length];
        textureWidthScales = new float[textures.length];

        gl.glGenTextures(textures.length, textures, 0);

        for (int i = 0; i < textureFiles.length; i++) {

            // Transform resource image into a bitmap.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), textureFiles[i]);

            Bitmap newBitmap = scaleBitmapToPOT(bmp);

            // Map texture file to texture index.
            textureMap.put(new Integer(textureFiles[i]), new Integer(i));

            // Link each texture to a texture id that will set it at rendering.
            int id = textures[i];

            gl.glBindTexture(GL10.GL_TEXTURE_2D, id);

            // The upload goes to whichever texture was bound just above, so binding must come
            // first.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, newBitmap, 0);

            // Set up filtering
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        }

        for (int i = 0; i < textureKeys.size(); i++) {

            TextureKey key = textureKeys.get(i);

            Bitmap newBitmap = scaleBitmapToPOT(key.texture);

            // Map texture file to texture index.
            stringTextureMap.put(key.name, new Integer(textureFiles.length + i));

            // Link each texture to a texture id that will set it at rendering.
            int id = textures[textureFiles.length + i];

            gl.glBindTexture(GL10.GL_TEXTURE_2D, id);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, newBitmap, 0);

            // Set up filtering
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        }
    }


    /*
    * OpenGL ES 1.1 requires you to use only power of 2 textures (e.g. 32x32, 64x64, 128x128),
    * so bitmaps of other sizes are scaled up to the next power of 2.
    */
    private Bitmap scaleBitmapToPOT(Bitmap bmp) {

        int w = 0;
        int h = 0;

        w = bmp.getWidth();
        // This checks whether log2 of the size is a whole number. For a width of 100, log2 ≈ 6.64,
        // so the width becomes 2^7 = 128.
        if ((Math.log(bmp.getWidth()) / Math.log(2)) - Math.floor((Math.log(bmp.getWidth()) / Math.log(2))) != 0) {
            w = (int) Math.pow(2, Math.ceil(Math.log(bmp.getWidth()) / Math.log(2)));
        }

        h = bmp.getHeight();
        if ((Math.log(bmp.getHeight()) / Math.log(2)) - Math.floor((Math.log(bmp.getHeight()) / Math.log(2))) != 0) {
            h = (int) Math.pow(2, Math.ceil(Math.log(bmp.getHeight()) / Math.log(2)));
        }

        if (h != bmp.getHeight() || w != bmp.getWidth()) {
            // The bitmap is stretched, not padded, so the image fills the whole power-of-two
            // texture and UVs computed against the original size still map across it.
            bmp = Bitmap.createScaledBitmap(bmp, w, h, false);
        }

        return bmp;
    }


    public void setTexture(int resId) {
        try {
            // An unknown id makes get return null, and the resulting exception is swallowed, so
            // the bound texture stays unchanged.
            int textureIndex = textureMap.get(new Integer(resId)).intValue();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureIndex]);
        } catch (Exception e) {
        }
    }


    public void setTexture(String string) {
        try {
            int textureIndex = stringTextureMap.get(string).intValue();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureIndex]);
        } catch (Exception e) {
        }
    }


    private static ByteBuffer extract(Bitmap TEX) {

        /* The bitmaps store colors as integers, but OpenGL also allows
         * us to store them as 4 bytes (r, g, b, a), i.e.: in a byte
         * buffer */

        ByteBuffer buf = ByteBuffer.allocateDirect(TEX.getHeight() * TEX.getWidth() * 4);
        buf.order(ByteOrder.nativeOrder());
        IntBuffer ib = buf.asIntBuffer();

        // Rows are written top-first: when y starts at height − 1, the row read is 0.
        for (int y = TEX.getHeight() - 1; y > -1 ; y -= 1) {
            for (int x = 0; x < TEX.getWidth() ; x += 1) {
                ib.put(TEX.getPixel(x, TEX.getHeight() - y - 1));
            }
        }

        buf.position(0);

        return buf;
    }


    /**
    * Add a bitmap resource to be loaded as a texture
    */
    public void add(int texId) {
        // The array grows by one copy on each call; ids are kept in the order added, and that
        // order sets their texture index.
        if (textureFiles != null) {
            int[] tmp = new int[textureFiles.length + 1];
            int count = 0;
            for (count = 0; count < textureFiles.length; count++) {
                tmp[count] = textureFiles[count];
            }
            tmp[textureFiles.length] = texId;
            textureFiles = tmp;

        } else {
            textureFiles = new int[1];
            textureFiles[0] = texId;
        }
    }

    public void add(String name, Bitmap texture) {
        textureKeys.add(new TextureKey(name, texture));
    }

    private class TextureKey {

        String name;
        Bitmap texture;

        public TextureKey(String name, Bitmap texture) {
            this.name = name;
            this.texture = texture;
        }
    }
}
