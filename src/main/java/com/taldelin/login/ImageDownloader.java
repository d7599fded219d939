/*
 * Copies the bytes at a URL into a file under a fixed external storage folder; getDataDir is
 * public so readers can build the same path.
 */
package com.taldelin.login;

import android.os.Environment;

import com.taldelin.logging.Logger;
import com.taldelin.support.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves an image (the provider logo) under the app's external cache folder, where the settings
 * screen reads it.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	/** The folder files are saved in: external storage/Android/data/package/cache/Data. */
	public static File getDataDir() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AppSettings.getInstance().getAppPackageName() + "/cache/Data");
	}

	/** Downloads the URL into Data/name on the calling thread; a failure is logged. */
	public void download(String url, String name) {
		File dir = getDataDir();
		// The result of mkdirs is not checked; if the folder cannot be made, opening the output
		// stream fails and the failure is logged.
		dir.mkdirs();
		try {
			InputStream in = new URL(url).openStream();
			// A file of the same name is overwritten.
			OutputStream out = new FileOutputStream(new File(dir, name));
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read reports the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			Logger.warn(TAG, "download failed: " + url + " " + e);
		}
	}
}
