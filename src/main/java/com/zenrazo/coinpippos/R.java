package com.zenrazo.coinpippos;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int _37coins=0x7f020000;
        public static final int _37coins_small=0x7f020001;
        public static final int error=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int logo=0x7f020004;
        public static final int pay_card=0x7f020005;
        public static final int qr_code=0x7f020006;
        public static final int refresh=0x7f020007;
        public static final int refund=0x7f020008;
        public static final int sell=0x7f020009;
        public static final int sms=0x7f02000a;
        public static final int success=0x7f02000b;
        public static final int transactions=0x7f02000c;
        public static final int warning=0x7f02000d;
    }
    public static final class id {
        public static final int ButtonGenQR=0x7f0a005a;
        public static final int ButtonProcessRefund=0x7f0a004f;
        public static final int ButtonScanCard=0x7f0a0059;
        public static final int ChildWPL=0x7f0a000d;
        public static final int ConfirmRefundDialogGroup=0x7f0a003c;
        public static final int PaymentMainViewDialog=0x7f0a0007;
        public static final int TD_MainView=0x7f0a0019;
        public static final int TextViewTIAmountBtc=0x7f0a005e;
        public static final int TextViewTIAmountLocal=0x7f0a005f;
        public static final int TextViewTIReceipt=0x7f0a005b;
        public static final int action_settings=0x7f0a0066;
        public static final int buttonCancelPay=0x7f0a0013;
        public static final int buttonCancelRefund=0x7f0a003b;
        public static final int buttonCancelTD=0x7f0a0028;
        public static final int buttonMakeRefund=0x7f0a003a;
        public static final int buttonScanAndPair=0x7f0a004c;
        public static final int buttonSellRefresh=0x7f0a0050;
        public static final int buttonTransactionsRefresh=0x7f0a0062;
        public static final int checkBoxSendRequest=0x7f0a0058;
        public static final int editTextPhoneEmail=0x7f0a0057;
        public static final int editTextPincode=0x7f0a0039;
        public static final int editTextRefReceiptNum=0x7f0a004e;
        public static final int editTextSellAmount=0x7f0a0053;
        public static final int editTextSellAmountRefund1=0x7f0a0033;
        public static final int editTextSellAmountRefund2=0x7f0a0035;
        public static final int editTextSellRef=0x7f0a0056;
        public static final int imageView37Coins=0x7f0a0016;
        public static final int imageViewZenraZoLogo=0x7f0a0049;
        public static final int imageViewLogo=0x7f0a0008;
        public static final int imageViewMenuIcon=0x7f0a004a;
        public static final int imageViewPayQrCode=0x7f0a000f;
        public static final int linearLayout1=0x7f0a0000;
        public static final int lsTransactionsComposer=0x7f0a0063;
        public static final int m_about=0x7f0a0065;
        public static final int m_setup=0x7f0a0064;
        public static final int progressBarWaitPay=0x7f0a0014;
        public static final int radio0Refund=0x7f0a002c;
        public static final int radio1Refund=0x7f0a002d;
        public static final int radioGroupRefund=0x7f0a002b;
        public static final int scrollViewMakePay=0x7f0a000c;
        public static final int scrollViewRefund=0x7f0a002a;
        public static final int scrollViewTI=0x7f0a001b;
        public static final int section_detail_container=0x7f0a000a;
        public static final int section_list=0x7f0a000b;
        public static final int spinnerRefundAddresses=0x7f0a0037;
        public static final int spinnerSellCurrency=0x7f0a0054;
        public static final int tableRowExchangeRatePart1=0x7f0a002e;
        public static final int tableRowExchangeRatePart2=0x7f0a002f;
        public static final int textSellHeader=0x7f0a0051;
        public static final int textTransactionHeader=0x7f0a0061;
        public static final int textView37Coins=0x7f0a0015;
        public static final int textViewAppName=0x7f0a0009;
        public static final int textViewCompany=0x7f0a0003;
        public static final int textViewConfirmationH=0x7f0a001e;
        public static final int textViewConfirmations=0x7f0a001f;
        public static final int textViewConvertedAmount=0x7f0a0011;
        public static final int textViewConvertedAmountH=0x7f0a0006;
        public static final int textViewDH0=0x7f0a003d;
        public static final int textViewDH1=0x7f0a003f;
        public static final int textViewDH2=0x7f0a0041;
        public static final int textViewDH3=0x7f0a0043;
        public static final int textViewDH4=0x7f0a0045;
        public static final int textViewDH5=0x7f0a0047;
        public static final int textViewDTRAt1=0x7f0a0032;
        public static final int textViewDTRAt2=0x7f0a0034;
        public static final int textViewDTRExRH=0x7f0a0030;
        public static final int textViewDTRPin=0x7f0a0038;
        public static final int textViewDeviceId=0x7f0a0001;
        public static final int textViewDtH=0x7f0a0024;
        public static final int textViewExAmount=0x7f0a0012;
        public static final int textViewExRateH=0x7f0a0010;
        public static final int textViewMenuLabel=0x7f0a004b;
        public static final int textViewPayAmount=0x7f0a0018;
        public static final int textViewPayAmountH=0x7f0a000e;
        public static final int textViewPowered=0x7f0a0017;
        public static final int textViewRHeader=0x7f0a0029;
        public static final int textViewReceiptHTD=0x7f0a0020;
        public static final int textViewRefundH=0x7f0a004d;
        public static final int textViewRfAH=0x7f0a0036;
        public static final int textViewRfH=0x7f0a0022;
        public static final int textViewSTTDH=0x7f0a0026;
        public static final int textViewSThanks=0x7f0a0005;
        public static final int textViewSellExchange=0x7f0a0052;
        public static final int textViewSellExchangeAmount=0x7f0a0055;
        public static final int textViewTDHeader=0x7f0a001a;
        public static final int textViewTDRExchangeRate=0x7f0a0031;
        public static final int textViewTDReceipt=0x7f0a0021;
        public static final int textViewTDRef=0x7f0a0023;
        public static final int textViewTD_Date=0x7f0a0025;
        public static final int textViewTIConf=0x7f0a0060;
        public static final int textViewTIDate=0x7f0a005d;
        public static final int textViewTIRef=0x7f0a005c;
        public static final int textViewTransactionStatus=0x7f0a0027;
        public static final int textViewTxId=0x7f0a001d;
        public static final int textViewTxIdH=0x7f0a001c;
        public static final int textViewVer=0x7f0a0002;
        public static final int textViewWebsiteLink=0x7f0a0004;
        public static final int textView_ABD=0x7f0a0040;
        public static final int textView_AD=0x7f0a0042;
        public static final int textView_MFD=0x7f0a0044;
        public static final int textView_NBD=0x7f0a0048;
        public static final int textView_RAD=0x7f0a003e;
        public static final int textView_TAD=0x7f0a0046;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_zenrazo_detail=0x7f030001;
        public static final int activity_zenrazo_list=0x7f030002;
        public static final int activity_zenrazo_twopane=0x7f030003;
        public static final int activity_payment=0x7f030004;
        public static final int activity_transaction_details=0x7f030005;
        public static final int confirmation_dialog=0x7f030006;
        public static final int loading_view=0x7f030007;
        public static final int main_fragment=0x7f030008;
        public static final int main_menu_row=0x7f030009;
        public static final int pref_pairing=0x7f03000a;
        public static final int refund_fragment=0x7f03000b;
        public static final int sell_fragment=0x7f03000c;
        public static final int transaction_item=0x7f03000d;
        public static final int transactions_fragment=0x7f03000e;
    }
    public static final class menu {
        public static final int main_menu=0x7f090000;
        public static final int transaction_details=0x7f090001;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
    public static final class string {
        public static final int action_settings=0x7f080000;
        public static final int app_name=0x7f080001;
        public static final int menu_item_text=0x7f080002;
        public static final int pay_37coins=0x7f080003;
        public static final int pay_37coins_powered=0x7f080004;
        public static final int pay_cancel_button=0x7f080005;
        public static final int pay_ex_rate_title=0x7f080006;
        public static final int pay_title_amount=0x7f080007;
        public static final int pref_change_pin_details=0x7f080008;
        public static final int pref_enable_camera_details=0x7f080009;
        public static final int pref_exchange_rates_details=0x7f08000a;
        public static final int pref_header_pairing=0x7f08000b;
        public static final int pref_header_settings=0x7f08000c;
        public static final int pref_is_paired_details=0x7f08000d;
        public static final int pref_mbtc_format_details=0x7f08000e;
        public static final int pref_signup_details=0x7f08000f;
        public static final int pref_step1_details=0x7f080010;
        public static final int pref_step2_details=0x7f080011;
        public static final int pref_step3_details=0x7f080012;
        public static final int pref_title_change_pin=0x7f080013;
        public static final int pref_title_enable_camera=0x7f080014;
        public static final int pref_title_exchange_rates=0x7f080015;
        public static final int pref_title_is_paired=0x7f080016;
        public static final int pref_title_mbtc_format=0x7f080017;
        public static final int pref_title_signup=0x7f080018;
        public static final int pref_title_step1=0x7f080019;
        public static final int pref_title_step2=0x7f08001a;
        public static final int pref_title_step3=0x7f08001b;
        public static final int refund_button_text=0x7f08001c;
        public static final int refund_header_text=0x7f08001d;
        public static final int refund_ref_text=0x7f08001e;
        public static final int sell_amount_text=0x7f08001f;
        public static final int sell_button1_text=0x7f080020;
        public static final int sell_button2_text=0x7f080021;
        public static final int sell_checkbox_text=0x7f080022;
        public static final int sell_exchange_text=0x7f080023;
        public static final int sell_exchnage_amount_text=0x7f080024;
        public static final int sell_header_text=0x7f080025;
        public static final int sell_phone_email_text=0x7f080026;
        public static final int sell_reference_text=0x7f080027;
        public static final int sell_refresh_button=0x7f080028;
        public static final int title_activity_about=0x7f080029;
        public static final int title_activity_payment=0x7f08002a;
        public static final int title_activity_qrscanner=0x7f08002b;
        public static final int title_activity_settings=0x7f08002c;
        public static final int title_activity_transaction_details=0x7f08002d;
        public static final int title_section_detail=0x7f08002e;
        public static final int transaction_details_R=0x7f08002f;
        public static final int transaction_details_R_amount=0x7f080030;
        public static final int transaction_details_R_by=0x7f080031;
        public static final int transaction_details_R_er=0x7f080032;
        public static final int transaction_details_R_make=0x7f080033;
        public static final int transaction_details_R_pincode=0x7f080034;
        public static final int transaction_details_R_refund_addr=0x7f080035;
        public static final int transaction_details_TI=0x7f080036;
        public static final int transaction_details_TXID=0x7f080037;
        public static final int transaction_details_T_pincode_hint=0x7f080038;
        public static final int transaction_details_T_status=0x7f080039;
        public static final int transaction_details_confirmations=0x7f08003a;
        public static final int transaction_details_date=0x7f08003b;
        public static final int transaction_details_receipt=0x7f08003c;
        public static final int transaction_details_ref=0x7f08003d;
        public static final int transaction_item_receipt=0x7f08003e;
        public static final int transaction_item_ref=0x7f08003f;
        public static final int transactions_header_text=0x7f080040;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int pref_headers=0x7f040000;
        public static final int pref_paired=0x7f040001;
        public static final int pref_pairing=0x7f040002;
        public static final int pref_settings=0x7f040003;
    }
}
