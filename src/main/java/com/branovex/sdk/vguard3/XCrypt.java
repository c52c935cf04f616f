/*
 * Encrypts and decrypts text with a GCM cipher, hex-encodes the results and builds hex digests of
 * strings and files. Algorithm names and keys are stored as byte-chunk arrays, and joinChunks
 * turns them into strings at every use. Ciphertext is handled as hex of a 16-byte IV followed by
 * the cipher output, and encryptGcm and decryptGcm share that layout. decryptVerified decrypts
 * twice: it decrypts with KEY_PART_TWO, checks a 64-character hash prefix against digestHex of the
 * remainder, and then decrypts that remainder with KEY_PART_ONE. Crypto failures are logged and
 * turned into null or empty results instead of being thrown.
 */
package com.branovex.sdk.vguard3;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal GCM encryption and digest helper.
 */
class XCrypt {
    /**
     * Selects the local key set in {@link #encrypt(String, int)}.
     */
    public static final int MODE_PRIMARY = 0x01;

    /**
     * Selects the remote key set in {@link #encrypt(String, int)}.
     */
    public static final int MODE_SECONDARY = 0x02;

    private static final String LOG_PREFIX = "[VG3-SDK][XCrypt] ";
    /**
     * The IV is stored in front of the ciphertext, so decryptGcm takes the first 16 decoded bytes
     * as the IV.
     */
    private static final int IV_LENGTH = 16;
    /**
     * The cipher appends a 16-byte tag to its output.
     */
    private static final int GCM_TAG_BITS = 128;

    /**
     * Shared by all calls so that each encryption gets a fresh random IV.
     */
    private static final SecureRandom random = new SecureRandom();

    // Stored as byte fragments that are joined at runtime.
    private static final byte[][] DIGEST_ALGORITHM =
        new byte[][]{{83, 72}, {65, 45}, {50, 53},
            {54}};
    /**
     * Passed to SecretKeySpec as the key algorithm name.
     */
    private static final byte[][] KEY_ALGORITHM =
        new byte[][]{{65, 69}, {83}};
    /**
     * Passed to Cipher.getInstance as the transformation.
     */
    private static final byte[][] CIPHER_TRANSFORMATION =
        new byte[][]{{65, 69}, {83, 47}, {71, 67}, {77, 47}, {78, 111}, {80, 97}, {100, 100}, {105, 110},
            {103}};
    /**
     * The key is the UTF-8 bytes of the joined string, so the key length is that byte count.
     * Cipher.init rejects sizes the algorithm does not support with InvalidKeyException.
     */
    private static final byte[][] KEY_PART_ONE = new byte[][]{
        "KEY_PART_ONE_PLACEHOLDER_32_BYTE".getBytes(StandardCharsets.UTF_8)
    };
    private static final byte[][] KEY_PART_TWO = new byte[][]{
        "KEY_PART_TWO_PLACEHOLDER_32_BYTE".getBytes(StandardCharsets.UTF_8)
    };
    private static final byte[][] KEY_LOCAL = new byte[][]{
        "KEY_LOCAL_PLACEHOLDER_32_BYTES__".getBytes(StandardCharsets.UTF_8)
    };
    private static final byte[][] KEY_REMOTE = new byte[][]{
        "KEY_REMOTE_PLACEHOLDER_32_BYTES_".getBytes(StandardCharsets.UTF_8)
    };

    public XCrypt() {}

    /**
     * Decrypts a payload and returns the plaintext when the embedded hash verifies.
     */
    public static String decryptVerified(String source) {
        // Inputs shorter than 64 characters are rejected before any decryption.
        if (source == null || source.length() < 64)
            return null;

        String result = null;
        try {
            String pass = joinChunks(KEY_PART_TWO);
            // Non-hex input makes hexToBytes throw NumberFormatException. It is not one of the
            // caught types, so it propagates to the caller.
            String decoded = decryptGcm(source, pass.getBytes(StandardCharsets.UTF_8));
            if (decoded == null || decoded.length() < 64)
                return null;

            // The first 64 characters are the hex digest and the rest is the inner hex ciphertext.
            // For example, 200 decoded characters split into a 64-char hash and 136 chars, which
            // is 68 bytes: a 16-byte IV, 36 plaintext bytes and a 16-byte tag.
            String hash = decoded.substring(0, 64);
            String data = decoded.substring(64);
            String rHash = XCrypt.digestHex(data);
            // digestHex emits lowercase, so the stored hash must be lowercase to match.
            if (!hash.equals(rHash)) {
                return null;
            }

            pass = joinChunks(KEY_PART_ONE);
            result = decryptGcm(data, pass.getBytes(StandardCharsets.UTF_8));
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
            InvalidAlgorithmParameterException | IllegalBlockSizeException |
            BadPaddingException e) {
            System.err.println(LOG_PREFIX + "Error Pos-1 : " + e.getMessage());
        }
        return result;
    }

