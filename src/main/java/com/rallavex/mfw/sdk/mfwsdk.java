/*
 * Exposes a native engine to Java: a static initializer loads its shared libraries, and most
 * methods are plain native entry points. Only two behaviours are built in Java: listing video
 * devices, taken from the Android camera API, and camera selection with rotation. SetVideoDevice
 * records the active camera index. SetVideoRotationAngle reads that index and the stored rotation
 * to derive the angles handed to native code, so a camera switch replays the last rotation.
 * Instances compare and hash by mCoreHandle alone.
 */
package com.rallavex.mfw.sdk;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;

import java.io.Serializable;

public class mfwsdk implements Serializable {
    public static final long serialVersionUID = 6176024807574690403L;

    static {
        // Libraries load in the listed order; System.loadLibrary throws UnsatisfiedLinkError for a
        // missing one, which aborts class initialization and leaves the later ones unloaded.
        Log.d("mfwsdk", "Loading libraries");

        doLoadLibrary("crypto_fips");
        doLoadLibrary("ssl_fips");
        doLoadLibrary("security_evp");
        doLoadLibrary("xml2");

        doLoadLibrary("AFE");

        doLoadLibrary("svcd_neon");
        doLoadLibrary("svce_neon");
        doLoadLibrary("h263dec_neon");
        doLoadLibrary("h263enc_neon");

        doLoadLibrary("svcd");
        doLoadLibrary("svce");
        doLoadLibrary("h263dec");
        doLoadLibrary("h263enc");

        doLoadLibrary("control");
        doLoadLibrary("mediaprocessor");
        doLoadLibrary("transcoder");
        doLoadLibrary("transcoder_neon");
        doLoadLibrary("MFWSdk");
        doLoadLibrary("MFWSdk_jni");

        Log.d("mfwsdk", "Loading libraries end");
    }

    public long mCoreHandle;
    /**
     * Starts at -1 and is what getLastErrorCode returns; no Java code in this class assigns it
     * afterwards.
     */
    public int errorCode = -1;

    /**
     * Index of the active camera, set by SetVideoDevice and used by SetVideoRotationAngle to look
     * up that camera's facing and sensor orientation.
     */
    public int mCamIndex = 0;

    /**
     * Last rotation passed to SetVideoRotationAngle, replayed whenever SetVideoDevice switches
     * camera.
     */
    public int mRotationAngle = 0;

    /**
     * Logs before and after each load, so a failing library shows as a start entry with no
     * matching end entry.
     */
    public static void doLoadLibrary(String libname) {
        Log.d("mfwsdk", "Start load library: " + libname);
        System.loadLibrary(libname);
        Log.d("mfwsdk", "End load library: " + libname);
    }

    public native void Destroy();

    public native int InitializeJNI(PLCM_MFW_EventQ pEventQ, PLCM_MFW_LogCallback pLogCallback,
                                    PLCM_MFW_KVList pKVList, Integer errorCode);

    public native int SetAppPath(String pPath);

    public static native PLCM_MFW_KVList CreateKVList();

    public static native void DestroyKVList(PLCM_MFW_KVList pKVList);

    public static native void Log(String format);

    public static native String GetVersion();

    public native void InstallLicenseKey(String path);

    public native void FreeEvent(PLCM_MFW_Event e);

    public native int RegisterClient(PLCM_MFW_KVList pKVList);

    public native int UnRegisterClient(PLCM_MFW_KVList pKVList);

    public native int PlaceCall(PLCM_MFW_CallHandle callHandle, String number, int CallMode,
                                PLCM_MFW_KVList pKVList, Integer tag);

    public native int AnswerCall(int callHandle, int callMode, PLCM_MFW_AnswerParam AnswerParams);

    public native int RejectCall(int callHandle, int reason, String pRedirect);

    public native int TerminateCall(int callHandle);

    public native int Hold(int callHandle);

    public native int Resume(int callHandle);

    public native int SendDTMFKey(int callHandle, int key);

    public native int SendFECCKey(int callHandle, int key, int keyLen);

    public native int TransferCall(int callHandle, int transfertype, String whereTo,
                                   int connectCallHandle);

    public native int UpdateConfig(PLCM_MFW_KVList pChanges);


    public native int MuteMic(int callHandle, boolean muteonoff);

