package com.zenrazo.utils;

import java.text.DecimalFormat;

/**
 * Currency format formatter
 */
public class CurrencyFormat {

    /**
     * Format value to the bank notes
     * @param value Value
     * @return Formatted value
     */
    public static String toFiat(double value) {
        // only two digits of precision
        DecimalFormat twoDForm = new DecimalFormat("0.00");
        // DecimalFormat rounds half-even and uses the default locale's symbols: 0.125 gives
        // "0.12", or "0,12" with a comma locale.
        return twoDForm.format(value);
    }

    /**
     * Format value to the bitcoin
     * @param value Value
     * @return Formatted value
     */
    public static String toBtc(double value) {
        // at least two and up to eight digits of precision
        DecimalFormat twoDForm = new DecimalFormat("0.00######");
        // 0.1 gives "0.10", and 0.123456789 gives "0.12345679".
        return twoDForm.format(value);
    }

    /**
     * Format value to the milli bitcoin
     * @param value Value
     * @return Formatted value
     */
    public static String tomBtc(double value) {
        // at least two and up to five digits of precision
        DecimalFormat twoDForm = new DecimalFormat("0.00###");
        // 1.5 gives "1.50", and 0.1234567 gives "0.12346".
        return twoDForm.format(value);
    }
}
