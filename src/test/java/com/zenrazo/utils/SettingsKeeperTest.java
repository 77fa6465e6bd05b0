/*
 * Checks the password generator, the AES helper and SettingsKeeper under Robolectric. The last
 * test takes one SettingsKeeper through a token read, a full save, a save of nulls and a Reset,
 * and after each step asserts which values remain.
 */
package com.zenrazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrazo.gpw.Gpw;

import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the device's settings rest on: the token, the encryption, the pincode and the password
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeeperTest {

    @Test
    public void GpwGeneratesCountAndLengthAskedInLowercase() {
        // The first argument is the length and the second the count: five passwords of twenty
        // lowercase letters.
        String[] passwords = Gpw.Generate(20, 5);
        assertEquals(5, passwords.length);
        for (String password : passwords)
            assertTrue(password, password.matches("[a-z]{20}"));
    }

    @Test
    public void CryptoRoundTripAndWrongKeyRefused() throws Exception {
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        String encrypted = CryptoHelper.encryptAES("{\"Command\":\"Pairing\"}", iv, key);
        assertNotEquals("{\"Command\":\"Pairing\"}", encrypted);
        assertEquals("{\"Command\":\"Pairing\"}", CryptoHelper.decryptAES(encrypted, iv, key));

        // A single changed key byte must make decryption throw BadPaddingException.
        key[0] = 8;
        try {
            CryptoHelper.decryptAES(encrypted, iv, key);
            fail("decrypted with a wrong key");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void PincodeGuardsPasswordAndResetKeepsToken() {
        SettingsKeeper settings = new SettingsKeeper(RuntimeEnvironment.getApplication());
        String token = settings.GetToken();
        // Reading the token twice gives one value, so the token is kept once made.
        assertEquals(token, settings.GetToken());
        assertFalse(settings.IsPincodeExist());

        // The assertions below show the argument order: device ID, currency, pincode, mBTC flag,
        // front-camera flag, exchange flag, two Base64 values (the second is read back through
        // GetKey), then the password.
        settings.SaveAllSettings("device-1", "EUR", "123456", true, null, false, "AAAAAAAAAAAAAAAAAAAAAA==", "BwcHBwcHBwcHBwcHBwcHBw==", "secret");
        assertTrue(settings.IsPincodeExist());
        assertTrue(settings.CheckPincode("123456"));
        assertFalse(settings.CheckPincode("654321"));
        assertEquals("secret", settings.GetPassword("123456"));
        assertNull(settings.GetPassword("654321"));
        assertEquals(7, settings.GetKey()[3]);

        // a null leaves a value as it is
        settings.SaveAllSettings(null, null, null, null, true, null, null, null, null);
        assertEquals("device-1", settings.GetDeviceID());
        assertEquals("EUR", settings.GetCurrency());
        assertTrue(settings.IsmBtc());
        // Only this call sets the front-camera flag, while the earlier mBTC flag still holds.
        assertTrue(settings.IsFrontCamera());
        assertFalse(settings.ShowExchange());
        assertEquals("secret", settings.GetPassword("123456"));

        // Reset clears the device, pincode and password but keeps the token.
        settings.Reset();
        assertNull(settings.GetDeviceID());
        assertFalse(settings.IsPincodeExist());
        assertNull(settings.GetPassword("123456"));
        assertEquals(token, settings.GetToken());
    }
}
