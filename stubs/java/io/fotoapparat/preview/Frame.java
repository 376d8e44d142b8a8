// Stand-in for Fotoapparat 2.x (not served): one NV21 preview frame.
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public final class Frame {
    private final Resolution size;
    private final byte[] image;
    private final int rotation;

    public Frame(Resolution size, byte[] image, int rotation) {
        this.size = size;
        this.image = image;
        this.rotation = rotation;
    }

    public Resolution getSize() {
        return size;
    }

    public byte[] getImage() {
        return image;
    }

    /** Degrees clockwise the frame must turn to be upright. */
    public int getRotation() {
        return rotation;
    }
}
