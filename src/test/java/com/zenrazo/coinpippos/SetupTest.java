/*
 * Robolectric tests of the Setup screen (SettingsActivity): pairing by a scanned code or a link,
 * re-pairing, refusals, the preference check boxes and links, and changing the pincode. Helpers
 * find a preference by key in whichever ListView shows it, alone or beside the headers, and click
 * it through the shadow list. Others drive the QR scanner's picker to deliver a code and hand its
 * result back to Setup, or type into the latest pincode dialog. Results are read through a fresh
 * SettingsKeeper on the application context.
 */
package com.zenrazo.coinpippos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker;
import com.zenrazo.utils.CryptoHelper;
import com.zenrazo.utils.SettingsKeeper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Setup: pairing by QR code or link, and the device's settings
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * One start serves every test of the class.
     */
    @BeforeClass
    public static void StartServer() {
        TestBackOffice.Start();
    }

    @Test
    public void PairByQrWithPincode() {
        PairByQr(Robolectric.buildActivity(SettingsActivity.class).setup().get());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void TwoPaneSetupPairsByQr() {
        SettingsActivity setup = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(setup.onIsMultiPane());
        PairByQr(setup);
    }

    @Test
    public void PairByLinkAsksBeforeRepairingThenOpensList() {
        // The device is paired first, so the link below is a re-pair and the question about it
        // appears.
        TestBackOffice.PairByLink();
        JsonObject device = TestBackOffice.NewDevice(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(device.get("Link").getAsString()));
        SettingsActivity setup = Robolectric.buildActivity(SettingsActivity.class, link).setup().get();
        TestBackOffice.ClickOk("Are you sure you want to re-pair this device again?");
        // The two dialogs come in this order: the re-pair question, then the success message.
        TestBackOffice.ClickOk("You successfully paired your device");

        assertEquals(device.get("DeviceID").getAsString(), Settings().GetDeviceID());
        // NewDevice(false) gives a device without a payment password, so no pincode was asked for
        // or saved.
        assertFalse(Settings().IsPincodeExist());
        // After a link pairing, the list screen is started and Setup finishes.
        assertEquals(ZenraZoPOSListActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void RepairingTheSameDeviceKeepsOpenSetup() {
        JsonObject device = TestBackOffice.NewDevice(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(device.get("Link").getAsString()));
        Robolectric.buildActivity(SettingsActivity.class, link).setup();
        TestBackOffice.ClickOk("You successfully paired your device");
        // A second Setup window, opened and then paused as if it were behind another.
        ActivityController<SettingsActivity> open = Robolectric.buildActivity(SettingsActivity.class).setup().pause();

        Robolectric.buildActivity(SettingsActivity.class, link).setup();
        TestBackOffice.ClickOk("Are you sure you want to re-pair this device again?");
        TestBackOffice.ClickOk("You successfully paired your device");
        // Resumed after the re-pair of the same device, this window must still be open.
        assertFalse(open.resume().get().isFinishing());
    }

    @Test
    public void UnknownDeviceIsRefusedAndUnreadableCodeIgnored() throws Exception {
        SettingsActivity setup = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Scan(setup, "not a pairing code");
        // A code that can't be read as a pairing code shows no message at all.
        assertNull(TestBackOffice.ShownMessage());

        // A well-formed pairing payload for a device id the server doesn't know.
        String unknown = "{\"DeviceID\":\"unknown\",\"Key\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16],"
                + "\"Vector\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16],\"Password\":\"\"}";
        // Encrypted with CryptoHelper so that it reads as a pairing code; the refusal must come
        // from the server, and nothing is saved.
        Scan(setup, CryptoHelper.encryptAES(unknown, Base64.decode("2q4W5FPBCvXAHZimee4C7g==", Base64.DEFAULT),
                Base64.decode("uf4NE+oSfmXh9PiP9MsNXKL9QiT2Tmn8", Base64.DEFAULT)));
        TestBackOffice.ClickOk("Permission denied!");
        assertNull(Settings().GetDeviceID());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void SettingsAreKeptAndLinksOpenBackOffice() {
        SettingsActivity setup = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Defaults: mBTC and the front camera off, the exchange rate on.
        assertFalse(Settings().IsmBtc());
        assertFalse(Settings().IsFrontCamera());
        assertTrue(Settings().ShowExchange());
        // Each click toggles a check box that writes a key SettingsKeeper reads back, so the keys
        // must match.
        Click(setup, "mBtc");
        Click(setup, "camera_front");
        Click(setup, "exchange_rate");
        assertTrue(Settings().IsmBtc());
        assertTrue(Settings().IsFrontCamera());
        assertFalse(Settings().ShowExchange());

        PressScan(setup);
        Intent scan = shadowOf(setup).getNextStartedActivity();
        // With the front camera on, the scanner's picker opens camera index 1.
        assertEquals(1, Picker(Robolectric.buildActivity(QRScanner.class, scan).setup().get()).getCameraIndex());

        Click(setup, "SignUpAction");
        // The two link preferences open these back office pages as view intents.
        assertEquals(TestBackOffice.API + "Login/Register", shadowOf(setup).getNextStartedActivity().getDataString());
        Click(setup, "PairingAction");
        assertEquals(TestBackOffice.API + "Merchant/PosDevices", shadowOf(setup).getNextStartedActivity().getDataString());
    }

    @Test
    public void ChangePincodeRefusesShortWrongAndDifferent() {
        // A paired device with pincode 123456 and password 'secret', saved directly through
        // SettingsKeeper.
        Settings().SaveAllSettings("device-1", "USD", "123456", null, null, null, null, null, "secret");
        SettingsActivity setup = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Click(setup, "pincode");

        // Too short, then wrong, then the right current pincode, then the new one; a mismatched
        // confirmation keeps the dialog open, and the matching one closes it.
        assertEquals("Pincode must be 6 digit length", EnterPin("12345"));
        assertEquals("You typed in incorrect pincode", EnterPin("000000"));
        assertNull(EnterPin("123456"));
        assertNull(EnterPin("654321"));
        assertEquals("Entered pincode dosen't match to previous entered one", EnterPin("111111"));
        assertNull(EnterPin("654321"));
        TestBackOffice.ClickOk("Pincode was successfully changed");

        // The password is encrypted again under the new pincode and no longer opens with the old
        // one.
        assertEquals("secret", Settings().GetPassword("654321"));
        assertNull(Settings().GetPassword("123456"));
    }


    /** Pair by QR code with a payment password: the pincode typed twice, then the device is saved */
    private static void PairByQr(SettingsActivity setup) {
        JsonObject device = TestBackOffice.NewDevice(true);
        Scan(setup, device.get("Code").getAsString());
        // The same pincode twice: once to set it, once to confirm it.
        assertNull(EnterPin("123456"));
        assertNull(EnterPin("123456"));
        TestBackOffice.ClickOk("You successfully paired your device");
        assertTrue(setup.isFinishing());

        SettingsKeeper settings = Settings();
        assertEquals(device.get("DeviceID").getAsString(), settings.GetDeviceID());
        assertNotNull(settings.GetCurrency());
        assertNotNull(settings.GetKey());
        assertNotNull(settings.GetPassword("123456"));
        assertNull(settings.GetPassword("654321"));

        ZenraZoPOSListActivity main = Robolectric.buildActivity(ZenraZoPOSListActivity.class).setup().get();
        // With a device id saved, the list screen does not send the user to Setup.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The list that shows this preference: Setup's own, or the list of the fragment beside the headers */
    private static ListView ListOf(PreferenceActivity setup, String key) {
        // Lets the preference lists fill before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = null;
        // Walks the whole window's views; if several lists hold the key, the last one found is
        // used.
        for (ListView list : Lists(setup.getWindow().getDecorView(), new java.util.ArrayList<>()))
            if (Position(list, key) >= 0)
                found = list;
        assertNotNull(key, found);
        return found;
    }

    private static java.util.List<ListView> Lists(View view, java.util.List<ListView> lists) {
        if (view instanceof ListView)
            lists.add((ListView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                Lists(((ViewGroup) view).getChildAt(i), lists);
        return lists;
    }

    private static int Position(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter yet is skipped and gives -1.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
                return i;
        return -1;
    }

    private static void Click(PreferenceActivity setup, String key) {
        ListView list = ListOf(setup, key);
        // Clicks by position as a tap on the row would, so the preference's own click handling
        // runs.
        shadowOf(list).performItemClick(Position(list, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void PressScan(PreferenceActivity setup) {
        ListView list = ListOf(setup, "ScanAndPairButton");
        // The scan button lives inside the preference's own layout, so a row view is built from
        // the adapter and its button clicked.
        list.getAdapter().getView(Position(list, "ScanAndPairButton"), null, list)
                .findViewById(R.id.buttonScanAndPair).performClick();
    }

    /** Press Setup's scan button, scan the code with the scanner and hand its result back */
    private static void Scan(SettingsActivity setup, String code) {
        PressScan(setup);
        Intent scan = shadowOf(setup).getNextStartedActivity();
        assertEquals(QRScanner.class.getName(), scan.getComponent().getClassName());
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class, scan).setup().get();
        // The picker is made to report this code as if it had scanned it.
        Picker(scanner).deliverScan(code);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Hands the scanner's result back to Setup in the form onActivityResult receives it.
        shadowOf(setup).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanditSDKAutoAdjustingBarcodePicker Picker(QRScanner scanner) {
        // The picker is the first child of the scanner's content view.
        return (ScanditSDKAutoAdjustingBarcodePicker) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Type a pincode into the showing pincode dialog and press OK; the dialog's error, or null when it closed */
    private static String EnterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(android.R.id.edit);
        edit.setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog still showing means the pin was refused; the reason is the error set on its
        // text field.
        if (dialog.isShowing())
            return String.valueOf(edit.getError());
        return null;
    }

    private static SettingsKeeper Settings() {
        return new SettingsKeeper(RuntimeEnvironment.getApplication());
    }
}
