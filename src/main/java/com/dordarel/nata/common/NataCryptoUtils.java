/*
 * Encrypts and decrypts byte arrays, whole files and hex text with AES, always under the one key
 * in KEY. The byte-array and file methods go through the two doCrypto overloads, which build a
 * Cipher from TRANSFORMATION and wrap every checked failure in NataCryptoException. The text pair
 * builds its ciphers from the bare ALGORITHM name instead, writes the result as uppercase hex
 * through toHexInternal and appendHexInternal, and reads it back with toByteInternal. Keep each
 * ciphertext with the path that produced it, because the two paths ask for differently named
 * transformations.
 */
package com.dordarel.nata.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class NataCryptoUtils {
    private static final String TAG = "NataCryptoUtils";
    private static final String ALGORITHM = "AES";
    /**
     * Every method takes the AES key from these bytes, produced by getBytes() in the platform
     * charset. Their count sets the key size, and any count other than 16, 24 or 32 makes cipher
     * init throw InvalidKeyException.
     */
    private static final String KEY = "PLACEHOLDER_KEY!";
    /**
     * appendHexInternal indexes this table by a nibble value from 0 to 15, so hex output is always
     * uppercase.
     */
    private static final String HEX = "0123456789ABCDEF";
    private static final String TRANSFORMATION = "AES/ECB/PKCS7Padding";
    public static final String FILE_EXTENSION = ".enc";

    /**
     * Padding makes the result longer than the input: 10 bytes become 16, and 16 bytes become 32.
     */
    public static byte[] encrypt(final byte[] plainText)
            throws NataCryptoException {
        return doCrypto(Cipher.ENCRYPT_MODE, plainText);
    }

    public static byte[] decrypt(final byte[] cipherBytes)
            throws NataCryptoException {
        return doCrypto(Cipher.DECRYPT_MODE, cipherBytes);
    }

    public static void encrypt(File in, File out)
            throws NataCryptoException {
        doCrypto(Cipher.ENCRYPT_MODE, KEY, in, out);
    }

    public static void decrypt(File in, File out)
            throws NataCryptoException {
        doCrypto(Cipher.DECRYPT_MODE, KEY, in, out);
    }


    private static void doCrypto(int cipherMode, String key, File inputFile,
                                 File outputFile)
            throws NataCryptoException {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);

            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;

            // The buffer's size comes from the file length cast to int, and a single read call is
            // made into it.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            try {
                Log.d(TAG, "Algorithm Used: " + cipher.getAlgorithm());

                inputStream = new FileInputStream(inputFile);
                int read = inputStream.read(inputBytes);
                Log.d(TAG, "Read Bytes: " + read);

                // doFinal runs before the output stream is opened, so a cipher failure leaves
                // outputFile untouched.
                byte[] outputBytes = cipher.doFinal(inputBytes);
                Log.d(TAG, "Out Bytes: " + outputBytes.length);

                outputStream = new FileOutputStream(outputFile);
                outputStream.write(outputBytes);
            } catch (BadPaddingException | IllegalBlockSizeException | IOException e) {
                throw new NataCryptoException("Error encrypting/decrypting file", e);
            } finally {
                // A failure while closing is only logged; it never propagates from here.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to Close inputStream or outputStream: ", ex);
                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException e) {
            throw new NataCryptoException("Error encrypting/decrypting file", e);
        }
    }

    private static byte[] doCrypto(int cipherMode, byte[] inputBytes) throws NataCryptoException {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);

            Log.d(TAG, "Algorithm Used: " + cipher.getAlgorithm());

            Log.d(TAG, "Input Bytes: " + inputBytes.length);
            byte[] outputBytes = cipher.doFinal(inputBytes);
            Log.d(TAG, "Output Bytes: " + outputBytes.length);
            return outputBytes;

        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException e) {
            throw new NataCryptoException("Error encrypting/decrypting file", e);
        }
    }


    /**
     * Encrypts the string's default-charset bytes and returns two hex characters per cipher byte.
     * Unlike the byte-array path, failures propagate as raw exceptions.
     */
    public static String encryptText(String clear) throws Exception {
        byte[] rawKey = getRawKeyInternal();
        byte[] result = encryptInternal(rawKey, clear.getBytes());
        return toHexInternal(result);
    }

    public static String decryptText(String encrypted) throws Exception {
        byte[] enc = toByteInternal(encrypted);
        byte[] result = decryptInternal(enc);
        return new String(result);
    }

    /**
     * Returns the key bytes of a spec built from KEY. As a result, encryptInternal uses the same
     * key that decryptInternal builds directly.
     */
    private static byte[] getRawKeyInternal() {
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
        return sks.getEncoded();
    }

    private static byte[] encryptInternal(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decryptInternal(byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Reads pairs of hex digits. Because length/2 rounds down, an odd trailing digit is dropped:
     * "0A1FF" gives 0x0A and 0x1F. byteValue wraps 255 to -1, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] toByteInternal(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    private static String toHexInternal(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHexInternal(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHexInternal(StringBuffer sb, byte b) {
        // The 0x0f mask after the shift matters for negative bytes. For -1, b >> 4 is still -1
        // through sign extension, and the mask turns it into 15, giving "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
