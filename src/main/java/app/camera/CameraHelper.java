/*
 * Wraps one android.hardware.Camera whose opening runs on a background thread. Most other methods
 * join that thread through waitForOpenThread before they touch the camera or the facing field. A
 * typical order is openCamera, configureParameters, attachPreviewDisplay, startPreview, then
 * stopPreview and release. switchCamera flips cameraFacing and then repeats release and open.
 * configureParameters chooses a preview size, display rotation and focus mode, and stores the
 * chosen size in previewSize for getPreviewSize. The torch and focus-area helpers read the
 * camera's parameters, change them and write them back.
 */
package app.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraHelper {

    /**
     * Set by the open thread and read by callers on other threads; it is null until the open
     * finishes and again after release.
     */
    private Camera camera = null;
    /**
     * Guards startPreview and stopPreview so that each acts only once per start/stop cycle.
     */
    private boolean previewRequested = false;
    /**
     * The facing that openCamera looks for; it is reset to back when the device has only one
     * camera.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * -1 means automatic choice (640x480 if offered, otherwise the middle size); any other value
     * is an index into the sorted size list, clamped to its last entry.
     */
    private int preferredSizeIndex = -1;
    /**
     * Width at index 0 and height at index 1; stays 0,0 until configureParameters picks a size.
     */
    private int[] previewSize = new int[2];
    boolean previewing = false;
    private Activity activity;
    /**
     * 在后台线程中打开相机
     */
    Thread openThread;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 前置或者后置
     */
    public void openCamera() {
        // With more than one camera, opens the first camera whose facing matches cameraFacing;
        // with one camera, opens the default and records back facing.
        openThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int numberOfCameras = Camera.getNumberOfCameras();
                if (numberOfCameras > 1) {
                    for (int i = 0; i < numberOfCameras; i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == cameraFacing) {
                            camera = Camera.open(i);
                            break;
                        }
                    }
                } else {
                    camera = Camera.open();//Always sets this to the default facing before getting configured again.
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
            }
        });
        openThread.start();
    }

    /**
     * Flash counts only for the back camera, even when the device reports the flash feature.
     */
    public boolean hasFlash() {
        return activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH) && (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Blocks the caller until the most recent open thread ends; an exception from join is
     * swallowed, so the wait can end early.
     */
    private void waitForOpenThread() {
        if (openThread != null) {
            try {
                openThread.join();
            } catch (Exception e) {

            }
        }
    }

    public void attachPreviewDisplay(SurfaceHolder holder) {
        try {
            waitForOpenThread();
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike attachPreviewDisplay this does not wait for the open thread, so call it only once the
     * camera is open.
     */
    public void attachPreviewCallback(Camera.PreviewCallback cb) {
        camera.setPreviewCallback(cb);
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    public void startPreview() {
        // camera is checked before the open thread is joined, so a call made while opening is
        // still running does nothing.
        if ((!previewRequested) && (camera != null)) {
            previewRequested = true;
            waitForOpenThread();
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        // previewRequested is cleared first, so repeated calls do nothing until the preview is
        // started again.
        if (previewRequested && camera != null) {
            previewRequested = false;
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Waits first so that a camera still being opened is released too; the preview callback is
     * cleared before release.
     */
    public void release() {
        waitForOpenThread();
        if (camera != null) {
            stopPreview();
            camera.setPreviewCallback(null);

            camera.release();
            camera = null;
        }
    }

    public boolean supportsFocusAreas() {
        return camera.getParameters().getMaxNumFocusAreas() > 0;
    }

    public boolean isBackCamera() {
        waitForOpenThread();
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public boolean isFrontCamera() {
        waitForOpenThread();
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void useBackCamera() {
        waitForOpenThread();
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public void useFrontCamera() {
        waitForOpenThread();
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Only flips the stored facing; the actual change of camera comes from release followed by a
     * fresh openCamera on a new thread.
     */
    public void switchCamera() {
        waitForOpenThread();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            useFrontCamera();
        } else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            useBackCamera();
        }

        release();
        openCamera();
    }

    /**
     * Changes a single Parameters object and writes it back once, at the end, with setParameters.
     */
    public void configureParameters() {
        waitForOpenThread();
        Camera.Parameters cameraParameters = camera.getParameters();

        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();//尽可能选择640,480
        if (previewSizes != null && previewSizes.size() > 0) {
            // Sorting ascending by height and then width gives both the middle-index fallback and
            // preferredSizeIndex a stable order to index into.
            Collections.sort(previewSizes, new PreviewSizeComparator());
            Camera.Size selectedSize = null;

            if (preferredSizeIndex == -1) {
                boolean has640480 = false;
                for (int i = 0; i < previewSizes.size(); i++) {
                    Camera.Size size = previewSizes.get(i);
                    if (size != null && size.width == 640 && size.height == 480) {
                        has640480 = true;
                        break;
                    }
                }
                if (has640480) {
                    //选择640,480
                    for (int i = 0; i < previewSizes.size(); i++) {
                        Camera.Size size = previewSizes.get(i);
                        if (size != null && size.width == 640 && size.height == 480) {
                            selectedSize = size;
                            break;
                        }
                    }
                } else {
                    // Example: with five supported sizes, index 5 / 2 = 2 selects the third,
                    // middle entry of the sorted list.
                    int index = previewSizes.size() / 2;
                    selectedSize = previewSizes.get(index >= previewSizes.size() ? (previewSizes.size() - 1) : index);
                }
            } else {
                // An out-of-range preference is clamped to the largest size and stored, so later
                // calls use the clamped index.
                if (preferredSizeIndex >= previewSizes.size()) {
                    preferredSizeIndex = previewSizes.size() - 1;
                }
                selectedSize = previewSizes.get(preferredSizeIndex);
            }
            if (selectedSize != null) {
                previewSize[0] = selectedSize.width;
                previewSize[1] = selectedSize.height;
                cameraParameters.setPreviewSize(previewSize[0], previewSize[1]);
            }
        }
        // Above API level 8 the rotation comes from the camera info; at level 8 and below a fixed
        // 90 degrees is used.
        if (Build.VERSION.SDK_INT > 8) {
            camera.setDisplayOrientation(CameraHelper.getDisplayOrientation(activity, cameraFacing));

            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            // A focus mode is set only for the back camera: a few listed models get
            // continuous-picture focus when offered; otherwise continuous-video is used if
            // supported, else fixed.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && focusModes != null) {
                Log.i("video", Build.MODEL);
                if ((Build.MODEL.startsWith("GT-I950")
                        || Build.MODEL.endsWith("SCH-I959")
                        || Build.MODEL.endsWith("MEIZU MX3")) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }
        } else {
            camera.setDisplayOrientation(90);
        }
        camera.setParameters(cameraParameters);
    }

    /**
     * Returns the degrees for setDisplayOrientation, or 0 at API level 8 and below. Example: back
     * camera with sensor orientation 90 and screen rotation 270 gives (90 - 270 + 360) % 360 =
     * 180; front camera with orientation 270 and rotation 0 gives 270, then (360 - 270) % 360 =
     * 90.
     */
    public static int getDisplayOrientation(Activity activity, int cameraFacing) {
        int result = 0;
        if (Build.VERSION.SDK_INT > 8) {
            Camera.CameraInfo info =
                new Camera.CameraInfo();
            Camera.getCameraInfo(cameraFacing, info);
            int rotation = CameraHelper.getScreenRotationDegrees(activity);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + rotation) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - rotation + 360) % 360;
            }
        }
        return result;
    }

    /**
     * Maps the display's Surface rotation constant to degrees; ROTATION_0 and any unmatched value
     * give 0.
     */
    public static int getScreenRotationDegrees(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        int rotationDegrees = 0;
        switch (defaultDisplay.getRotation()) {
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
        }
        return rotationDegrees;
    }

    /**
     * Orders by height, breaking ties by width, so 640x480 sorts before 800x480, which sorts
     * before 1280x720.
     */
    class PreviewSizeComparator implements Comparator {
        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object first, Object second) {
            return compareSizes((Camera.Size) first, (Camera.Size) second);
        }

        public int compareSizes(Camera.Size a, Camera.Size b) {
            return a.height != b.height ? a.height - b.height : a.width - b.width;
        }
    }

    /**
     * The same areas drive both focus and metering; if setParameters throws, it falls back to a
     * plain autofocus without a callback.
     */
    public void setFocusAreas(List<Camera.Area> focusArea) {
        Camera.Parameters cameraParameters = camera.getParameters();
        cameraParameters.setFocusAreas(focusArea);
        cameraParameters.setMeteringAreas(focusArea);
        try {
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            camera.autoFocus(null);
        }
    }

    /**
     * Returns the new torch state: true when the torch was just turned on, false when it was
     * turned off or no flash is usable.
     */
    public boolean toggleTorch() {
        boolean status;
        if (hasFlash()) {
            Camera.Parameters cameraParameters = camera.getParameters();
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(cameraParameters.getFlashMode())) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                status = false;
            } else {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                status = true;
            }
            camera.setParameters(cameraParameters);
            return status;
        }
        return false;
    }

    /**
     * Writes parameters only when the torch is currently on.
     */
    public void turnOffTorch() {
        if (hasFlash()) {
            Camera.Parameters cameraParameters = camera.getParameters();
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(cameraParameters.getFlashMode())) {

                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
            }
        }
    }

    /**
     * Returns the internal array itself, so callers also see later changes made by
     * configureParameters.
     */
    public int[] getPreviewSize() {
        waitForOpenThread();
        return previewSize;
    }
}
