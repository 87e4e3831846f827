package net.dorrilin.common;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.PicassoProvider;

/** The application: it holds the context that classes read in their static fields, so it is set as soon as the application object exists. */
public class PLApplication extends Application {

	private static PLApplication sInstance;

	public PLApplication() {
		sInstance = this;
	}

	/** Picasso gets its context here, as its own start-up provider is not merged into this manifest. */
	@Override
	public void onCreate() {
		super.onCreate();
		new PicassoProvider().attachInfo(this, null);
	}

	public static Context getContext() {
		return sInstance;
	}
}
