/*
 * Decrypts and reads a server reply. The constructor parses the XMLResource. Only when
 * Response/Status is exactly "OK" is Response/Feedback decrypted with CryptoHelper.decryptAES
 * under the device IV and key and then parsed as a JSONObject. Any other status, a decryption
 * failure or unparseable JSON leaves JSON null and IsError true. The Get accessors return null
 * while in error, and also for a missing or mistyped key, so callers must check both IsError() and
 * each result for null.
 */
package com.zenrazo.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.monoid.web.XMLResource;

/**
 * Helper for reading (encrypted) data from the server
 */
public class ResponseHelper {
    private JSONObject JSON;
    /**
     * Set in two places: inside ParseResponse on a non-OK status or bad JSON, and by the
     * constructor whenever parsing yields null, which also covers the exception paths.
     */
    private boolean IsError = false;
    private byte []DeviceKey;
    private byte []DeviceIV;

    public ResponseHelper(XMLResource responseXml, byte []deviceIV, byte []deviceKey) {
        // Key and IV must be assigned before ParseResponse, which reads them to decrypt.
        DeviceKey = deviceKey;
        DeviceIV = deviceIV;
        JSON = ParseResponse(responseXml);
        if (JSON == null) {
            IsError = true;
        }
    }

    public boolean IsError() {
        return IsError;
    }

    /**
     * getString also converts non-string values to text, so a numeric 5 comes back as "5".
     */
    public String GetString(String key) {
        String value = null;
        if (!IsError) {
            try {
                value = JSON.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Accepts a JSON boolean or the strings "true"/"false" in any case. Anything else is printed
     * and returns null.
     */
    public Boolean GetBool(String key) {
        Boolean value = null;
        if (!IsError) {
            try {
                value = JSON.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Numeric strings are converted too, so "12.5" yields 12.5. A missing key or non-numeric text
     * returns null.
     */
    public Double GetDouble(String key) {
        Double value = null;
        if (!IsError) {
            try {
                value = JSON.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public JSONArray GetJSONArray(String key) {
        JSONArray array = null;
        if (!IsError) {
            try {
                array = JSON.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    private JSONObject ParseResponse(XMLResource responseXml) {
        String status = null;
        String json = null;

        try {
            status = responseXml.get("Response/Status", String.class);
            // json stays null unless the status is exactly "OK". The comparison is case-sensitive,
            // so "ok" counts as an error.
            if (status != null && status.equals("OK")) {
                String encrypted_json = responseXml.get("Response/Feedback", String.class);
                json = CryptoHelper.decryptAES(encrypted_json, DeviceIV, DeviceKey);
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The status is checked again because json is only set on the OK path. Any other status
        // falls through to the error return below.
        if (status != null && status.equals("OK")) {
            try {
                // Malformed decrypted text throws JSONException, which is printed before falling
                // through to mark the response as an error.
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        IsError = true;
        return null;
    }
}
