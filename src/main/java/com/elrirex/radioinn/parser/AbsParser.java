/*
 * Base for background feed jobs: subclasses put their work in doInBackground and reuse two static
 * helpers. One finds the artwork URL in a parsed channel, and the other downloads that artwork and
 * stores it as a JPEG file.
 */
package com.elrirex.radioinn.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.parser.core.LObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public abstract class AbsParser extends AsyncTask<Void, Void, Void> {

	/**
	 * This does blocking network and file work, so it belongs in doInBackground; failures are only
	 * logged, so the caller gets no signal of them.
	 */
	public static void saveArtwork(String url, String file) {
		InputStream ins = null;
		FileOutputStream out = null;

		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			Bitmap artworkIm;

			conn.setDoInput(true);
			conn.connect();

			ins = conn.getInputStream();
			out = new FileOutputStream(file);
			artworkIm = BitmapFactory.decodeStream(ins);

			if (artworkIm != null) {
				// Scale wide artwork down to 720px width
				if (artworkIm.getWidth() > Config.MAX_PODCAST_IMAGE_SIZE) {
					// Example: an image twice the limit wide gives a ratio of 0.5, so both width
					// and height are halved and the aspect ratio stays the same.
					float ratio = (float) Config.MAX_PODCAST_IMAGE_SIZE / artworkIm.getWidth();

					artworkIm = Bitmap.createScaledBitmap(artworkIm, (int) (artworkIm.getWidth() * ratio), (int) (artworkIm.getHeight() * ratio), true);
				}

				// Quality 100 is the highest JPEG setting; nothing is compressed when decoding
				// returned null.
				artworkIm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}

			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(ins);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Check for a artwork from the podcast Object
	 * @param object A podcast object from feed
	 * @return a Direct URL to the artwork
	 */
	public static String getArtworkURL(LObject object) {
		if (object != null) {
			LObject image = object.getChildObject("image");

			if (image != null) {
				String imageURL = image.getValue("href");

				if (TextUtils.isEmpty(imageURL)) {
					if (image.getChildObject("url") != null) {
						imageURL = image.getChildObject("url").value;
					}
				}

				return imageURL;
			}
		}

		return null;
	}

	@Override
	protected abstract Void doInBackground(Void... params);

}
