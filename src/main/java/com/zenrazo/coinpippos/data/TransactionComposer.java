/*
 * Plain record of one sell or refund transaction, filled once by the constructor into public
 * mutable fields.
 */
package com.zenrazo.coinpippos.data;

public class TransactionComposer {
    /**
     * The simple class name, "TransactionComposer", used as a log tag.
     */
    public static final String TAG = TransactionComposer.class.getSimpleName();

    /**
     * Enumeration of transaction types
     */
    public enum TransactionType {
        SELL,
        REFUND,
    }

    public String TxId;
    public String Reference;
    public String Date;
    public String TransactionId;
    public String Receipt;
    public String LocalAmount;
    public double Amount;
    public int Confirmations;
    public TransactionType Type;

    /**
     * Argument order differs from field order, with receipt first and txId fifth. Several
     * arguments are Strings, so swapped arguments still compile.
     */
    public TransactionComposer(String receipt, String reference, String date, String transactionId, String txId, String localAmount, double amount, int confirmations, TransactionType type) {
        Receipt = receipt;
        Reference = reference;
        Date = date;
        TransactionId = transactionId;
        TxId = txId;
        LocalAmount = localAmount;
        Amount = amount;
        Confirmations = confirmations;
        Type = type;
    }
}
