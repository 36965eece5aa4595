/*
 * Logs a timestamp and the wrapper's current SDK error code, reached through the callback's
 * wrapper reference, and changes no state.
 */
package com.jalvivo.andriodwrapper;

import android.util.Log;

class DisconnectDelayRunnable implements Runnable {
		final CaptureCallback callback;

		 DisconnectDelayRunnable(CaptureCallback captureCallback) {
			callback = captureCallback;
		}

		@Override
		public void run() {
			long time2 = System.currentTimeMillis();
			 Log.e("Jalvivo",time2 + ": OnDisconnected Delay :" + callback.wrapper.objBioBSP.GetErrorCode());
			 
		}
}