    public native int MuteSpeaker(boolean muteonoff);

    public native int SetMicphoneVolume(int level);

    public native int SetSpeakerVolume(int vol);

    public native int SetContentBuffer(int streamIndex, byte[] pFrameData, int nFrameSize,
                                       int nFrameWidth, int nFrameHeight, int sampleRate, int nBits);

    public native int StartPlayAlert(String filename, boolean bLoop, int alertType);

    public native int StopPlayAlert();

    public native int SetStaticImage(byte[] imageData, int imageSize, int fileSize, int type);

    public native int startContent1(int streamType);

    public native int stopContent1();

    @Deprecated
    public native int StopContent(int streamType);

    public native int SetRemoteVideoStreamNum(int callhandle, int videoCameraID,
                                              String videoCamName, int sendVideoCameraID);

    public native PLCM_MFW_CallStatistics GetCallStatistics();

    public native int GetMediaStatistics(int callHandle, PLCM_MFW_MediaStatistics[] mediaStatistics);

    public native int StartRecord(int callHandle, int mode, String filename);

    public native int StopRecord(int callHandle, int mode);

    public native int PauseRecord(int callHandle, int mode);

    public native int ResumeRecord(int callHandle, int mode);

    public native int GetRecordStatus(int callHandle, Integer mode, Integer time, String[] filename);

    public native int SetRotationAngleToMP(int rotationAngle, int videoMode, int videoLocal);

    public native int SetVideoRotationAngleNative(int angle);

    public native int StartPlayback(String filename);

    public native int GetPlayPosition(Integer pos);

    public native int SetPlayPosition(int pos);

    public native int GetFileDuration(Integer pDuration);

    public native int PausePlayback();

    public native int ResumePlayback();

    public native int StopPlayback();

    @Deprecated
    public native PLCM_MFW_Capability GetSupportedCapabilities(Integer errorCode);

    @Deprecated
    public native int SetCapabilitiesToEnable(String persistenceStore,
                                              PLCM_MFW_Capability capabilities);

    public native int SetPreferencesCapabilities(String persistenceStore,
                                                 PLCM_MFW_Capability capabilities);

    public native int SetCertificateChoice(String pPersistencePath, int eResource, int certificate);

    public native long StartTranscoder(PLCM_MFW_TranscoderParam trans, Integer errorCode);

    public native int StopTranscoder(long pHandle);

    public native int PauseTranscoder(long pHandle);

    public native int ResumeTranscoder(long pHandle);

    public native int GetProgressOfTranscoder(Long pHandle, Integer percent);

    public native int EnumerateDevicesNative(int type, PLCM_MFW_DeviceInfo[] audioDevices,
                                             Integer dctSize);

    /**
     * Type 3 is answered from the Android camera API without native code and ignores dctSize;
     * videoDevices needs a slot for every camera or the loop throws
     * ArrayIndexOutOfBoundsException. Other types go to the native enumerator.
     */
    public int EnumerateDevices(int type, PLCM_MFW_DeviceInfo[] videoDevices, Integer dctSize) {
        // video capture devices are enumerated through the Android camera API
        if (type == 3) {
            CameraInfo cameraInfo = new CameraInfo();
            int videoDev = Camera.getNumberOfCameras();
            for (int i = 0; i < videoDev; i++) {
                // Ids take the form camera_<index>, which SetVideoDevice recognizes for indexes 0
                // and 1.
                String cameraId = "camera_" + i;
                PLCM_MFW_DeviceInfo devInfo = new PLCM_MFW_DeviceInfo(
                        cameraId, cameraId);
                try {
                    Camera.getCameraInfo(i, cameraInfo);

                    if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                        devInfo.setDeviceName("Front_camera");
                    else
                        devInfo.setDeviceName("Primary_camera");
                } catch (Exception e) {
                    e.printStackTrace();
                    // If camera info cannot be read, the id doubles as the display name, so the
                    // slot is still filled.
                    devInfo.setDeviceName(cameraId);
                }
                videoDevices[i] = devInfo;
            }
            // The camera count, which is also the number of array slots filled.
            return videoDev;
        }
        return EnumerateDevicesNative(type, videoDevices, dctSize);
    }

