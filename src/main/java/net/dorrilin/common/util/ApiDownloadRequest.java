package net.dorrilin.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

/** Saves the answer's body to a file in the cache folder; the answer is that file. */
public class ApiDownloadRequest extends ApiRequest<File> {

	public ApiDownloadRequest(PLUtil.HttpMethod method, String url, Map<String, Object> params, VolleyListener<File> listener) {
		super(method, url, params, listener);
	}

	@Override
	protected File parse(byte[] data) throws Exception {
		File file = File.createTempFile("download", null, PLApplication.getContext().getCacheDir());
		try(FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}
}
