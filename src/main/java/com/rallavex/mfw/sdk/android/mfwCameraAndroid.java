/*
 * Runs a legacy android.hardware.Camera preview on its own HandlerThread and hands every preview
 * frame to native code. start() builds the thread and posts OPEN. The handler then closes any open
 * camera, opens the requested index, picks a preview size, queues two callback buffers and starts
 * preview on the stored SurfaceHolder. onPreviewFrame passes each filled buffer to
 * onPreviewFrameNative and then gives it back to the camera. stop() posts RELEASE, waits briefly,
 * and then releases again on the caller's thread, with mLock guarding the camera calls made across
 * the two threads.
 */
package com.rallavex.mfw.sdk.android;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.rallavex.mfw.sdk.Log;

import java.util.List;

/**
 * The preview and error callbacks are registered on the camera at the end of setupCamera and
 * cleared first thing in stopImpl.
 */
public class mfwCameraAndroid implements Camera.PreviewCallback, Camera.ErrorCallback {

    // Number of preview callback buffers handed to the camera.
    public static final int BUFFER_SIZE = 2;
    
    public long        mCoreHandle;
    /**
     * Zero in either dimension means no size is requested. start() sets these, the OPEN handler
     * reads them, and every failure or release path resets them to zero.
     */
    public int         mRequestedVideoWidth;
    public int         mRequestedVideoHeight;

    /**
     * The surface passed to setPreviewDisplay when the OPEN message is handled.
     */
    public SurfaceHolder mholder;
	/**
	 * Used as the open index and the getCameraInfo index only when the device reports more than
	 * one camera; otherwise index 0 is used.
	 */
	public int nCamIndex;

    /**
     * All three are created together by start() and cleared by stop(); a non-null mThread is what
     * makes a second start() return false.
     */
    public Looper        mServiceLooper = null;
    public CameraHandler mHandler = null;
    public HandlerThread mThread = null;
    /**
     * Taken around camera calls on both the handler thread and the calling threads, so releasing
     * and re-adding buffers do not interleave.
     */
    public Object		  mLock = new Object();
    
    /**
     * Message codes for CameraHandler; each is handled on the preview thread.
     */
    public static final int OPEN       = 0;
    public static final int RELEASE    = 1;
	public static final int ROTATION	= 2;

    public Camera mCamera = null;

	public int mLocalRotationAngle = 0;                // rotation of image
	/**
	 * -1 means no display angle has been given, so startImpl skips setCameraDisplayOrientation.
	 */
	public int mLocalDisplayAngle = -1;

    /**
     * The camera index is not kept here; it comes from start().
     */
    public mfwCameraAndroid(int cameraIndex) {
        resetRequestedSize();
		mLocalRotationAngle = 0;
		mLocalDisplayAngle = -1;
    }

    private void dumpSupportedPreviewSizes(Camera.Parameters p){
        Log.d("MFWSdk", "[mfwCameraAndroid] Start dump.");
        List<Camera.Size> Sizes = p.getSupportedPreviewSizes();
        for(int i = 0; i < Sizes.size(); i++){
            if(Sizes.iterator().hasNext()){
                if(Sizes.get(i) != null)
                    Log.d("MFWSdk", "[mfwCameraAndroid] Support size is " + Sizes.get(i).width + "*" + Sizes.get(i).height + " .");
            }
        }
        Log.d("MFWSdk", "[mfwCameraAndroid] Stop dump.");
    }

    /**
     * With zero or one camera this is false, and callers fall back to index 0.
     */
    private boolean isSupportMultiCamera(){
        int numCam = Camera.getNumberOfCameras();
        return numCam > 1;
    }

    private void resetRequestedSize() {
        mRequestedVideoWidth = 0;
        mRequestedVideoHeight = 0;
    }

