/*
 * Connection callback for JalviVoWrapper's fingerprint SDK object: connect and disconnect events
 * flip the shared static connected flag that BeginCapture checks, and a disconnect also closes and
 * disposes the wrapper's SDK object.
 */
package com.jalvivo.andriodwrapper;

import android.util.Log;

import com.mivovex.SDK.AndroidBSP.NBioBSPJNI;

 class CaptureCallback implements  NBioBSPJNI.CAPTURE_CALLBACK
	{
	    final JalviVoWrapper wrapper;
	    CaptureCallback(JalviVoWrapper jalviVoWrapper)
	    {
	    	wrapper = jalviVoWrapper;
	    }
		@Override
		public void OnDisConnected() {
			// The flags are cleared before the SDK calls, so BeginCapture sees the device as gone
			// even if CloseDevice or dispose throws; after dispose, InitDevice has to build a new
			// SDK object.
			long time1 = System.currentTimeMillis();
             JalviVoWrapper.deviceconnected = false;
             wrapper.stat = 0;
             try 
             {			                           	
                 wrapper.objBioBSP.CloseDevice();             	 
				 wrapper.objBioBSP.dispose();
				 Log.e("Jalvivo", time1 + ": OnDisconnected :" + wrapper.objBioBSP.GetErrorCode());

             }
             catch (Exception ex)
             { 
            	 Log.e("Jalvivo", "On DisConnected event : " + ex.getMessage());

             }

             Log.e("Jalvivo", "On DisConnected event :" + "OnDisConnected");
           }
		@Override
		public void OnConnected() {
			JalviVoWrapper.deviceconnected = true;
			Log.e("Jalvivo", "On connected event :" + "deviceconnected");
			
		}
		/**
		 * Frames reported through this hook are ignored; BeginCapture1_2 reads the result from the
		 * CAPTURED_DATA it passes to Capture.
		 */
		@Override
		public int OnCaptured(NBioBSPJNI.CAPTURED_DATA capturedData) {
		   return 0;
		}
	}
