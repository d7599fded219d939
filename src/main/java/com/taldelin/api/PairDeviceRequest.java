/*
 * Sends the device name as a form field under DEVICE_COMMON_NAME and returns the raw body as a
 * TextResponse, which DevicePairing then compares with "OK".
 */
package com.taldelin.api;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.TextResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;

/**
 * Pairs this device, under the name it shows, with the signed-in account in place of one paired
 * before (66); the answer is "OK".
 */
public class PairDeviceRequest extends HttpTask {
	private final String deviceName;

	public PairDeviceRequest(String deviceName) {
		super(66, R.string.path_pair_device);
		this.deviceName = deviceName;
	}

	@Override
	protected String getBody() {
		return form(HttpParams.DEVICE_COMMON_NAME, deviceName);
	}

	@Override
	protected ServiceResponse parse(String body) {
		return new TextResponse(body);
	}
}