    /**
     * Requires an open mCamera with nonzero requested dimensions. Steps run in order: choose the
     * size, report it to native, size and queue the buffers, then register callbacks.
     */
    private void setupCamera() {

        try {
            Camera.Parameters p = mCamera.getParameters();
            dumpSupportedPreviewSizes(p);
            Camera.Size cs = p.getPreviewSize();

            // The preview size is only renegotiated when the camera's current size differs from
            // the request; an exact match keeps the existing parameters.
            if ((cs.width != mRequestedVideoWidth) || (cs.height != mRequestedVideoHeight)) {
                cs = getBestResolution(p);
                Log.d("MFWSdk", "[mfwCameraAndroid]  getBestResolution,  videoWidth = "+cs.width+", videoHeight="+cs.height);
                p.setPreviewSize(cs.width, cs.height);
                synchronized (mLock) {
                    mCamera.setParameters(p);
                }
            }


            // Native code learns the final size before any frame buffer exists, so it can size its
            // own processing first.
            onPreviewSize(cs.width, cs.height);
            int pf = p.getPreviewFormat();
            if (pf == ImageFormat.UNKNOWN)
                pf = ImageFormat.NV21; // most-wide-spread value
            // Buffer bytes are width × height × bits-per-pixel / 8; for example, 640x480 NV21 at
            // 12 bits gives 640*480*12/8 = 460800.
            int bufferSize = (cs.width * cs.height * ImageFormat.getBitsPerPixel(pf) / 8);
            Log.d("MFWSdk", String.format("frame format is %d, width is %d, height is %d, buf size is %d", pf, cs.width, cs.height, bufferSize));


            // With setPreviewCallbackWithBuffer the camera only delivers frames into queued
            // buffers, so two lets one be filled while the other is in native code.
            for (int i = 0; i < BUFFER_SIZE; ++i){
                synchronized (mLock) {
                    if (mCamera != null)
                        mCamera.addCallbackBuffer(new byte[bufferSize]);
                    else
                        Log.d("MFWSdk", "[mfwCameraAndroid] setupCamera: camera is null");
                }
            }

        }
        catch (Exception e) {
            Log.e("MFWSdk", "[mfwCameraAndroid]  setParameters  Exception ");
            // Rethrown so startImpl's catch releases the half-configured camera and reports
            // failure.
            throw new RuntimeException(e);
        }

        // These run after the try, so the callbacks are registered only once parameter setup
        // has succeeded.
        synchronized (mLock) {
            mCamera.setErrorCallback(this);
            mCamera.setPreviewCallbackWithBuffer(this);
        }
    }

    /**
     * Returns false when a camera is already open, either requested dimension is zero, open fails
     * or setup throws; in the last two cases the requested size is also reset.
     */
    private boolean startImpl(SurfaceHolder holder, int nIndex, int w, int h) {
        if (mCamera != null) {
            Log.e("MFWSdk", "[mfwCameraAndroid] startCam reopened");
            return false;
        }

        this.mRequestedVideoWidth = w;
        this.mRequestedVideoHeight = h;


        if(this.mRequestedVideoWidth == 0 || this.mRequestedVideoHeight == 0)
        {
            Log.e("MFWSdk", "[mfwCameraAndroid] startCam with 0 resolution");
            return false;
        }

        Log.e("MFWSdk", "[mfwCameraAndroid] startImpl tid = " + android.os.Process.myTid());

		// On single-camera devices the requested index is ignored and camera 0 is opened.
		int nCamNumber = 0;
		if (isSupportMultiCamera()) {
			nCamNumber = nIndex;
		}
        Log.d("MFWSdk", "[mfwCameraAndroid] enter  startCam nIndex=" +nCamNumber);
		try {
            mCamera = Camera.open(nCamNumber);
        }
        catch (Exception e) {
            Log.e("MFWSdk", "[mfwCameraAndroid] Camera open Exception ");
            e.printStackTrace();
        }

        // A failed Camera.open leaves mCamera null, since the exception is only logged above.
        if (mCamera == null) {
            resetRequestedSize();
            return false;
        }

        try {
            setupCamera();


			// A display angle set before opening is applied here, before preview starts.
			if (mLocalDisplayAngle != -1) {
				setCameraDisplayOrientation();
			}

            synchronized (mLock) {
                // The surface is attached before startPreview so the first frames have somewhere
                // to render.
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }


        } catch (Exception e) {
            // Releases the camera opened above, so a later OPEN can try again.
            stopImpl();
            resetRequestedSize();
            e.printStackTrace();

            return false;
        }
        Log.d("MFWSdk", "[mfwCameraAndroid] leave  startCam nIndex=" +nCamNumber);

        return true;
    }


