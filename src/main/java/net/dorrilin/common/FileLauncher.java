package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

/**
 * Finds the type of the file at a URL (by its extension, else by a HEAD request) and, where an app
 * handles that type, downloads the file and hands it to the callback with the intent that opens it.
 */
public class FileLauncher extends AsyncTask<Void, Void, Object> {

	/** Every step is optional; the defaults do nothing, and where launchFile does not launch the file the launcher starts its intent. */
	public static abstract class FileLauncherCallback {
		public boolean launchFile(String url, File localFile, Intent localFileIntent) { return false; }
		public boolean noPotentialActivities() { return false; }
		public void noFileTypeHandlerFound() { }
		public boolean exceptionThrown(Exception e) { return false; }
		public Boolean shouldDownloadFile() { return true; }
	}

	private final String url;
	private final Activity activity;
	private final FileLauncherCallback callback;
	private File localFile;

	public FileLauncher(String url, Activity activity, FileLauncherCallback callback) {
		this.url = url;
		this.activity = activity;
		this.callback = callback;
	}

	private String mimeType() throws Exception {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if(type != null) return type;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("HEAD");
			type = connection.getResponseCode() / 100 == 2 ? connection.getContentType() : null;
			return type == null ? null : type.split(";")[0].trim();
		} finally {
			connection.disconnect();
		}
	}

	/** The answer is the intent that opens the file, null for a page, or the exception met. */
	@Override
	protected Object doInBackground(Void... params) {
		try {
			String type = mimeType();
			if(type == null || type.startsWith("text/html")) return null;
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type);
			if(activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) return Boolean.FALSE;
			if(Boolean.TRUE.equals(callback.shouldDownloadFile())) {
				VolleyFuture<File> future = new VolleyFuture<>();
				NetworkUtil.getInstance().add(new ApiDownloadRequest(PLUtil.HttpMethod.GET, url,
					Collections.<String, Object>emptyMap(), future));
				localFile = future.get();
				Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", localFile);
				intent.setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			return intent;
		} catch(Exception e) {
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if(result == null) callback.noFileTypeHandlerFound();
		else if(result == Boolean.FALSE) callback.noPotentialActivities();
		else if(result instanceof Exception) callback.exceptionThrown((Exception) result);
		else if(!callback.launchFile(url, localFile, (Intent) result)) activity.startActivity((Intent) result);
	}
}
