/*
 * Signs a file's contents with SHA256withECDSA using an EC private key read from a PKCS#8 file,
 * and writes the signature bytes to a third file. createSignature chains reading, key parsing,
 * signing and saving. Any exception along the way is printed and turns the result into false.
 */
package tv.sybedor.signature_tool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

class SignatureCreator {

    public static void main(String[] args) {
        if(args.length != 3) {
            System.out.println("Usage: SignatureCreator data_file private_key signature_file");
        }
        else {
            SignatureCreator signatureCreator = new SignatureCreator();
            boolean res = signatureCreator.createSignature(args[0], args[1], args[2]);
            System.out.println("Create signature: " + (res? "ok" : "error"));
        }
    }

    /**
     * A missing message or key file makes a helper return null, or a bad key parse to null, so
     * update or initSign throws and the catch returns false.
     */
    public boolean createSignature(String msgFilePath, String privateKeyPath, String signFilePath) {
        boolean res = false;
        try {
            byte[] msg = readFile(msgFilePath);

            PrivateKey privateKey = readPrivateKey(privateKeyPath);
            // Uses the default provider rather than searching the installed ones.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(msg);
            byte[] sign = signature.sign();
            saveSignature(signFilePath, sign);
            res = true;
        } catch (Exception e) {
            printLog("Caught exception " + e.toString());
        }

        return res;
    }

    private byte[] readFile(String path) {
        byte[] res = null;
        try(FileInputStream fin = new FileInputStream(path)){
            res = new byte[fin.available()];
            fin.read(res);
        } catch (IOException e) {
            printLog("can't read msg from file " + path + ". Error: " + e);
        }
        return res;
    }

    /**
     * Returns null for bytes that don't parse as a PKCS#8 EC key; null bytes instead throw
     * NullPointerException out to createSignature's catch.
     */
    private PrivateKey readPrivateKey(String path) {
        PrivateKey res = null;
        byte[] keyBytes = readFile(path);

        try {
            KeyFactory keyFact = KeyFactory.getInstance("EC");
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            res = keyFact.generatePrivate(pkcs8KeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            printLog("Can't create private key. Error: " + e);
        }
        return res;
    }

    /**
     * Both the IllegalArgumentException and the rethrown IOException reach createSignature's
     * catch, so an I/O error is printed twice.
     */
    private void saveSignature(String path, byte[] signature) throws IOException {
        if(path == null || path.isEmpty() || signature == null) {
            throw new IllegalArgumentException();
        }

        try(FileOutputStream fout = new FileOutputStream(path)){
            fout.write(signature);
        } catch (IOException e) {
            printLog("Can't save signature. Error: " + e);
            throw e;
        }
    }

    private void printLog(String text) {
        System.out.println(text);
    }
}
