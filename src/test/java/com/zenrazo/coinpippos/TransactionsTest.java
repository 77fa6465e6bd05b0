/*
 * End-to-end Robolectric tests of the transaction list, the refund lookup and the transaction
 * details screen, run against the test back office. Before each test the back office starts, the
 * device pairs by link, and the started-activity queue is drained. Each test makes fully paid
 * sales through Sell, opens a menu screen with Open, and waits on the app's background calls with
 * WaitFor. Lookup and Details chain together: Lookup types a query on the Refund screen and
 * returns the details intent it starts, and Details builds that activity and waits until its
 * content has loaded. References carry System.nanoTime() so that each test can tell its own sales
 * apart from any others the back office holds.
 */
package com.zenrazo.coinpippos;

import static com.zenrazo.coinpippos.TestBackOffice.ClickOk;
import static com.zenrazo.coinpippos.TestBackOffice.ShownMessage;
import static com.zenrazo.coinpippos.TestBackOffice.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.foound.widget.AmazingListView;
import com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker;
import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.utils.RequestHelper;
import com.zenrazo.utils.ResponseHelper;
import com.zenrazo.utils.SettingsKeeper;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import us.monoid.web.Resty;
import us.monoid.web.XMLResource;

/**
 * Transactions (job 8), refund lookup (job 9), transaction details and refund (job 10), through the
 * app's screens against the back-office stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * The scanner receives this address inside a bitcoin: URI that also carries an amount, and the
     * spinner is then expected to show the bare address.
     */
    private static final String SCANNED = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";

    @Before
    public void Pair() {
        // The back office must be listening before PairByLink asks it for a device link.
        TestBackOffice.Start();
        TestBackOffice.PairByLink();
        // Each call pops one intent from the application's queue. The empty loop therefore
        // discards every activity that pairing started, so later checks see only what the test
        // itself starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
    }

    @Test
    public void TransactionsPageAsListEndsRefreshAndOpenDetails() throws Exception {
        String tag = "page" + System.nanoTime();
        // Eleven sales: one more than the first page holds, so the list has to fetch a second
        // page.
        for (int i = 0; i < 11; i++)
            Sell(tag + i, 1);
        AmazingListView list = Open(DummyContent.MenuType.TRANSACTIONS).findViewById(R.id.lsTransactionsComposer);
        // The list is newest first, so the top row is the last sale, tag+10.
        WaitFor(() -> Rows(list) == 10);
        View first = Row(list, 0);
        assertEquals("Ref: " + tag + 10, Text(first, R.id.textViewTIRef));
        // A sale of 1 USD shows +0.002 BTC, which matches the 0.002 BTC = 1 USD rate shown on the
        // details screen. Incoming amounts are drawn in green.
        assertEquals("+0.002 BTC", Text(first, R.id.TextViewTIAmountBtc));
        assertEquals(Color.rgb(0, 117, 0), ((TextView) first.findViewById(R.id.TextViewTIAmountBtc)).getCurrentTextColor());
        assertEquals("Unconfirmed", Text(first, R.id.textViewTIConf));
        // the last row is off screen: no second page yet; it comes when the list reaches its end
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, Rows(list));
        // Selecting row 9 scrolls the list to its end, which triggers the next page. Its first row
        // is the oldest sale, tag+0.
        list.setSelection(9);
        WaitFor(() -> Rows(list) > 10);
        assertEquals("Ref: " + tag + 0, Text(Row(list, 10), R.id.textViewTIRef));

        Sell(tag + "new", 1);
        // Refresh reloads from the first page, so the count drops back to 10 with the newest sale
        // on top.
        list.getRootView().findViewById(R.id.buttonTransactionsRefresh).performClick();
        WaitFor(() -> Rows(list) == 10 && ("Ref: " + tag + "new").equals(Text(Row(list, 0), R.id.textViewTIRef)));

        View row = Row(list, 0);
        // The long-click listener is called directly. The intent it starts carries the row's
        // transaction_details_TI tag as the TransactionId extra.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(row.getTag(R.string.transaction_details_TI), details.getStringExtra("TransactionId"));
    }

    @Test
    public void TransactionsFailureShowsInListRowUntilRefresh() throws Exception {
        // Only the device ID changes here; every other setting is passed as null.
        SettingsKeeper settings = new SettingsKeeper(RuntimeEnvironment.getApplication());
        // The paired ID is kept so it can be restored after the failure.
        String paired = settings.GetDeviceID();
        // a device the back office does not know
        settings.SaveAllSettings("unknown", null, null, null, null, null, null, null, null);
        AmazingListView list = Open(DummyContent.MenuType.TRANSACTIONS).findViewById(R.id.lsTransactionsComposer);
        WaitFor(() -> list.getChildCount() > 0 && "Couldn't get any transaction.".equals(Text(list.getChildAt(0), R.id.TextViewTIReceipt)));
        // The error text takes up one row, because Rows excludes only footer views.
        assertEquals(1, Rows(list));
        assertFalse(list.isEnabled());

        settings.SaveAllSettings(paired, null, null, null, null, null, null, null, null);
        Sell("again" + System.nanoTime(), 1);
        list.getRootView().findViewById(R.id.buttonTransactionsRefresh).performClick();
        // The test waits for laid-out children as well as adapter rows, because the touch below
        // needs the real position of an on-screen child.
        WaitFor(() -> Rows(list) > 1 && list.getChildCount() > 1);
        // a long press on the first row opens its details
        View row = list.getChildAt(0);
        // Only ACTION_DOWN is sent. Advancing the looper two seconds lets the long-press timeout
        // fire without any ACTION_UP.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(row.getTag(R.string.transaction_details_TI), details.getStringExtra("TransactionId"));
    }

    @Test
    public void LookupByReferenceOrReceiptElseNotFound() throws Exception {
        String reference = "find" + System.nanoTime();
        Sell(reference, 1);
        ZenraZoPOSDetailActivity screen = Open(DummyContent.MenuType.REFUND);
        Intent byReference = Lookup(screen, reference);
        // A successful lookup empties the query field.
        assertEquals("", Text(screen.getWindow().getDecorView(), R.id.editTextRefReceiptNum));
        TransactionDetailsActivity details = Details(byReference);
        assertEquals(reference, Text(details.getWindow().getDecorView(), R.id.textViewTDRef));
        // Searching by the receipt number shown on the details screen must reach the same
        // transaction as searching by its reference.
        Intent byReceipt = Lookup(screen, Text(details.getWindow().getDecorView(), R.id.textViewTDReceipt));
        assertEquals(byReference.getStringExtra("TransactionId"), byReceipt.getStringExtra("TransactionId"));

        EditText query = screen.findViewById(R.id.editTextRefReceiptNum);
        query.setText("no such receipt");
        screen.findViewById(R.id.ButtonProcessRefund).performClick();
        WaitFor(() -> ShownMessage() != null);
        assertTrue(ShownMessage().startsWith("Nothing was found"));
        // Dismissing the dialog stops ShownMessage from reporting the old message.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // reset clears the latest-dialog record, so any dialog seen after this point must be a new
        // one.
        ShadowAlertDialog.reset();
        query.setText("  ");
        screen.findViewById(R.id.ButtonProcessRefund).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShownMessage());
        assertTrue(screen.findViewById(R.id.ButtonProcessRefund).isEnabled());
        // A blank query does nothing: no message, the button stays enabled, and no screen starts.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // the screen is left before the server answers
        ActivityController<ZenraZoPOSDetailActivity> left = Robolectric.buildActivity(ZenraZoPOSDetailActivity.class, screen.getIntent()).setup();
        ((EditText) left.get().findViewById(R.id.editTextRefReceiptNum)).setText(reference);
        // A second Refund screen is built from the same intent, sends a lookup, and is destroyed
        // before the answer can arrive.
        left.get().findViewById(R.id.ButtonProcessRefund).performClick();
        left.pause().stop().destroy();
        // Fifty rounds of 20 ms sleeps and idles give the answer about a second to come back and
        // be delivered.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void RefundToScannedAddressEndToEnd() throws Exception {
        // Saves pincode "123456" and an empty last setting; the success path below depends on
        // both. The null arguments leave the paired device ID usable by Sell.
        new SettingsKeeper(RuntimeEnvironment.getApplication()).SaveAllSettings(null, null, "123456", null, null, null, null, null, "");
        String reference = "refund" + System.nanoTime();
        Sell(reference, 5);
        TransactionDetailsActivity details = Details(Lookup(Open(DummyContent.MenuType.REFUND), reference));
        View view = details.getWindow().getDecorView();
        assertEquals("refund is allow", Text(view, R.id.textViewTransactionStatus));
        assertEquals(View.VISIBLE, view.findViewById(R.id.scrollViewRefund).getVisibility());
        // A refundable sale shows the refund part and hides the cancel button.
        assertEquals(View.GONE, view.findViewById(R.id.buttonCancelTD).getVisibility());
        view.findViewById(R.id.textViewTxId).performClick();
        // Clicking the transaction ID opens a web address made of a fixed prefix and that ID.
        assertEquals("https://blockchain.info/tx/" + Text(view, R.id.textViewTxId),
                shadowOf(details).getNextStartedActivity().getDataString());

        EditText fiat = view.findViewById(R.id.editTextSellAmountRefund1), btc = view.findViewById(R.id.editTextSellAmountRefund2);
        assertEquals("5.00", fiat.getText().toString());
        // The 5 USD sale is offered back in full: 5 × 0.002 = 0.01 BTC.
        assertEquals("0.01", btc.getText().toString());
        // radio1Refund switches the rate text so that it is expressed per 1 USD.
        view.findViewById(R.id.radio1Refund).performClick();
        assertEquals("0.002 BTC = 1 USD", Text(view, R.id.textViewTDRExchangeRate));
        // Touching a field before typing makes that field the source of the conversion. 2.5 USD ×
        // 0.002 gives 0.005 BTC, and 0.004 BTC / 0.002 gives 2.00 USD.
        Touch(fiat);
        fiat.setText("2.5");
        assertEquals("0.005", btc.getText().toString());
        Touch(btc);
        btc.setText("0.004");
        assertEquals("2.00", fiat.getText().toString());
        // With the BTC field as the source, 0.005 BTC is 2.50 USD, the figure the confirmation
        // shows.
        btc.setText("0.005");

        Spinner addresses = view.findViewById(R.id.spinnerRefundAddresses);
        // Before any scan the spinner holds two entries, and the second one starts the scanner
        // when selected.
        assertEquals(2, addresses.getCount());
        assertEquals("Scan new bitcoin address", addresses.getItemAtPosition(1));
        addresses.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(details).getNextStartedActivity();
        assertEquals(QRScanner.class.getName(), scan.getComponent().getClassName());
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class, scan).setup().get();
        ((ScanditSDKAutoAdjustingBarcodePicker) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0))
                .deliverScan("bitcoin:" + SCANNED + "?amount=1");
        // The scanner's result is handed back by hand, as the system would do when the scanner
        // finishes.
        shadowOf(details).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(3, addresses.getCount());
        // The scanned address is added as a third entry and selected, without its URI prefix or
        // amount.
        assertEquals(SCANNED, addresses.getSelectedItem());

        ((EditText) view.findViewById(R.id.editTextPincode)).setText("123456");
        // The confirmation appears only after the background PrepareRefund call answers, which is
        // why Confirmation waits for it.
        view.findViewById(R.id.buttonMakeRefund).performClick();
        AlertDialog confirm = Confirmation();
        View figures = confirm.getWindow().getDecorView();
        assertEquals(SCANNED, Text(figures, R.id.textView_RAD));
        assertEquals(" 0.005 BTC (2.50 USD)", Text(figures, R.id.textView_AD));
        // The fee of 0.0001 BTC converts at 0.002 BTC per USD to 0.05 USD.
        assertEquals(" 0.0001 BTC (0.05 USD)", Text(figures, R.id.textView_MFD));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ClickOk("Refund successfully complete");
        // Pressing OK on the success message closes the details screen.
        assertTrue(details.isFinishing());

        AmazingListView list = Open(DummyContent.MenuType.TRANSACTIONS).findViewById(R.id.lsTransactionsComposer);
        WaitFor(() -> Rows(list) > 1);
        // The refund is now the newest transaction and keeps the sale's reference.
        View refund = Row(list, 0);
        assertEquals("Ref: " + reference, Text(refund, R.id.textViewTIRef));
        assertEquals("-0.005 BTC", Text(refund, R.id.TextViewTIAmountBtc));
        // Outgoing amounts are shown negative and drawn in red.
        assertEquals(Color.rgb(161, 0, 0), ((TextView) refund.findViewById(R.id.TextViewTIAmountBtc)).getCurrentTextColor());
        list.getOnItemLongClickListener().onItemLongClick(list, refund, 0, 0);
        view = Details(shadowOf(details).getNextStartedActivity()).getWindow().getDecorView();
        // The refund transaction itself cannot be refunded.
        assertEquals("not refundable", Text(view, R.id.textViewTransactionStatus));

        view = Details(Lookup(Open(DummyContent.MenuType.REFUND), reference)).getWindow().getDecorView();
        // A lookup by the same reference opens the original sale again, now marked as already
        // refunded, with the refund part hidden and cancel shown.
        assertEquals("refunded already", Text(view, R.id.textViewTransactionStatus));
        assertEquals(View.GONE, view.findViewById(R.id.scrollViewRefund).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonCancelTD).getVisibility());
    }

    @Test
    public void RefundRefusals() throws Exception {
        SettingsKeeper settings = new SettingsKeeper(RuntimeEnvironment.getApplication());
        String reference = "refuse" + System.nanoTime();
        Sell(reference, 5);
        // no pincode: no refund part
        View view = Details(Lookup(Open(DummyContent.MenuType.REFUND), reference)).getWindow().getDecorView();
        // Without a saved pincode the status reads "refund is deny" and the refund part stays
        // hidden.
        assertEquals("refund is deny", Text(view, R.id.textViewTransactionStatus));
        assertEquals(View.GONE, view.findViewById(R.id.scrollViewRefund).getVisibility());

        settings.SaveAllSettings(null, null, "123456", null, null, null, null, null, "");
        TransactionDetailsActivity details = Details(Lookup(Open(DummyContent.MenuType.REFUND), reference));
        view = details.getWindow().getDecorView();
        EditText btc = view.findViewById(R.id.editTextSellAmountRefund2), pincode = view.findViewById(R.id.editTextPincode);
        Button make = view.findViewById(R.id.buttonMakeRefund);
        btc.setText("");
        make.performClick();
        assertEquals("Invalid amount value", btc.getError().toString());
        btc.setText("0.00009");
        make.performClick();
        // This amount is in BTC, because this test does not turn on mBTC.
        assertEquals("Amount is too small", btc.getError().toString());
        btc.setText("0.001");
        pincode.setText("654321");
        make.performClick();
        assertEquals("Invalid pincode", pincode.getError().toString());
        // After a wrong pincode the button stays disabled until two seconds of looper time have
        // passed.
        assertFalse(make.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(make.isEnabled());
        btc.setText("100000");
        pincode.setText("123456");
        make.performClick();
        // Far more than the balance: the back office answers with a message instead of a field
        // error.
        ClickOk("You don't have enough balance to execute this transaction");
        // the back office refuses the payment password
        settings.SaveAllSettings(null, null, "123456", null, null, null, null, null, "wrong");
        btc.setText("0.001");
        make.performClick();
        ClickOk("Permission denied!");
        assertEquals("refund is allow", Text(view, R.id.textViewTransactionStatus));
    }

    @Test
    public void MbtcAmountsAndConfirmationFoldsDustChangeIntoFee() throws Exception {
        // The fourth setting set to true switches amounts to mBTC, 1000 per BTC.
        new SettingsKeeper(RuntimeEnvironment.getApplication()).SaveAllSettings(null, null, "123456", true, null, null, null, null, "");
        String reference = "dust" + System.nanoTime();
        Sell(reference, 5);
        TransactionDetailsActivity details = Details(Lookup(Open(DummyContent.MenuType.REFUND), reference));
        View view = details.getWindow().getDecorView();
        EditText btc = view.findViewById(R.id.editTextSellAmountRefund2);
        EditText fiat = view.findViewById(R.id.editTextSellAmountRefund1);
        // The 5 USD sale is 0.01 BTC, which is 10.00 mBTC, so one mBTC is worth 0.50 USD.
        assertEquals("10.00", btc.getText().toString());
        assertEquals("0.50 USD = 1 mBTC", Text(view, R.id.textViewTDRExchangeRate));
        view.findViewById(R.id.radio1Refund).performClick();
        assertEquals("2.00 mBTC = 1 USD", Text(view, R.id.textViewTDRExchangeRate));
        Touch(fiat);
        fiat.setText("2.5");
        // 2.5 USD at 2 mBTC per USD gives 5.00 mBTC, and 4 mBTC gives back 2.00 USD.
        assertEquals("5.00", btc.getText().toString());
        Touch(btc);
        btc.setText("4");
        assertEquals("2.00", fiat.getText().toString());
        ((EditText) view.findViewById(R.id.editTextPincode)).setText("123456");
        btc.setText("1");
        view.findViewById(R.id.buttonMakeRefund).performClick();
        AlertDialog confirm = Confirmation();
        // The first word of the available-balance text is the number, read without its unit.
        String balance = Text(confirm.getWindow().getDecorView(), R.id.textView_ABD).trim().split(" ")[0];
        // The 0.0001 BTC fee from the BTC test is 0.10 mBTC here.
        assertEquals(" 0.10 mBTC (0.05 USD)", Text(confirm.getWindow().getDecorView(), R.id.textView_MFD));
        // The negative button only closes the confirmation, so the refund can be tried again.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // leaves 0.02 mBTC (0.00002 BTC), under the 0.0000546 BTC dust limit
        btc.setText(new BigDecimal(balance).subtract(new BigDecimal("0.12")).toPlainString());
        // These are the same two seconds of looper time after which RefundRefusals sees the button
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.findViewById(R.id.buttonMakeRefund).performClick();
        View figures = Confirmation().getWindow().getDecorView();
        // Balance B, amount B − 0.12, fee 0.10 leaves 0.02 mBTC of change. That change is added to
        // the fee, which becomes 0.12 mBTC.
        assertEquals(" 0.12 mBTC (0.06 USD)", Text(figures, R.id.textView_MFD));
        assertEquals(" " + balance + " mBTC", Text(figures, R.id.textView_TAD).replaceAll(" \\(.*", ""));
        // Amount plus the enlarged fee equals the whole balance, so nothing remains.
        assertEquals(" 0.00 mBTC (0.00 USD)", Text(figures, R.id.textView_NBD));
    }

    /** A sale of this fiat amount, made and paid in full at the back office */
    private static void Sell(String reference, double local) throws Exception {
        // The app's request classes build a RequestPayment call with the paired device's ID,
        // vector, key and token, and the answer is read back with the same vector and key. Paying
        // exactly the returned BTCAmount settles the sale in full.
        SettingsKeeper settings = new SettingsKeeper(RuntimeEnvironment.getApplication());
        RequestHelper request = new RequestHelper(settings.GetDeviceID(), "RequestPayment", settings.GetVector(), settings.GetKey());
        request.AddStringParam("Token", settings.GetToken());
        request.AddDecimalParam("LocalAmount", local);
        request.AddStringParam("Reference", reference);
        request.AddStringParam("PhoneOrEmail", "");
        request.AddBoolParam("SendRequest", false);
        request.AddBoolParam("_37Coins", false);
        XMLResource r = new Resty().xml(DummyContent.ServerAPI + "API/REST/SendRequest", Resty.put(Resty.content(request.GenerateRequest())));
        ResponseHelper response = new ResponseHelper(r, settings.GetVector(), settings.GetKey());
        TestBackOffice.Pay(response.GetString("RequestID"), response.GetDouble("BTCAmount").toString());
    }

    private static ZenraZoPOSDetailActivity Open(DummyContent.MenuType type) {
        // The menu screen is chosen by the enum's ordinal, so the ordinal has to match the item's
        // ID.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZenraZoPOSDetailActivity.class)
                .putExtra(ZenraZoPOSDetailFragment.ARG_ITEM_ID, type.ordinal());
        return Robolectric.buildActivity(ZenraZoPOSDetailActivity.class, intent).setup().get();
    }

    /** The details intent that the Refund screen's lookup starts */
    private static Intent Lookup(ZenraZoPOSDetailActivity screen, String query) {
        ((EditText) screen.findViewById(R.id.editTextRefReceiptNum)).setText(query);
        // The click starts a background search. The details intent appears only after the answer
        // comes back, so the test polls for it.
        screen.findViewById(R.id.ButtonProcessRefund).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        WaitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(TransactionDetailsActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static TransactionDetailsActivity Details(Intent intent) {
        TransactionDetailsActivity details = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
        // The main view becomes visible once the transaction has loaded.
        WaitFor(() -> details.findViewById(R.id.TD_MainView).getVisibility() == View.VISIBLE);
        return details;
    }

    /** The refund confirmation, once PrepareRefund has answered */
    private static AlertDialog Confirmation() {
        // Requiring textView_AD tells the confirmation layout apart from a plain message box.
        WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_AD) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void Touch(View view) {
        // Sends a single down event at the origin, which is enough to make this field the
        // conversion source.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static int Rows(AmazingListView list) {
        // Leaves out the list's footer views, so only transaction and error rows are counted.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static View Row(AmazingListView list, int position) {
        // Asks the adapter for a new view, so rows that are not on screen, such as position 10,
        // can still be read.
        return list.getAdapter().getView(position, null, list);
    }

    private static String Text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
