package com.midaro.meslang;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for framework drawables named by class (such as a ProgressDialog's spinner): on
 * a device the system class loader holds the framework, here Robolectric's sandbox does, so the
 * class is loaded there.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class FrameworkDrawables {

	@Implementation
	protected Drawable inflateFromClass(String className) throws Exception {
		return Class.forName(className, false, Drawable.class.getClassLoader()).asSubclass(Drawable.class).getConstructor().newInstance();
	}
}
