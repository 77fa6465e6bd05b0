/*
 * Robolectric tests of selling, each opening the Sell item through the detail activity, typing an
 * amount, pressing a request button and building the PaymentActivity that the Sell screen started.
 * Before each test TestBackOffice.Start and PairByLink run; after each, every payment window that
 * was built is paused, stopped and destroyed. The helpers wait through TestBackOffice.WaitFor and
 * read views as text. They decode the shown QR image with ZXing's reader and reach the payment
 * window's private WebSocket field by reflection to tell one connection from the next.
 */
package com.zenrazo.coinpippos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.utils.ClientWebSocket;
import com.zenrazo.utils.SettingsKeeper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Selling: the Sell screen's payment request by QR code or SMS, the payment screen until it is
 * paid, cancelled or expired, and the requests refused
 */
@RunWith(RobolectricTestRunner.class)
public class SellTest {
    /**
     * Controllers of every payment window built, kept so that Request and Close can tear them
     * down.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    /**
     * The detail activity that shows the Sell item, set by OpenSell.
     */
    private ZenraZoPOSDetailActivity mSell;

    @Before
    public void Pair() {
        TestBackOffice.Start();
        TestBackOffice.PairByLink();
    }

    @After
    public void Close() {
        // the app destroys a finished window; here it is done for it, which stops its polling
        for (ActivityController<?> screen : mScreens)
            screen.pause().stop().destroy();
    }

