// Plain stand-in for the Play services AdRequest, written for this project.
package com.google.android.gms.ads;

public final class AdRequest {
	/** Stands for the emulator in addTestDevice. */
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {

		/**
		 * Test devices matter only to a real ad service; none is asked here.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
