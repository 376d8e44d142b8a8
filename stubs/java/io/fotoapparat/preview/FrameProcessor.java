// Stand-in for Fotoapparat 2.x (not served): receives preview frames.
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