    @Test
    public void QrSalePaidOverWebSocket() throws Exception {
        OpenSell();
        TextView rate = mSell.findViewById(R.id.textViewSellExchange);
        assertEquals(View.VISIBLE, rate.getVisibility());
        // The leading space is part of the label's text; the rate seen here, 500 USD per BTC,
        // drives every amount below.
        assertEquals(" 500.00 USD = 1 BTC", rate.getText().toString());
        Type("5");
        // 5 USD at 500 USD per BTC is 5 / 500 = 0.01 BTC.
        assertEquals(" Equals 0.01 BTC", Text(mSell, R.id.textViewSellExchangeAmount));

        PaymentActivity pay = Request(R.id.ButtonGenQR);
        Intent request = pay.getIntent();
        // The QR text is decoded from the image itself, so the amount and label check what a
        // wallet would read.
        assertEquals("bitcoin:" + request.getStringExtra("Address") + "?amount=0.01&label=Demo+Merchant", QrText(pay));
        assertEquals("5.00 USD (0.01  BTC)", Text(pay, R.id.textViewPayAmount));
        assertEquals("500.00 USD = 1 BTC", Text(pay, R.id.textViewExAmount));
        assertEquals(" 0.00 / 0.01", Text(pay, R.id.textViewConvertedAmount));
        // Prefix only, since seconds tick: 4:5 covers 4:50 to 4:59, the first seconds of a
        // five-minute request.
        assertTrue(pay.getTitle().toString().startsWith("Payment 4:5"));
        // Once the request is made, the Sell screen's amount field is empty again.
        assertEquals("", Text(mSell, R.id.editTextSellAmount));

        // The first open socket, remembered so that the reconnect after a part payment can be told
        // apart.
        ClientWebSocket first = WaitForSocket(pay, null);
        // 0.004 of 0.01 BTC is a part payment, so the window stays open.
        TestBackOffice.Pay(request.getStringExtra("RequestID"), "0.004");
        TestBackOffice.WaitFor(() -> " 0.004 / 0.01".equals(Text(pay, R.id.textViewConvertedAmount)));
        // a part paid: the window listens again on a new connection
        WaitForSocket(pay, first);
        // 0.006 more brings the total to 0.01 BTC, the full amount.
        TestBackOffice.Pay(request.getStringExtra("RequestID"), "0.006");
        TestBackOffice.ClickOk("Payment was successfully made ");
        // the thanks come from the WebSocket's message only
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(" 0.01 / 0.01", Text(pay, R.id.textViewConvertedAmount));
        assertEquals("Payment", pay.getTitle().toString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void BtcSalePaidOverPolling() throws Exception {
        // Arguments are deviceId, currency, pincode, mbtc, cameraFront, exchangeRate, vector, key
        // and password; the nulls leave the pairing's settings untouched, turning mBTC on and the
        // rate off.
        new SettingsKeeper(RuntimeEnvironment.getApplication()).SaveAllSettings(null, null, null, true, null, false, null, null, null);
        OpenSell();
        assertEquals(View.INVISIBLE, mSell.findViewById(R.id.textViewSellExchange).getVisibility());
        Spinner currency = mSell.findViewById(R.id.spinnerSellCurrency);
        assertEquals("mBTC", currency.getItemAtPosition(1));
        currency.setSelection(1);
        // Lets the spinner's selection callback run before the hint is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Amount in mBTC", ((TextView) mSell.findViewById(R.id.editTextSellAmount)).getHint().toString());
        Type("10");
        // 10 mBTC is 0.01 BTC, and 0.01 × 500 = 5.00 USD.
        assertEquals(" Equals 5.00 USD", Text(mSell, R.id.textViewSellExchangeAmount));

        PaymentActivity pay = Request(R.id.ButtonGenQR);
        // The QR still carries BTC: 10 mBTC becomes amount=0.01.
        assertEquals("bitcoin:" + pay.getIntent().getStringExtra("Address") + "?amount=0.01&label=Demo+Merchant", QrText(pay));
        assertEquals("10.00 mBTC (5.00 USD)", Text(pay, R.id.textViewPayAmount));
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.textViewExRateH).getVisibility());
        // no WebSocket: the coins are seen by CheckRequest polling alone
        WaitForSocket(pay, null).closeBlocking();
        String id = pay.getIntent().getStringExtra("RequestID");
        TestBackOffice.Pay(id, "0.004");
        // Progress is now shown in mBTC: 0.004 BTC is 4.00 mBTC of 10.00.
        TestBackOffice.WaitFor(() -> " 4.00 / 10.00".equals(Text(pay, R.id.textViewConvertedAmount)));
        TestBackOffice.Pay(id, "0.006");
        TestBackOffice.ClickOk("Payment was successfully made ");
        // With the socket closed before any payment, no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(" 10.00 / 10.00", Text(pay, R.id.textViewConvertedAmount));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void SmsRequestShowsTokenAndGateway() {
        OpenSell();
        Type("5");
        PaymentActivity pay = Request(R.id.ButtonScanCard);
        String token = pay.getIntent().getStringExtra("37Token");
        // The SMS code is a six-character token that reaches the payment window as an intent
        // extra.
        assertEquals(6, token.length());
        assertEquals("Send an SMS with the code " + token + " to +1 5550100", Text(pay, R.id.textView37Coins));
        // In the SMS mode the gateway's text, credit and logo show and the QR image is hidden.
        for (int id : new int[] {R.id.textView37Coins, R.id.textViewPowered, R.id.imageView37Coins})
            assertEquals(View.VISIBLE, pay.findViewById(id).getVisibility());
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.imageViewPayQrCode).getVisibility());
        assertEquals("5.00 USD (0.01  BTC)", Text(pay, R.id.textViewPayAmount));
    }

    @Test
    public void CancelAskedAndExpiryAfterFiveMinutes() {
        OpenSell();
        Type("5");
        PaymentActivity first = Request(R.id.ButtonGenQR);
        first.findViewById(R.id.buttonCancelPay).performClick();
        // The negative answer keeps the request open; Back then asks the same question as the
        // cancel button.
        Answer("This payment request will be canceled, are you sure?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(first.isFinishing());
        first.onBackPressed();
        Answer("This payment request will be canceled, are you sure?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(first.isFinishing());

        // the next request in the same process gets its own countdown
        Type("5");
        PaymentActivity second = Request(R.id.ButtonGenQR);
        assertTrue(second.getTitle().toString().startsWith("Payment 4:5"));
        // idleFor moves the main looper's clock on one minute, so the title drops to 3:5x while no
        // message has shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(second.getTitle().toString().startsWith("Payment 3:5"));
        assertNull(TestBackOffice.ShownMessage());
        // Four more minutes make five in all, when the request expires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        TestBackOffice.ClickOk("This payment request is expired");
        assertEquals("Payment", second.getTitle().toString());
        assertTrue(second.isFinishing());
    }

    @Test
    public void RequestsRefused() {
        OpenSell();
        // refused before any call: no amount, under 0.0001 BTC, over the server's TotalBTC
        String[][] refused = {{"", "not set"}, {".", "not set"}, {"0.04", "too small"}, {"600", "too large"}};
        for (String[] amount : refused) {
            Type(amount[0]);
            mSell.findViewById(R.id.ButtonGenQR).performClick();
            TestBackOffice.ClickOk("Amount for request is " + amount[1]);
            // No payment window was started for any refused amount.
            assertNull(shadowOf(mSell).getNextStartedActivity());
        }
        // refused by the server: its error shows and the fields come back
        PreferenceManager.getDefaultSharedPreferences(mSell).edit().putString("Token", "unknown-token").commit();
        Type("5");
        mSell.findViewById(R.id.ButtonGenQR).performClick();
        // While the call is in flight the amount field is disabled.
        assertFalse(mSell.findViewById(R.id.editTextSellAmount).isEnabled());
        TestBackOffice.ClickOk("Permission denied!");
        assertNull(shadowOf(mSell).getNextStartedActivity());
        for (int id : new int[] {R.id.ButtonGenQR, R.id.ButtonScanCard, R.id.editTextSellAmount, R.id.buttonSellRefresh})
            assertTrue(mSell.findViewById(id).isEnabled());
        // The typed amount survives the refusal, so it can be sent again.
        assertEquals("5", Text(mSell, R.id.editTextSellAmount));
    }

    private void OpenSell() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ZenraZoPOSDetailActivity.class);
        i.putExtra(ZenraZoPOSDetailFragment.ARG_ITEM_ID, DummyContent.MenuType.SELL.ordinal());
        // setup() runs the activity through create, start and resume, so the fragment's views
        // exist when the test reads them.
        mSell = Robolectric.buildActivity(ZenraZoPOSDetailActivity.class, i).setup().get();
        // Drains the started-activity queue so that later getNextStartedActivity calls see only
        // what the Sell screen starts.
        while (shadowOf(mSell).getNextStartedActivity() != null)
            ; // the screens that pairing opened
        Button qr = mSell.findViewById(R.id.ButtonGenQR);
        // The tests press the QR button only once it is enabled.
        TestBackOffice.WaitFor(qr::isEnabled);
    }

    private void Type(String amount) {
        ((TextView) mSell.findViewById(R.id.editTextSellAmount)).setText(amount);
    }

    /** Press the button, then open the payment window that the Sell screen starts */
    private PaymentActivity Request(int button) {
        // a finished window is destroyed, as the system does, which ends its polling task
        mScreens.removeIf(screen -> screen.get().isFinishing() && screen.pause().stop().destroy() != null);
        // The window may be started after the click has returned, hence the wait; the one-slot
        // array lets the lambda hand the intent out.
        mSell.findViewById(button).performClick();
        Intent[] next = new Intent[1];
        TestBackOffice.WaitFor(() -> (next[0] = shadowOf(mSell).getNextStartedActivity()) != null);
        assertEquals(PaymentActivity.class.getName(), next[0].getComponent().getClassName());
        // Built from the intent the Sell screen started, so the window gets the same extras the
        // Sell screen put in.
        ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class, next[0]).setup();
        mScreens.add(screen);
        // Runs the work the new window posted to the main looper before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static void Answer(String question, int button) {
        // Waits until a dialog with exactly this text is showing, then presses the given button on
        // the latest dialog.
        TestBackOffice.WaitFor(() -> question.equals(TestBackOffice.ShownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payment window's open WebSocket, once it is another than the one given */
    private static ClientWebSocket WaitForSocket(PaymentActivity pay, ClientWebSocket other) throws Exception {
        // The private field named WebSocket is read by reflection, since the window offers no
        // other way to reach it.
        Field field = PaymentActivity.class.getDeclaredField("WebSocket");
        field.setAccessible(true);
        ClientWebSocket[] socket = new ClientWebSocket[1];
        TestBackOffice.WaitFor(() -> {
            try {
                socket[0] = (ClientWebSocket) field.get(pay);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // Done only when a non-null socket differs from the one given and is OPEN; with null
            // given, the first open socket is enough.
            return socket[0] != null && socket[0] != other && socket[0].getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN;
        });
        return socket[0];
    }

    private static String QrText(PaymentActivity pay) throws Exception {
        // Reads the shown bitmap back into pixels and decodes it with ZXing, so the tests check
        // the encoded text, not the image.
        Bitmap image = ((BitmapDrawable) ((ImageView) pay.findViewById(R.id.imageViewPayQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * The text of a TextView with the given id in the given window.
     */
    private static String Text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
