/*
 * Plain stand-in of the push backend's endpoint client used by GcmRegistrationAsyncTask. The
 * backend can't be had here, so a registration is built as the app asks and its execute() sends
 * nothing.
 */
package com.midaro.meslang.backend.registration;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

public class Registration {

	private final String rootUrl;

	private Registration(String rootUrl) {
		this.rootUrl = rootUrl;
	}

	public Register register(String regId) {
		return new Register();
	}

	public class Register {
		public Void execute() throws IOException {
			System.out.println("stand-in push backend at " + rootUrl + ": registration not sent");
			return null;
		}
	}

	public static class Builder {

		private String rootUrl;

		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
		}

		public Builder setRootUrl(String rootUrl) {
			this.rootUrl = rootUrl;
			return this;
		}

		public Registration build() {
			return new Registration(rootUrl);
		}
	}
}
