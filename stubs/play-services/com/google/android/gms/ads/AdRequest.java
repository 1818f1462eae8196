// Plain stand-in for the Play services AdRequest, written for this project.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {
	/** Stands for the emulator in addTestDevice. */
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private final List<String> _testDevices;

	private AdRequest(List<String> testDevices) {
		_testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
	}

	public static final class Builder {
		private final List<String> _testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			_testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(_testDevices);
		}
	}
}
