/*
 * Shows a point-of-sale payment request and waits until the server reports it paid, the user
 * cancels, or a five-minute countdown runs out. onCreate reads amounts and options from the
 * launching Intent and draws either a bitcoin QR code or an SMS-token caption. It then starts a
 * shared static countdown and launches CheckPaymentTask. That task opens a WebSocket carrying the
 * request ID and polls the REST CheckRequest endpoint every half second. A "Bundled" socket
 * message can end the wait early. Both paths only ever raise TotalAcceptedAmount, redraw it
 * through setAccepteAmount, and finish through OnSuccess.
 */
package com.zenrazo.coinpippos;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.utils.ClientWebSocket;
import com.zenrazo.utils.CurrencyFormat;
import com.zenrazo.utils.MessageBox;
import com.zenrazo.utils.QRCodeHelper;
import com.zenrazo.utils.SettingsKeeper;
import com.zenrazo.utils.SystemChecker;
import com.zenrazo.utils.WebSocketFeedback;
import com.google.zxing.WriterException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONException;
import org.json.JSONObject;

import us.monoid.web.JSONResource;
import us.monoid.web.Resty;

public class PaymentActivity extends Activity {
    /**
     * Length of the payment window in milliseconds: 300000 ms is five minutes, counted down in
     * one-second ticks by InitTimer.
     */
    public static final long TOTAL_TIMEOUT = 300000;
    /**
     * Static pointer to the live instance, set in onCreate and cleared in onDestroy or
     * WarnExpired. The static timer callbacks reach the current activity through it, including a
     * recreated one, and skip their work while it is null.
     */
    private static PaymentActivity mThis  = null;
    /**
     * Raised by the timer's onFinish and read at the top of each polling pass, which then returns
     * EXPIRED; static so it survives recreation along with mTimer.
     */
    private static boolean IsExpired = false;
    private boolean isBtcMode;
    /**
     * Static so the countdown keeps running when the activity is recreated; InitTimer starts a new
     * one only while this is null.
     */
    public static CountDownTimer mTimer = null;
    private CheckPaymentTask mCheckPaymentTask;
    private Double TotalFiatAmount;
    private Double TotalBtcAmount;
    /**
     * Amount reported as received, in BTC. Both the poll loop and the socket callback replace it
     * only with a larger value, so an older, smaller reply never lowers the display.
     */
    private Double TotalAcceptedAmount;
    private SettingsKeeper mMainSettings;
    /**
     * Token from the "37Token" extra; while null the screen shows a QR code, otherwise the SMS
     * caption.
     */
    private String m_37Coins = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        setContentView(R.layout.activity_payment);
        setFinishOnTouchOutside(false);
        mMainSettings = new SettingsKeeper(this);
        // InitValues must run before the branch below, because it is what fills m_37Coins.
        InitValues();
        InitCancelButton();
        if (m_37Coins == null)
            InitQRCode();
        else
            InitSms();
        InitTimer();

