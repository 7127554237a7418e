/*
 * Reads bundled assets through an AssetManager as a string, raw bytes, a Drawable or a directory
 * listing. Read failures are swallowed and replaced by a fallback value: an empty string, null, or
 * an empty array.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.sybedor.mediaapp_launcher.FileUtilities;

public class AssetLoader implements IAssetLoader {
	private final AssetManager assetManager;

	public AssetLoader(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	@Override
	@NonNull
	public String getStringData(String assetName) {
		String stringData = "";
		try (InputStream inputStream = assetManager.open(assetName)) {
			stringData = FileUtilities.inputStreamToString(inputStream);
		} catch (IOException ignored) {
		}
		return stringData;
	}

	@Override
	@Nullable
	public byte[] getByteData(String assetName) {
		byte[] data = null;
		// A null or empty name returns null without calling the asset manager.
		if ((assetName == null) || (assetName.isEmpty())) return data;
		InputStream inputStream;
		try {
			// The stream is opened outside try-with-resources so that a failed open returns null
			// at once. It is then closed by hand further down, even when reading fails.
			inputStream = assetManager.open(assetName);
		} catch (Exception e) {
			return data;
		}

		try (ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[65536];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			// data is assigned only after the whole asset has been read, so a read that fails
			// midway returns null instead of partial bytes.
			data = byteBuffer.toByteArray();
		} catch (Exception ignored) {
		}

		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception ignored) {
		}

		return data;
	}

	@Override
	@Nullable
	public Drawable createDrawable(String drawableName) {
		Drawable drawable = null;
		try (InputStream inputStream = assetManager.open(drawableName)) {
			drawable = Drawable.createFromStream(inputStream, null);
		} catch (IOException ignored) {
		}
		return drawable;
	}

	@Override
	@NonNull
	public String[] getListAssets(String path) {
		String[] assetList;
		try {
			assetList = assetManager.list(path);
		} catch (IOException e) {
			assetList = new String[0];
		}
		return assetList;
	}
}
