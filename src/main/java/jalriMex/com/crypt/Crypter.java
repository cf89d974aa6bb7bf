/*
 * Turns strings into hex-encoded ciphertext and back with a symmetric cipher, AES in CBC mode with
 * PKCS5 padding by default. The key is the UTF-8 bytes of the caller's string, and the public
 * constructor supplies a fixed IV. encrypt runs UTF-8 bytes, then the cipher, then upper-case hex;
 * decrypt runs the same chain in reverse. Each call builds a new Cipher and never writes the
 * fields, so one instance can be shared between threads. Every failure in either direction
 * surfaces as CryptException.
 */
package jalriMex.com.crypt;

import jakarta.xml.bind.DatatypeConverter;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {
    //////////////////////////////////// members ////////////////////////////////////
    private byte[]       byteKey;
    /**
     * Raw UTF-8 bytes of the key and IV strings, set once in the constructor.
     */
    private byte[]       byteIv;

    private String       algorithm;
    private String       transformation;


    //////////////////////////////////// constructor ////////////////////////////////////
    public Crypter(String key) {
        // Fixes the IV, algorithm and transformation; the IV string's UTF-8 bytes are used as is,
        // and CBC requires them to form one 16-byte AES block.
        this(
                key,
                "8qgJBSB9upVMhiTN",
                "AES",
                "AES/CBC/PKCS5Padding");
    }

    private Crypter(String key, String iv, String algorithm, String transformation) {
        // Arguments are only checked for presence; a key of the wrong size is not caught here.
        if ((key == null) || key.isEmpty()) {
            throw new IllegalArgumentException("key is empty.");
        }
        if ((iv == null) || iv.isEmpty()) {
            throw new IllegalArgumentException("iv is empty.");
        }
        if ((algorithm == null) || algorithm.isEmpty()) {
            throw new IllegalArgumentException("algorithm is empty.");
        }
        if ((transformation == null) || transformation.isEmpty()) {
            throw new IllegalArgumentException("transformation is empty.");
        }

        try {
            // Key length counts UTF-8 bytes: 16, 24 or 32 give AES-128, -192 or -256, while a
            // 10-character ASCII key passes this constructor and fails later in cipher.init, which
            // encrypt and decrypt report as CryptException.
            this.byteKey = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            this.byteKey = null;
        }
        // UTF-8 is always supported by the JVM, so this check mainly guards an empty byte result.
        if ((this.byteKey == null) || (this.byteKey.length < 1)) {
            throw new RuntimeException("byteKey is empty.");
        }

        try {
            this.byteIv = iv.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            this.byteIv = null;
        }
        if ((this.byteIv == null) || (this.byteIv.length < 1)) {
            throw new RuntimeException("byteIv is empty.");
        }

        this.algorithm = algorithm;
        this.transformation = transformation;
    }


    //////////////////////////////////// public ////////////////////////////////////
    public String encrypt(String source) throws CryptException {
        // Empty input is rejected, so an empty string cannot be encrypted or round-tripped.
        if ((source == null) || source.isEmpty()) {
            throw new CryptException("source is empty.");
        }

        // Step 1). source => byteSource
        byte[] byteSource = null;
        try {
            byteSource = source.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            byteSource = null;
        }
        if ((byteSource == null) || (byteSource.length < 1)) {
            throw new CryptException("byteSource is empty.");
        }

        // Step 3). byteSource => byteCode
        byte[] byteCode = null;
        try {
            // A Cipher is not thread-safe, so a fresh one is created per call instead of being
            // stored.
            SecretKeySpec secretKeySpec = new SecretKeySpec(this.byteKey, this.algorithm);
            IvParameterSpec ivParamSpec = new IvParameterSpec(this.byteIv);

            Cipher cipher = Cipher.getInstance(this.transformation);
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    secretKeySpec,
                    ivParamSpec);

            // Padding rounds up to the next 16-byte block and always adds at least one byte, so 5
            // input bytes give 16 and 16 give 32.
            byteCode = cipher.doFinal(byteSource);
        } catch (Exception exception) {
            throw new CryptException(exception);
        }
        if ((byteCode == null) || (byteCode.length < 1)) {
            throw new CryptException("byteCode is empty.");
        }

        // Step 4). byteCode => code
        String code = null;
        try {
            // Produces upper-case hex, two characters per byte, so 32 cipher bytes give a
            // 64-character string.
            code = DatatypeConverter.printHexBinary(byteCode);
        } catch (Exception exception) {
            throw new CryptException(exception);
        }

        // Step 5).
        return code;
    }

    public String decrypt(String code) throws CryptException {
        if ((code == null) || code.isEmpty()) {
            throw new CryptException("code is empty.");
        }

        // Step 1). code => byteCode
        byte[] byteCode = null;
        try {
            // parseHexBinary rejects odd lengths and non-hex characters with
            // IllegalArgumentException, which is wrapped here.
            byteCode = DatatypeConverter.parseHexBinary(code);
        } catch (Exception exception) {
            throw new CryptException(exception);
        }
        if ((byteCode == null) || (byteCode.length < 1)) {
            throw new CryptException("byteCode is empty.");
        }

        // Step 2). byteCode => byteSource
        byte[] byteSource = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(this.byteKey, this.algorithm);
            IvParameterSpec ivParamSpec = new IvParameterSpec(this.byteIv);

            Cipher cipher = Cipher.getInstance(this.transformation);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeySpec,
                    ivParamSpec);

            // A wrong key or altered ciphertext usually fails the padding check here and is
            // wrapped like any other error.
            byteSource = cipher.doFinal(byteCode);
        } catch (Exception exception) {
            throw new CryptException(exception);
        }
        if ((byteSource == null) || (byteSource.length < 1)) {
            throw new CryptException("byteSource is empty.");
        }

        // Step 3). byteSource => source
        String source = null;
        try {
            // The decrypted bytes are read as UTF-8, matching the encoding used by encrypt.
            source = new String(byteSource, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new CryptException(exception);
        }

        // Step 4).
        return source;
    }
}
