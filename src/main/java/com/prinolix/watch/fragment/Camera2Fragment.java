/*
 * Opens the first camera on resume once the CAMERA permission is granted, and releases it on
 * pause. openCamera creates the JPEG ImageReader and opens the device asynchronously. onOpened
 * builds a session with the reader, plus the preview surface if the texture is ready, and
 * onSurfaceTextureAvailable rebuilds it when the texture arrives later. takePicture sends a still
 * capture to the reader, whose listener copies the JPEG bytes and passes them to
 * CameraFragment.savePicture. Camera callbacks are posted to the main-thread handler, the same
 * thread as the lifecycle methods.
 */
package com.prinolix.watch.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.prinolix.watch.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview for Lollipop and later (camera2). The shutter button, or forceButtonPress from
 * the watch, captures a JPEG into an ImageReader, which saves it. CameraIsActive is true while
 * shown.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Fragment extends Fragment implements TextureView.SurfaceTextureListener {

    private static final String TAG = Camera2Fragment.class.getSimpleName();
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CAMERA = 1;
    public static boolean CameraIsActive = false;
    /**
     * The resumed instance that forceButtonPress targets; onPause clears it.
     */
    private static Camera2Fragment sShown;
    private TextureView mPreview;
    private CameraDevice mCamera;
    /**
     * Non-null only after a session has been configured; takePicture relies on that.
     */
    private CameraCaptureSession mSession;
    private ImageReader mReader;
    private Surface mPreviewSurface;
    /**
     * The permission dialog pauses and resumes the fragment. This flag stops every onResume from
     * asking again, so after a denial this instance does not repeat the request.
     */
    private boolean mPermissionAsked;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.camera_fragment, container, false);
        mPreview = (TextureView) v.findViewById(R.id.camera_preview);
        mPreview.setSurfaceTextureListener(this);
        v.findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        CameraIsActive = true;
        sShown = this;
        // Below API 23 the permission is granted at install, so only newer systems check it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!mPermissionAsked) {
                mPermissionAsked = true;
                requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMISSION_CAMERA);
            }
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Opens only while resumed. Otherwise the next onResume finds the permission granted and
        // opens the camera itself.
        if (requestCode == PERMISSION_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && isResumed()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CameraIsActive = false;
        sShown = null;
        // Closing the device also closes its session. Nulling mReader makes a device that opens
        // later close itself in onOpened.
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
        // takePicture now ignores presses until a new session is configured.
        mSession = null;
    }

    /**
     * Does nothing when no instance is resumed or its session is not yet ready.
     */
    public static void forceButtonPress() {
        if (sShown != null) {
            sShown.takePicture();
        }
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first listed id is used, whichever way that camera faces.
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                Log.e(TAG, "no camera");
                return;
            }
            // At most two images can be held at once. Each image is closed right after copying, so
            // later captures can still be acquired.
            mReader = ImageReader.newInstance(1280, 960, ImageFormat.JPEG, 2);
            final ImageReader openReader = mReader;
            mReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage drops any older queued image.
                    Image image = reader.acquireLatestImage();
                    // A JPEG image has one plane holding the compressed bytes; remaining() is
                    // their length.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    image.close();
                    CameraFragment.savePicture(getActivity(), jpeg);
                }
            }, mHandler);
            manager.openCamera(ids[0], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A later openCamera or onPause replaces or clears mReader. A device that
                    // opens after that belongs to a stale attempt, so it is closed instead of
                    // kept.
                    if (mReader != openReader) {
                        camera.close();
                        return;
                    }
                    mCamera = camera;
                    startSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Fields are cleared only if the callback is for the current device; a stale
                    // device is just closed.
                    if (mCamera == camera) {
                        mCamera = null;
                        mSession = null;
                    }
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    if (mCamera == camera) {
                        mCamera = null;
                        mSession = null;
                    }
                    camera.close();
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "camera not available", e);
        }
    }

    /**
     * A session with the picture reader, and the preview once its surface is there.
     */
    private void startSession() {
        // The reader comes first and the preview second, so onConfigured finds the preview at
        // index 1. The list is final so that callback can read it.
        final List<Surface> surfaces = new ArrayList<Surface>();
        surfaces.add(mReader.getSurface());
        // Without a texture the session holds only the reader. onSurfaceTextureAvailable later
        // calls this again, and the preview Surface is then reused across sessions.
        if (mPreview.isAvailable()) {
            if (mPreviewSurface == null) {
                mPreviewSurface = new Surface(mPreview.getSurfaceTexture());
            }
            surfaces.add(mPreviewSurface);
        }
        try {
            mCamera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device was closed while the session was configuring, so the session is
                    // ignored.
                    if (mCamera == null) {
                        return;
                    }
                    mSession = session;
                    // The repeating preview request starts only when the preview surface is part
                    // of this session.
                    if (surfaces.size() > 1) {
                        try {
                            CaptureRequest.Builder preview = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            preview.addTarget(surfaces.get(1));
                            session.setRepeatingRequest(preview.build(), null, mHandler);
                        } catch (CameraAccessException e) {
                            Log.e(TAG, "no preview", e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "camera session failed");
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "camera session failed", e);
        }
    }

    private void takePicture() {
        // Presses before a session is configured, or after pause, are dropped.
        if (mSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder capture = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still capture targets only the reader, so its bytes go to the listener set in
            // openCamera.
            capture.addTarget(mReader.getSurface());
            mSession.capture(capture.build(), null, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "picture not taken", e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // If the device is not open yet, onOpened will include the preview instead. Creating a new
        // session closes the previous one.
        if (mCamera != null) {
            startSession();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releases the wrapping Surface. Returning true tells the TextureView to release the
        // SurfaceTexture itself.
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
