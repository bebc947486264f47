package com.midaro.meslang;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

	/**
	 * The file path of a content Uri, read from its MediaStore DATA column; null when the provider
	 * gives no cursor, no row or no DATA value.
	 */
	public static String getPath(Context context, Uri uri) {
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		String path = null;
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (cursor.moveToFirst() && columnIndex >= 0)
				path = cursor.getString(columnIndex);
			cursor.close();
		}
		return path;
	}
}
