/*
 * Downloads a file and its detached signature, which is fetched from the same URL with ".sig"
 * appended, and verifies both with a SignatureChecker against a public key. After isSignatureValid
 * runs, getDownloadedData returns the fetched signed bytes, so callers can use them without
 * downloading again. Before that call it returns null.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.security.NoSuchProviderException;

import tv.sybedor.signature_tool.SignatureChecker;

public class BaseSignatureChecker {
	private final IBaseLoader loader;
	private final SignatureChecker signatureChecker;
	private final byte[] publicKey;
	private final String signatureFileUrl, signedFileUrl;
	private byte[] signedData;

	@SuppressWarnings("unused")
	public static final class Builder {
		private IBaseLoader loader;
		private byte[] publicKey;
		private String signedFileUrl;

		public Builder loader(IBaseLoader val) {
			loader = val;
			return this;
		}

		public Builder signedFileUrl(String val) {
			signedFileUrl = val;
			return this;
		}

		public Builder publicKey(byte[] val) {
			publicKey = val;
			return this;
		}

		public BaseSignatureChecker build() {
			return new BaseSignatureChecker(this);
		}
	}

	public boolean isSignatureValid() {
		byte[] signatureData;
		boolean isDataValid = false;
		try {
			signatureData = loader.loadData(signatureFileUrl);
			// signedData is stored before verification, so getDownloadedData also returns it when
			// the check fails.
			signedData = loader.loadData(signedFileUrl);
			isDataValid = signatureChecker.verifySignature(signedData, publicKey, signatureData);
		} catch (IllegalArgumentException | NullPointerException e) {
			isDataValid = false;
		} catch (NoSuchProviderException ignored) {
		}
		return isDataValid;
	}

	public byte[] getDownloadedData() {
		return signedData;
	}

	private BaseSignatureChecker(Builder builder) {
		loader = builder.loader;
		signedFileUrl = builder.signedFileUrl;
		publicKey = builder.publicKey;
		signatureChecker = new SignatureChecker(s -> {});
		signatureFileUrl = signedFileUrl + ".sig";
		signedData = null;
	}
}
