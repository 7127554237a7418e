/*
 * Verifies a SHA256withECDSA signature over a message using an EC public key in X.509 form, taking
 * the three inputs either as file paths or as byte arrays. The byte-array overload walks the
 * installed security providers in preference order. It picks the first provider that yields both a
 * Signature engine and a parsed key, then runs the check. Diagnostics go through the optional
 * Logger, which the command-line entry points at standard output.
 */
package tv.sybedor.signature_tool;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureChecker {
    public interface Logger {
        void printLog(String text);
    }

    private String providerName = null;
    private final Logger logger;

    /**
     * Expects exactly three paths; after a provider error the result is still printed, as not
     * valid.
     */
    public static void main(String[] args) {
        SignatureChecker signatureChecker = new SignatureChecker(System.out::println);

        if(args.length != 3) {
            signatureChecker.printLog("Usage: SignatureChecker data_file public_key signature_file");
        } else {
            boolean res = false;
            try {
                res = signatureChecker.verifySignature(args[0], args[1], args[2]);
            } catch (NoSuchProviderException e) {
                System.out.println("Verify error: " + e);
            }
            System.out.println("Verify signature: " + (res? "valid" : "not valid" ));
        }
    }

    public SignatureChecker(Logger logger) {
        this.logger = logger;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * An unreadable file gives null bytes, which fail later rather than here. A null key surfaces
     * as NoSuchProviderException, while a null message or signature gives false.
     */
    public boolean verifySignature(String msgFilePath, String publicKeyPath, String signFilePath) throws NoSuchProviderException {
        byte[] msg = readFile(msgFilePath);
        byte[] sign = readFile(signFilePath);
        byte[] key = readFile(publicKeyPath);
        return verifySignature(msg, key, sign);
    }

    /**
     * Returns true only when the chosen provider accepts the signature, and any failure in
     * initVerify, update or verify is logged and gives false. Key bytes that parse for no provider
     * also end in NoSuchProviderException.
     */
    public boolean verifySignature(byte[] msg, byte[] key, byte[] sign) throws NoSuchProviderException {
        Provider[] providers = Security.getProviders();
        boolean res = false;
        boolean providerReady = false;
        PublicKey publicKey = null;
        Signature signature = null;

        // Use the first installed provider that supports both the signature algorithm and the EC key
        for (Provider provider : providers) {
            try {
                String providerName = provider.getName();
                // A provider lacking the algorithm throws here; the catch below lets the loop try
                // the next one.
                signature = Signature.getInstance("SHA256withECDSA", providerName);
                publicKey = createPublicKey(key, providerName);
                // createPublicKey returns null instead of throwing, so a provider that has the
                // algorithm but can't build the key is skipped.
                providerReady = signature != null && publicKey != null;
                printLog("providerName: " + providerName + ", ready: " + providerReady);
            } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
                printLog("provider exception: " + e);
            }
            if(providerReady)
                break;
        }
        if (!providerReady)
            throw new NoSuchProviderException("can't find provider");

        try {
            signature.initVerify(publicKey);
            signature.update(msg);
            res = signature.verify(sign);
            printLog("signature status: " + res);
        } catch (Exception e) {
            printLog("Security exception " + e.toString());
        }
        return res;
    }

    /**
     * Sizes the buffer from available() and reads once; returns null if the file can't be opened
     * or read.
     */
    private byte[] readFile(String path) {
        byte[] res = null;
        try(FileInputStream fin = new FileInputStream(path)){
            res = new byte[fin.available()];
            fin.read(res);
        } catch (IOException e) {
            printLog("Can't read file " + path + ". Error: " + e);
        }
        return res;
    }

    /**
     * Null key bytes make the spec constructor throw NullPointerException, which is caught so the
     * result is null, as for malformed bytes.
     */
    private PublicKey createPublicKey(byte[] key, String providerName) {
        PublicKey res = null;
        try {
            KeyFactory keyFact = KeyFactory.getInstance("EC", providerName);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
            res = keyFact.generatePublic(x509KeySpec);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | NullPointerException e) {
            printLog("Can't create public key. Error: " + e);
        }
        return res;
    }

    private void printLog(String text) {
        if(logger != null && text != null) {
            logger.printLog(text);
        }
    }
}
