/*
 * Plain stand-in of the push service client used by GcmRegistrationAsyncTask. The push service
 * can't be had here, so register() answers a new registration id made on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return "standin-" + UUID.randomUUID();
	}
}
