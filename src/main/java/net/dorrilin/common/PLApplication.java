package net.dorrilin.common;

import android.app.Application;
import android.content.Context;

/** The application: it holds the context that classes read in their static fields, so it is set as soon as the application object exists. */
public class PLApplication extends Application {

	private static PLApplication sInstance;

	public PLApplication() {
		sInstance = this;
	}

	public static Context getContext() {
		return sInstance;
	}
}
