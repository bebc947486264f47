package com.midaro.meslang;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class MediaStoreUtils {

	/**
	 * The Intent that lets the user pick an image from the gallery; the result's data is the
	 * picked image's Uri.
	 */
	public static Intent getPickImageIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		return intent;
	}
}
