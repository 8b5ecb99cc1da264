/*
 * Runs an android.hardware.Camera preview on an inner SurfaceView that it creates and exposes
 * through getSurfaceView; it does not draw on itself. The caller passes an opened camera to
 * setCamera. The preview starts when both a camera and a surface exist, whichever comes first. A
 * surface change stops the preview, recomputes the display rotation and restarts it. Surface
 * destruction stops and releases the camera, so setCamera must be called again afterwards. Frames
 * come through the buffered preview callback, which only hands each buffer back to the camera for
 * reuse.
 */
package com.calravo.mazelmatch;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Fallback camera index returned by getFrontCameraIndex when no front-facing camera is found.
     */
    private final int DEFAULT_CAMERA = 0;
    private Context myContext = null;
    private Camera mCamera;
    private SurfaceView mSurfaceView;

    private final int TARGET_RECORD_WIDTH =  640;
    private final int TARGET_RECORD_HEIGHT =  480;
    public static final int MODE_RECORD = 0;
    public static final int MODE_SNAP = 1;

    /**
     * Chooses whether setCamera forces the 640x480 picture size (MODE_RECORD) or leaves the
     * camera's size alone (MODE_SNAP).
     */
    private int nShootingMode = MODE_RECORD;

    /**
     * -1 means no front camera has been found yet. Any other value is a cached camera index.
     */
    private int mFrontCameraIndex = -1;
    private byte[] mPreviewData;
    /**
     * Last rotation passed to setDisplayOrientation. getmCameraOrientation returns this value, not
     * mCameraOrientation.
     */
    private int mDegrees = 0;
    /**
     * Sensor orientation of the camera at getFrontCameraIndex, captured in setCamera.
     */
    private int mCameraOrientation;

    public CameraPreview(Context context, int _nShootingMode) {
        super(context);
        this.myContext = context;
        this.nShootingMode = _nShootingMode;
        try {
            mSurfaceView = new SurfaceView(context);
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.setFormat(ImageFormat.YV12);

            // listen for surface lifecycle events
            mPreviewData = null;

            // Lifecycle callbacks come from the inner view's surface, so this view's own surface
            // never drives the preview.
            holder.addCallback(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getmCameraOrientation() {
        return mDegrees;
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Caches a found front camera. When none exists, the cache stays -1 and 0 is returned, so the
     * scan repeats on every call. With only one back camera at index 0, each call scans and
     * returns 0.
     */
    public int getFrontCameraIndex() {

        if (mFrontCameraIndex == -1) {
            mFrontCameraIndex = getFrontFacingCameraGingerbread();
            if (mFrontCameraIndex == -1)
                return DEFAULT_CAMERA;
        }
        return mFrontCameraIndex;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    /**
     * Does nothing until setCamera has supplied a camera. The rotation is set before the display
     * is attached and the preview starts, and any failure is only logged.
     */
    private void startPreview(SurfaceHolder holder) {

        if (mCamera == null)
            return;

        try {
            setCameraDisplayOrientation();

            // Frames arrive only into buffers queued with addCallbackBuffer. onPreviewFrame
            // re-queues each one after it is used.
            mCamera.setPreviewCallbackWithBuffer(this);

            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The preview is stopped before restarting so the recomputed display rotation takes effect on
     * the new surface size.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder == null || holder.getSurface() == null)
            return;
        stopPreview();
        startPreview(holder);
    }

    /**
     * Rotates the camera preview to match the current display rotation
     * and remembers the resulting angle.
     */
    public void setCameraDisplayOrientation() {

        int resultRotation = 0;
        try {
            if (mCamera == null)
                return;

            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            // Reads the info of getFrontCameraIndex, which is camera 0 when there is no front
            // camera, so a back camera's facing can apply here.
            android.hardware.Camera.getCameraInfo(getFrontCameraIndex(), info);

            // The context must be an Activity. Otherwise the cast throws, the exception is caught,
            // and both mDegrees and the camera rotation stay unchanged.
            int rotation = ((Activity) myContext).getWindowManager()
                    .getDefaultDisplay().getRotation();
            int degrees = 0;
            // Any rotation value outside the four constants leaves degrees at 0.
            switch (rotation) {

                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // Front camera, sensor 270 and display 90: (270+90)%360 = 0, then (360-0)%360 = 0.
            // With the display at 0 instead: 270, then 90. Back camera, sensor 90 and display 270:
            // (90-270+360)%360 = 180. The +360 keeps the result non-negative.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                resultRotation = (info.orientation + degrees) % 360;
                resultRotation = (360 - resultRotation) % 360; // compensate the mirror
            } else { // back-facing
                resultRotation = (info.orientation - degrees + 360) % 360;
            }

            // The angle is stored before it is applied, so getmCameraOrientation reports it even
            // if setDisplayOrientation then throws.
            mDegrees = resultRotation;
            mCamera.setDisplayOrientation(resultRotation);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Safe to call with no camera. Errors from stopping are logged and swallowed.
     */
    private void stopPreview() {
        try {
            if (mCamera != null)
                mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field makes later startPreview and stopPreview calls no-ops until setCamera
     * supplies a new camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * After this the view holds no camera. A recreated surface will not show a preview until
     * setCamera is called again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Surface will be destroyed when we return, so stop the preview.
        stopPreview();
        // release the camera
        releaseCamera();
    }

    /**
     * Returns the index of the first front-facing camera, or -1 if none is found or the lookup
     * throws before a match.
     */
    public int getFrontFacingCameraGingerbread() {
        int cameraId = -1;
        // Search for the front facing camera
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();

            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraId;
    }

    /**
     * Stops the previous camera's preview but does not release it, so the caller still owns the
     * old camera. Passing null stops the old preview and leaves the view without a camera.
     */
    public void setCamera(android.hardware.Camera camera) {

        try {

            if (mCamera != null)
                mCamera.stopPreview();
            mCamera = camera;
            if (mCamera != null) {
                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                if (getFrontCameraIndex() != -1) {
                    android.hardware.Camera.getCameraInfo(getFrontCameraIndex(), info);
                    mCameraOrientation = info.orientation;
                }
                // enableShutterSound exists only from API 17 (JELLY_BEAN_MR1).
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mCamera.enableShutterSound(true);
                }

                // The picture-size change sits in its own try so that a rejected size still lets
                // the preview start below.
                if (nShootingMode == MODE_RECORD) {
                    try {
                        Camera.Parameters cp = mCamera.getParameters();
                        cp.setPictureSize(TARGET_RECORD_WIDTH,TARGET_RECORD_HEIGHT);
                        mCamera.setParameters(cp);
                    }catch (Exception e) {e.printStackTrace();}
                }

                // Starts the preview on the inner holder straight away. If the surface is not
                // ready yet, surfaceCreated starts it again later.
                startPreview(mSurfaceView.getHolder());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        try {
            // Frames from a camera that has since been replaced are dropped without re-queuing
            // their buffer.
            if (camera != mCamera)
                return;

            // Returns the buffer to the camera's queue. Without this, the buffered callback would
            // run out of buffers and stop delivering frames.
            camera.addCallbackBuffer(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
