// Stand-in for Fotoapparat 2.x (not served): runs the back camera (android.hardware.Camera), shows its preview in the CameraView and hands each NV21 frame to the frame processor; with no camera (as under Robolectric) it yields none.
package io.fotoapparat;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

public final class Fotoapparat {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private CameraView view;
        private FrameProcessor frameProcessor;

        Builder(Context context) {
            this.context = context;
        }

        public Builder into(CameraView view) {
            this.view = view;
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        /**
         * Builds even when into() was never called, whereas Fotoapparat's build throws without a
         * CameraView.
         */
        public Fotoapparat build() {
            return new Fotoapparat(context, view, frameProcessor);
        }
    }

    private final Context context;
    private final CameraView view;
    private final FrameProcessor frameProcessor;
    private Camera camera;
    private int rotation;

    private Fotoapparat(Context context, CameraView view, FrameProcessor frameProcessor) {
        this.context = context;
        this.view = view;
        this.frameProcessor = frameProcessor;
    }

    /**
     * Opens the camera and starts the preview on the calling thread, whereas Fotoapparat does its
     * camera work on a background thread of its own.
     */
    public void start() {
        int id = backCameraId();
        if (camera != null || id < 0) {
            return;
        }
        try {
            camera = Camera.open(id);
            rotation = frameRotation(id);
            camera.setDisplayOrientation(rotation);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera source) {
                    Camera.Size size = source.getParameters().getPreviewSize();
                    if (frameProcessor != null && data != null) {
                        frameProcessor.process(new Frame(new Resolution(size.width, size.height), data, rotation));
                    }
                }
            });
            TextureView preview = view != null ? view.preview : null;
            if (preview != null && preview.isAvailable()) {
                startPreview(preview.getSurfaceTexture());
            } else if (preview != null) {
                preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                        startPreview(texture);
                    }

                    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    }

                    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                        return true;
                    }

                    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                    }
                });
            } else {
                startPreview(new SurfaceTexture(0));
            }
        } catch (Exception e) {
            Log.w("Fotoapparat", "Camera not available", e);
            stop();
        }
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview(SurfaceTexture texture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
            camera.startPreview();
        } catch (Exception e) {
            Log.w("Fotoapparat", "Preview failed", e);
        }
    }

    private static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    /** The sensor's turn relative to the screen as it is held now. */
    private int frameRotation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int screen = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: screen = 90; break;
            case Surface.ROTATION_180: screen = 180; break;
            case Surface.ROTATION_270: screen = 270; break;
        }
        return (info.orientation - screen + 360) % 360;
    }
}
