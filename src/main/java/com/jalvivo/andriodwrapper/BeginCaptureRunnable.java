/*
 * Runnable that calls the wrapper's BeginCapture1_2 capture step on whatever thread runs it.
 */
package com.jalvivo.andriodwrapper;

class BeginCaptureRunnable implements Runnable {

		final JalviVoWrapper wrapper;
		BeginCaptureRunnable(JalviVoWrapper jalviVoWrapper) {
			wrapper = jalviVoWrapper;
		}

		@Override
		public void run() {
			wrapper.BeginCapture1_2();
		}
	}