        mCheckPaymentTask = new CheckPaymentTask();
        mCheckPaymentTask.execute();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // cancel(true) interrupts the polling thread; AsyncTask then calls onCancelled instead of
        // onPostExecute, and onCancelled closes the socket.
        if (mCheckPaymentTask != null)
            mCheckPaymentTask.cancel(true);
        // the countdown goes on across a rotation only
        if (isFinishing() && mTimer != null)
            mTimer.cancel();
        if (mThis == this)
            mThis = null;
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action with a confirmation; only "Yes" finishes, and "No" is
        // given no action.
        MessageBox.Ask(PaymentActivity.this, "Warning", "This payment request will be canceled, are you sure?", R.drawable.warning, "Yes", "No", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, null);
    }
    /**
     * Outcome of one CheckPaymentTask run; onPostExecute chooses the follow-up dialog from it.
     */
    private enum ConnectionStatus {NOCONNECTION, EXCEPTION, SUCCESS, EXPIRED};

    private class CheckPaymentTask extends AsyncTask<Void, Void, ConnectionStatus> {
        /**
         * Runs off the UI thread. Returns NOCONNECTION when offline, EXPIRED once the countdown
         * has ended, and SUCCESS when CheckRequest reports Status "Paid". Any thrown error,
         * including an interrupted sleep after cancel(true), becomes EXCEPTION.
         */
        @Override
        protected ConnectionStatus doInBackground(Void... params) {
            Resty r = new Resty();
            Intent i = getIntent();

            try {
                if (!SystemChecker.isOnline(PaymentActivity.this))
                    return ConnectionStatus.NOCONNECTION;
                // The socket is built with the request ID in its payload and webSocketFeedback as
                // its receiver, and it is connected before polling starts.
                WebSocket = new ClientWebSocket(new Draft_17(), URI.create(DummyContent.ServerWebSocket), webSocketFeedback, "{ Value:\"" + i.getStringExtra("RequestID") + "\" }");
                WebSocket.connect();
                while (true) {
                    if (IsExpired)
                        return ConnectionStatus.EXPIRED;

                    JSONResource res = r.json(DummyContent.ServerAPI + "API/REST/CheckRequest/" + i.getStringExtra("RequestID"));
                    String status = (String)res.get("Status");
                    Double accepted_amount = Double.parseDouble(res.get("AcceptedAmount").toString());

                    // Example: a reply of 0.002 after 0.0 raises the total and redraws; a later
                    // 0.001 is ignored. Views may only be touched on the UI thread, hence
                    // runOnUiThread.
                    if (accepted_amount > TotalAcceptedAmount) {
                        TotalAcceptedAmount = accepted_amount;
                        runOnUiThread(setAccepteAmount);
                    }
                    if (status.equals("Paid"))
                        break;
                    // Half-second pause between REST checks; expiry is therefore noticed within
                    // about one pass after the timer ends.
                    Thread.sleep(500);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return ConnectionStatus.EXCEPTION;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return ConnectionStatus.EXCEPTION;
            }
            return ConnectionStatus.SUCCESS;
        }

        @Override
        protected void onPostExecute(ConnectionStatus result) {
            // The socket is closed for every outcome; a retry builds a fresh one inside the new
            // task.
            if (WebSocket != null) {
                WebSocket.close();
                WebSocket = null;
            }

            final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBarWaitPay);
            progress.setVisibility(View.INVISIBLE);
            if (result == ConnectionStatus.SUCCESS)
                runOnUiThread(OnSuccess);
            else if (result == ConnectionStatus.NOCONNECTION || result == ConnectionStatus.EXCEPTION) {
                MessageBox.Ask(PaymentActivity.this, "Error", "Connection with the server is very poor or lost or some error happen. Whould you like to stay on the payment line?", R.drawable.error, "Yes, try again", "No, close the window", new Runnable() {
                    @Override
                    public void run() {
                        // An AsyncTask instance can execute only once, so a retry needs a new task
                        // object.
                        mCheckPaymentTask = new CheckPaymentTask();
                        mCheckPaymentTask.execute();
                        progress.setVisibility(View.VISIBLE);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
            else
                WarnExpired();
        }

        @Override
        protected void onCancelled() {
            if (WebSocket != null) {
                WebSocket.close();
                WebSocket = null;
            }
        }
    }

    /**
     * Copies the Intent's amounts into fields and fills the static labels. The exchange-rate line
     * appears only when the ShowExchange setting is on. In mBTC mode values are scaled by 1000,
     * e.g. a ReverseRate of 0.002 is formatted as 2, and a Rate of 500 as 0.5 per mBTC.
     */
    private void InitValues() {
        Intent i = getIntent();
        TextView received_btc = (TextView) findViewById(R.id.textViewConvertedAmountH);
        TextView exchnage_rate_label = (TextView) findViewById(R.id.textViewExRateH);
        TextView exchnage_rate = (TextView) findViewById(R.id.textViewExAmount);
        TextView pay_37coins = (TextView) findViewById(R.id.textView37Coins);

        TotalFiatAmount = i.getDoubleExtra("LocalAmount", 0);
        TotalBtcAmount = i.getDoubleExtra("BTCAmount", 0);
        isBtcMode = i.getBooleanExtra("BtcMode", false);
        TotalAcceptedAmount = 0.00;
        runOnUiThread(setAccepteAmount);

        if (mMainSettings.ShowExchange()) {
            exchnage_rate_label.setVisibility(View.VISIBLE);
            String rate;

            if (mMainSettings.IsmBtc())
                rate = CurrencyFormat.tomBtc(i.getDoubleExtra("ReverseRate", 0) * 1000);
            else
                rate = CurrencyFormat.toBtc(i.getDoubleExtra("ReverseRate", 0));

            String btc;
            if (mMainSettings.IsmBtc())
                btc = " mBTC";
            else
                btc = " BTC";

            received_btc.setText("Received " + btc + ":");

            // BtcMode picks the direction: BTC per one unit of local currency from ReverseRate, or
            // local currency per one BTC or mBTC from Rate.
            if (i.getBooleanExtra("BtcMode",false))
                exchnage_rate.setText(rate + btc + " = 1 " + mMainSettings.GetCurrency());
            else
                exchnage_rate.setText(CurrencyFormat.toFiat((mMainSettings.IsmBtc())?i.getDoubleExtra("Rate", 0)/1000:i.getDoubleExtra("Rate", 0)) + " " + mMainSettings.GetCurrency() + " = 1" + btc );
        }

        // m_37Coins stays null when the extra is absent, which makes onCreate draw the QR code.
        if (i.getStringExtra("37Token") != null)
            m_37Coins = i.getStringExtra("37Token");

        // The layout text holds a #gateway# placeholder; a missing or empty gateway gets a fixed
        // fallback number instead.
        if (i.getStringExtra("37Gateway") != null && i.getStringExtra("37Gateway").length() > 0) {
            String value = pay_37coins.getText().toString();
            String new_value = value.replace("#gateway#", i.getStringExtra("37Gateway"));
            pay_37coins.setText(new_value);
        }
        else {
            String new_value = pay_37coins.getText().toString();
            new_value = new_value.replace("#gateway#", "+00 00000000");
            pay_37coins.setText(new_value);
        }
    }

    /**
     * Redraws the requested amount and the "accepted / total" progress in BTC or mBTC. It is
     * posted through runOnUiThread from the poll loop and the socket callback, after either one
     * changes TotalAcceptedAmount.
     */
    private Runnable setAccepteAmount = new Runnable() {
        @Override
        public void run() {
            TextView amount = (TextView) findViewById(R.id.textViewPayAmount);
            TextView converted_amount = (TextView) findViewById(R.id.textViewConvertedAmount);

            // In BTC mode the crypto amount leads and the fiat amount follows in brackets; fiat
            // mode reverses the order.
            if (isBtcMode) {
                amount.setText(((mMainSettings.IsmBtc())?CurrencyFormat.tomBtc(TotalBtcAmount * 1000) + " mBTC" : CurrencyFormat.toBtc(TotalBtcAmount) + " BTC") + " (" + CurrencyFormat.toFiat(TotalFiatAmount) + " " + mMainSettings.GetCurrency() + ")");
                converted_amount.setText((mMainSettings.IsmBtc()) ? " " + CurrencyFormat.tomBtc(TotalAcceptedAmount * 1000) + " / " + CurrencyFormat.tomBtc(TotalBtcAmount * 1000) : " " + CurrencyFormat.toBtc(TotalAcceptedAmount) + " / " + CurrencyFormat.toBtc(TotalBtcAmount));
            } else {
                String btc;
                String btc_amount;
                if (mMainSettings.IsmBtc())
                    btc = " mBTC";
                else
                    btc = " BTC";

                if (mMainSettings.IsmBtc())
                    btc_amount = CurrencyFormat.tomBtc(TotalBtcAmount * 1000);
                else
                    btc_amount = CurrencyFormat.toBtc(TotalBtcAmount);

                amount.setText(CurrencyFormat.toFiat(TotalFiatAmount) + " " + mMainSettings.GetCurrency() + " (" + btc_amount + " " + btc + ")");

                converted_amount.setText((mMainSettings.IsmBtc()) ? " " + CurrencyFormat.tomBtc(TotalAcceptedAmount * 1000) + " / " + CurrencyFormat.tomBtc(TotalBtcAmount * 1000) : " " + CurrencyFormat.toBtc(TotalAcceptedAmount) + " / " + CurrencyFormat.toBtc(TotalBtcAmount));
            }
        }
    };

    private void InitCancelButton() {
        Button cancel =  (Button)findViewById(R.id.buttonCancelPay);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBox.Ask(PaymentActivity.this, "Warning", "This payment request will be canceled, are you sure?", R.drawable.warning, "Yes", "No", new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, null);
            }
        });
    }

    /**
     * Hides the QR code and shows the SMS caption with the token put in place of #token#, sizing
     * the window the same way InitQRCode does.
     */
    private void InitSms() {
        ImageView qr_code = (ImageView) findViewById(R.id.imageViewPayQrCode);
        TextView caption = (TextView) findViewById(R.id.textView37Coins);
        TextView powered = (TextView) findViewById(R.id.textViewPowered);
        ImageView logo = (ImageView) findViewById(R.id.imageView37Coins);

        qr_code.setVisibility(View.INVISIBLE);
        String value = caption.getText().toString();
        value = value.replace("#token#", m_37Coins);
        caption.setText(value);
        caption.setVisibility(View.VISIBLE);
        powered.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;
        // Portrait takes the full width, landscape half the height, and the landscape value is
        // then doubled. So 1080x1920 and 1920x1080 both give a 1080-pixel window, the shorter
        // side.
        int min_width = Math.round((w<h)?w:Math.round(0.5f*h));

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (w > h)?2*min_width:min_width;
        getWindow().setAttributes(lp);
    }

    /**
     * Builds a bitcoin: URI from the Address and BTCAmount extras with the payee as label, and
     * draws it as a square bitmap sized to the window.
     */
    private void InitQRCode() {
        Intent i = getIntent();

        ImageView qr_code = (ImageView) findViewById(R.id.imageViewPayQrCode);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;
        int min_width = Math.round((w<h)?w:Math.round(0.5f*h));

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (w > h)?2*min_width:min_width;
        getWindow().setAttributes(lp);

        String qr_data = "bitcoin:" + i.getStringExtra("Address");
        qr_data += "?amount=" + CurrencyFormat.toBtc(i.getDoubleExtra("BTCAmount", 0));
        String payee = i.getStringExtra("Payee");
        // The Payee extra is required because length() is called on it; the label is cut to 48
        // characters before URL-encoding.
        if (payee.length() > 48)
            payee = payee.substring(0, 48);

        try {
            qr_data += "&label=" + URLEncoder.encode(payee, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            // In portrait the code takes 90% of the width, e.g. 1080 px gives 972, leaving a
            // margin; in landscape it keeps half the height.
            if (w<h)
                min_width = Math.round(min_width * 0.9f);

            qr_code.setImageBitmap(QRCodeHelper.encodeAsBitmap(qr_data, min_width));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the single shared countdown unless one already exists, so a recreated activity keeps
     * the remaining time. Each tick writes the time left into the title as m:ss. onFinish restores
     * the plain title and raises IsExpired, which the poll loop turns into EXPIRED.
     */
    private void InitTimer()
    {
        if (mTimer != null)
            return;

        IsExpired = false;
        mTimer = new CountDownTimer(TOTAL_TIMEOUT, 1000) {
            public void onTick(long millisUntilFinished) {
                if (mThis != null) {
                    // Example: 125000 ms left is 125 s, i.e. 2 minutes and 5 seconds, shown as
                    // 2:05 after zero-padding.
                    long total_seconds = millisUntilFinished / 1000;
                    long total_minutes = total_seconds / 60;
                    long seconds = total_seconds - (total_minutes * 60);
                    String show_seconds = Long.toString(seconds);
                    if (show_seconds.length() == 1)
                        show_seconds = "0" + show_seconds;

                    mThis.setTitle(getString(R.string.title_activity_payment) + " " + total_minutes + ":" + show_seconds);
                }
            }
            public void onFinish() {
                if (mThis != null) {
                    mThis.setTitle(getString(R.string.title_activity_payment));
                    IsExpired = true;
                }
            }
        }.start();
    }

    /**
     * Called when the poll task returns EXPIRED; dismissing the dialog finishes the current
     * instance and clears mThis, so timer callbacks stop touching it.
     */
    private void WarnExpired() {
        if (mThis != null) {
            MessageBox.Show(mThis, "Timeout", "This payment request is expired", R.drawable.warning, new Runnable() {
                @Override
                public void run() {
                    if (mThis != null) {
                        mThis.finish();
                        mThis = null;
                    }
                }
            });
        }
    }

    /**
     * Shared by CheckPaymentTask, which opens and closes it, and by webSocketFeedback, which
     * reopens it after a "Bundled" message that does not yet cover the total.
     */
    private ClientWebSocket WebSocket = null;

    /**
     * Ends the request as paid. It hides the spinner, stops the countdown so it cannot later raise
     * IsExpired, and restores the title. The activity finishes once the approval dialog is
     * dismissed.
     */
    private Runnable OnSuccess= new Runnable() {
        @Override
        public void run() {
            ProgressBar progress = (ProgressBar) findViewById(R.id.progressBarWaitPay);
            progress.setVisibility(View.INVISIBLE);

            if (mTimer != null)
                mTimer.cancel();

            setTitle(getString(R.string.title_activity_payment));
            MessageBox.Show(PaymentActivity.this, "Approved", "Payment was successfully made ", R.drawable.success, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };

    private Runnable OnSuccessNotify= new Runnable() {
        @Override
        public void run() {
            Toast toast = Toast.makeText(getApplicationContext(), "Thank you!", Toast.LENGTH_SHORT);
            toast.show();
        }
    };

    /**
     * Only a message whose Message field is "Bundled" acts. The amount is then re-read from
     * CheckRequest rather than taken from the message, and the display is refreshed. The request
     * then either completes or the socket is reconnected. A message that fails to parse leaves msg
     * empty and is ignored.
     */
    private WebSocketFeedback webSocketFeedback  = new WebSocketFeedback() {
        @Override
        public void OnMessage(String message) {
            Double accepted_amount = 0.0;
            String msg = "";

            try {
                JSONObject mainObject = new JSONObject(message);
                msg = mainObject.getString("Message");
                Object data = mainObject.get("Data");
                if (data != null)
                    accepted_amount = Double.parseDouble(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (msg.equals("Bundled")) {
                try {
                    JSONResource res = new Resty().json(DummyContent.ServerAPI + "API/REST/CheckRequest/" + getIntent().getStringExtra("RequestID"));
                    Double confirmed_amount = Double.parseDouble(res.get("AcceptedAmount").toString());
                    if (confirmed_amount > TotalAcceptedAmount)
                        TotalAcceptedAmount = confirmed_amount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(setAccepteAmount);
                Log.w("Amount", TotalAcceptedAmount.toString());
                // Example: 0.0100 accepted of 0.0100 requested completes. The poll task is
                // cancelled first, so its onPostExecute never runs and success is not reported a
                // second time.
                if (TotalAcceptedAmount  >= TotalBtcAmount) {
                    mCheckPaymentTask.cancel(true);
                    runOnUiThread(OnSuccess);
                    runOnUiThread(OnSuccessNotify);
                }
                else
                {
                    Intent i = getIntent();

                    // Short of the total, the socket is replaced by a new one with the same
                    // request payload, so the next payment can still be pushed.
                    WebSocket.close();
                    WebSocket = new ClientWebSocket(new Draft_17(), URI.create(DummyContent.ServerWebSocket), webSocketFeedback, "{ Value:\"" + i.getStringExtra("RequestID") + "\" }");
                    WebSocket.connect();
                }
            }
        }
    };
}
