/*
 * Shows one of several point-of-sale screens (sell, transaction list, refund lookup, or a plain
 * main view), chosen from a menu type passed in the fragment arguments, and wires each screen to
 * server calls run on AsyncTasks. On the sell screen, ExchangeRateTask loads the local rate and
 * the BTC limit. The amount field then converts between fiat and BTC (or mBTC) as the user types,
 * and PreparePaymentTask sends the request and opens PaymentActivity with the server's reply. The
 * transaction screen pages results into an AmazingListView through PaginationComposerAdapter, and
 * the refund screen looks up a transaction by receipt or reference and opens its details. The rate
 * fields, IsBtcMode and the final amounts are shared between the tasks, the text and spinner
 * listeners and the conversion code, and the task fields are kept so onDestroy can cancel them.
 */
package com.zenrazo.coinpippos;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.coinpippos.data.TransactionComposer;
import com.zenrazo.utils.CurrencyFormat;
import com.zenrazo.utils.MessageBox;
import com.zenrazo.utils.RequestHelper;
import com.zenrazo.utils.ResponseHelper;
import com.zenrazo.utils.SettingsKeeper;
import com.zenrazo.utils.SystemChecker;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.monoid.web.JSONResource;
import us.monoid.web.Resty;
import us.monoid.web.XMLResource;

/**
 * Each instance binds views for only the screen it inflated, so the view fields of the other
 * screens stay null.
 */
