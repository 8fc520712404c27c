/*
 * Shows a live camera preview on a TextureView and saves a JPEG each time the shutter button is
 * tapped or forceButtonPress is called. onResume opens the camera and records this instance in the
 * static sShown. onPause releases the camera and clears that field, so forceButtonPress only
 * reaches a resumed fragment. The preview starts from whichever of onResume or
 * onSurfaceTextureAvailable runs second, since the first of them finds either no camera or no
 * surface. Each picture is written by savePicture, and the preview is restarted afterwards.
 */
package com.prinolix.watch.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.prinolix.watch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera preview for phones before Lollipop (android.hardware.Camera). The shutter button, or
 * forceButtonPress from the watch, takes a picture and saves it. CameraIsActive is true while shown.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment implements TextureView.SurfaceTextureListener {

    private static final String TAG = CameraFragment.class.getSimpleName();
    /**
     * Set true in onResume and false in onPause. Being static, it is shared by every instance of
     * the fragment.
     */
    public static boolean CameraIsActive = false;
    /**
     * The resumed instance that forceButtonPress forwards to; it is null outside the span from
     * onResume to onPause.
     */
    private static CameraFragment sShown;
    private Camera mCamera;
    private TextureView mPreview;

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
        try {
            // Camera.open() throws RuntimeException when the camera is busy or missing. mCamera
            // then stays null, and takePicture and onSurfaceTextureAvailable do nothing.
            mCamera = Camera.open();
            // If the surface existed before the camera opened, its listener call already ran with
            // mCamera null, so the preview is started here. The zero sizes are ignored by
            // onSurfaceTextureAvailable.
            if (mPreview.isAvailable()) {
                onSurfaceTextureAvailable(mPreview.getSurfaceTexture(), 0, 0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CameraIsActive = false;
        sShown = null;
        // Releasing here frees the camera for other apps. Setting it to null makes a later shutter
        // tap or forceButtonPress do nothing.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public static void forceButtonPress() {
        if (sShown != null) {
            sShown.takePicture();
        }
    }

    private void takePicture() {
        if (mCamera != null) {
            try {
                // Only the JPEG callback is given. The camera stops its preview after a capture,
                // so the callback restarts it. A second tap before that callback throws
                // RuntimeException, which is caught below.
                mCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        savePicture(getActivity(), data);
                        camera.startPreview();
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "picture not taken", e);
            }
        }
    }

    /**
     * Writes the JPEG into the app's picture folder, named by the time it was taken.
     */
    static void savePicture(Context context, byte[] jpeg) {
        // Millisecond resolution keeps pictures taken within the same second apart. Two in the
        // same millisecond would share a name, and the second would overwrite the first. Locale.US
        // keeps the digits ASCII.
        String name = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss_SSS'.jpg'", Locale.US).format(new Date());
        // The app's own folder on external storage, which is removed when the app is uninstalled.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            Log.d(TAG, "picture saved: " + file);
        } catch (IOException e) {
            Log.e(TAG, "picture not saved", e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(surface);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "no preview", e);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
