/*
 * Shows the details of one transaction fetched from a server and, when it can be refunded, lets
 * the user send part or all of it back to a listed or scanned address. onCreate binds the views,
 * sizes the window and starts GetDetailsTask, whose onPostExecute calls SetInitValues to fill the
 * screen, install the refund listeners and start a five-minute countdown. A refund takes two
 * server round trips: ExecuteRefund validates the input and stores amount, address, password and
 * ids in fields, PrepareRefundTask fetches the figures shown in a confirmation dialog, and its
 * Confirm button starts MakeRefundTask. Amounts are held in BTC and scaled by 1000 only for
 * display and parsing when the mBTC setting is on.
 */
package com.zenrazo.coinpippos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.utils.CurrencyFormat;
import com.zenrazo.utils.MessageBox;
import com.zenrazo.utils.RequestHelper;
import com.zenrazo.utils.ResponseHelper;
import com.zenrazo.utils.SettingsKeeper;
import com.zenrazo.utils.SystemChecker;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import us.monoid.web.Resty;
import us.monoid.web.XMLResource;

public class TransactionDetailsActivity extends Activity {

	private TextView mTxId;
	private TextView mConfirmations;
	private TextView mReference;
	private TextView mReceipt;
	private TextView mDate;
	private TextView mStatus;
	private RadioGroup mRefundType;
	private TextView mExchangeRate;
	private TextView mAmountFiatHeader;
	private EditText mAmountFiat;
	private TextView mAmountBTCHeader;
	private EditText mAmountBTC;
	private Spinner mRefundAddresses;
	private EditText mPinCode;
	private Button mMakeRefund;
	private ScrollView mRefundSection;
	private TextView mRefundHeader;
	private Button mCancel;
	private View mMainView;

	/**
	 * Progress dialog of whichever task is running; LoadDetails, PrepareTransaction and MakeRefund
	 * each replace it and the task's onPostExecute cancels it.
	 */
	private ProgressDialog LoadingDialog;
	/**
	 * Which amount field the user last touched: true for fiat, false for BTC, null before any
	 * touch or after the refund type changes. The text watchers recompute the other field only
	 * when this is set, so text set from code does not bounce between the two fields.
	 */
	private Boolean isFiat = null;
	/**
	 * Kept so onDestroy can cancel the countdown.
	 */
	private CountDownTimer mTimer = null;

	/**
	 * Running tasks, kept so FinishAllThreads can cancel them.
	 */
	GetDetailsTask mGetDetails = null;
	PrepareRefundTask mPrepareRefund = null;
	MakeRefundTask m_MakeRefund = null;
	
	private AlertDialog mConfirmDialog = null;

	/**
	 * Fiat per BTC from the details response; mBTC display divides it by 1000.
	 */
	private double m_ExchangeRate;
	/**
	 * BTC per unit of fiat: fiat 100 at 0.002 gives 0.2 BTC.
	 */
	private double mReverseRate;
	private double mFiatAmount;
	/**
	 * Refund inputs captured by ExecuteRefund and read by the background tasks; mRefundAmount is
	 * always in BTC.
	 */
	private double mRefundAmount;
	private String mAddress;
	private String mPassword;
	/**
	 * Untruncated reference from the details response; the on-screen copy may be shortened, so
	 * MakeRefundTask sends this one.
	 */
	private String mFullReference;
	private String mTxid;
	private String mTransactionID;
	/**
	 * Balance in BTC used by the insufficient-funds check in ExecuteRefund.
	 */
	private double mAvailableBalance;
	private double mBTCAmount;
	/**
	 * Smallest leftover, in BTC, that the confirmation dialog shows as a new balance; anything
	 * below is added to the miner's fee.
	 */
	private final double MIN_NONDUST_OUTPUT = 0.0000546;
	