    /**
     * Callbacks are cleared before stopPreview and release, so no frame or error is delivered to
     * this object during teardown. Any exception is only printed; if release throws, mCamera stays
     * non-null.
     */
    private void stopImpl() {
        try {
            if (mCamera != null) {
                Log.d("MFWSdk", "[mfwCameraAndroid] enter stopCam");
                mCamera.setErrorCallback(null);
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                Log.d("MFWSdk", "[mfwCameraAndroid] leave stopCam");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same teardown as RELEASE if the object is collected while a camera is still open.
     */
    @Override
    public void finalize() throws Throwable {
        synchronized (mLock) {
            Log.d("MFWSdk", "[mfwCameraAndroid] finalize stopImpl");
            stopImpl();
            resetRequestedSize();
        }

        super.finalize();
    }

    //finding most applicable resolution from supported/possible
    public Camera.Size getBestResolution(Camera.Parameters p){
        // Requires nonzero requested dimensions, which startImpl checks, or the divisions below
        // fail. An exact size match wins at once. Sizes no wider in aspect than the request
        // qualify when their width is 1, 2 or 4 times the requested width. Among these an equal
        // aspect ratio is preferred (the smallest such width), otherwise the smallest multiple.
        // Wider sizes count only while nothing narrower has qualified, and use the same rule on
        // height.
        Object[] Sizes = p.getSupportedPreviewSizes().toArray();
        Camera.Size rAspect = null;
        Camera.Size rWidth = null;
        Camera.Size rHeight = null;
        int wDelta = 0;
        int hDelta = 0;

        //if we will find exactly supported resolution then fill it to this
        //variable to return it
        Camera.Size bestResolution = null;

        Log.d("MFWSdk", "[mfwCameraAndroid]  getBestResolution. Requested:" + this.mRequestedVideoWidth + "x" + this.mRequestedVideoHeight);

        for(int i = 0; i < Sizes.length; ++i){
            Camera.Size s = (Camera.Size)Sizes[i];

            if(s.width == this.mRequestedVideoWidth &&
                    s.height == this.mRequestedVideoHeight){
                Log.d("MFWSdk", "[getBestResolution] Requested size is supported");
                bestResolution = s;
                break;
            }

            // Cross-multiplication compares aspect ratios without division: for a 640x480 request,
            // 1280x960 gives 1280*480 − 960*640 = 0 (same ratio, Fx = 2, taken as rAspect).
            // 1280x720 gives 153600 > 0, goes to the height branch, and is skipped because 720 %
            // 480 ≠ 0.
            if(s.width * this.mRequestedVideoHeight - s.height * this.mRequestedVideoWidth <= 0 ){
                int Fx = s.width / this.mRequestedVideoWidth;
                if(((s.width % this.mRequestedVideoWidth) != 0) || (Fx != 1 && Fx != 2 && Fx != 4))
                    continue;
                if(s.width * this.mRequestedVideoHeight - s.height * this.mRequestedVideoWidth == 0){
                    Log.d("MFWSdk", "[getBestResolution] Support size with required ratio is " + s.width + "x" + s.height + ".");
                    if(rAspect == null || rAspect.width > s.width){
                        rAspect = s;
                    }
                }
                // Once a same-ratio size is found, rWidth stops being updated, since rAspect
                // outranks it anyway.
                if (rAspect == null && (rWidth == null || wDelta > Fx)){
                    wDelta = Fx;
                    rWidth = s;
                    continue;
                }
            } else {
                if (rAspect == null && rWidth == null){
                    int Fy = s.height / this.mRequestedVideoHeight;
                    if(((s.height % this.mRequestedVideoHeight) != 0) || (Fy != 1 && Fy != 2 && Fy != 4))
                        continue;
                    if (rHeight == null || hDelta > Fy){
                        hDelta = Fy;
                        rHeight = s;
                    }
                }
            }
        }

        // Priority: exact match, then same aspect ratio, then nearest width multiple, then nearest
        // height multiple.
        if(bestResolution != null){
            //we got requested resolution, return it
            return bestResolution;
        }

        if(rAspect!= null){
            Log.d("MFWSdk", "[mfwCameraAndroid]  getBestResolution aspect ratio:" + rAspect.width + "x" + rAspect.height);
            return rAspect;
        }

        if(rWidth != null){
            Log.d("MFWSdk", "[mfwCameraAndroid]  nearest size with applicable width:" + rWidth.width + "x" + rWidth.height);
            return rWidth;
        }

        if(rHeight != null){
            Log.d("MFWSdk", "[mfwCameraAndroid]  nearest size with applicable height:" + rHeight.width + "x" + rHeight.height);
            return rHeight;
        }

        // no resolution is selected (test mode?)
        Log.d("MFWSdk", "[mfwCameraAndroid] No resolution is selected (test mode?)");
        // When nothing qualifies, the camera's current preview size is kept.
        return p.getPreviewSize();
    }

    @Override
    public void onError(int error, Camera camera) {
        Log.d("MFWSdk", "[mfwCameraAndroid] onError.");
        stop();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The array goes back to the camera right after this returns, so native code sees its
        // contents only during this call; later frames overwrite it.
        onPreviewFrameNative(data, camera);

        synchronized (mLock) {
            // After stopImpl has cleared mCamera, a late buffer is simply dropped.
            if (mCamera != null)
                mCamera.addCallbackBuffer(data);
            else
                Log.d("MFWSdk", "[mfwCameraAndroid] onPreviewFrame: camera is null");
        }
    }

    public void setCameraDisplayOrientation() {

		Log.d("MFWSdk", "[mfwCameraAndroid] setCameraDisplayOrientation, " + mLocalDisplayAngle);

		// Angles outside 0/90/180/270 after % 360, including negatives such as −90, fall back to
		// 0.
		int rotation = mLocalDisplayAngle % 360;
		if (rotation != 0 && rotation != 90 && rotation != 270 && rotation != 180) {
			rotation = 0;
		}

		if (mCamera !=null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			boolean mirror = true;
			int normalizedCameraOrientation = 0;
			try {
				// If this lookup fails, the defaults stay: mirrored (front-facing) with sensor
				// orientation 0.
				Camera.getCameraInfo(isSupportMultiCamera() ? nCamIndex : 0, info);
				mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				normalizedCameraOrientation = info.orientation;
			} catch (Exception e) {
				e.printStackTrace();
			}

			int angleToDisplay;
			// Front cameras mirror, so the sum is inverted. For example, sensor 270 with rotation
			// 90 gives (270+90)%360 = 0, then (360−0)%360 = 0. A back camera with sensor 90 and
			// rotation 0 gives (90−0+360)%360 = 90.
			if (mirror) {
				angleToDisplay = (normalizedCameraOrientation + rotation) % 360;
				angleToDisplay = (360 - angleToDisplay) % 360;
			} else {
				angleToDisplay = (normalizedCameraOrientation - rotation + 360) % 360;
			}

            try {
                // setDisplayOrientation is only called on API level 14 and above; older devices
                // keep their default orientation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (mCamera != null) {
                        synchronized (mLock) {
                            mCamera.setDisplayOrientation(angleToDisplay);
                        }
                        Log.d("MFWSdk", "[mfwCameraAndroid] camera display degreee set to " + angleToDisplay);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

		}
    }

	/**
	 * Only a changed angle is stored and posted as ROTATION to the preview thread. Before start(),
	 * mHandler is null, so the angle is just kept and applied by startImpl at the next open.
	 */
	public void setLocalDisplayAngle(int angle) {
		Log.d("MFWSdk", "[mfwCameraAndroid] setLocalDisplayAngle, " + angle);
		if (mLocalDisplayAngle != angle)
		{
			mLocalDisplayAngle = angle;

            try {
                Message msg = new Message();
                msg.what = ROTATION;
                if (mHandler != null)
                    mHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	public void setLocalRotationAngle(int angle) {
		Log.d("MFWSdk", "[mfwCameraAndroid] setLocalRotationAngle, " + angle);
		mLocalRotationAngle = angle;
	}

    // -----------------------------------------------------------------------------
	// Message handler class for communicating with the view
	// -----------------------------------------------------------------------------
	public class CameraHandler extends Handler {
		/**
		 * Bound to the looper of the preview HandlerThread, so every message below runs on that
		 * thread.
		 */
		public CameraHandler(Looper looper) {
			super(looper);
		}
		
        @Override
        public synchronized void handleMessage(Message msg) {
        	Log.d("MFWSdk", String.format("[mfwCameraAndroid] handleMessage %d", msg.what));
			
			switch (msg.what) {
				case OPEN: 

                    synchronized (mLock) {
                        Log.d("MFWSdk", String.format("[mfwCameraAndroid] startImpl index %d, width %d, height %d",
                                             nCamIndex, mRequestedVideoWidth, mRequestedVideoHeight));
                        // Any camera still open is released first; otherwise startImpl would
                        // refuse to reopen.
                        stopImpl();
                        startImpl(mholder, nCamIndex, mRequestedVideoWidth, mRequestedVideoHeight);
                        Log.d("MFWSdk", String.format("[mfwCameraAndroid] startImpl done"));
                    }
                    break;

				case RELEASE:                  
                    synchronized (mLock) {
                        Log.d("MFWSdk", "[mfwCameraAndroid] stopImpl");
                        stopImpl();
                        resetRequestedSize();
                        // Quitting the looper lets the HandlerThread end, which is what stop()
                        // waits on with join.
                        mServiceLooper.quit();
                    }
                    break;

				case ROTATION:   
                    synchronized (mLock) {
                        Log.d("MFWSdk", "[mfwCameraAndroid] setCameraDisplayOrientation");
                        setCameraDisplayOrientation();
                    }
                    break;
			}
		}
	}	

    /**
     * Returns false if already started. A true result only means OPEN was posted; the camera is
     * opened later on the preview thread.
     */
    public boolean start(SurfaceHolder holder, int nIndex, int w, int h) {
        
        if (mThread != null)
            return false;
        
        mThread = new HandlerThread("LocalPreviewThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mServiceLooper = mThread.getLooper();
        mHandler = new CameraHandler(mServiceLooper);

        // A repeated request is only logged; the values are stored and the camera is reopened
        // either way.
        if ((mRequestedVideoWidth == w) && (mRequestedVideoHeight == h)) {
             Log.e("MFWSdk", "[mfwCameraAndroid] resolution is already requested: " + w + "x" + h);
        }

        this.mRequestedVideoWidth = w;
        this.mRequestedVideoHeight = h;
        this.mholder = holder;
        this.nCamIndex = nIndex;

        Log.e("MFWSdk", "[mfwCameraAndroid] start tid = " + android.os.Process.myTid());
        try {
            Message msg = new Message();
            msg.what = OPEN;
            if (mHandler != null)
                mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            resetRequestedSize();
            return false;
        }
        Log.d("MFWSdk", "[mfwCameraAndroid] leave start");
        return true;

    }

    /**
     * RELEASE is posted, then the caller waits up to 100 ms and repeats the release under mLock in
     * case the message was not handled in time. stopImpl does nothing once mCamera is null.
     */
    public void stop() {
        Log.d("MFWSdk", "[mfwCameraAndroid] enter stop");
        try {
            Message msg = new Message();
            msg.what = RELEASE;
            if (mHandler != null) {
                mHandler.sendMessage(msg);

                // Wait for a quitting operation..
                mThread.join(100);

                synchronized (mLock) {
                    Log.d("MFWSdk", "[mfwCameraAndroid] stop camera " + ((mCamera == null) ? false : true));
                    stopImpl();
                    resetRequestedSize();
                    mServiceLooper.quit();
                }

                // Clearing these lets a later start() create a fresh thread.
                mThread = null;
                mHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("MFWSdk", "[mfwCameraAndroid] leave stop camera");
    }



    //callback functions
    public native void onPreviewFrameNative(byte[] data, Camera camera);
    /**
     * Called from setupCamera on the preview thread with the chosen size, before any frame buffer
     * is queued.
     */
    public native void onPreviewSize(int width, int height);

  
}
