package com.zenrazo.utils;

import android.util.Base64;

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

/**
 * AES (CBC, PKCS5 padding) of text, as Base64 text
 */
public class CryptoHelper {

    /**
     * Encrypt text
     * @param text Plain text
     * @param iv Initialization vector
     * @param key AES key
     * @return Base64 of the encrypted UTF-8 text
     */
    public static String encryptAES(String text, byte[] iv, byte[] key) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // Base64.DEFAULT wraps long output and ends it with a newline; decryptAES decodes that
        // form.
        byte[] encrypted = GetCipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Decrypt text
     * @param base64 Base64 of the encrypted text
     * @param iv Initialization vector
     * @param key AES key
     * @return Plain text
     */
    public static String decryptAES(String base64, byte[] iv, byte[] key) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // A wrong key almost always fails the padding check with BadPaddingException. A wrong
        // vector only changes the first 16 bytes of the text, which goes unnoticed when the text
        // is longer than one block.
        byte[] decrypted = GetCipher(Cipher.DECRYPT_MODE, iv, key).doFinal(Base64.decode(base64, Base64.DEFAULT));
        return new String(decrypted, "UTF-8");
    }

    private static Cipher GetCipher(int mode, byte[] iv, byte[] key) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // A new Cipher for every call, since one Cipher keeps state between init and doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes and the vector 16. Otherwise init throws
        // InvalidKeyException or InvalidAlgorithmParameterException.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