    /**
     * Builds a hexadecimal digest of a string's UTF-8 bytes.
     */
    public static String digestHex(String msg) {
        String ret = null;

        // Null or empty input yields "", and null is returned only when the digest fails.
        if (msg == null || msg.isEmpty()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance(joinChunks(DIGEST_ALGORITHM));
            md.update(msg.getBytes(StandardCharsets.UTF_8));

            byte[] byteData = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aByteData : byteData) {
                // Adding 0x100 forces three hex digits before the first is dropped, e.g. 0x0A
                // becomes 266, then "10a", then "0a".
                String hex = Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1);
                hexString.append(hex);
            }

            ret = hexString.toString();
        } catch (Exception e) {
            System.err.println(LOG_PREFIX + "Error Pos-3 : " + e.getMessage());
        }
        return ret;
    }

    @SuppressWarnings("resource")
    public static synchronized String fileDigestHex(String filePath) {
        String ret = "";
        if (filePath == null || filePath.isEmpty())
            return ret;
        FileInputStream fis = null;
        try {
            MessageDigest sha = MessageDigest.getInstance(joinChunks(DIGEST_ALGORITHM));
            fis = new FileInputStream(filePath);

            byte[] dataBytes = new byte[1024];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                sha.update(dataBytes, 0, nread);
            }
            byte[] digestBytes = sha.digest();

            StringBuilder sbHash = new StringBuilder();
            for (byte digestByte : digestBytes) {
                String hex = Integer.toString((digestByte & 0xff) + 0x100, 16).substring(1);
                sbHash.append(hex);
            }
            ret = sbHash.toString();
        } catch (Exception e) {
            System.err.println(LOG_PREFIX + "Error Pos-4 : " + e.getMessage());
        } finally {
            // The stream is closed in finally, so it is released even when reading fails.
            try { if (fis != null) fis.close(); } catch (IOException e) {
                System.err.println(LOG_PREFIX + "Error Pos-5 : " + e.getMessage());
            }
        }
        return ret;
    }

    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.isEmpty()) return null;
        // Each pair of characters makes one byte, so an odd trailing character is ignored, e.g.
        // "0aff" gives {0x0a, (byte) 0xff}.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(hex.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }

    /**
     * Encrypts a payload with the key set selected by {@code type}.
     */
    public static String encrypt(String msg, int type) {
        String ret = null;
        if (msg == null || msg.isEmpty())
            return ret;

        try {
            String pass;
            // Any type other than MODE_PRIMARY, including invalid values, uses the remote key.
            if (type == MODE_PRIMARY) {
                pass = joinChunks(KEY_LOCAL);
            } else {
                pass = joinChunks(KEY_REMOTE);
            }
            // Because each call uses a random IV, encrypting the same text twice gives different
            // output.
            ret = encryptGcm(msg, pass.getBytes(StandardCharsets.UTF_8));
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
            InvalidAlgorithmParameterException | IllegalBlockSizeException |
            BadPaddingException e) {
            System.err.println(LOG_PREFIX + "Error Pos-2 : " + e.getMessage());
        }
        return ret;
    }

    private static String encryptGcm(String plaintext, byte[] keyBytes)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (plaintext == null)
            return null;

        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, joinChunks(KEY_ALGORITHM));
        Cipher cipher = Cipher.getInstance(joinChunks(CIPHER_TRANSFORMATION));
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_BITS, iv);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec);

        // The output is ciphertext plus the tag, so a 10-byte plaintext gives 16 + 10 + 16 = 42
        // bytes, which is 84 hex characters.
        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

        byte[] encryptedIvText = concatBytes(iv, encrypted);
        return bytesToHex(encryptedIvText);
    }

    private static String decryptGcm(String ivCipherText, byte[] keyBytes)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (ivCipherText == null)
            return null;

        byte[] rawIvCipherText = hexToBytes(ivCipherText);
        byte[] iv = Arrays.copyOfRange(rawIvCipherText, 0, IV_LENGTH);
        byte[] encrypted = Arrays.copyOfRange(rawIvCipherText, IV_LENGTH, rawIvCipherText.length);

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, joinChunks(KEY_ALGORITHM));
        Cipher cipher = Cipher.getInstance(joinChunks(CIPHER_TRANSFORMATION));
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec);

        // doFinal checks the tag. On a mismatch it throws AEADBadTagException, a
        // BadPaddingException subclass, which decryptVerified catches and reports as null.
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Prefixing "0" and keeping the last two characters pads each byte, e.g. 0x5 becomes
            // "05" and 0xab becomes "0ab", then "ab".
            String s = "0" + Integer.toHexString(b & 0xFF);
            sb.append(s.substring(s.length() - 2));
        }
        return sb.toString();
    }

    private static byte[] concatBytes(byte[] a, byte[] b) {
        // The result holds a followed by b.
        byte[] tmp = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, tmp, a.length, b.length);
        return tmp;
    }

    /**
     * Joins byte chunks into a single UTF-8 string.
     *
     * @param chunks byte chunks to join
     * @return the joined string
     */
    public static String joinChunks(byte[][] chunks) {
        StringBuilder builder = new StringBuilder();
        for (byte[] chunk : chunks) {
            // Each chunk is decoded on its own, so a multi-byte UTF-8 character split across two
            // chunks would not decode back to that character.
            builder.append(new String(chunk, StandardCharsets.UTF_8));
        }
        return builder.toString();
    }
}
