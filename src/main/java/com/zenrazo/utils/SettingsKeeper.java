/*
 * Reads and writes the device's settings in the default shared preferences, one key per setting,
 * with byte values such as the key and vector kept as Base64 strings and decoded on read. The
 * pincode itself is never stored: only a SHA-256 hash salted with the installation token is kept.
 * The payment password is AES-encrypted with a key and vector taken from another digest of the
 * same token and pincode. So the token must stay the same for the hash and the password to stay
 * readable.
 */
package com.zenrazo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.zenrazo.gpw.Gpw;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Device settings, kept in the application's default shared preferences
 * (the Setup screen's check boxes write the same keys)
 */
public class SettingsKeeper {
    private static final String DEVICE_ID = "DeviceID";
    private static final String CURRENCY = "Currency";
    private static final String MBTC = "mBtc";
    private static final String CAMERA_FRONT = "camera_front";
    private static final String EXCHANGE_RATE = "exchange_rate";
    private static final String VECTOR = "Vector";
    private static final String KEY = "Key";
    private static final String TOKEN = "Token";
    private static final String PINCODE = "PincodeHash";
    private static final String PASSWORD = "Password";

    private SharedPreferences mPreferences;

    public SettingsKeeper(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return Paired device id, or null before pairing
     */
    public String GetDeviceID() {
        return mPreferences.getString(DEVICE_ID, null);
    }

    public String GetCurrency() {
        return mPreferences.getString(CURRENCY, null);
    }

    public boolean IsmBtc() {
        return mPreferences.getBoolean(MBTC, false);
    }

    public boolean IsFrontCamera() {
        return mPreferences.getBoolean(CAMERA_FRONT, false);
    }

    /**
     * Defaults to true, unlike the other flags, so the rate shows until it is turned off.
     */
    public boolean ShowExchange() {
        return mPreferences.getBoolean(EXCHANGE_RATE, true);
    }

    public byte[] GetVector() {
        return GetBytes(VECTOR);
    }

    public byte[] GetKey() {
        return GetBytes(KEY);
    }

    /**
     * @return Token of this installation, made on first use; the server binds it at pairing
     */
    public String GetToken() {
        String token = mPreferences.getString(TOKEN, null);
        // Made once and committed at once; HashPincode and PasswordSecret salt with this token, so
        // a different one would make the saved hash and password unreadable.
        if (token == null) {
            token = Gpw.Generate(20, 1)[0];
            mPreferences.edit().putString(TOKEN, token).commit();
        }
        return token;
    }

    public boolean IsPincodeExist() {
        return mPreferences.getString(PINCODE, null) != null;
    }

    public boolean CheckPincode(String pincode) {
        String hash = mPreferences.getString(PINCODE, null);
        // A missing stored hash or a null pincode gives false rather than an exception.
        return hash != null && pincode != null && hash.equals(HashPincode(pincode));
    }

    /**
     * @param pincode Pincode
     * @return Payment password, or null for a wrong pincode
     */
    public String GetPassword(String pincode) {
        String encrypted = mPreferences.getString(PASSWORD, null);
        if (encrypted == null || !CheckPincode(pincode))
            return null;
        try {
            byte[] secret = PasswordSecret(pincode);
            // Bytes 16 to 31 of the digest are the vector and bytes 0 to 15 the key;
            // SaveAllSettings splits them the same way, so the two must stay in step. A failed
            // decryption returns null like a wrong pincode.
            return CryptoHelper.decryptAES(encrypted, Arrays.copyOfRange(secret, 16, 32), Arrays.copyOf(secret, 16));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Save settings; a null value leaves that setting as it is
     */
    public void SaveAllSettings(String deviceId, String currency, String pincode, Boolean mbtc, Boolean cameraFront,
                                Boolean exchangeRate, String vector, String key, String password) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (deviceId != null)
            editor.putString(DEVICE_ID, deviceId);
        if (currency != null)
            editor.putString(CURRENCY, currency);
        if (mbtc != null)
            editor.putBoolean(MBTC, mbtc);
        if (cameraFront != null)
            editor.putBoolean(CAMERA_FRONT, cameraFront);
        if (exchangeRate != null)
            editor.putBoolean(EXCHANGE_RATE, exchangeRate);
        if (vector != null)
            editor.putString(VECTOR, vector);
        if (key != null)
            editor.putString(KEY, key);
        // The stored hash is replaced; the password below is stored only when a pincode comes with
        // it, and a password given alone is ignored.
        if (pincode != null)
            editor.putString(PINCODE, HashPincode(pincode));
        // the password is kept encrypted under the pincode it comes with
        if (password != null && pincode != null) {
            try {
                byte[] secret = PasswordSecret(pincode);
                editor.putString(PASSWORD, CryptoHelper.encryptAES(password, Arrays.copyOfRange(secret, 16, 32), Arrays.copyOf(secret, 16)));
            } catch (Exception e) {
                // An encryption failure is only printed; the other settings are still committed.
                e.printStackTrace();
            }
        }
        // commit() writes synchronously, so the values can be read back as soon as this returns.
        editor.commit();
    }

    /**
     * Forget the device; the token stays
     */
    public void Reset() {
        // Read first because clear() drops every key; GetToken also creates a token if none exists
        // yet.
        String token = GetToken();
        mPreferences.edit().clear().putString(TOKEN, token).commit();
    }

    private byte[] GetBytes(String name) {
        String value = mPreferences.getString(name, null);
        return value == null ? null : Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * 32 bytes made from the pincode: the password's key (first half) and vector
     */
    private byte[] PasswordSecret(String pincode) {
        // The 'password:' and 'pincode:' prefixes make this secret and the stored hash unrelated
        // digests of the same token and pincode.
        return Digest("password:" + GetToken() + ":" + pincode);
    }

    private String HashPincode(String pincode) {
        // NO_WRAP keeps the hash on one line; CheckPincode compares it with a fresh hash made the
        // same way.
        return Base64.encodeToString(Digest("pincode:" + GetToken() + ":" + pincode), Base64.NO_WRAP);
    }

    private static byte[] Digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // Every Java platform must offer SHA-256 and UTF-8, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }
}
