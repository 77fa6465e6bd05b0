/*
 * Pairs the device with a payment server and edits local settings on preference screens. Pairing
 * data arrives either as a QR code from QRScanner (handled in onActivityResult) or as the
 * "callback" parameter of a "pair" URI. Both are decrypted to JSON and parsed into the DeviceID,
 * key, vector and password fields. If the password is non-empty, the pincode dialog runs first;
 * otherwise a background PairingTask sends a Pairing request straight away, and success saves
 * everything through SettingsKeeper. Static fields hold the bound checkboxes, the pending pincode
 * and the current instance (mThis), so the static fragments and helpers can reach them;
 * InitDefaultVars clears them in onCreate before any preference is bound.
 */
package com.zenrazo.coinpippos;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.prefs.ButtonControlEditTextPreference;
import com.zenrazo.prefs.ButtonPreference;
import com.zenrazo.utils.CryptoHelper;
import com.zenrazo.utils.MessageBox;
import com.zenrazo.utils.RequestHelper;
import com.zenrazo.utils.ResponseHelper;
import com.zenrazo.utils.SettingsKeeper;
import com.zenrazo.utils.SystemChecker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.monoid.web.Resty;
import us.monoid.web.XMLResource;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Device pairing section
     */
    private String PreviuosDeviceID;
    /**
     * Password from the pairing JSON. A non-empty value routes pairing through the pincode dialog
     * first. SaveSettings persists it.
     */
    private String PaymentPassword;
    /**
     * Shown by ExecutePairOperation and cancelled by PairingTask when it completes or is
     * cancelled.
     */
    private ProgressDialog PairingDialog;

    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    /**
     * New pincode confirmed in the create flow of SetPinCode; SaveSettings reads it after a
     * successful pairing.
     */
    private static String DevicePincode;
    /**
     * The three checkbox references are bound by SetSettings; SaveSettings reads their state, so
     * SetSettings must have run first.
     */
    private static CheckBoxPreference mBtcPreference;
    private static CheckBoxPreference CameraFrontPreference;
    private static CheckBoxPreference ExchangeRatePreference;
    /**
     * Asks the next SetSettings run to open the pincode dialog at once; SetSettings clears it when
     * it uses it.
     */
    private static boolean SetPincode = false;

    /**
     * Filled by MakePairing; used to build and decode the pairing request and saved by
     * SaveSettings.
     */
    private String DeviceID;
    private byte[] DeviceKey;
    private byte[] DeviceVector;
    /**
     * True only when pairing began from a URI; on success the list activity is then started before
     * this one finishes.
     */
    private boolean PairedByUri;


    /**
     * Latest created instance; static code uses it as a Context and to start pairing from the
     * pincode condition.
     */
    public static SettingsActivity mThis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onPostCreate binds preferences, so static values left by an earlier instance
        // never leak into this one.
        InitDefaultVars();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Binds the single-list screen; in two-pane mode the content comes from onBuildHeaders and
        // the fragments instead.
        setupSimplePreferencesScreen();

        PreviuosDeviceID = new SettingsKeeper(this).GetDeviceID();
        Uri myURI=getIntent().getData();
        // A device that is already paired and not opened by a URI goes straight to its settings
        // with no pincode prompt.
        if (PreviuosDeviceID != null && myURI == null) {
            SwitchToSettings(SettingsActivity.this, false);
        }

        // Runs after the screen is set up because executePairing may call SwitchToSettings, which
        // needs bound preferences.
        handleUriPairing();
    }

    @Override
    public void onResume(){
        super.onResume();
        // TextUtils.equals treats two nulls as equal. For example, null before and "abc" now are
        // unequal, so the activity finishes.
        if (!TextUtils.equals(PreviuosDeviceID, new SettingsKeeper(this).GetDeviceID()))
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow, acts as back.
        onBackPressed();
        return true;
    }

    private void handleUriPairing(){
        final Uri myURI=getIntent().getData();
        // Only URIs whose host is "pair" are handled; the "callback" query parameter carries the
        // encrypted payload.
        if (myURI != null && myURI.getHost().equals("pair")) {
            String encrypted_json = myURI.getQueryParameter("callback");
            final String json_string = decryptJson(encrypted_json);
            // A null result means decryption failed, and the URI is then ignored without a
            // message.
            if (json_string != null) {
                // If a device ID is already stored, re-pairing needs confirmation. PairedByUri is
                // set only once pairing actually starts.
                if (new SettingsKeeper(this).GetDeviceID() != null){
                    MessageBox.Ask(mThis, "Pairing", "Are you sure you want to re-pair this device again?",
                            R.drawable.warning, "Yes", "No", new Runnable() {
                        @Override
                        public void run() {
                            PairedByUri = true;
                            executePairing(json_string);
                        }
                    }, null);
                }
                else {
                    PairedByUri = true;
                    executePairing(json_string);
                }
            }
        }
    }

    private void InitDefaultVars(){
        // Up navigation is offered only when a device ID is already stored.
        if (new SettingsKeeper(this).GetDeviceID() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.app_name) + " - Setup");
        // Clears the static pairing and pincode state shared with the static helpers and
        // fragments.
        DevicePincode = null;
        mBtcPreference = null;
        CameraFrontPreference = null;
        ExchangeRatePreference = null;
        SetPincode = false;
        PairingDialog = null;
        mThis = this;
        PairedByUri = false;
    }
    /**
     * Shows the simplified settings UI if the device configuration if the
     * device configuration dictates that a simplified, single-pane UI should be
     * shown.
     */
    private void setupSimplePreferencesScreen(){
        if (isSimplePreferences(this)) {
            // Unpaired devices get the pairing screen and paired devices the paired screen;
            // settings follow in both cases.
            if (new SettingsKeeper(this).GetDeviceID() == null)
                addPreferencesFromResource(R.xml.pref_pairing);
            else
                addPreferencesFromResource(R.xml.pref_paired);

            // Add 'settings' preferences.
            PreferenceCategory fakeHeader = new PreferenceCategory(this);
            fakeHeader.setTitle(R.string.pref_header_settings);
            getPreferenceScreen().addPreference(fakeHeader);
            addPreferencesFromResource(R.xml.pref_settings);

            // A null fragment makes both helpers look preferences up on the activity itself.
            BundleScanPairButton(this, null);
            SetSettings(this, null, false);

        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // Two panes only on extra-large screens when the simple layout is not forced.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }
    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask keeps only the screen-size bits, which are then compared against the
        // extra-large size class.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if was specified by the {@link #ALWAYS_SIMPLE_PREFS}
     * or if the device doesn't have newer APIs like {@link PreferenceFragment},
     * or the device doesn't have an extra-large screen. In these cases, a
     * single-pane "simplified" settings UI should be shown.
     */
    private static boolean isSimplePreferences(Context context) {
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /** {@inheritDoc} */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In simple mode no headers are loaded, so the list built in onPostCreate is the only
        // content.
        if (!isSimplePreferences(this))
            loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed scans are ignored; a scan result carries the code text in the
        // "result" extra.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case QRScanner.SCAN_QR_CODE:
                    String qr_code = data.getExtras().getString("result");
                    String json_string =  decryptJson(qr_code);
                    if (json_string != null)
                        executePairing(json_string);
                    break;
                default:
                    break;
            }
        }
    }

    private String decryptJson(String encrypted_json)
    {
        // Stays null if any step throws, and callers treat null as "nothing to pair".
        String json_string = null;
        try {
            String base64_first = "2q4W5FPBCvXAHZimee4C7g==";
            byte[] first = Base64.decode(base64_first, Base64.DEFAULT);
            String base64_second = "uf4NE+oSfmXh9PiP9MsNXKL9QiT2Tmn8";
            byte[] second = Base64.decode(base64_second, Base64.DEFAULT);
            // Decrypted text
            json_string = CryptoHelper.decryptAES(encrypted_json, first, second);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_string;
    }

    private void executePairing(String result) {

        // If the JSON cannot be parsed, nothing else happens and no message is shown.
        if (MakePairing(result)) {
            // With a password, the settings open with the pincode dialog, and the pincode
            // condition starts pairing once the new pin is confirmed. Without one, pairing starts
            // now.
            if (PaymentPassword.length() > 0) {
                SwitchToSettings(this, true);
            } else {
                SwitchToSettings(this, false);
                ExecutePairOperation();
            }
        }
    }

    public void SaveSettings(String currency) {
        SettingsKeeper settings = new SettingsKeeper(this);

        // Reset comes first so the full save below replaces every earlier value.
        settings.Reset();
        // Key and vector are stored as Base64 text; the checkbox statics must already be bound by
        // SetSettings.
        settings.SaveAllSettings(DeviceID, currency, DevicePincode, mBtcPreference.isChecked(),
                CameraFrontPreference.isChecked(),
                ExchangeRatePreference.isChecked(),
                Base64.encodeToString(DeviceVector, Base64.DEFAULT),
                Base64.encodeToString(DeviceKey, Base64.DEFAULT),
                PaymentPassword);
    }

    public boolean MakePairing(String json) {
        boolean result = true;
        try {
            Gson gson = new Gson();
            // Expected shape: {"DeviceID":"…","Key":[1,2,3],"Vector":[…],"Password":"…"}. Gson
            // turns each number array into a byte[], so [1,2,3] becomes bytes 1, 2, 3.
            JSONObject jObject = new JSONObject(json);

            JSONArray keyArray = jObject.getJSONArray("Key");
            JSONArray vectorArray = jObject.getJSONArray("Vector");
            String deviceKey_json = keyArray.toString();
            String deviceVector_json = vectorArray.toString();
            Type bytesType = new TypeToken<byte[]>(){}.getType();

            // Fields are assigned one at a time. A JSONException after this point returns false
            // but leaves the fields already set overwritten.
            DeviceID = jObject.getString("DeviceID");
            DeviceKey = gson.fromJson(deviceKey_json, bytesType);
            DeviceVector = gson.fromJson(deviceVector_json, bytesType);
            PaymentPassword = jObject.getString("Password");
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public void ExecutePairOperation() {
        // Indeterminate, non-cancelable dialog that PairingTask closes when it finishes.
        PairingDialog = ProgressDialog.show(this, "Pairing", "Pairing. Please wait...", true);
        PairingTask pairingTask = new PairingTask();
        pairingTask.execute();
    }
    /**
     * Sends the Pairing request off the UI thread and turns the outcome into a ConnectionStatus
     * for onPostExecute.
     */
    private class PairingTask extends AsyncTask<Void, Void, ConnectionStatus> {
        /**
         * Both fields are written in doInBackground and read in onPostExecute; currency is set
         * only on the success path.
         */
        private String exception;
        private String currency;

        @Override
        protected ConnectionStatus doInBackground(Void... params) {
            Resty resty = new Resty();
            try {
                SettingsKeeper sc = new SettingsKeeper(getApplicationContext());
                // The request is built from the pairing data with the flag Pair=true and the token
                // already stored in settings.
                RequestHelper request = new RequestHelper(DeviceID, "Pairing", DeviceVector, DeviceKey);
                request.AddBoolParam("Pair",  true);
                request.AddStringParam("Token", sc.GetToken());

                // Connectivity is checked before any network call, so being offline gives
                // NOCONNECTION instead of an exception.
                if (!SystemChecker.isOnline(getApplicationContext()))
                    return ConnectionStatus.NOCONNECTION;

                // PUTs the generated request body to the server's SendRequest endpoint and reads
                // the reply as XML.
                XMLResource r = resty.xml(DummyContent.ServerAPI + "API/REST/SendRequest", Resty.put(Resty.content(request.GenerateRequest())));
                // The reply is decoded with the same vector and key that built the request.
                ResponseHelper response = new ResponseHelper(r, DeviceVector, DeviceKey);

                // An error reply maps to PERMISSION_DENIED, and a reply with Paired false maps to
                // NOTPAIRED.
                if (response.IsError()) {
                    return ConnectionStatus.PERMISSION_DENIED;
                }
                else {
                    boolean paired = response.GetBool("Paired");
                    if (!paired)
                        return ConnectionStatus.NOTPAIRED;
                    currency = response.GetString("Currency");
                }
            } catch (IOException e) {
                exception = e.getMessage();
                e.printStackTrace();
                return ConnectionStatus.EXCEPTION;
            } catch (Exception e) {
                exception = e.getMessage();
                e.printStackTrace();
                return ConnectionStatus.EXCEPTION;
            }
            return ConnectionStatus.SUCCESS;
        }
        @Override
        protected void onPostExecute(ConnectionStatus result) {
            if (result == ConnectionStatus.SUCCESS) {
                // Settings are saved only on success, so any failed pairing leaves the earlier
                // stored values untouched.
                SaveSettings(currency);
                MessageBox.Show(mThis, "Well done", "You successfully paired your device", R.drawable.success, new Runnable() {
                    @Override
                    public void run() {

                        // URI launches open the list activity; otherwise the activity simply
                        // finishes back to whoever started it.
                        if (PairedByUri){
                            Intent intent = new Intent(SettingsActivity.this, ZenraZoPOSListActivity.class);
                            startActivity(intent);
                        }

                        finish();
                    }
                });
            }
            else if (result == ConnectionStatus.PERMISSION_DENIED) {
                MessageBox.Show(mThis, "Error", "Permission denied!", R.drawable.error, null);
            }
            else if (result == ConnectionStatus.NOCONNECTION) {
                MessageBox.Show(mThis, "Error", "No internet connection. " +
                        "Please check your internet connection setting and try again",
                        R.drawable.error, null);
            }
            else if (result == ConnectionStatus.NOTPAIRED) {
                MessageBox.Show(mThis, "Error", "Device is not paired", R.drawable.error, null);
            }
            else if (result == ConnectionStatus.EXCEPTION) {
                MessageBox.Show(mThis, "Error", "Problem to connect with the server. " + exception, R.drawable.error, null);
            }

            // Runs after every outcome, including ones that show no message.
            PairingDialog.cancel();
        }

        @Override
        protected void onCancelled() {
            PairingDialog.cancel();
        }
    }


    /**
     * This fragment shows settings preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsPreferenceFragment extends PreferenceFragment {
        /**
         * The two-pane settings page; a "SetPincode" argument from SwitchToSettings asks for the
         * pincode dialog in reset mode.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_settings);

            boolean reset_pin = false;
            Bundle args = getArguments();
            if (args != null)
                reset_pin = args.getBoolean("SetPincode", false);

            SetSettings((PreferenceActivity)getActivity(), this, reset_pin);
        }
    }

    /**
     * This fragment shows pairing preference only. It is used when the
     * activity is showing a two-pane pairing UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PairingPreferenceFragment extends PreferenceFragment {
        /**
         * The two-pane pairing page picks the same layouts as the simple screen, using mThis as
         * context because the fragment is static.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (new SettingsKeeper(mThis).GetDeviceID() == null)
                addPreferencesFromResource(R.xml.pref_pairing);
            else
                addPreferencesFromResource(R.xml.pref_paired);

            BundleScanPairButton((PreferenceActivity)getActivity(), this);
        }
    }

    /**
     * Wires the scan button and the two web links. With a null fragment, lookups use the activity.
     * ScanAndPairButton must be present in the loaded screen, while the two links are optional.
     */
    private static void BundleScanPairButton(final PreferenceActivity activity, PreferenceFragment fragment){

        Runnable click_scan_pair = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity, QRScanner.class);
                // The camera choice comes from the saved setting, not from the checkbox currently
                // on screen.
                i.putExtra("front_camera", new SettingsKeeper(mThis).IsFrontCamera());
                // Started through the activity so the scan result reaches onActivityResult.
                activity.startActivityForResult(i, QRScanner.SCAN_QR_CODE);
            }
        };

        ButtonPreference button;
        if (fragment == null)
            button = (ButtonPreference)activity.findPreference("ScanAndPairButton");
        else
            button = (ButtonPreference)fragment.findPreference("ScanAndPairButton");

        button.setOnClickButton(click_scan_pair, R.id.buttonScanAndPair);

        Preference sign_up;
        if (fragment == null)
            sign_up = activity.findPreference("SignUpAction");
        else
            sign_up = fragment.findPreference("SignUpAction");
        if (sign_up != null)
            sign_up.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean result = true;
                // Returns false when no app can open the link, and tells the user to install a
                // browser.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(DummyContent.ServerAPI + "Login/Register"));
                    activity.startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No application can handle this request," +
                            " Please install a web browser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }
        });


        Preference pairing;
        if (fragment == null)
            pairing = activity.findPreference("PairingAction");
        else
            pairing = fragment.findPreference("PairingAction");
        if (pairing != null)
        pairing.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean result = true;
                // Opens the server's device page with the same no-browser fallback as the sign-up
                // link.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(DummyContent.ServerAPI + "Merchant/PosDevices"));
                    activity.startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No application can handle this request," +
                            " Please install a web browser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }
        });

    }
    /**
     * Binds the three checkbox statics and the pincode preference from the fragment, or from the
     * activity when the fragment is null. Each checkbox then saves its own value as soon as it
     * changes, and the method decides whether the pincode entry is usable.
     */
    private static void SetSettings(PreferenceActivity activity, PreferenceFragment fragment, boolean reset_pin){
        PreferenceScreen screen = null;
        ButtonControlEditTextPreference pincode = null;
        if (fragment != null) {
            mBtcPreference = (CheckBoxPreference)fragment.findPreference("mBtc");
            CameraFrontPreference = (CheckBoxPreference)fragment.findPreference("camera_front");
            ExchangeRatePreference = (CheckBoxPreference)fragment.findPreference("exchange_rate");
            pincode = (ButtonControlEditTextPreference)fragment.findPreference("pincode");
            screen = fragment.getPreferenceScreen();
        }
        else {
            if (activity != null) {
                mBtcPreference = (CheckBoxPreference)activity.findPreference("mBtc");
                CameraFrontPreference = (CheckBoxPreference)activity.findPreference("camera_front");
                ExchangeRatePreference = (CheckBoxPreference)activity.findPreference("exchange_rate");
                pincode = (ButtonControlEditTextPreference)activity.findPreference("pincode");
                screen = activity.getPreferenceScreen();
            }
        }

        // mThis supplies the context, so InitDefaultVars must already have run.
        final SettingsKeeper settings = new SettingsKeeper(mThis);

        mBtcPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean use_mbtc = (Boolean) newValue;
                // Only the changed flag is passed, with every other argument null; returning true
                // lets the checkbox keep its new state.
                settings.SaveAllSettings(null, null, null, use_mbtc, null, null, null, null, null);
                return true;
            }
        });

        CameraFrontPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean camera_front = (Boolean)newValue;
                settings.SaveAllSettings(null, null, null, null, camera_front, null, null, null, null);
                return true;
            }
        });

        ExchangeRatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean exchange_rate = (Boolean)newValue;
                settings.SaveAllSettings(null, null, null, null, null, exchange_rate, null, null, null);
                return true;
            }
        });

        // Screens without a pincode preference skip all pincode handling.
        if (pincode != null && screen != null) {
            final SettingsKeeper sc = new SettingsKeeper(activity);
            // The pincode entry is enabled only if a pincode is stored or a prompt was requested;
            // otherwise it is greyed out.
            if (sc.IsPincodeExist() || SetPincode) {
                pincode.setSelectable(true);
                pincode.setEnabled(true);
                // The request is cleared first, then the dialog opens immediately in the mode
                // chosen by reset_pin.
                if (SetPincode) {
                    SetPincode = false;
                    SetPinCode(pincode, screen, true, new SettingsKeeper(activity), reset_pin);
                }
                else {
                    // With a stored pincode the condition is only attached, and the dialog waits
                    // for the user to tap it.
                    if (sc.IsPincodeExist())
                        SetPinCode(pincode, screen, false, new SettingsKeeper(activity), reset_pin);
                }
            }
            else {
                pincode.setSelectable(false);
                pincode.setEnabled(false);
            }
        }
    }

    /**
     * Sets the dialog texts for each step. ask prompts for the current pin on the open dialog.
     * active switches to the new-pin prompt and clears the saved text. Otherwise the open dialog
     * shows the new-pin prompt.
     */
    private static void resetPincodePref(ButtonControlEditTextPreference pincode, boolean ask, boolean active){
        if (ask) {
            pincode.getDialog().setTitle("Current 6 digit pincode");
            pincode.getEditText().setHint("Enter existing pincode");
            pincode.getEditText().setText("");
        } else if (active) {
            pincode.setDialogTitle("Create a new 6 digit pincode");
            pincode.getEditText().setHint("Enter a new pincode");
            pincode.setText("");
        } else {
            pincode.getDialog().setTitle("Create a new 6 digit pincode");
            pincode.getEditText().setHint("Enter a new pincode");
            pincode.getEditText().setText("");
        }
    }
    private static Preference.OnPreferenceChangeListener GetPincodeChangeListener(
            final PreferenceScreen screen, final ButtonControlEditTextPreference pincode, final int count, final Runnable done) {
        // Runs each time the pincode preference reports a change. Until count accepted entries are
        // reached, it reopens the dialog with a simulated click. With count 3, the first two
        // entries reopen it (count_ goes 1→2→3) and the third posts done if one was given.
        Preference.OnPreferenceChangeListener reset = new Preference.OnPreferenceChangeListener() {
            private int count_ = 1;
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (count_ < count && pincode.getOnPreferenceChangeListener() != null) {
                    ++count_;
                    // Marks the next click as automatic, so the click listener in SetPinCode keeps
                    // the condition state instead of resetting it.
                    pincode.AutomaticClick = true;
                    // Uses the preference order as the list position for the simulated click.
                    screen.onItemClick(null, null, pincode.getOrder(), 0);
                }
                else {
                    if (done != null) {
                        Handler handler = new Handler();
                        // Posting defers done until the current change callback has returned.
                        handler.post(done);
                    }
                }
                // Always returns false, so the typed pin is never stored as the preference value.
                return false;
            }
        };
        return reset;
    }
    public static void SetPinCode(final ButtonControlEditTextPreference pincode, final PreferenceScreen screen, boolean click, final SettingsKeeper settings, final boolean reset) {
        // State machine for the pincode dialog, driven through IsMatch. Change mode takes old pin,
        // new pin, then confirmation; create mode takes new pin, then confirmation.
        final ButtonControlEditTextPreference.Condition condition = new ButtonControlEditTextPreference.Condition() {
            private String errorMessage = null;
            private boolean reEnter = false;
            private String previuosPin = null;
            // Three dialog rounds when a pincode exists and no reset is asked for (the change
            // mode); two rounds otherwise (the create mode).
            private int Repeats = settings.IsPincodeExist() && reset == false ? 3 : 2;
            private boolean ask = settings.IsPincodeExist() && reset == false ? true : false;
            private String OldPin = null;
            // Once tries reaches 7, even a correct old pin is refused until Reset sets tries back
            // to zero.
            private final int try_count = 7;
            private int tries = 0;

            @Override
            public String getErrorMessage() {
                return this.errorMessage;
            }

            // Runs on each manual click. It restores the starting step, clears errors, and
            // installs a fresh change listener that counts Repeats rounds.
            @Override
            public void Reset() {
                this.tries = 0;
                this.ask = settings.IsPincodeExist() && reset == false ? true : false;
                resetPincodePref(pincode, ask, false);
                pincode.AutomaticClick = false;
                pincode.getEditText().setError(null);
                pincode.getEditText().clearFocus();
                this.errorMessage = null;
                this.reEnter = false;
                this.previuosPin = null;
                Preference.OnPreferenceChangeListener listener = GetPincodeChangeListener(screen, pincode, Repeats, null);
                pincode.setOnPreferenceChangeListener(listener);
                pincode.SetCondition(this);
            }

            @Override
            public boolean IsMatch(String param) {
                boolean result = false;
                // Only the length is checked, so inputs of six or more characters pass this test.
                if (param.length() < 6)
                    this.errorMessage = "Pincode must be 6 digit length";
                else {
                    // The old-pin step happens only in change mode; a correct pin moves on to the
                    // new-pin prompt.
                    if (ask && Repeats == 3) {
                        if (settings.CheckPincode(param) && tries < try_count) {
                            ask = false;
                            resetPincodePref(pincode, ask, true);
                            // Kept so the stored password can be fetched with the old pin when the
                            // new pin is saved.
                            OldPin = param;
                        } else {
                            errorMessage = "You typed in incorrect pincode";
                            ++tries;
                            return result;
                        }
                    }
                    else
                    if (reEnter) {
                        if (!param.equals(previuosPin)) {
                            this.errorMessage = "Entered pincode dosen't match to previous entered one";
                            return result;
                        }
                        else {
                            // Change mode saves the new pin together with the password read
                            // through the old pin. Create mode holds the pin for SaveSettings and
                            // starts pairing.
                            if (Repeats == 3) {
                                settings.SaveAllSettings(null, null, param,
                                        null, null, null, null, null, settings.GetPassword(OldPin));
                                MessageBox.Show(mThis, "Pincode", "Pincode was successfully changed", R.drawable.success, null);
                            }
                            else {
                                DevicePincode = param;

                                if (mThis != null) {
                                    InputMethodManager imm = (InputMethodManager)mThis.getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    // The keyboard is hidden before the pairing progress dialog
                                    // appears.
                                    imm.hideSoftInputFromWindow(pincode.getEditText().getWindowToken(), 0);
                                    mThis.ExecutePairOperation();
                                }
                            }
                        }
                    }
                    else
                    if (!reEnter) {
                        previuosPin = param;
                        reEnter = true;
                        pincode.setDialogTitle("Re-enter the 6 digit pincode");
                        pincode.getEditText().setHint("Re-enter the pincode");
                        pincode.setText("");
                    }

                    // Every accepted step returns true, which lets the change listener count the
                    // round.
                    result = true;
                }
                return result;
            }
        };

        pincode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Manual taps restart the flow; an automatic reopen only clears the flag.
                if (pincode.AutomaticClick == false)
                    condition.Reset();
                else
                    pincode.AutomaticClick = false;
                return true;
            }
        });

        // click opens the dialog at once instead of waiting for a tap.
        if (click) {
            screen.onItemClick(null, null, pincode.getOrder(), 0);
        }
    }
    /**
     * Shows the settings section with an optional pincode prompt. Single pane rebinds the existing
     * list now; two panes switch to the settings fragment, passing the flag as an argument.
     */
    public static void SwitchToSettings(PreferenceActivity activity, boolean pin){
        SetPincode = pin;
        if (isSimplePreferences(activity)) {
            SetSettings(activity, null, pin);
        } else {
            Bundle args = new Bundle();
            args.putBoolean("SetPincode", pin);
            Header header = new Header();
            header.title = "Settings";
            header.fragment = SettingsPreferenceFragment.class.getName();
            header.fragmentArguments = args;
            activity.switchToHeader(header);
            activity.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Marks list position 1 as the checked header.
            activity.getListView().setItemChecked( 1, true);
        }
    }

    /**
     * PairingTask outcomes; onPostExecute maps each of them to a message.
     */
    private enum ConnectionStatus {
        NOCONNECTION,
        NOTPAIRED,
        EXCEPTION,
        PERMISSION_DENIED,
        SUCCESS,
    }
}
