/*
 * Command-line front end that dispatches on the first argument: sign creates a signature file with
 * SignatureCreator and verify checks one with SignatureChecker, each taking data, key and
 * signature paths.
 */
package tv.sybedor.signature_tool;

import java.security.NoSuchProviderException;

public class SignatureTool {
    public static void main(String[] args) {
        if(args.length != 4) {
            System.out.println("Usage: sign data_file private_key signature_file");
            System.out.println("Usage: verify data_file public_key signature_file");
        } else {
            boolean res;
            // Any command other than sign or verify matches no case, so nothing is printed.
            switch (args[0]) {
                case "sign":
                    System.out.print("Create signature: ");
                    SignatureCreator signatureCreator = new SignatureCreator();
                    res = signatureCreator.createSignature(args[1], args[2], args[3]);
                    System.out.println(res ? "ok" : "error");
                    break;
                case "verify":
                    System.out.print("Verify signature: ");
                    res = false;
                    try {
                        // A null logger silences the checker's diagnostics, leaving only the
                        // verdict or a provider error.
                        res = (new SignatureChecker(null)).verifySignature(args[1], args[2], args[3]);
                    } catch (NoSuchProviderException e) {
                        System.out.println("verify error: " + e);
                    }
                    System.out.println(res ? "valid" : "not valid");
                    break;
            }
        }
    }
}
