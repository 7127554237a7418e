/*
 * Downloads over HTTP with OkHttp, either into memory or into a file that can resume a partial
 * download, and also computes MD5 hex digests and free disk space. Every request carries the same
 * User-Agent from getRequestBuilder, and its URL first passes through UrlQueryParameters.addQuery.
 * loadDataToFile reports problems by throwing IOException, while loadData returns null on failure.
 * Log lines go to the LogCallback, which setLogger replaces with a no-op when given null.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

public class BaseLoader implements IBaseLoader {
	private static final String userAgent = "lifestream:android_stb_launcher";

	private final OkHttpClient client;

	/**
	 * Chunk size for file downloads; loadData uses four times this, 65536 bytes.
	 */
	private final int BUF_SIZE = 16 * 1024;
	/**
	 * Progress is logged about once per 1,048,576 bytes downloaded.
	 */
	private final int LOG_THRESHOLD_BYTES = 1024 * 1024;

	private LogCallback logger;

	public BaseLoader(OkHttpClient client, LogCallback logCallback) {
		this.client = client;
		setLogger(logCallback);
	}

	@Override
	public void setLogger(LogCallback logCallback) {
		logger = (logCallback == null) ? log -> {} : logCallback;
	}

	@Override
	public void loadDataToFile(String url, File file) throws IOException, IllegalArgumentException {
		long downloadedBytes = 0L;
		long contentLength;
		long nextLogThreshold;
		Request.Builder requestBuilder = getRequestBuilder();
		url = UrlQueryParameters.addQuery(url);
		requestBuilder.url(url);

		long fileLen = file.length();
		// A non-empty existing file is treated as a partial download, so only the rest is
		// requested. For example, a 1000-byte file sends "Range: bytes=1000-".
		boolean isResume = (fileLen > 0L);
		if (isResume) {
			requestBuilder.addHeader("Range", String.format(Locale.US, "bytes=%d-", fileLen));
			logger.onLog("try to continue downloading");
		}

		Request request = requestBuilder.build();
		Response response = client.newCall(request).execute();
		int responseCode = response.code();
		// 416 Range Not Satisfiable: download the whole file again
		if (responseCode == 416) {
			logger.onLog("server do not support continue downloading");
			response.close();
			// The retry is built without the Range header, and with isResume false the file is
			// truncated when it is opened below.
			request = getRequestBuilder().url(url).build();
			response = client.newCall(request).execute();
			isResume = false;
		}
		// A server that ignores the range answers 200 with the whole file, which replaces the part.
		if (response.code() == 200) isResume = false;

		// A 206 partial response counts as successful and keeps append mode. Other failures, such
		// as 404, close the response and throw.
		if (!response.isSuccessful()) {
			response.close();
			throw new IOException("Unexpected result: " + response);
		}

		ResponseBody body = response.body();
		if (body == null) {
			throw new IOException("Unexpected result: response body is null");
		}

		contentLength = body.contentLength();
		// The append flag is isResume: true adds the new bytes after the existing part, and false
		// overwrites the file.
		try (FileOutputStream fileOutputStream = new FileOutputStream(file, isResume)) {
			nextLogThreshold = 0L;
			try (InputStream inputStream = body.byteStream()) {
				byte[] buffer = new byte[BUF_SIZE];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, len);
					downloadedBytes += len;
					// The threshold starts at 0, so the first chunk is always logged. If every
					// read fills the 16384-byte buffer, the next log comes at 1064960 bytes, the
					// first total above 1048576.
					if (downloadedBytes > nextLogThreshold) {
						nextLogThreshold += LOG_THRESHOLD_BYTES;
						logger.onLog("dlb: " + downloadedBytes);
					}
				}
			}
		} catch (IOException ioException) {
			// Bytes already written stay in the file, so a later call sees a non-empty file and
			// resumes from there.
			throw new IOException("can not download file: " + ioException);
		}

		logger.onLog(String.format(Locale.getDefault(), "contentLength: %d, bytesCounter: %d", contentLength, downloadedBytes));
		// contentLength covers only this response, so a resumed download is checked against the
		// bytes added in this call, not the whole file. A value of -1 means the length is unknown
		// and skips the check.
		if ((contentLength != -1L) && (contentLength != downloadedBytes)) {
			throw new IOException("actual length does not match expected length");
		}
	}

	@Override
	@Nullable
	public byte[] loadData(String url) {
		Request request;
		byte[] data = null;
		try {
			url = UrlQueryParameters.addQuery(url);
			request = getRequestBuilder().url(url).build();
		} catch (IllegalArgumentException | NullPointerException e) {
			logger.onLog("bad request: " + e);
			return data;
		}

		Response response;
		try {
			response = client.newCall(request).execute();
		} catch (IOException e) {
			return data;
		}

		ResponseBody body = response.body();
		if (!response.isSuccessful() || body == null) {
			close(response);
			return data;
		}

		try (InputStream inputStream = body.byteStream()) {
			try (ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[BUF_SIZE * 4];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					byteBuffer.write(buffer, 0, len);
				}
				data = byteBuffer.toByteArray();
			} catch (IOException ignored) {
			}
		} catch (NullPointerException | IOException ignored) {
		}

		return data;
	}

	@Override
	public String calculateMD5(String path) {
		if ((path == null) || (path.isEmpty())) return "";
		return calculateMD5(new File(path));
	}

	@Override
	public String calculateMD5(File file) {
		if (file == null) return "";
		String md5String = "";
		try (FileInputStream inputStream = new FileInputStream(file)) {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			do {
				read = inputStream.read(buffer, 0, buffer.length);
				if (read > 0) {
					digest.update(buffer, 0, read);
				}
			} while (read > 0);

			byte[] mdBytes = digest.digest();

			StringBuilder stringBuilder = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving 32 characters in total.
			// For example, byte 0x0a becomes "0a".
			for (byte mdByte : mdBytes) {
				stringBuilder.append(String.format("%02x", mdByte));
			}

			md5String = stringBuilder.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.onLog("can't calculate md5 of firmware: " + e.toString());
		}
		return md5String;
	}

	@Override
	public long checkFreeSpace(String path) {
		// path is joined directly with the file name, so it needs a trailing separator. For
		// example, "/data/" gives "/data/<millis>.tmp".
		String tempFileName = String.valueOf(System.currentTimeMillis()) + ".tmp";
		File tempFile = new File(path + tempFileName);
		try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
			byte[] bytes = " ".getBytes();
			// The one-byte write creates the file, so getFreeSpace is asked about a real path on
			// the target partition before the file is deleted.
			fileOutputStream.write(bytes, 0, bytes.length);
		} catch (Exception ignored) {
		}
		long freeSpace = tempFile.getFreeSpace();
		tempFile.delete();
		return freeSpace;
	}

	private Request.Builder getRequestBuilder() {
		Request.Builder builder = new Request.Builder();
		builder.addHeader("User-Agent", userAgent);
		return builder;
	}

	private void close(Response response) {
		if (response == null) return;
		try {
			response.close();
		} catch (IllegalStateException ignored) {
		}
	}
}
