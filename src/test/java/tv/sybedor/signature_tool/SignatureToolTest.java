/*
 * Runs SignatureTool.main as a command line and checks the text it prints. Before each test a new
 * P-256 EC key pair is generated and written DER-encoded (PKCS#8 for the private key, X.509 for
 * the public key) into a temporary folder, next to a one-line data file; the signature path is
 * named but no file is created. run swaps System.out for a buffer around main, so the assertions
 * compare trimmed output.
 */
package tv.sybedor.signature_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String data;
    private String privateKey;
    private String publicKey;
    private String signature;

    @Before
    public void makeFiles() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        privateKey = write("private.der", pair.getPrivate().getEncoded());
        publicKey = write("public.der", pair.getPublic().getEncoded());
        data = write("data.txt", "version=2\n".getBytes());
        // Only a path: sign creates this file, and the error test checks that it is still absent
        // after a failed sign.
        signature = new File(folder.getRoot(), "data.txt.sig").getPath();
    }

    @Test
    public void signThenVerify() {
        assertEquals("Create signature: ok", run("sign", data, privateKey, signature));
        assertEquals("Verify signature: valid", run("verify", data, publicKey, signature));
    }

    @Test
    public void changedDataIsNotValid() throws Exception {
        run("sign", data, privateKey, signature);
        // Changing one character of the data must make the signature written just before no longer
        // valid.
        Files.write(new File(data).toPath(), "version=3\n".getBytes());
        assertEquals("Verify signature: not valid", run("verify", data, publicKey, signature));
    }

    @Test
    public void unreadableKeyTakesTheErrorPath() {
        String missing = new File(folder.getRoot(), "missing.der").getPath();
        // missing.der is never written, so reading the private key fails; the output must still
        // start with the sign label and end with error on its own line, and no signature file may
        // be left behind.
        String sign = run("sign", data, missing, signature);
        assertTrue(sign, sign.startsWith("Create signature: ") && sign.endsWith("\nerror"));
        assertTrue(!new File(signature).exists());
        // The same missing file serves as the public key and the data file takes the place of the
        // signature; the output must mention verify error and still end with not valid.
        String verify = run("verify", data, missing, data);
        assertTrue(verify, verify.contains("verify error") && verify.endsWith("not valid"));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() {
        // Two arguments instead of four make main print the usage line instead of signing.
        assertTrue(run("sign", data).startsWith("Usage: sign data_file private_key signature_file"));
    }

    /**
     * Returns the path as a string because main takes all its files as string arguments.
     */
    private String write(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends each println straight into the buffer; the finally block restores the
        // real System.out even if main throws, and trim drops the trailing newline so expected
        // strings carry none.
        System.setOut(new PrintStream(buffer, true));
        try {
            SignatureTool.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }
}