public class ZenraZoPOSDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	private Button mQRCode;
	private Button mScanCard;
	private Spinner mCurrency;
	private EditText mSellAmount;
	private EditText mSellReference;
	private Button mRefresh;
	private CheckBox mSendRequest;
	private EditText mPhoneEmail;
	private TextView mExchnageRateLabel;
	/**
	 * Local currency units per 1 BTC, parsed from the server's LocalRate. It stays null until the
	 * first successful ExchangeRateTask, and conversion is skipped while it is null.
	 */
	private Double mExchangeRate = null;
	/**
	 * BTC per 1 local currency unit, derived as 1/mExchangeRate rounded to 8 decimal places.
	 */
	private Double mReverseRate = null;
	/**
	 * Largest BTC amount a request may ask for, taken from the server's TotalBTC and checked in
	 * RequestPayment.
	 */
	private Double mTotalBtc = null;
	/**
	 * Requested amount always expressed in whole BTC, even when the screen works in mBTC. It is
	 * set by CalculateConvertedValue and validated by RequestPayment.
	 */
	private Double mFinalBTCAmount = null;
	/**
	 * Typed fiat amount when the fiat entry is selected, or null in BTC mode. PreparePaymentTask
	 * sends it as LocalAmount.
	 */
	private Double mFinalLocalAmount = null;
	
	//Refund
	private EditText ReceiptOrRef;
	private Button   mIssueRefund;
	
	//data
	private boolean IsSmsRequest;
	/**
	 * True when the spinner's second entry (BTC or mBTC) is chosen, meaning the typed amount is in
	 * coin units rather than fiat. It is forwarded to PaymentActivity as BtcMode.
	 */
	private boolean IsBtcMode = false;
	
	//Transaction
	AmazingListView mTransactionsComposer;
	

	/**
	 * The dummy content this fragment is presenting.
	 */
	private DummyContent.DummyItem mItem;
	
	//last view
	private static DummyContent.DummyItem mLastItem = null;

	/**
	 * Maps the integer in ARG_ITEM_ID to a MenuType by ordinal and looks up its item. NONE means
	 * show the last item again; it is kept in the static mLastItem so it outlives this instance.
	 * If no item was shown yet, mItem stays null and the main layout is used. getArguments() is
	 * dereferenced directly, so the fragment must be created with arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with the activity's progress indicator hidden; each task turns it on while
		// running and off in onPostExecute.
		getActivity().setProgressBarIndeterminateVisibility(false);
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
			DummyContent.MenuType type=DummyContent.MenuType.values()[getArguments().getInt(ARG_ITEM_ID)];
			if(type!=DummyContent.MenuType.NONE){
				// Load the dummy content specified by the fragment
				// arguments.
				mItem = DummyContent.ITEM_MAP.get(type);
				mLastItem = mItem;
			}else{
				if(mLastItem == null){
					//Main
					mItem = null;
				}else{
					//Last view
					mItem = mLastItem;
				}
			}
		}
	}
	
	/**
	 * Cancelling with interruption keeps AsyncTask from calling onPostExecute afterwards. Those
	 * callbacks touch this fragment's views and activity, which are gone after destruction.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if(mExchageRateTask!=null)
	    	mExchageRateTask.cancel(true);
	    if(mPreparePaymentTask!=null)
	    	mPreparePaymentTask.cancel(true);
	    if(mFindTransactionTask!=null)
	    	mFindTransactionTask.cancel(true);
	}
	

	/**
	 * Inflates the layout for mItem's menu type and runs the matching setup method, which binds
	 * the view fields that screen's listeners and tasks use. A null mItem, or an id without its
	 * own layout, falls back to main_fragment without changing the title.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView=null;
		if(mItem!=null){
			getActivity().setTitle(getActivity().getString(R.string.app_name)+" - " + mItem.content);
			switch(mItem.id){
			case SELL:
				rootView = inflater.inflate(R.layout.sell_fragment, container, false);		
				SetupSellFragment(rootView);
				break;
			case TRANSACTIONS:
				rootView = inflater.inflate(R.layout.transactions_fragment, container, false);
				SetupTransactionsFragment(rootView);
				break;
			case REFUND:
				rootView = inflater.inflate(R.layout.refund_fragment, container, false);
				SetupRefundFragment(rootView);
				break;
			default:
				rootView = inflater.inflate(R.layout.main_fragment, container, false);		
				break;
			}
			
		}else{
			rootView = inflater.inflate(R.layout.main_fragment, container, false);
		}
		return rootView;
	}
	
	/**
	 * A receipt or reference that is empty or only whitespace is ignored; otherwise IssueRefund
	 * runs the lookup.
	 */
	private void SetupRefundFragment(View view){
		
		ReceiptOrRef=(EditText) view.findViewById(R.id.editTextRefReceiptNum);
		mIssueRefund=(Button)view.findViewById(R.id.ButtonProcessRefund);
		
		mIssueRefund.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(ReceiptOrRef.getText().toString().trim().length()==0)
					return;
				IssueRefund();
			}
			
		});
		
	}
	
	
	/**
	 * The refresh button cancels any page load, clears the list back to its single placeholder
	 * row, resets the page counter and signals more pages so loading starts again. A long press on
	 * a row reads the ids that getAmazingView stored as view tags.
	 */
	private void SetupTransactionsFragment(View view){
		
		final PaginationComposerAdapter adapter=new PaginationComposerAdapter();	
	
		Button refresh=(Button)view.findViewById(R.id.buttonTransactionsRefresh);
		refresh.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        	adapter.reset();
	        	adapter.resetPage();
	    		adapter.notifyMayHaveMorePages();
	      }
	    });		
		
		mTransactionsComposer = (AmazingListView)view.findViewById(R.id.lsTransactionsComposer);
		mTransactionsComposer.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.loading_view, null));
	    mTransactionsComposer.setAdapter(adapter);
	    mTransactionsComposer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View row,
					int position, long id) {
				String txid=(String)row.getTag(R.string.transaction_details_TXID);
				String TransactionId=(String)row.getTag(R.string.transaction_details_TI);
				// The placeholder row and rows drawn after a failed load carry no TransactionId
				// tag, so a long press on them does nothing. Both paths return false, so the long
				// click is not reported as consumed.
				if(TransactionId==null || TransactionId.length()<=0)
					return false;
				Intent i=new Intent(getActivity(), TransactionDetailsActivity.class);
				i.putExtra("TransactionId", TransactionId);
				i.putExtra("TxId", txid);
	     	    getActivity().startActivity(i);
				return false;
			} 
	    	
	    });

	    // Starts the first page load through onNextPageRequested.
	    adapter.notifyMayHaveMorePages();
		
	}
	
	/**
	 * Binds the sell controls and installs their listeners before MakeSync, because MakeSync
	 * disables the bound buttons and its task's onPostExecute uses these fields.
	 */
	private void SetupSellFragment(View view) {
		SettingsKeeper settings = new SettingsKeeper(getActivity());
		mQRCode = (Button) view.findViewById(R.id.ButtonGenQR);
		mScanCard=(Button)view.findViewById(R.id.ButtonScanCard);
		mCurrency = (Spinner) view.findViewById(R.id.spinnerSellCurrency);
		mSellAmount = (EditText) view.findViewById(R.id.editTextSellAmount);
		mSellReference = (EditText) view.findViewById(R.id.editTextSellRef);
		mPhoneEmail = (EditText) view.findViewById(R.id.editTextPhoneEmail);
		mExchnageRateLabel = (TextView) view.findViewById(R.id.textViewSellExchange);
		TextView exchange_amount = (TextView) view.findViewById(R.id.textViewSellExchangeAmount);
		mRefresh = (Button) view.findViewById(R.id.buttonSellRefresh);
		mSendRequest=(CheckBox)view.findViewById(R.id.checkBoxSendRequest);
		InitSellButtons();
		InitRefreshButton();
		InitSellCurrency(mCurrency, settings);
		InitSellAmount(settings, exchange_amount);
		InitSendRequestCheckbox();
		MakeSync();
	}

	/**
	 * Sell and refresh buttons stay disabled until ExchangeRateTask finishes. Its onPostExecute
	 * always re-enables refresh, but it enables the sell buttons only on success, so a sale cannot
	 * start without rates.
	 */
	private void MakeSync() {
		mQRCode.setEnabled(false);
		mScanCard.setEnabled(false);
		mRefresh.setEnabled(false);
		getActivity().setProgressBarIndeterminateVisibility(true);
		mExchageRateTask = new ExchangeRateTask();
		mExchageRateTask.execute();
	}
	
	/**
	 * The button and field stay locked until FindTransactionTask's onPostExecute re-enables them,
	 * whatever the outcome. The task reads the query from ReceiptOrRef.
	 */
	private void IssueRefund(){
		
		mIssueRefund.setEnabled(false);
		ReceiptOrRef.setEnabled(false);
		getActivity().setProgressBarIndeterminateVisibility(true);
		mFindTransactionTask=new FindTransactionTask();
		mFindTransactionTask.execute();
	}

	private void InitSendRequestCheckbox() {
		mSendRequest.setEnabled(false);
		mPhoneEmail.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				if(s!=null && s.toString().trim().length()>5){
					mSendRequest.setEnabled(true);
				}else{
					mSendRequest.setChecked(false);
					mSendRequest.setEnabled(false);
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
		
	}

	private void InitRefreshButton() {
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MakeSync();
			}

		});
	}

	/**
	 * Each holds the most recently started task of its kind so onDestroy can cancel it.
	 */
	private ExchangeRateTask mExchageRateTask = null;
	private PreparePaymentTask mPreparePaymentTask=null;
	private FindTransactionTask mFindTransactionTask=null;

	/**
	 * Checks, in order, that an amount exists and is non-zero, then that it is at least 0.0001
	 * BTC, then that it does not exceed mTotalBtc. Because mFinalBTCAmount is in whole BTC, 0.05
	 * typed in mBTC mode becomes 0.00005 BTC and is rejected as too small.
	 */
	private void RequestPayment() {
		// Empty text and a lone "." are tested directly because CalculateConvertedValue returns
		// early on them and leaves the previous mFinalBTCAmount in place.
		if(mFinalBTCAmount==null      || 
		   mSellAmount.getText().length()==0 ||
		   mSellAmount.getText().toString().equals(".")  ||
		   mFinalBTCAmount==0.){
			MessageBox.Show(getActivity(), "Error", "Amount for request is not set", R.drawable.error, null);
		}else{
			if(mFinalBTCAmount<0.0001){
				MessageBox.Show(getActivity(), "Error", "Amount for request is too small", R.drawable.error, null);
			}else{
				if(mFinalBTCAmount>mTotalBtc){
					MessageBox.Show(getActivity(), "Error", "Amount for request is too large", R.drawable.error, null);
				}else{
					// Every input is locked because PreparePaymentTask reads these fields while
					// running; its onPostExecute unlocks them again.
					mQRCode.setEnabled(false);
					mScanCard.setEnabled(false);
					mCurrency.setEnabled(false);
					mSellAmount.setEnabled(false);
					mSellReference.setEnabled(false);
					mPhoneEmail.setEnabled(false);
					mRefresh.setEnabled(false);
					getActivity().setProgressBarIndeterminateVisibility(true);
					mPreparePaymentTask = new PreparePaymentTask();
					mPreparePaymentTask.execute();
				}
			}
			
		}
	}

	/**
	 * Both buttons go through the same validation and request. They differ only in IsSmsRequest,
	 * which PreparePaymentTask sends as the "_37Coins" flag.
	 */
	private void InitSellButtons() {
		mQRCode.setEnabled(false);
		mScanCard.setEnabled(false);
		mQRCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IsSmsRequest=false;
				RequestPayment();
			}
		});
		mScanCard.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				IsSmsRequest=true;
				RequestPayment();
				
			}
		});
	}

	/**
	 * Any timer still held in PaymentActivity's static mTimer is cancelled and cleared before the
	 * new activity starts. The server's reply values and the current IsBtcMode are passed as
	 * extras.
	 */
	private void LaunchPaymentWindow(String Address,
			double btc_amount, double local_amount, double exchange_rate, double reverse_rate, String payee, String request_id, String _37token, String _37gateway) {
		
		if(PaymentActivity.mTimer!=null){
			PaymentActivity.mTimer.cancel();
			PaymentActivity.mTimer=null;
		}
		//Starting new Intent
        Intent mIntent = new Intent(getActivity(), PaymentActivity.class);
        mIntent.putExtra("Address",Address);
        mIntent.putExtra("BTCAmount",btc_amount);
        mIntent.putExtra("LocalAmount",local_amount);
        mIntent.putExtra("Rate",exchange_rate);
        mIntent.putExtra("ReverseRate",reverse_rate);
        mIntent.putExtra("Payee",payee);
        mIntent.putExtra("RequestID",request_id);
        mIntent.putExtra("BtcMode", IsBtcMode);
        mIntent.putExtra("37Token",_37token);
        mIntent.putExtra("37Gateway",_37gateway);
	    getActivity().startActivity(mIntent);
	}

	/**
	 * The hint starts with the local currency because the spinner's first entry is fiat. Every
	 * edit reruns CalculateConvertedValue, which updates the label and the final amounts.
	 */
	private void InitSellAmount(final SettingsKeeper settings,
			final TextView label) {
		mSellAmount.setHint(getActivity().getString(R.string.sell_amount_text)+" "+settings.GetCurrency());
		mSellAmount.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				CalculateConvertedValue(s.toString(), settings, label);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
	}

	/**
	 * Converts the typed amount into the other unit and records the request amounts. With
	 * mExchangeRate 500 and mReverseRate 0.002, typing 100 in fiat mode gives 0.2 BTC (or 200
	 * mBTC), so mFinalBTCAmount is 0.2 and mFinalLocalAmount is 100. Typing 0.2 in BTC mode gives
	 * 100 in fiat, so mFinalBTCAmount is 0.2 and mFinalLocalAmount is null.
	 */
	private void CalculateConvertedValue(String amount,
			SettingsKeeper settings, TextView label) {
		// Hidden first so missing rates, unparsable input or a non-positive result all leave the
		// label hidden.
		label.setVisibility(View.INVISIBLE);
		if (mExchangeRate == null || mReverseRate == null)
			return;
		// Input that Double.parseDouble rejects, such as "" or ".", returns here without touching
		// mFinalBTCAmount or mFinalLocalAmount, which keep their previous values.
		double value = 0;
		try {
			value = Double.parseDouble(amount);
		} catch (Exception e) {
			return;
		}
		// The conversion goes the other way than the shown rate, so the opposite mode's rate is used
		boolean temp=IsBtcMode;
		// The mode is flipped only for this lookup and restored immediately after, so GetRightRate
		// returns the rate of the target unit.
		IsBtcMode= !IsBtcMode;
		double rate=GetRightRate(settings.IsmBtc());
		IsBtcMode=temp;
		double sum = value * rate;
		String result;
		if (settings.IsmBtc())
			result=CurrencyFormat.tomBtc(sum);
		else
			result=CurrencyFormat.toBtc(sum);
		
		// In BTC mode the coin-formatted result is replaced, because the converted sum is then a
		// fiat amount.
		if(IsBtcMode== true){
			result=CurrencyFormat.toFiat(sum);
		}
			
		
		
		String btc=((settings.IsmBtc())?"mBTC":"BTC");

		// In BTC mode the typed value is already the coin amount, and in fiat mode the converted
		// sum is. mBTC figures are divided by 1000, so 200 mBTC becomes 0.2 BTC.
		mFinalBTCAmount = IsBtcMode? ((settings.IsmBtc() )?( value/1000.): value): (settings.IsmBtc() )?sum/1000: sum;
		mFinalLocalAmount=(IsBtcMode)?null:value;
		
		
		if (sum > 0)
			label.setVisibility(View.VISIBLE);
		
		if(IsBtcMode)
			label.setText(" "
					+ getActivity().getString(R.string.sell_exchnage_amount_text)+ " " + result + " " + settings.GetCurrency());
		else
			label.setText(" "
					+ getActivity().getString(R.string.sell_exchnage_amount_text)+ " " + result + " " + btc);
		
		
	}

	/**
	 * Entry 0 is always the local currency and entry 1 is BTC or mBTC depending on settings, so
	 * any non-zero position means BTC mode. Changing the selection updates the hint and
	 * recalculates the shown rate and converted amount.
	 */
	private void InitSellCurrency(Spinner currency,
			final SettingsKeeper settings) {
		final ArrayAdapter<String> currency_adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item);
		currency_adapter.add(settings.GetCurrency());
		if (settings.IsmBtc())
			currency_adapter.add("mBTC");
		else
			currency_adapter.add("BTC");
		currency.setAdapter(currency_adapter);
		currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				IsBtcMode = position!=0;
				if(IsBtcMode)
					mSellAmount.setHint(getActivity().getString(R.string.sell_amount_text)+" "+((settings.IsmBtc() )?"mBTC": "BTC"));
				else
					mSellAmount.setHint(getActivity().getString(R.string.sell_amount_text)+" "+settings.GetCurrency());
				

				// SetExchnageRate itself calls CalculateConvertedValue, so both branches recompute
				// the converted amount. The rate label is refreshed only when the setting allows
				// it and the label is already visible.
				if (settings.ShowExchange() && mExchnageRateLabel.getVisibility() == View.VISIBLE)
					SetExchnageRate(settings.IsmBtc(),
							settings.GetCurrency());
				else
					CalculateConvertedValue(mSellAmount.getText().toString(),
							new SettingsKeeper(getActivity()),
							(TextView) getView().findViewById(R.id.textViewSellExchangeAmount));

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
	}

	
	
	/**
	 * Writes the rate for the current mode into the label. With mExchangeRate 500 it shows "500
	 * <currency> = 1 BTC", or "0.5 <currency> = 1 mBTC" with mBTC. In BTC mode it shows "0.002 BTC
	 * = 1 <currency>" or "2 mBTC = 1 <currency>". It then recalculates the converted amount.
	 */
	private void SetExchnageRate(boolean is_mbtc, String currency){

		double rate=GetRightRate(is_mbtc);
		String btc=((is_mbtc)?"mBTC":"BTC");
		
		String show_rate;
		if(IsBtcMode == false)
			show_rate=CurrencyFormat.toFiat(rate);
		else if (is_mbtc)
			show_rate=CurrencyFormat.tomBtc(rate);
		else
			show_rate=CurrencyFormat.toBtc(rate);
		
		if(IsBtcMode==false)
			mExchnageRateLabel.setText(" " + show_rate + " "	+ currency + " = 1 " + btc);
		else
			mExchnageRateLabel.setText(" " + show_rate + " "	+ btc + " = 1 " + currency);
			
		
		CalculateConvertedValue(mSellAmount.getText().toString(),
				new SettingsKeeper(getActivity()),
				(TextView) getView().findViewById(R.id.textViewSellExchangeAmount));
		
	}
	
	/**
	 * Fiat mode uses fiat per BTC and divides it by 1000 for mBTC. BTC mode uses BTC per fiat unit
	 * and multiplies it by 1000 for mBTC. Both rates must already be loaded, since unboxing a null
	 * Double throws NullPointerException.
	 */
	private double GetRightRate(boolean is_mbtc){

		double rate = (IsBtcMode)?mReverseRate:mExchangeRate;
		if(IsBtcMode && is_mbtc)
			rate = rate*1000.;
		if(IsBtcMode==false && is_mbtc)
			rate = rate/1000.;
		
		return rate;
	}
	
	/**
	 * NONE is the adapter's starting status, and FindTransactionTask also returns it when the
	 * reply lacks the transaction ids.
	 */
	private enum ConnectionStatus {
	    NONE,NOCONNECTION,WRONG_CURRENCY,NO_AMOUNT,EXCEPTION,PERMISSION_DENIED,SUCCESS
	}
	
	/**
	 * Reuses the list's placeholder row as a message area: the receipt field carries the text and
	 * the other fields are cleared. Statuses other than NOCONNECTION and EXCEPTION, such as
	 * PERMISSION_DENIED, get the generic "couldn't get any transaction" text.
	 */
	private void GenerateMessage(ConnectionStatus status, View res){
		
		res.setVisibility(View.VISIBLE);
		
    	TextView receipt=(TextView)res.findViewById(R.id.TextViewTIReceipt);        	
    	TextView ref=(TextView)res.findViewById(R.id.textViewTIRef);
    	TextView date=(TextView)res.findViewById(R.id.textViewTIDate);
    	TextView btc=(TextView)res.findViewById(R.id.TextViewTIAmountBtc);
    	TextView local=(TextView)res.findViewById(R.id.TextViewTIAmountLocal);
    	TextView confirmations=(TextView)res.findViewById(R.id.textViewTIConf);
    	
    	ref.setText("");
    	date.setText("");
    	btc.setText("");
    	local.setText("");
    	confirmations.setText("");
		
    	if(status==ConnectionStatus.NOCONNECTION)
    		receipt.setText("No internet connection. Please check your internet connection setting and try again.");
    	else if(status==ConnectionStatus.EXCEPTION)
    		receipt.setText("Problem to connect with the server.");
    	else
    		receipt.setText("Couldn't get any transaction.");
    	
	}
	
	/**
	 * Runs on the adapter's background task. It reports the outcome through adapter.status instead
	 * of the return value, and on every failure it returns (false, empty list), so no further
	 * pages are requested. The request is built by RequestHelper with the device id, vector and
	 * key, sent as a PUT body to SendRequest, and read back by ResponseHelper with the same vector
	 * and key.
	 */
	private Pair<Boolean,List<TransactionComposer>> GetTransactions(int page, PaginationComposerAdapter adapter){
		Resty resty = new Resty();
		Pair<Boolean,List<TransactionComposer>> result=new Pair<Boolean,List<TransactionComposer>>(false,new ArrayList<TransactionComposer>());
		Pair<Boolean,List<TransactionComposer>> pair;
		try {

			SettingsKeeper settings = new SettingsKeeper(getActivity());
			
			if (!SystemChecker.isOnline(getActivity())) {
				adapter.status=ConnectionStatus.NOCONNECTION;
				return result;
			}

			RequestHelper request = new RequestHelper(settings.GetDeviceID(),
					"RequestTransactions", settings.GetVector(),
					settings.GetKey());

			request.AddStringParam("Token", settings.GetToken());
			request.AddIntegerParam("Page", page);

			XMLResource r = resty.xml(
					DummyContent.ServerAPI + "API/REST/SendRequest",
					Resty.put(Resty.content(request.GenerateRequest())));
			ResponseHelper response = new ResponseHelper(r,
					settings.GetVector(), settings.GetKey());

			if (response.IsError()) {
				adapter.status=ConnectionStatus.PERMISSION_DENIED;
				return result;
			}
			
			// The server's NextPage flag becomes the pair's first value, which onPostExecute uses
			// to decide whether the list may ask for another page.
			boolean next_page=response.GetBool("NextPage");
			 
			pair = new Pair<Boolean, List<TransactionComposer>>(next_page,	 ParseTransactions(response.GetJSONArray("Transactions")));
			 
		} catch (IOException e) {
			e.printStackTrace();
			adapter.status=ConnectionStatus.EXCEPTION;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			adapter.status=ConnectionStatus.EXCEPTION;
			return result;
		}
		
		
		adapter.status=ConnectionStatus.SUCCESS;
		return pair;
	}
	
	/**
	 * Each entry is parsed on its own, so an entry with a missing or mistyped field is logged and
	 * skipped while the rest of the page is kept. IsIncome true maps to SELL and false to REFUND.
	 */
	List<TransactionComposer> ParseTransactions(JSONArray raw_data){
		List<TransactionComposer> result=new ArrayList<TransactionComposer>();
		for(int i=0;i<raw_data.length();i++){
			try {
				JSONObject transaction=raw_data.getJSONObject(i);
				TransactionComposer.TransactionType type=transaction.getBoolean("IsIncome")
						?TransactionComposer.TransactionType.SELL:TransactionComposer.TransactionType.REFUND;
				TransactionComposer transaction_item=new TransactionComposer(transaction.getString("Receipt"),
						transaction.getString("Reference"), transaction.getString("Date"),
						transaction.getString("TransactionId"), transaction.getString("TxId"),
						transaction.getString("LocalAmount"), transaction.getDouble("Amount"),
						transaction.getInt("Confirmations"), type);
				result.add(transaction_item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * A null list means no page has arrived yet. In that state the adapter reports one row, whose
	 * item is null, and getAmazingView stores that row in first_view so GenerateMessage can write
	 * errors into it. status is written by GetTransactions on the background thread and read on
	 * the UI thread afterwards.
	 */
	class PaginationComposerAdapter extends AmazingAdapter {
		
	    private AsyncTask<Integer, Void, Pair<Boolean,List<TransactionComposer>>> backgroundTask;
	    private List<TransactionComposer> list = null;
	    private View first_view=null;
	    public ConnectionStatus status= ConnectionStatus.NONE;

	    /**
	     * The cancelled task's result is dropped because onPostExecute checks isCancelled. Setting
	     * list to null brings back the single placeholder row.
	     */
	    public void reset() {
	      if (backgroundTask != null) {
	        backgroundTask.cancel(false);
	      }
	      list = null;
	      notifyDataSetChanged();
	    }

	    @Override
	    public int getCount() {
	      // a single placeholder row is shown until the first page arrives
	      return (list == null)?1:list.size();
	    }

	    @Override
	    public TransactionComposer getItem(int position) {
	      return this.list == null?null:list.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	      return position;
	    }

		/**
		 * Only one page load runs at a time, because any earlier task is cancelled before a new
		 * one starts.
		 */
		@Override
	    protected void onNextPageRequested(int page) {
	      Log.d(TAG, "Got onNextPageRequested page=" +  page);
	      if (backgroundTask != null)
	        backgroundTask.cancel(false);
	      backgroundTask = new AsyncTask<Integer, Void, Pair<Boolean,List<TransactionComposer>>>() {
	        @Override
	        protected Pair<Boolean,List<TransactionComposer>> doInBackground(Integer... params) {
	          int page = params[0];
	          // The adapter's page number is reduced by one before it is sent as the server's Page
	          // parameter.
	          return getRows(page - 1);
	        }

			private Pair<Boolean,List<TransactionComposer>> getRows(int page) {
	          return GetTransactions(page,PaginationComposerAdapter.this);
	         
	        }

	        @Override
	        protected void onPostExecute(Pair<Boolean,List<TransactionComposer>> result) {
	          if(!isCancelled()){
	            // When the placeholder row has been drawn and the load did not succeed, the
	            // message goes into that row, paging stops and the list is disabled. If first_view
	            // is still null, the other branch runs regardless of status: a failed load then
	            // adds its empty list and, since its first value is false, stops paging.
	            if (first_view!=null && (status != ConnectionStatus.SUCCESS || status==ConnectionStatus.NONE)) {	            	
	            	GenerateMessage(status,first_view);
	                notifyNoMorePages();
	                mTransactionsComposer.setClickable(false);
	                mTransactionsComposer.setEnabled(false);
	            } else {
	              // a page that loads after a failure (e.g. on refresh) makes the list usable again
	              mTransactionsComposer.setClickable(true);
	              mTransactionsComposer.setEnabled(true);
	              if (PaginationComposerAdapter.this.list == null)
	                PaginationComposerAdapter.this.list = new ArrayList<TransactionComposer>();
	              PaginationComposerAdapter.this.list.addAll(result.second);
	              // Advances the adapter's page counter before the list is redrawn, so the next
	              // request asks for the following page.
	              nextPage();                                            
	              notifyDataSetChanged();
	              if (result.first)                
	                notifyMayHaveMorePages();
	              else
	                notifyNoMorePages();
	            }
	          }
	        }
	      } ;
	      backgroundTask.execute(new Integer[] { page });
	    }

		@Override
		protected void bindSectionHeader(View arg0, int arg1, boolean arg2) {
		}

		/**
		 * Recycles convertView when given. A null item marks the placeholder row, which is
		 * remembered rather than filled. Real rows are filled only while status is SUCCESS;
		 * otherwise their id tags are cleared so a long press ignores them.
		 */
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			
			View res = convertView; 
			if (res == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				res = inflater.inflate(R.layout.transaction_item, null);
			}

			TransactionComposer composer = getItem(position);
			if(composer==null){
				first_view=res;
			}else{
				
				SettingsKeeper settings=new SettingsKeeper(getActivity());
				
				TextView  receipt=(TextView)res.findViewById(R.id.TextViewTIReceipt);        	
            	TextView  ref=(TextView)res.findViewById(R.id.textViewTIRef);
            	TextView  date=(TextView)res.findViewById(R.id.textViewTIDate);
            	TextView  btc=(TextView)res.findViewById(R.id.TextViewTIAmountBtc);
            	TextView  local=(TextView)res.findViewById(R.id.TextViewTIAmountLocal);
            	TextView  confirmations=(TextView)res.findViewById(R.id.textViewTIConf);
            	
            	if(status==ConnectionStatus.SUCCESS){
            	
            		receipt.setText(getActivity().getString(R.string.transaction_item_receipt)+" "+composer.Receipt);        	
            		if(composer.Reference!=null && composer.Reference.trim().length()>0) {
            			ref.setText(getActivity().getString(R.string.transaction_item_ref)+" "+composer.Reference);
            			ref.setVisibility(View.VISIBLE);
            		} else 
            			ref.setVisibility(View.INVISIBLE);
            		date.setText(composer.Date);
            
					String sign="";
					if(composer.Type==TransactionComposer.TransactionType.SELL){
						sign="+";
						btc.setTextColor(Color.rgb(0, 117, 0));
						local.setTextColor(Color.rgb(0, 117, 0));
					}else{
						sign="-";
						btc.setTextColor(Color.rgb(161, 0, 0));
						local.setTextColor(Color.rgb(161, 0, 0));
					}
					
					// Amount is in whole BTC, so it is multiplied by 1000 for mBTC display; for
					// example, 0.0025 shows as 2.5 mBTC. The sign is "+" for sales and "-" for
					// refunds.
					btc.setText(sign+((settings.IsmBtc() == true) ? (CurrencyFormat.tomBtc(composer.Amount*1000)+" mBTC"): (CurrencyFormat.toBtc(composer.Amount)+" BTC")));
					local.setText(composer.LocalAmount);
					// Zero or negative confirmation counts are shown as unconfirmed.
					if(composer.Confirmations>0){
						confirmations.setText("Confirmed ("+composer.Confirmations+")");
						confirmations.setTextColor(Color.rgb(0, 117, 0));
					}else{
						confirmations.setText("Unconfirmed");
						confirmations.setTextColor(Color.rgb(161, 0, 0));
					}
					try{
						// These tags are read back by the long-click listener to open
						// TransactionDetailsActivity.
						res.setTag(R.string.transaction_details_TI,composer.TransactionId);
						res.setTag(R.string.transaction_details_TXID,composer.TxId);
					}catch(Exception e){
						Log.e("Why?",e.getMessage());
					}
					
            	}else{
            		res.setTag(R.string.transaction_details_TI,null);
            		res.setTag(R.string.transaction_details_TXID, null);
            	}
            }
				return res;

		}

		@Override
		public void configurePinnedHeader(View arg0, int arg1, int arg2) {
		}

		/**
		 * The list has no sections, so the section methods return fixed values.
		 */
		@Override
		public int getPositionForSection(int arg0) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int arg0) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}     
	    
	  }
	
	
	/**
	 * Looks up one transaction by the receipt or reference typed on the refund screen. The ids it
	 * finds are kept in fields for onPostExecute to open the details screen.
	 */
	private class FindTransactionTask extends AsyncTask<Void, Void, ConnectionStatus> {
		
		private String txid;
		private String transactionId;
		private SettingsKeeper settings;
		private String exception;

		@Override
		protected ConnectionStatus doInBackground(Void... arg0) {
			Resty resty = new Resty();
			try {

				settings = new SettingsKeeper(getActivity());
				
				if (!SystemChecker.isOnline(getActivity())) {
					return ConnectionStatus.NOCONNECTION;
				}

				// The query and device id are URL-encoded as UTF-8 because they go into the path
				// and query string.
				String query=URLEncoder.encode(ReceiptOrRef.getText().toString(),"utf-8");
				String device_id=URLEncoder.encode(settings.GetDeviceID(), "utf-8");
				
				JSONResource r = resty.json(
						DummyContent.ServerAPI + "API/REST/FindTransaction/" + query+"?deviceId="+device_id);
				
				// Any failure reading TxId or TransactionId from the reply counts as not found
				// (NONE) rather than a connection error.
				try{
					txid=(String) r.get("TxId");
					transactionId=(String) r.get("TransactionId");
				}catch(Exception e){
					return ConnectionStatus.NONE;
				}
					
			
			} catch (IOException e) {
				exception=e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			} catch (Exception e) {
				exception=e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			}
			return ConnectionStatus.SUCCESS;
		}

		@Override
		protected void onPostExecute(final ConnectionStatus result) {
				
			// On success the details screen opens and the field is cleared. Every outcome
			// re-enables the field and the button afterwards.
			if (result == ConnectionStatus.SUCCESS) {
				
				Intent i=new Intent(getActivity(), TransactionDetailsActivity.class);
				i.putExtra("TxId", this.txid);
				i.putExtra("TransactionId",this.transactionId);
				getActivity().startActivity(i);
				ReceiptOrRef.setText("");
				
			}else if(result == ConnectionStatus.NONE){
				MessageBox.Show(getActivity(), "Not found",
						"Nothing was found. May be you made a mistake or didn't specify full receipt number", R.drawable.warning, null);
				
			}else if (result == ConnectionStatus.NOCONNECTION) {
				MessageBox
						.Show(getActivity(), "Error",
								"No internet connection. Please check your internet connection setting and try again",
								R.drawable.error, null);
			}else if(result == ConnectionStatus.EXCEPTION){
				MessageBox.Show(getActivity(), "Error",
						"Problem to connect with the server. "+exception, R.drawable.error, null);
			}

			getActivity().setProgressBarIndeterminateVisibility(false);
			mIssueRefund.setEnabled(true);
			ReceiptOrRef.setEnabled(true);
		}

		@Override
		protected void onCancelled() {
			
		}
	}	
	
	/**
	 * Loads the sell rate for the configured currency, filling mExchangeRate, mReverseRate and
	 * mTotalBtc on the background thread before the UI thread reads them in onPostExecute.
	 */
	private class ExchangeRateTask extends AsyncTask<Void, Void, ConnectionStatus> {
		private SettingsKeeper settings;
		private String exception;

		@Override
		protected ConnectionStatus doInBackground(Void... arg0) {
			Resty resty = new Resty();
			try {

				settings = new SettingsKeeper(getActivity());
				
				if (!SystemChecker.isOnline(getActivity())) {
					return ConnectionStatus.NOCONNECTION;
				}

				JSONResource r = resty.json(
						DummyContent.ServerAPI + "API/REST/GetSellExchangeRate/" + settings.GetCurrency()+
							"?deviceId="+settings.GetDeviceID());
				
				String currency=(String) r.get("Currency");
				// A reply for another currency returns WRONG_CURRENCY before any rate field is
				// written, so earlier rates stay in place.
				if(!currency.equals(settings.GetCurrency())){
					return ConnectionStatus.WRONG_CURRENCY;
				}
				
				 // For LocalRate 300, 1/300 = 0.0033333333, times 1e8 gives 333333.33, which
				 // rounds to 333333 and divides back to a reverse rate of 0.00333333.
				 mExchangeRate=Double.parseDouble(r.get("LocalRate").toString());				
				 // reverse rate rounded to 8 decimal places
				 mReverseRate=Math.round((1./mExchangeRate)*100000000)/100000000.; 
				
				 mTotalBtc=Double.parseDouble(r.get("TotalBTC").toString());
				
			
			} catch (IOException e) {
				exception=e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			} catch (Exception e) {
				exception=e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			}
			return ConnectionStatus.SUCCESS;
		}

		@Override
		protected void onPostExecute(final ConnectionStatus result) {
				
			// The sell buttons are enabled only here, so they stay disabled after any failed rate
			// load, while refresh is re-enabled for every outcome.
			if (result == ConnectionStatus.SUCCESS) {
				
				mQRCode.setEnabled(true);
				mScanCard.setEnabled(true);
				
				// The ShowExchange setting decides whether the rate label is shown. The converted
				// amount is recalculated either way, since SetExchnageRate also calls
				// CalculateConvertedValue.
				if(settings.ShowExchange()){
					SetExchnageRate(settings.IsmBtc(),settings.GetCurrency());
					mExchnageRateLabel.setVisibility(View.VISIBLE);
				}else{
					CalculateConvertedValue(mSellAmount.getText().toString(), new SettingsKeeper(getActivity()),
								(TextView) getView().findViewById(R.id.textViewSellExchangeAmount));
				}
				
			}else if (result == ConnectionStatus.NOCONNECTION) {
				MessageBox
						.Show(getActivity(), "Error",
								"No internet connection. Please check your internet connection setting and try again",
								R.drawable.error, null);
			}else if(result == ConnectionStatus.WRONG_CURRENCY){
				MessageBox.Show(getActivity(), "Error",
						"Your local currency is no longer supported", R.drawable.error, null);
			}else if(result == ConnectionStatus.EXCEPTION){
				MessageBox.Show(getActivity(), "Error",
						"Problem to connect with the server. "+exception, R.drawable.error, null);
			}

			getActivity().setProgressBarIndeterminateVisibility(false);
			mRefresh.setEnabled(true);
		}

		@Override
		protected void onCancelled() {
			
		}
	}
	
	/**
	 * Sends the payment request and keeps the server's reply values in fields until onPostExecute
	 * hands them to LaunchPaymentWindow.
	 */
	private class PreparePaymentTask extends AsyncTask<Void, Void, ConnectionStatus> {

		private SettingsKeeper settings;
		private String exception;
		private String payee_address;
		private double btc_amount;
		private double local_amount;
		private double exchange_rate;
		private double reverse_rate;
		private String payee;
		private String request_id;
		private String _37token;
		private String _37gateway;
		
		
		@Override
		protected ConnectionStatus doInBackground(Void... arg0) {
			Resty resty = new Resty();
			try {

				settings = new SettingsKeeper(getActivity());
				if (!SystemChecker.isOnline(getActivity())) 
					return ConnectionStatus.NOCONNECTION;
				
				RequestHelper request = new RequestHelper(settings.GetDeviceID(),
						"RequestPayment", settings.GetVector(),
						settings.GetKey());

				request.AddStringParam("Token", settings.GetToken());
				// In fiat mode, or when no coin amount exists, the typed local amount is sent, so
				// typing 100 sends LocalAmount 100. In BTC mode the whole-BTC amount is sent, so
				// 200 mBTC sends BTCAmount 0.2.
				if(mFinalBTCAmount==null || IsBtcMode == false){
					if( mFinalLocalAmount == null)
						return ConnectionStatus.NO_AMOUNT;	
					request.AddDecimalParam("LocalAmount",mFinalLocalAmount);
				}else
					request.AddDecimalParam("BTCAmount", mFinalBTCAmount);
				
					// Added whatever the mode; only the amount parameter depends on it.
					request.AddStringParam("Reference",
						mSellReference.getText().toString());
				
				request.AddStringParam("PhoneOrEmail", mPhoneEmail
						.getText().toString());
				request.AddBoolParam("SendRequest", mSendRequest.isChecked());
				// True only when the request was started from the scan-card button.
				request.AddBoolParam("_37Coins",IsSmsRequest);				
				
				XMLResource r = resty.xml(
						DummyContent.ServerAPI + "API/REST/SendRequest",
						Resty.put(Resty.content(request.GenerateRequest())));
				ResponseHelper response = new ResponseHelper(r,
						settings.GetVector(), settings.GetKey());
				
				if (response.IsError()) 
					return ConnectionStatus.PERMISSION_DENIED;
				 
				 payee_address=response.GetString("Address");
				 btc_amount=response.GetDouble("BTCAmount");
				 local_amount=response.GetDouble("LocalAmount");
				 exchange_rate=response.GetDouble("Rate");
				 reverse_rate=response.GetDouble("ReverseRate");
				 payee=response.GetString("Payee");
				 _37token=response.GetString("_37Token");
				 _37gateway=response.GetString("_37Gayeway");
				 request_id=response.GetString("RequestID");
						
			} catch (IOException e) {
				exception=e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			} catch (Exception e) {
				exception=e.getMessage();
				e.printStackTrace();
				return ConnectionStatus.EXCEPTION;
			}
			return ConnectionStatus.SUCCESS;
		}

		@Override
		protected void onPostExecute(final ConnectionStatus result) {

			getActivity().setProgressBarIndeterminateVisibility(false);
			
			// Clearing the amount runs CalculateConvertedValue on "", which returns early and
			// keeps the old final amounts. RequestPayment's empty-text check then stops a repeat
			// request until a new amount is typed.
			if (result == ConnectionStatus.SUCCESS) {				
				LaunchPaymentWindow(payee_address, btc_amount, local_amount, exchange_rate, reverse_rate, payee, request_id,_37token,_37gateway); 				
				mSellAmount.setText("");
				mSellReference.setText("");
				mPhoneEmail.setText("");
			}else if(result == ConnectionStatus.PERMISSION_DENIED){
				MessageBox.Show(getActivity(), "Error",
						"Permission denied!",
						R.drawable.error, null);
				
			}else if (result == ConnectionStatus.NOCONNECTION) {
				MessageBox.Show(getActivity(), "Error",
								"No internet connection. Please check your internet connection setting and try again",
								R.drawable.error, null);
			}else if(result == ConnectionStatus.NO_AMOUNT){
				MessageBox.Show(getActivity(), "Error",
						"There no any amount for request",
						R.drawable.error, null);
			}
			else if(result == ConnectionStatus.EXCEPTION){
				MessageBox.Show(getActivity(), "Error",
						"Problem to connect with the server. "+exception, R.drawable.error, null);
			}

			// Every outcome unlocks the inputs that RequestPayment locked before starting this
			// task.
			mQRCode.setEnabled(true);
			mScanCard.setEnabled(true);
			mCurrency.setEnabled(true);
			mSellAmount.setEnabled(true);
			mSellReference.setEnabled(true);
			mPhoneEmail.setEnabled(true);
			mRefresh.setEnabled(true);
		}

		@Override
		protected void onCancelled() {
			
		}
	}


}
