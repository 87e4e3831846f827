// Stand-in for TypefaceManager of the Innovattic font library (com.innovattic.font), which no package
// registry serves. It has the members the app calls: getInstance() and getTypeface(name), which
// loads the app's font asset fonts/<name>.ttf through the app's context (PLApplication), where the
// library would have been initialised with it.
package com.innovattic.font;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLApplication;

public class TypefaceManager {

	private static TypefaceManager instance;

	private final Map<String, Typeface> typefaces = new HashMap<>();

	public static synchronized TypefaceManager getInstance() {
		if(instance == null) instance = new TypefaceManager();
		return instance;
	}

	/** The typeface of assets/fonts/<name>.ttf, or null when the app has no such font. */
	public synchronized Typeface getTypeface(String name) {
		if(!typefaces.containsKey(name)) {
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(PLApplication.getContext().getAssets(), "fonts/" + name + ".ttf");
			} catch(RuntimeException e) {
				// No such asset: the default typeface is used.
			}
			typefaces.put(name, typeface);
		}
		return typefaces.get(name);
	}
}
