package com.zenrazo.coinpippos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrazo.backoffice.BackOfficeServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: the back-office stand-in on the ports that surefire names, and the waits that the
 * app's background calls need
 */
public class TestBackOffice {
    public static final String API = System.getProperty("ServerAPI");

    public static void Start() {
        BackOfficeServer.Start(URI.create(API).getPort(),
                URI.create(System.getProperty("ServerWebSocket")).getPort());
    }

    /** A new device of the merchant, as the back office's device page gives it: DeviceID, Code, Link */
    public static JsonObject NewDevice(boolean withPassword) {
        return JsonParser.parseString(Call("GET", "Merchant/PosDevices" + (withPassword ? "" : "?password=none"))).getAsJsonObject();
    }

    /** A customer's coins for a payment request */
    public static void Pay(String requestId, String btc) {
        Call("POST", "pay/" + requestId + "?amount=" + btc);
    }

    /** Pair by the back office's link, without a payment password; closes the success message */
    public static void PairByLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(NewDevice(false).get("Link").getAsString()));
        Robolectric.buildActivity(SettingsActivity.class, link).setup();
        ClickOk("You successfully paired your device");
    }

    /** Run the main looper until the condition holds (10 s at most) */
    public static void WaitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Wait for the message box that shows this message, then press its positive button */
    public static void ClickOk(String message) {
        WaitFor(() -> message.equals(ShownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest message box that shows, or null */
    public static String ShownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static String Call(String method, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
            connection.setRequestMethod(method);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
