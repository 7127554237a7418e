/*
 * Downloads a version file and its detached signature through Loader and verifies them with
 * SignatureChecker against the public key given to the Builder. The Builder only collects values
 * and checks nothing, so a missing loader or checker surfaces inside check as a caught
 * NullPointerException and a false result. After check, getDownloadedData exposes the version file
 * bytes, so a caller can use exactly the content that was verified.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.IOException;
import java.security.NoSuchProviderException;

import tv.sybedor.signature_tool.SignatureChecker;

public class FirmwareSignatureChecker {

    private final Loader loader;
    private final SignatureChecker signatureChecker;
    private final String versionFileUrl;
    private final String signatureFileUrl;
    private final byte[] publicKey;
    private byte[] data;

    private FirmwareSignatureChecker(Builder builder) {
        loader = builder.loader;
        signatureChecker = builder.signatureChecker;
        versionFileUrl = builder.versionFileUrl;
        signatureFileUrl = builder.signatureFileUrl;
        publicKey = builder.publicKey;
    }

    public boolean check() {
        boolean result = false;
        try {
            // The signature is fetched first; if that fails, data keeps whatever an earlier call
            // stored, or null on the first call.
            byte[] signature = loader.loadFile(signatureFileUrl);
            data = loader.loadFile(versionFileUrl);
            result = signatureChecker.verifySignature(data, publicKey, signature);
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            result = false;
        } catch (NoSuchProviderException e) {
            // a missing provider means the signature cannot be verified
            result = false;
        }

        return result;
    }

    /**
     * Returns the bytes from the most recent check whether or not the signature matched, so
     * callers should act on them only after check returned true.
     */
    public byte[] getDownloadedData() {
        return data;
    }

    public static class Builder {
        private Loader loader;
        private SignatureChecker signatureChecker;
        private String versionFileUrl;
        private String signatureFileUrl;
        private byte[] publicKey;

        public Builder() {
        }

        public Builder loader(Loader loader) {
            this.loader = loader;
            return this;
        }

        public Builder signatureChecker(SignatureChecker signatureChecker) {
            this.signatureChecker = signatureChecker;
            return this;
        }

        public Builder versionFileUrl(String versionFileUrl) {
            this.versionFileUrl = versionFileUrl;
            return this;
        }

        public Builder signatureFileUrl(String signatureFileUrl) {
            this.signatureFileUrl = signatureFileUrl;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public FirmwareSignatureChecker build() {
            return new FirmwareSignatureChecker(this);
        }
    }
}
