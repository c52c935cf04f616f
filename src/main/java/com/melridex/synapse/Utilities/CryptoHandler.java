/*
 * Applies AES in CBC mode with PKCS5 padding to strings and to the leading block of media files,
 * using the shared static Key and the Enabled switch. String helpers go through the String
 * overloads, which carry ciphertext as Base64 text. File helpers load a file, transform only its
 * first fixed-size block with the byte overloads, and join the untouched tail back on. Encrypting
 * a file rewrites it in place, while decrypting one only returns the restored bytes. Every AES
 * call builds its 16-byte key the same way, so data decrypts only with the Key that encrypted it.
 */
package com.melridex.synapse.Utilities;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHandler {

    public static String LOGTAG = "CryptoHandler";

    /**
     * Shared secret read by every string and file method; data written under one value cannot be
     * decrypted after it changes.
     */
    public static String Key;
    /**
     * When false, the string methods return their input unchanged and the file methods return null
     * or false without touching the file.
     */
    public static boolean Enabled;

    static{
        Key = "YOUR_AES_KEY_HERE";//Only the first 16 bytes of the key are used.
        Enabled = true;
    }

    /**
     * Gates all Log output in this class, including the decrypted-text log in decryptString.
     */
    private static boolean DebugMode = false;
    /**
     * A 2048-byte header encrypts to 2064 bytes: PKCS5 always pads, and an input that is a
     * multiple of 16 gains one full 16-byte block, so decryption must read 2064 bytes.
     */
    private static final int VIDEO_ENC_SIZE = 2048;
    private static final int VIDEO_DEC_SIZE = 2064;

    /**
     * Same rule for images: the 1024-byte header becomes 1040 bytes once encrypted.
     */
    private static final int IMAGE_ENC_SIZE = 1024;
    private static final int IMAGE_DEC_SIZE = 1040;
    private static final int INCREASING_SIZE = 16;

    private static void LogCryptoDisable(){if(DebugMode) Log.d(LOGTAG,"Crypto Disable !!!!!!!!");};
    private static void LogEncNoText(){if(DebugMode)Log.d(LOGTAG,"Encryption No Text !!!!!!!!");};
    private static void LogEncSuccess(){if(DebugMode)Log.d(LOGTAG,"Encryption Success !!!!!!!!");};
    private static void LogEncFailure(){if(DebugMode)Log.d(LOGTAG,"Encryption Failure !!!!!!!!");};
    private static void LogDecNoText(){if(DebugMode)Log.d(LOGTAG,"Decryption No Text !!!!!!!!");};
    private static void LogDecSuccess(){if(DebugMode)Log.d(LOGTAG,"Decryption Success !!!!!!!!");};
    private static void LogDecFailure(){if(DebugMode)Log.d(LOGTAG,"Decryption Failure !!!!!!!!");};

    /**
     * Base64-decodes vals and decrypts it; the key string's UTF-8 bytes are cut to 16 or
     * zero-padded to 16, and those same bytes also serve as the IV, so it reverses only
     * encryptByAES128 called with the same key. Any failure is thrown to the caller.
     */
    public static String decryptByAES128(String vals, String SecretKey)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        String ret = null;
        Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] byteKey = new byte[16];
        byte[] inb = SecretKey.getBytes("UTF-8");
        // For example, a 5-byte key fills bytes 0 to 4 and leaves the rest zero; a 20-byte key
        // keeps only its first 16 bytes.
        int len = inb.length;
        if(len > byteKey.length)
            len = byteKey.length;
        System.arraycopy(inb, 0, byteKey, 0, len);
        SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
        IvParameterSpec iv = new IvParameterSpec(byteKey);
        cp.init(Cipher.DECRYPT_MODE, key, iv);
        byte[]encByte = Base64.decode(vals,Base64.DEFAULT);
        byte[] decStringByte = cp.doFinal(encByte);
        ret = new String(decStringByte,"UTF-8");
        return ret;
    }

    /**
     * Decrypts the file's first encryptSize bytes and returns them joined to the untouched tail;
     * the file on disk is not changed. Returns null when disabled, when path is null, when the
     * file cannot be loaded or is shorter than encryptSize, or when decryption throws.
     */
    private static synchronized byte[] decryptData(String path,int encryptSize){
        if(!Enabled){
            return null;
        }
        if(path == null){
            return null;
        }
        byte[] dataBytes = SynapseUtils.loadFile(path);
        if(dataBytes == null || dataBytes.length < encryptSize){
            return null;
        }
        byte[] dataBytesForEncryption = getBytesWithSize(dataBytes,encryptSize);

        byte[] dataBytesDecrypted = null;
        try {
            dataBytesDecrypted = decryptByAES128(dataBytesForEncryption,Key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(dataBytesDecrypted == null){
            return null;
        }

        // This is null when the file is exactly encryptSize long; mergeBytesData skips it, so the
        // result is just the decrypted header.
        byte[] dataBytesRemaning = getBytesLastWithSize(dataBytes,encryptSize);
        return mergeBytesData(dataBytesDecrypted,dataBytesRemaning);
    }

    /**
     * Expects a file written by encryptImage, whose header grew from 1024 to 1040 bytes.
     */
    public static byte[] decryptImage(String path){
        return decryptData(path,IMAGE_DEC_SIZE) ;
    }

    /**
     * Returns the plaintext, or the input unchanged when crypto is disabled, when the input is
     * null or empty, or when decryption fails, so text that was never encrypted comes back as is.
     */
    public static synchronized String decryptString(String string){
        String decryptedString = null;

        if(!Enabled){
            LogCryptoDisable();
            LogDecFailure();
            return string;
        }
        if((string == null)||(string.length() == 0)){
            LogDecNoText();
            return string;
        }
        try {
            decryptedString = decryptByAES128(string,Key);
            LogDecSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            LogDecFailure();
            decryptedString = null;
        }
        if(DebugMode) Log.i(LOGTAG,"Decrypted text: "+decryptedString);

        return (decryptedString != null)?decryptedString:string;
    }


    public static byte[] decryptVideo(String path){
        return decryptData(path,VIDEO_DEC_SIZE);
    }

    /**
     * Encrypts the UTF-8 bytes of vals with the same key and IV derivation as the decrypt
     * overloads; Base64.DEFAULT wraps long output in line breaks, which Base64.decode in
     * decryptByAES128 accepts.
     */
    @SuppressLint("TrulyRandom")
    public static String encryptByAES128(String vals,String SecretKey)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        String ret = null;
        Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] byteKey = new byte[16];
        byte[] inb = SecretKey.getBytes("UTF-8");
        int len = inb.length;
        if(len > byteKey.length)
            len = byteKey.length;
        System.arraycopy(inb, 0, byteKey, 0, len);
        SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
        IvParameterSpec iv = new IvParameterSpec(byteKey);
        cp.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] inbBuf = vals.getBytes("UTF-8");
        byte[] outbBuf = cp.doFinal(inbBuf);
        ret = Base64.encodeToString(outbBuf,Base64.DEFAULT);
        return ret;
    }

    /**
     * Encrypts the file's first encryptSize bytes in place: the header grows by 16 bytes, the tail
     * is appended unchanged, and the whole file is stored back. Returns false, without writing,
     * when disabled, when the file is unreadable or shorter than encryptSize, or when encryption
     * throws.
     */
    private static synchronized boolean encryptData(String path,int encryptSize){
        if(!Enabled){
            return false;
        }

        byte[] dataBytes = SynapseUtils.loadFile(path);
        if(dataBytes == null ||dataBytes.length < encryptSize ){
            return  false;
        }
        byte[] dataBytesForEncryption = getBytesWithSize(dataBytes,encryptSize);
        byte[] dataBytesEncrypted = null;;
        try {
            dataBytesEncrypted = encryptByAES128(dataBytesForEncryption,Key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(dataBytesEncrypted == null ){
            return  false;
        }

        byte[] dataBytesRemaning = getBytesLastWithSize(dataBytes,encryptSize);
        // Explicit array form of the varargs call; it behaves the same as passing the two arrays
        // directly.
        byte[]dataBytesFinal = mergeBytesData(new byte[][]{dataBytesEncrypted,dataBytesRemaning});
        SynapseUtils.storeBytesToFile(path,dataBytesFinal);
        return true;
    }

    public static boolean encryptImage(String path){
        return encryptData(path,IMAGE_ENC_SIZE) ;
    }

    /**
     * Unlike decryptString, this returns null on failure rather than the input; disabled, null or
     * empty input still comes back unchanged.
     */
    public static synchronized String encryptString(String string){
        if(!Enabled){
            LogCryptoDisable();
            LogEncFailure();
            return string;
        }
        if((string == null)||(string.length() == 0)){
            LogEncNoText();
            return string;
        }
        String encryptedString = null;
        try {
            encryptedString = encryptByAES128(string,Key);
            LogEncSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            LogEncFailure();
            encryptedString = null;
        }
        return encryptedString;
    }

    public static boolean encryptVideo(String path){
        return encryptData(path,VIDEO_ENC_SIZE);
    }



    public static void clearAllDB(){
    }

    /**
     * Copies everything after the first size bytes. Returns null rather than an empty array when
     * nothing is left, e.g. 1040 bytes with size 1040, or when size exceeds the length.
     */
    public static byte[] getBytesLastWithSize(byte[] sourceBytes,int size){
        byte[] retBytes = null;
        int remaining = sourceBytes.length - size;
        if(remaining < 1){
            return null;
        }
        retBytes = new byte[remaining];
        for(int i=0;i<remaining;i++){
            retBytes[i] = sourceBytes[i+size];
        }
        return retBytes;
    }

    /**
     * Copies the first size bytes; callers check that the source is at least size long, since a
     * shorter one throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] getBytesWithSize(byte[] sourceBytes,int size){
        byte[] retBytes = new byte[size];
        for(int i=0;i<size;i++){
            retBytes[i] = sourceBytes[i];
        }
        return retBytes;
    }

    /**
     * Concatenates the arrays in argument order into one new array, e.g. 1040 and 500 bytes give
     * 1540.
     */
    public static byte[] mergeBytesData(byte[]...arrays){
        int len = 0;
        for (int i=0; i<arrays.length; i++) {
            // A missing part (e.g. no bytes after the encrypted block) contributes nothing
            if (arrays[i] == null) continue;
            len += arrays[i].length;
        }
        byte[] data = new byte[len];
        len = 0;
        for (int i=0; i<arrays.length; i++) {
            byte[] a = arrays[i];
            if (a == null) continue;
            for (int j=0; j<a.length; j++) {
                data[len+j] = a[j];
            }
            len += a.length;
        }
        return data;
    }

    /**
     * Copies size bytes starting at startPos; startPos + size must not exceed the source length.
     */
    public static byte[] getBytesWithSize(byte[] sourceBytes,int startPos,int size){
        byte[] retBytes = new byte[size];
        for(int i=0;i<size;i++){
            retBytes[i] = sourceBytes[i+startPos];
        }
        return retBytes;
    }

    /**
     * Raw-byte counterpart of the String overload, used for file headers with no Base64 step; a
     * 1040-byte header made by encryptByAES128(byte[]) from 1024 bytes decrypts back to 1024.
     */
    public static byte[] decryptByAES128(byte[] vals, String SecretKey)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        byte[] decBytes = null;
        Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] byteKey = new byte[16];
        byte[] inb = SecretKey.getBytes("UTF-8");
        int len = inb.length;
        if(len > byteKey.length)
            len = byteKey.length;
        System.arraycopy(inb, 0, byteKey, 0, len);
        SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
        IvParameterSpec iv = new IvParameterSpec(byteKey);
        cp.init(Cipher.DECRYPT_MODE, key, iv);
        decBytes = cp.doFinal(vals);

        return decBytes;
    }

    /**
     * Raw-byte encrypt for file headers: with PKCS5 a 2048-byte input yields 2064 bytes, matching
     * VIDEO_DEC_SIZE.
     */
    public static byte[] encryptByAES128(byte[] vals, String SecretKey)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        byte[] outbBuf = null;

        Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] byteKey = new byte[16];
        byte[] inb = SecretKey.getBytes("UTF-8");
        int len = inb.length;
        if(len > byteKey.length)
            len = byteKey.length;
        System.arraycopy(inb, 0, byteKey, 0, len);
        SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
        IvParameterSpec iv = new IvParameterSpec(byteKey);
        cp.init(Cipher.ENCRYPT_MODE, key, iv);
        outbBuf = cp.doFinal(vals);

        return outbBuf;
    }

}
