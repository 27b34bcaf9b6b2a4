/*
 * Wraps BBDevice hardware queries so Unity can call them. Methods that need Android services first
 * read the Context from BBUnityReference. Model, OS version, default locale, camera count and the
 * facing-camera checks call BBDevice without a Context. Every method catches Exception, logs it
 * with the method name under TAG, and returns a fixed fallback of its own return type, so no
 * Exception reaches the Unity side. The fallbacks differ from method to method, so check the catch
 * block before relying on one to detect failure.
 */
package com.zalvino.blockbox.bbsystem.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsystem.BBDevice;

/*
* BBDeviceUnity class helps get core information about hardware from Unity3D.
*/

public class BBDeviceUnity {
    /**
     * The simple class name serves as the log tag for every error reported below.
     */
    protected static final String TAG = BBDeviceUnity.class.getSimpleName();

    /*
    * Detect device model.
    */
    public static String getModel(){
        try {
            return BBDevice.getModel();
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getModel ", e);
            return "";
        }
    }

    /*
	* Detect device Android OS version.
	*/
    public static String getOSVersion(){
        try {
            return BBDevice.getOSVersion();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getOSVersion ", e);
            return "";
        }
    }

    /*
	* Detect default device language.
	*/
    public static String getDefaultLocale(){
        try {
            return BBDevice.getDefaultLocale();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getDefaultLocale ", e);
            return "";
        }
    }

    /*
	* Detect device screen width in pixels.
	*/
    public static int getScreenWidth(){
        try {
            // The Context is read inside the try, so a failure to obtain it is handled the same
            // way as a failure inside BBDevice.
            Context context = BBUnityReference.getContext();
            return BBDevice.getScreenWidth(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getScreenWidth ", e);
            // On failure the method returns -1, a value outside any real pixel width, so callers
            // can test for it.
            return -1;
        }
    }

    /*
	* Detect device screen height in pixels.
	*/
    public static int getScreenHeight(){
        try {
            Context context = BBUnityReference.getContext();
            return BBDevice.getScreenHeight(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getScreenHeight ", e);
            return -1;
        }
    }

    /*
    * Detect device screen size.
    */
    public static String getScreenSize(){
        try {
            Context context = BBUnityReference.getContext();
            return BBDevice.getScreenSize(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getScreenSize ", e);
            return "";
        }
    }

    /*
	* Detect device screen density.
	*/
    public static float getScreenDensity(){
        try {
            Context context = BBUnityReference.getContext();
            return BBDevice.getScreenDensity(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getScreenDensity ", e);
            // The fallback here is 1.0f, not a negative marker. A caller that multiplies by the
            // result keeps sizes unchanged, but it cannot tell this from a real density of 1.0
            // without the log.
            return 1.0f;
        }
    }

    /*
	* Detect if device has camera.
	*/
    public static boolean hasCamera(){
        try {
            Context context = BBUnityReference.getContext();
            return BBDevice.hasCamera(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling hasCamera ", e);
            // Returns false on failure, so a failed lookup reads the same as "no camera".
            return false;
        }
    }

    /*
    * Detect number of device cameras.
    */
    public static int getNumberOfCameras(){
        try {
            return BBDevice.getNumberOfCameras();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getNumberOfCameras ", e);
            // Zero cameras is the failure value, the same result a device with no cameras gives.
            return 0;
        }
    }

    /*
	* Detect if device has back facing camera.
	*/
    public static boolean hasBackFacingCamera(){
        try {
            return BBDevice.hasBackFacingCamera();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling hasBackFacingCamera ", e);
            return false;
        }
    }

    /*
	* Detect if device has front facing camera.
	*/
    public static boolean hasFrontFacingCamera(){
        try {
            return BBDevice.hasFrontFacingCamera();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling hasFrontFacingCamera ", e);
            return false;
        }
    }

    /*
	* Get device ID.
	*/
    public static String getDeviceUUID(){
        try {
            Context context = BBUnityReference.getContext();
            // This ID lookup needs the Context, and on failure an empty string comes back in place
            // of an ID.
            return BBDevice.getDeviceUUID(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getDeviceUUID ", e);
            return "";
        }
    }

    /*
	* Detect audio volume.
	*/
    public static float getAudioVolume(){
        try {
            Context context = BBUnityReference.getContext();
            return BBDevice.getAudioVolume(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getAudioVolume ", e);
            // The int literal 0 widens to 0.0f, so a failure reads as zero volume.
            return 0;
        }
    }
}
