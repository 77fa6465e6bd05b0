/*
 * Builds an encrypted request. Parameters collect in a JSONObject, and GenerateRequest serializes
 * it, encrypts it with CryptoHelper.encryptAES under the device IV and key, and wraps the result
 * in an XML Request element that carries the escaped device id. The constructor writes the XML
 * header and opening tag and adds the Command parameter first, so every request carries it.
 * Callers add parameters between construction and GenerateRequest. Any encryption failure makes
 * GenerateRequest return null.
 */
package com.zenrazo.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for send (encrypt) data to the server
 */
public class RequestHelper {
    /**
     * Keys are unique, so adding an existing key, including "Command", overwrites its earlier
     * value.
     */
    private JSONObject JSON = new JSONObject();
    /**
     * Grows in steps: the header here, the opening tag in the constructor, then the ciphertext and
     * closing tag in GenerateRequest.
     */
    private String RequestXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private byte []DeviceKey;
    private byte []DeviceIV;

    public RequestHelper(String deviceId, String command, byte []deviceIV, byte []deviceKey) {
        // escape the attribute value so the id cannot break the XML
        String escapedId = String.valueOf(deviceId).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
        // "&" is replaced first so the entities added afterwards are not escaped twice. For
        // example, an id a"b becomes deviceId="a&quot;b". A null id becomes the text "null".
        RequestXML += "<Request deviceId=\"" + escapedId + "\">";
        DeviceKey = deviceKey;
        DeviceIV = deviceIV;
        // The command travels inside the encrypted JSON as an ordinary key, not as an XML
        // attribute.
        AddStringParam("Command", command);
    }

    /**
     * A null value removes the key instead of storing null. A null key throws JSONException, which
     * is printed and the parameter skipped.
     */
    public void AddStringParam(String key, String value) {
        try {
            JSON.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void AddBoolParam(String key, boolean value) {
        try {
            JSON.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject rejects NaN and infinite doubles with JSONException, so such a value is left out
     * of the request.
     */
    public void AddDecimalParam(String key, double value) {
        try {
            JSON.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void AddIntegerParam(String key, int value) {
        try {
            JSON.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String GenerateRequest() {
        try {
            String json = JSON.toString();
            // The encrypted text becomes the Request element's text content.
            String encrypted_json = CryptoHelper.encryptAES(json, DeviceIV, DeviceKey);
            RequestXML  += encrypted_json;
            RequestXML += "</Request>";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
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
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return RequestXML;
    }
}