	//@formatter:off
    private Runnable doExit = new Runnable() {
        // Closes the activity; passed to MessageBox.Show for outcomes that end this screen, while
        // null is passed where the screen stays open.
        public void run() {
        	finish();
        }
    };
    //@formatter:on

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: InitControls binds the views that InitWindowSize and the task's result
		// then use.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_details);
		InitControls();
		InitWindowSize();
		LoadDetails();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer keeps its onFinish from showing the timeout message after the
		// activity is gone.
		if (mTimer != null)
			mTimer.cancel();
		FinishAllThreads();
	}

	/**
	 * Cancels any running task and closes the progress and confirmation dialogs; called on destroy
	 * and when the countdown ends. A task cancelled this way gets onCancelled instead of
	 * onPostExecute, so no late result is applied.
	 */
	private void FinishAllThreads() {
		if (mGetDetails != null)
			mGetDetails.cancel(true);
		if (mPrepareRefund != null)
			mPrepareRefund.cancel(true);
		if (m_MakeRefund != null)
			m_MakeRefund.cancel(true);
		if (LoadingDialog != null)
			LoadingDialog.cancel();
		if (mConfirmDialog != null)
			mConfirmDialog.dismiss();
	}

	// ******************************************************************************************
	// listener on scan new address
	// ******************************************************************************************
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SCAN_QR_CODE is the QR scanner started from the address spinner. Results that are not
		// recognised as an address are ignored.
		if (requestCode == QRScanner.SCAN_QR_CODE) {
			// A bitcoin URI is cut to the address between the 8-character scheme and any '?', so
			// "bitcoin:ADDR?amount=1" yields "ADDR"; a bare string is checked as is. Only strings
			// that pass isBitcoinAddress are added.
			if (resultCode == RESULT_OK) {
				String qr = data.getExtras().getString("result");
				if (qr.startsWith("bitcoin:")) {
					int end_index = qr.indexOf('?');
					if (end_index == -1) {
						qr = qr.substring(8);
						if (isBitcoinAddress(qr))
							AddNewAddress(qr);
					} else {
						qr = qr.substring(8, end_index);
						if (isBitcoinAddress(qr))
							AddNewAddress(qr);
					}
				} else if (isBitcoinAddress(qr))
					AddNewAddress(qr);
			}

		}
	}

	// ******************************************************************************************
	// Touch screen
	// ******************************************************************************************
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Focus is read before dispatching. Afterwards the raw screen point is shifted into the
		// focused view's parent coordinates (raw position minus the view's screen position plus
		// its left or top), and when a finger lifts outside the field's bounds the soft keyboard
		// is hidden.
		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (view instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}

	private boolean isBitcoinAddress(String address) {
		String first_symbols = "[13]";
		Pattern pattern = Pattern.compile("^" + first_symbols + "{1}[123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz]{25,33}$");
		Matcher matcher = pattern.matcher(address);
		return matcher.matches();
	}

	/**
	 * Keeps the keyboard hidden on start and the main view invisible until SetInitValues has
	 * filled it. mCancel is not bound here; HideRefundOption or ShowRefundOption chooses which
	 * button it is.
	 */
	private void InitControls() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mMainView = findViewById(R.id.TD_MainView);
		mMainView.setVisibility(View.INVISIBLE);
		mTxId = (TextView) findViewById(R.id.textViewTxId);
		mTxId.setTextColor(Color.BLUE);
		mTxId.setGravity(Gravity.CENTER);
		mConfirmations = (TextView) findViewById(R.id.textViewConfirmations);
		mReference = (TextView) findViewById(R.id.textViewTDRef);
		mReceipt = (TextView) findViewById(R.id.textViewTDReceipt);
		mDate = (TextView) findViewById(R.id.textViewTD_Date);
		mStatus = (TextView) findViewById(R.id.textViewTransactionStatus);
		mRefundType = (RadioGroup) findViewById(R.id.radioGroupRefund);
		mExchangeRate = (TextView) findViewById(R.id.textViewTDRExchangeRate);
		mAmountFiat = (EditText) findViewById(R.id.editTextSellAmountRefund1);
		mAmountBTC = (EditText) findViewById(R.id.editTextSellAmountRefund2);
		mRefundAddresses = (Spinner) findViewById(R.id.spinnerRefundAddresses);
		mPinCode = (EditText) findViewById(R.id.editTextPincode);
		mMakeRefund = (Button) findViewById(R.id.buttonMakeRefund);
		mRefundSection = (ScrollView) findViewById(R.id.scrollViewRefund);
		mRefundHeader = (TextView) findViewById(R.id.textViewRHeader);
		mAmountFiatHeader = (TextView) findViewById(R.id.textViewDTRAt1);
		mAmountBTCHeader = (TextView) findViewById(R.id.textViewDTRAt2);

	}

	/**
	 * The settings are captured so ExecuteRefund reads the unit and pincode at click time.
	 */
	private void SetRefundButton(final SettingsKeeper settings) {
		mMakeRefund.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExecuteRefund(settings);
			}
		});
	}

	/**
	 * Checks the typed refund and, if it passes, stores its inputs in fields and starts
	 * PrepareTransaction. The BTC field is parsed and, under mBTC, divided by 1000, so 50 mBTC
	 * becomes 0.05 BTC; anything under 0.0001 BTC is rejected. A wrong pincode and a started
	 * refund both lock the button for two seconds.
	 */
	private void ExecuteRefund(SettingsKeeper settings) {
		double value;
		boolean is_mbtc;
		try {
			value = Double.parseDouble(mAmountBTC.getText().toString());
			is_mbtc = settings.IsmBtc();
		} catch (Exception ex) {
			mAmountBTC.requestFocus();
			mAmountBTC.setError("Invalid amount value");
			return;
		}
		if (is_mbtc)
			value = value / 1000;
		if (value < 0.0001) {
			mAmountBTC.requestFocus();
			mAmountBTC.setError("Amount is too small");
		} else {
			String pincode = mPinCode.getText().toString();
			if (!settings.CheckPincode(pincode)) {
				mPinCode.requestFocus();
				mPinCode.setError("Invalid pincode");
				setDelayforRefundButton();
			} else if ((value > 0.01 && value > mAvailableBalance) || (value > mAvailableBalance - 0.0001)) {
				MessageBox.Show(this, "Insufficient funds", "You don't have enough balance to execute this transaction", R.drawable.error, null);
			} else {
				// Both ids are read back from the TxId view, its text and the tag set in
				// SetInitValues.
				mRefundAmount = value;
				mAddress = (String) mRefundAddresses.getSelectedItem();
				mPassword = settings.GetPassword(pincode);
				mTxid = mTxId.getText().toString();
				mTransactionID = (String) mTxId.getTag();
				setDelayforRefundButton();
				PrepareTransaction();
			}
		}
	}

	/**
	 * Re-enables the button two seconds later through a Handler on the main thread, so repeated
	 * taps in that window do nothing.
	 */
	private void setDelayforRefundButton() {
		mMakeRefund.setEnabled(false);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMakeRefund.setEnabled(true);
			}
		}, 2000);// 2 seconds
	}

	/**
	 * On a change of refund type both amount fields are reset to the whole transaction and the
	 * rate line is rewritten in the matching direction. isFiat is cleared first so the text
	 * watchers ignore the setText calls below.
	 */
	private void SetChangeRefundTypeListener(final SettingsKeeper settings) {
		mRefundType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mAmountBTC.setError(null);
				mPinCode.setError(null);
				String btc;
				if (settings.IsmBtc())
					btc = "mBTC";
				else
					btc = "BTC";
				isFiat = null;
				// By fiat: fiat is kept and BTC derived, so fiat 100 at reverse rate 0.002 shows
				// 0.2 BTC or 200 mBTC; the rate line reads fiat per BTC, divided by 1000 for mBTC,
				// so 500 becomes 0.5 per mBTC.
				if (checkedId == R.id.radio0Refund) { // by FIAT
					mAmountFiat.setText(CurrencyFormat.toFiat(mFiatAmount));
					if (settings.IsmBtc())
						mAmountBTC.setText(CurrencyFormat.tomBtc((mFiatAmount * (mReverseRate * 1000))));
					else
						mAmountBTC.setText(CurrencyFormat.toBtc(mFiatAmount * mReverseRate));
					double rate = m_ExchangeRate;
					if (settings.IsmBtc())
						rate = rate / 1000;
					mExchangeRate.setText(CurrencyFormat.toFiat(rate) + " " + settings.GetCurrency() + " = 1 " + btc);
				} else if (checkedId == R.id.radio1Refund) { // by BTC
					mAmountFiat.setText(CurrencyFormat.toFiat(mBTCAmount * m_ExchangeRate));
					if (settings.IsmBtc())
						mAmountBTC.setText(CurrencyFormat.tomBtc(mBTCAmount * 1000));
					else
						mAmountBTC.setText(CurrencyFormat.toBtc(mBTCAmount));
					double rate = mReverseRate;
					if (settings.IsmBtc()) {
						rate = rate * 1000;
						mExchangeRate.setText(CurrencyFormat.tomBtc(rate) + " " + btc + " = 1 " + settings.GetCurrency());
					} else
						mExchangeRate.setText(CurrencyFormat.toBtc(rate) + " " + btc + " = 1 " + settings.GetCurrency());
				}
			}
		});
	}

	/**
	 * Links the two amount fields. Touching a field marks it as the one being edited; its watcher
	 * clears the other field and fills it with the converted value, or leaves it empty when the
	 * text does not parse. The other watcher then fires but does nothing, since isFiat still names
	 * the edited field.
	 */
	private void SetAmountChangeListener(final SettingsKeeper settings) {
		mAmountFiat.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isFiat = true;
				return false;
			}
		});
		mAmountBTC.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isFiat = false;
				return false;
			}
		});
		mAmountFiat.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (isFiat != null && isFiat) {
					mAmountBTC.setText("");
					double value;
					try {
						value = Double.parseDouble(s.toString());
					} catch (Exception ex) {
						return;
					}
					// Fiat times BTC per fiat gives BTC; for mBTC the rate is scaled by 1000
					// first.
					if (settings.IsmBtc())
						mAmountBTC.setText(CurrencyFormat.tomBtc((mReverseRate * 1000) * value));
					else
						mAmountBTC.setText(CurrencyFormat.toBtc(mReverseRate * value));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		mAmountBTC.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (isFiat != null && !isFiat) {
					mAmountFiat.setText("");
					double value;
					try {
						value = Double.parseDouble(s.toString());
					} catch (Exception ex) {
						return;
					}
					// An mBTC entry is turned into BTC before multiplying by fiat per BTC, so 200
					// mBTC at 500 gives 100.
					if (settings.IsmBtc())
						value = value / 1000;
					mAmountFiat.setText(CurrencyFormat.toFiat(m_ExchangeRate * value));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * Both helpers rely on the radio group's child order: fiat button first, BTC button second.
	 */
	private RadioButton GetByFiatRadioButton() {
		return (RadioButton) mRefundType.getChildAt(0);
	}

	private RadioButton GetByBTCRadioButton() {
		return (RadioButton) mRefundType.getChildAt(1);
	}

	/**
	 * Sets the window width to the screen width in portrait, and twice the rounded half height in
	 * landscape, so 1920x1080 gives 1080. A square screen gets half its height, 400 for 800x800.
	 */
	private void InitWindowSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int size = (width < height) ? width : Math.round(height * 0.5f);
		LayoutParams lp = getWindow().getAttributes();
		if (width > height)
			size = size * 2;
		lp.width = size;
		getWindow().setAttributes(lp);
		mExchangeRate = (TextView) findViewById(R.id.textViewTDRExchangeRate);
		AdjustEditTextSize(findViewById(R.id.textViewDTRExRH));
	}

	/**
	 * After the first layout pass has measured the headers, sets the exchange-rate text to 98% of
	 * the width left beside its header: (500 - 200) * 0.98 = 294 pixels. The listener removes
	 * itself so it runs once.
	 */
	private void AdjustEditTextSize(View view) {
		final TextView header = (TextView) findViewById(R.id.textViewDTRExRH);
		final TextView main_header = (TextView) findViewById(R.id.textViewTDHeader);
		final TextView this_view = mExchangeRate;
		ViewTreeObserver observer = view.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int this_width = Math.round((main_header.getWidth() - header.getWidth()) * 0.98f);
				this_view.setWidth(this_width);
			}
		});
	}

	/**
	 * Reads TxId and TransactionId from the launching intent. If both are missing or empty the
	 * activity finishes without a request; otherwise the task runs and fills the screen when done.
	 */
	private void LoadDetails() {
		LoadingDialog = ProgressDialog.show(this, "Loading", "Loading details. Please wait...", true);
		mGetDetails = new GetDetailsTask();
		mGetDetails.txid = getIntent().getStringExtra("TxId");
		mGetDetails.transactionId = getIntent().getStringExtra("TransactionId");
		if ((mGetDetails.txid == null || mGetDetails.txid.length() == 0) && (mGetDetails.transactionId == null || mGetDetails.transactionId.length() == 0)) {
			finish();
			return;
		} else
			mGetDetails.execute((Void[]) null);
	}

	/**
	 * Started only from ExecuteRefund after its checks pass; the task reads the refund fields
	 * stored there.
	 */
	private void PrepareTransaction() {
		LoadingDialog = ProgressDialog.show(this, "Preparing refund", "Preparing transaction. Please wait...", true);
		mPrepareRefund = new PrepareRefundTask();
		mPrepareRefund.execute((Void[]) null);
	}

	/**
	 * Started only from the Confirm button of the confirmation dialog, after PrepareRefundTask
	 * succeeded.
	 */
	private void MakeRefund() {
		LoadingDialog = ProgressDialog.show(this, "Refunding", "Pushing transaction. Please wait...", true);
		m_MakeRefund = new MakeRefundTask();
		m_MakeRefund.execute((Void[]) null);
	}

	/**
	 * Applies a successful details response: unit labels, ids, reference, date, refund status,
	 * rates and amounts, then the address list and every input listener. The listeners are
	 * attached only after the initial setText calls, so those calls do not trigger them.
	 */
	private void SetInitValues(ResponseHelper response, SettingsKeeper settings) {
		String btc;
		boolean show_timer = false;
		if (settings.IsmBtc())
			btc = "mBTC";
		else
			btc = "BTC";
		GetByFiatRadioButton().setText(getString(R.string.transaction_details_R_by) + " " + settings.GetCurrency());
		GetByBTCRadioButton().setText(getString(R.string.transaction_details_R_by) + " " + btc);
		mAmountFiatHeader.setText(getString(R.string.transaction_details_R_amount) + " " + settings.GetCurrency());
		mAmountBTCHeader.setText(getString(R.string.transaction_details_R_amount) + " " + btc);
		// A TxId that is null or the text "null" marks a transaction without a network id; the
		// field then shows a placeholder and is not clickable. Otherwise it is underlined and
		// opens through ACTION_VIEW, with a toast when no app can handle it.
		if (response.GetString("TxId") != null && !response.GetString("TxId").equals("null")) {
			mTxId.setPaintFlags(mTxId.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			mTxId.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blockchain.info/tx/" + mTxId.getText()));
						startActivity(myIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(TransactionDetailsActivity.this, "No application can handle this request," + " Please install a web browser", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			});
			mTxId.setText(response.GetString("TxId"));
		} else {
			mTxId.setText("-----------------------------This is local transaction-----------------------------");
		}
		// The server's own TransactionId rides on the view's tag and is read back by
		// ExecuteRefund.
		mTxId.setTag(response.GetString("TransactionId"));
		mConfirmations.setText(response.GetString("Confirmations"));
		mReceipt.setText(response.GetString("Receipt"));
		String ref = response.GetString("Reference");
		mFullReference = ref;
		// References over 32 characters are cut to 29 plus "...", so the shown text stays at 32;
		// mFullReference keeps the whole value.
		if (ref != null && ref.length() > 32)
			ref = ref.substring(0, 29) + "...";
		mReference.setText(ref);
		mDate.setText(response.GetString("Date"));
		// Checked in order: no pincode set, not refundable, already refunded; only when all pass
		// is the refund section kept and the countdown started. Each branch also sets mCancel,
		// which must be non-null before its listener is attached below.
		if (!settings.IsPincodeExist()) {
			mStatus.setText("refund is deny");
			HideRefundOption();
		} else {
			if (!response.GetBool("Refundable")) {
				mStatus.setText("not refundable");
				HideRefundOption();
			} else if (response.GetBool("Refunded")) {
				mStatus.setText("refunded already");
				HideRefundOption();
			} else {
				ShowRefundOption();
				show_timer = true;
				mStatus.setText("refund is allow");
			}
		}
		m_ExchangeRate = response.GetDouble("ExchangeRate");
		// With the rate hidden, the first row is removed from the layout and the second only made
		// invisible.
		if (!settings.ShowExchange()) {
			View p1 = findViewById(R.id.tableRowExchangeRatePart1);
			View p2 = findViewById(R.id.tableRowExchangeRatePart2);
			p1.setVisibility(View.GONE);
			p2.setVisibility(View.INVISIBLE);
		} else {
			double rate = m_ExchangeRate;
			if (settings.IsmBtc())
				rate = rate / 1000;
			mExchangeRate.setText(CurrencyFormat.toFiat(rate) + " " + settings.GetCurrency() + " = 1 " + btc);
		}
		mReverseRate = response.GetDouble("ReverseRate");
		mFiatAmount = response.GetDouble("FiatAmount");
		// The amount fields start at the full fiat amount with BTC derived from it, the same
		// values the by-fiat choice sets.
		mAmountFiat.setText(CurrencyFormat.toFiat(mFiatAmount));
		if (settings.IsmBtc())
			mAmountBTC.setText(CurrencyFormat.tomBtc((mFiatAmount * (mReverseRate * 1000))));
		else
			mAmountBTC.setText(CurrencyFormat.toBtc(mFiatAmount * mReverseRate));
		SetRefundAdressesList(response.GetJSONArray("RefundAddresses"));
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Balance and BTC amount are stored before the listeners that read them are installed.
		mAvailableBalance = response.GetDouble("AvailableBalance");
		mBTCAmount = response.GetDouble("BTCAmount");
		SetChangeRefundTypeListener(settings);
		SetAmountChangeListener(settings);
		SetRefundButton(settings);
		mMainView.setVisibility(View.VISIBLE);
		if (show_timer)
			InitTimner();
		mPinCode.requestFocus();
	}

	/**
	 * Fills the spinner with the server's addresses, then a final scan entry. A JSON error stops
	 * the loop, keeping the addresses read so far.
	 */
	private void SetRefundAdressesList(JSONArray addresses) {
		ArrayAdapter<String> addresse_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < addresses.length(); i++) {
			String address;
			try {
				address = addresses.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
			addresse_adapter.add(address);
		}
		addresse_adapter.add("Scan new bitcoin address");
		mRefundAddresses.setAdapter(addresse_adapter);
		mRefundAddresses.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the last item starts scanning a new address
				if (mRefundAddresses.getCount() > 1 && position == mRefundAddresses.getCount() - 1) {
					// The count check needs at least one real address, so a list holding only the
					// scan entry, which is selected by itself when shown, does not open the
					// scanner. Selection returns to 0 so the scan entry can be picked again.
					Intent i = new Intent(TransactionDetailsActivity.this, QRScanner.class);
					i.putExtra("front_camera", new SettingsKeeper(TransactionDetailsActivity.this).IsFrontCamera());
					startActivityForResult(i, QRScanner.SCAN_QR_CODE);
					mRefundAddresses.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Inserts a scanned address just before the scan entry and selects it: [A, B, Scan] becomes
	 * [A, B, new, Scan] with position 2 selected. With only the scan entry in the list nothing is
	 * added.
	 */
	private void AddNewAddress(String address) {
		if (mRefundAddresses.getCount() >= 2) {
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) mRefundAddresses.getAdapter();
			adapter.insert(address, adapter.getCount() - 1);
			mRefundAddresses.setSelection(adapter.getCount() - 2);
		}
	}

	/**
	 * No refund possible: the refund header and section are removed and the standalone cancel
	 * button is shown and bound to mCancel.
	 */
	private void HideRefundOption() {
		mRefundHeader.setVisibility(View.GONE);
		mRefundSection.setVisibility(View.GONE);
		mCancel = (Button) findViewById(R.id.buttonCancelTD);
		mCancel.setVisibility(View.VISIBLE);
	}

	/**
	 * Refund allowed: mCancel becomes the cancel button inside the refund section, which stays
	 * visible.
	 */
	private void ShowRefundOption() {
		mCancel = (Button) findViewById(R.id.buttonCancelRefund);
	}

	/**
	 * Builds the confirmation dialog from the PrepareRefund response: address, balance, amount,
	 * fee, total and new balance, each in BTC or mBTC with its fiat value at the response's rate.
	 * Confirm starts MakeRefund; the dialog is stored so FinishAllThreads can dismiss it.
	 */
	private void CreateConfirmWindow(ResponseHelper response, SettingsKeeper settings) {
		String btc;
		if (settings.IsmBtc())
			btc = "mBTC";
		else
			btc = "BTC";
		double available_balance_value = response.GetDouble("AvailableBalance");
		double amount_value = response.GetDouble("Amount");
		double rate = response.GetDouble("ExchangeRate");
		double miners_fee_value = response.GetDouble("MinersFee");
		// The response is in BTC; for mBTC the amounts are multiplied by 1000 and the fiat-per-BTC
		// rate divided by 1000, so products with the rate stay in fiat.
		if (settings.IsmBtc()) {
			available_balance_value = available_balance_value * 1000;
			amount_value = amount_value * 1000;
			rate = rate / 1000;
			miners_fee_value = miners_fee_value * 1000;
		}
		AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View main_view = inflater.inflate(R.layout.confirmation_dialog, null);
		confirmation.setTitle("Refund confirmation");
		confirmation.setCancelable(true);
		TextView refund_address = (TextView) main_view.findViewById(R.id.textView_RAD);
		TextView available_balance = (TextView) main_view.findViewById(R.id.textView_ABD);
		TextView amount = (TextView) main_view.findViewById(R.id.textView_AD);
		TextView miners_fee = (TextView) main_view.findViewById(R.id.textView_MFD);
		TextView total_amount = (TextView) main_view.findViewById(R.id.textView_TAD);
		TextView new_balance = (TextView) main_view.findViewById(R.id.textView_NBD);
		refund_address.setText(mAddress);
		String btc_value;
		if (settings.IsmBtc())
			btc_value = CurrencyFormat.tomBtc(available_balance_value);
		else
			btc_value = CurrencyFormat.toBtc(available_balance_value);
		available_balance.setText(" " + btc_value + " " + btc + " (" + CurrencyFormat.toFiat(available_balance_value * rate) + " " + settings.GetCurrency() + ")");
		if (settings.IsmBtc())
			btc_value = CurrencyFormat.tomBtc(amount_value);
		else
			btc_value = CurrencyFormat.toBtc(amount_value);
		amount.setText(" " + btc_value + " " + btc + " (" + CurrencyFormat.toFiat(amount_value * rate) + " " + settings.GetCurrency() + ")");
		// The remainder is compared in BTC with the dust threshold; a smaller one goes into the
		// fee and the new balance shows 0. Balance 0.05, amount 0.0499 and fee 0.00005 leave
		// 0.00005, so the fee shows 0.0001 and the total 0.05.
		double new_balance_value = available_balance_value - (amount_value + miners_fee_value);
		double compare_value;
		if (settings.IsmBtc())
			compare_value = new_balance_value / 1000;
		else
			compare_value = new_balance_value;
		if (compare_value < MIN_NONDUST_OUTPUT) 
		{
			miners_fee_value = miners_fee_value + new_balance_value;
			new_balance_value = 0;
		}
		if (settings.IsmBtc())
			btc_value = CurrencyFormat.tomBtc(miners_fee_value);
		else
			btc_value = CurrencyFormat.toBtc(miners_fee_value);
		miners_fee.setText(" " + btc_value + " " + btc + " (" + CurrencyFormat.toFiat(miners_fee_value * rate) + " " + settings.GetCurrency() + ")");
		if (settings.IsmBtc())
			btc_value = CurrencyFormat.tomBtc(amount_value + miners_fee_value);
		else
			btc_value = CurrencyFormat.toBtc(amount_value + miners_fee_value);
		total_amount.setText(" " + btc_value + " " + btc + " (" + CurrencyFormat.toFiat((amount_value + miners_fee_value) * rate) + " " + settings.GetCurrency() + ")");
		if (settings.IsmBtc())
			btc_value = CurrencyFormat.tomBtc(new_balance_value);
		else
			btc_value = CurrencyFormat.toBtc(new_balance_value);
		new_balance.setText(" " + btc_value + " " + btc + " (" + CurrencyFormat.toFiat(new_balance_value * rate) + " " + settings.GetCurrency() + ")");
		confirmation.setView(main_view);
		mConfirmDialog = confirmation.create();
		mConfirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		mConfirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				MakeRefund();
			}
		});
		mConfirmDialog.show();
	}

	/**
	 * Starts a five-minute countdown that ticks each second and shows the time left in the title
	 * as m:ss: 125000 ms gives 125 seconds, 2 minutes and 5 left over, padded to "05", so "2:05".
	 * When it ends, all tasks and dialogs are closed and a timeout message ends the activity.
	 */
	private void InitTimner() {
		mTimer = new CountDownTimer(300000, 1000) {
			long minutes;
			long seconds;
			String show_seconds;

			public void onTick(long millisUntilFinished) {
				seconds = millisUntilFinished / 1000;
				minutes = seconds / 60;
				show_seconds = Long.toString(seconds - (minutes * 60));
				if (show_seconds.length() == 1)
					show_seconds = "0" + show_seconds;
				setTitle(getString(R.string.title_activity_transaction_details) + " " + minutes + ":" + show_seconds);
			}

			public void onFinish() {
				FinishAllThreads();
				MessageBox.Show(TransactionDetailsActivity.this, "Timeout", "This request is expired", R.drawable.warning, doExit);
			}
		}.start();
	}

	/**
	 * Outcome of a background request, mapped to a message by each task's onPostExecute.
	 */
	private enum ConnectionStatus {
		NONE, NOCONNECTION, EXCEPTION, PERMISSION_DENIED, SUCCESS
	};

	/**
	 * Sends the final refund with the same fields as PrepareRefundTask plus the full reference and
	 * the receipt text. Success shows a message and closes the activity; failures leave it open so
	 * the user can try again.
	 */
	private class MakeRefundTask extends AsyncTask<Void, Void, ConnectionStatus> {
		private SettingsKeeper settings;
		private ResponseHelper response;
		private String exception;

		@Override
		protected ConnectionStatus doInBackground(Void... params) {
			Resty resty = new Resty();
			try {
				settings = new SettingsKeeper(TransactionDetailsActivity.this);
				if (!SystemChecker.isOnline(TransactionDetailsActivity.this))
					return ConnectionStatus.NOCONNECTION;
				// Each request carries the device id, an action name and the stored vector and
				// key, and the reply is read with the same vector and key. A server error flag
				// becomes PERMISSION_DENIED; any exception becomes EXCEPTION with its message kept
				// for display.
				RequestHelper request = new RequestHelper(settings.GetDeviceID(), "MakeRefund", settings.GetVector(), settings.GetKey());
				request.AddStringParam("Token", settings.GetToken());
				request.AddStringParam("TransactionId", mTransactionID);
				request.AddStringParam("Reference", mFullReference);
				request.AddStringParam("Address", mAddress);
				request.AddStringParam("Password", mPassword);
				request.AddDecimalParam("BTCAmount", mRefundAmount);
				request.AddStringParam("Receipt", mReceipt.getText().toString());
				// The request body is sent by PUT to the SendRequest endpoint under the configured
				// server base and parsed as XML.
				XMLResource r = resty.xml(DummyContent.ServerAPI + "API/REST/SendRequest", Resty.put(Resty.content(request.GenerateRequest())));
				response = new ResponseHelper(r, settings.GetVector(), settings.GetKey());
				if (response.IsError()) {
					return ConnectionStatus.PERMISSION_DENIED;
				}
			} catch (IOException e) {
				exception = e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			} catch (Exception ex) {
				exception = ex.getMessage();
				ex.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			}
			return ConnectionStatus.SUCCESS;
		}

		@Override
		protected void onPostExecute(final ConnectionStatus result) {
			// onPostExecute runs on the main thread, so it can close the progress dialog and show
			// messages.
			LoadingDialog.cancel();
			if (result == ConnectionStatus.SUCCESS) {
				MessageBox.Show(TransactionDetailsActivity.this, "Well done", "Refund successfully complete", R.drawable.success, doExit);
			} else if (result == ConnectionStatus.PERMISSION_DENIED) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "Permission denied!", R.drawable.error, null);
			} else if (result == ConnectionStatus.NOCONNECTION) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "No internet connection. Please check your internet connection setting and try again", R.drawable.error, null);
			} else if (result == ConnectionStatus.EXCEPTION) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "Problem to connect with the server. " + exception, R.drawable.error, null);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * First refund step: sends amount, address and password and on success hands the response,
	 * with the settings loaded in the background, to CreateConfirmWindow.
	 */
	private class PrepareRefundTask extends AsyncTask<Void, Void, ConnectionStatus> {
		private SettingsKeeper settings;
		private ResponseHelper response;
		private String exception;

		@Override
		protected ConnectionStatus doInBackground(Void... params) {
			Resty resty = new Resty();
			try {
				settings = new SettingsKeeper(TransactionDetailsActivity.this);
				if (!SystemChecker.isOnline(TransactionDetailsActivity.this))
					return ConnectionStatus.NOCONNECTION;
				RequestHelper request = new RequestHelper(settings.GetDeviceID(), "PrepareRefund", settings.GetVector(), settings.GetKey());
				request.AddStringParam("Token", settings.GetToken());
				request.AddStringParam("TransactionId", mTransactionID);
				request.AddStringParam("Address", mAddress);
				request.AddStringParam("Password", mPassword);
				request.AddDecimalParam("BTCAmount", mRefundAmount);
				XMLResource r = resty.xml(DummyContent.ServerAPI + "API/REST/SendRequest", Resty.put(Resty.content(request.GenerateRequest())));
				response = new ResponseHelper(r, settings.GetVector(), settings.GetKey());
				if (response.IsError()) {
					return ConnectionStatus.PERMISSION_DENIED;
				}
			} catch (IOException e) {
				exception = e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			} catch (Exception ex) {
				exception = ex.getMessage();
				ex.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			}
			return ConnectionStatus.SUCCESS;
		}

		@Override
		protected void onPostExecute(final ConnectionStatus result) {
			LoadingDialog.cancel();
			if (result == ConnectionStatus.SUCCESS) {
				CreateConfirmWindow(response, settings);
			} else if (result == ConnectionStatus.PERMISSION_DENIED) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "Permission denied!", R.drawable.error, null);
			} else if (result == ConnectionStatus.NOCONNECTION) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "No internet connection. Please check your internet connection setting and try again", R.drawable.error, null);
			} else if (result == ConnectionStatus.EXCEPTION) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "Problem to connect with the server. " + exception, R.drawable.error, null);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Loads the transaction by network id, or by the server TransactionId when the txid is null or
	 * the text "null". Every failure closes the activity through doExit, since there is nothing to
	 * show.
	 */
	private class GetDetailsTask extends AsyncTask<Void, Void, ConnectionStatus> {
		public String txid;
		public String transactionId = null;
		private SettingsKeeper settings;
		private ResponseHelper response;
		private String exception;

		@Override
		protected ConnectionStatus doInBackground(Void... params) {
			Resty resty = new Resty();
			try {
				settings = new SettingsKeeper(TransactionDetailsActivity.this);
				if (!SystemChecker.isOnline(TransactionDetailsActivity.this))
					return ConnectionStatus.NOCONNECTION;
				RequestHelper request = new RequestHelper(settings.GetDeviceID(), "RequestTransactionDetails", settings.GetVector(), settings.GetKey());
				request.AddStringParam("Token", settings.GetToken());
				if (txid != null && !txid.equals("null"))
					request.AddStringParam("TxId", txid);
				else
					request.AddStringParam("TransactionId", this.transactionId);
				XMLResource r = resty.xml(DummyContent.ServerAPI + "API/REST/SendRequest", Resty.put(Resty.content(request.GenerateRequest())));
				response = new ResponseHelper(r, settings.GetVector(), settings.GetKey());
				if (response.IsError()) {
					return ConnectionStatus.PERMISSION_DENIED;
				}
			} catch (IOException e) {
				exception = e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			} catch (Exception ex) {
				exception = ex.getMessage();
				ex.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			}
			return ConnectionStatus.SUCCESS;
		}

		@Override
		protected void onPostExecute(final ConnectionStatus result) {
			LoadingDialog.cancel();
			if (result == ConnectionStatus.SUCCESS) {
				SetInitValues(response, settings);
			} else if (result == ConnectionStatus.PERMISSION_DENIED) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "Permission denied!", R.drawable.error, doExit);
			} else if (result == ConnectionStatus.NOCONNECTION) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "No internet connection. Please check your internet connection setting and try again", R.drawable.error, doExit);
			} else if (result == ConnectionStatus.EXCEPTION) {
				MessageBox.Show(TransactionDetailsActivity.this, "Error", "Problem to connect with the server. " + exception, R.drawable.error, doExit);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