    public int SetVideoDevice(String cameraHandle) {
        // Only camera_0 and camera_1 change mCamIndex; any other handle keeps the previous index
        // but is still passed to native code, and a null handle throws NullPointerException here.
        if (cameraHandle.equals("camera_0")) {
            mCamIndex = 0;
        } else if (cameraHandle.equals("camera_1")) {
            mCamIndex = 1;
        }
        Log.d("mfwsdk.java", "SetVideoDevice: mCamIndex=" + mCamIndex);
        Log.d("mfwsdk.java", "SetVideoDevice: cameraHandler=" + cameraHandle);
        Log.d("mfwsdk.java", "SetVideoDevice: mRotationAngle=" + mRotationAngle);

        int ret = SetVideoDeviceNative(cameraHandle);
        // The rotation is replayed after the native switch because the derived angles depend on
        // the new camera's facing and orientation; its result is discarded.
        SetVideoRotationAngle(mRotationAngle);
        return ret;
    }

    public native int SetVideoDeviceNative(String pVideoDeviceName);

    public native void StartCamera();

    public native void StopCamera();

    public native int SetAudioDevice(String mic, String speaker);

    public native int EnableMediaQoE(PLCM_MFW_Media_QoE mMediaQoE, int callHandle);

    public native int DisableMediaQoE(int callHandle);

    public native int ChangeCallMode(int callHandle, int callnode);

    public int SetVideoRotationAngle(int rotationAngle) {
        Log.d("mfwsdk.java", "SetVideoRotationAngle: rotationAngle=" + rotationAngle);

        // Falls back to the raw rotation if camera info cannot be read, which makes modAngle 0 and
        // defAngle equal to rotationAngle.
        int videoAngle = rotationAngle;
        try {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(mCamIndex, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera adds the rotation to the sensor orientation: orientation 270 with
                // rotation 90 gives (90 + 270) % 360 = 0.
                videoAngle = (rotationAngle + info.orientation) % 360;
                Log.d("mfwsdk.java",
                        "SetVideoRotationAngle: mCamIndex=" + mCamIndex + "info.orientation="
                                + info.orientation + " videoAngle Facing=" + videoAngle);
            } else {
                // A back camera subtracts the rotation instead: orientation 90 with rotation 90
                // gives (90 + 270) % 360 = 0, and with rotation 0 it gives 90.
                videoAngle = (info.orientation + (360 - rotationAngle)) % 360;
                Log.d("mfwsdk.java", "SetVideoRotationAngle: videoAngle !Facing=" + videoAngle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Difference between the camera angle and the display angle, kept in 0..359 while both
        // inputs are in that range. An odd multiple of 90 means a quarter-turn mismatch, so
        // defAngle turns 90 further. For example, a back camera with orientation 90 and rotation 0
        // gives videoAngle 90, modAngle 90 and defAngle 90.
        int modAngle = (videoAngle - rotationAngle + 360) % 360;
        int defAngle;
        if (modAngle % 180 != 0) {
            defAngle = (rotationAngle + 90) % 360;
        } else {
            defAngle = rotationAngle;
        }

        Log.d("mfwsdk.java", "SetVideoRotationAngle: SetRotationAngleToMP vA=" + videoAngle
                + " rA=" + rotationAngle + " sA=" + defAngle);

        // All three angles are passed here first; then defAngle alone goes to
        // SetVideoRotationAngleNative, whose result is returned.
        SetRotationAngleToMP(videoAngle, rotationAngle, defAngle);

        int ret = SetVideoRotationAngleNative(defAngle);
        // Stored even when the native call fails, so the next SetVideoDevice replays it.
        mRotationAngle = rotationAngle;
        return ret;
    }

    public native int GetMicphoneVolume(Integer volume);

    public native int GetSpeakerVolume(Integer volume);

    public native int MuteLocalVideo(boolean muteonoff);

    public native int ProcessClickToDial(boolean isOutBound);

    public int getLastErrorCode() {
        return errorCode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The cast keeps only the low 32 bits of the handle; equal handles still hash equally,
        // which matches equals.
        result = prime * result + (int) mCoreHandle;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals an mfwsdk that has
        // the same handle.
        if (getClass() != obj.getClass())
            return false;
        mfwsdk other = (mfwsdk) obj;
        if (mCoreHandle != other.mCoreHandle)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "mfwsdk [mCoreHandle=" + mCoreHandle + "]";
    }

}
