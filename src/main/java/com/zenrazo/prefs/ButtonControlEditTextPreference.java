/*
 * Replaces the default positive-button handling of an edit-text preference dialog with a check
 * against an optional Condition. After super.showDialog builds and shows the dialog, its positive
 * button gets a new listener. With no condition set, or when IsMatch accepts the text, the dialog
 * is dismissed and reported as a positive close. Otherwise the condition's error message appears
 * on the field and the dialog stays open.
 */
package com.zenrazo.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edit text preference whose positive button only closes the dialog
 * when the entered text matches the optional validation condition.
 */
public class ButtonControlEditTextPreference extends EditTextPreference {

    /**
     * IsMatch decides whether the typed text is accepted, and getErrorMessage supplies the text
     * shown when it is not.
     */
    public interface Condition{
        void Reset();
        String getErrorMessage();
        boolean IsMatch(String input);
    }

    public ButtonControlEditTextPreference(Context context) {
        super(context);
    }

    public ButtonControlEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonControlEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //=== Logic with validation condition
    public boolean AutomaticClick = false;
    private Condition mCondition = null;

    /**
     * The listener reads mCondition at click time, so a condition set while the dialog is already
     * open still applies to the next click.
     */
    public void SetCondition(Condition condition){
        mCondition = condition;
    }
    //=== end logic

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The dialog and its buttons only exist once super.showDialog has shown it, so this must
        // come after that call.
        final AlertDialog d = (AlertDialog) getDialog();

        final EditText edittext = getEditText();
        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);

        // A listener set directly on the Button replaces the dialog's own handling, which would
        // otherwise dismiss on every click.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCondition == null){
                    //if no need checked validation
                    Close(d, false);
                }else if (mCondition != null && mCondition.IsMatch(edittext.getText().toString())) {
                    Close(d, false);
                }else{
                    edittext.setError(mCondition.getErrorMessage()); // set an error Message
                }
            }
        });
    }

    private void Close(AlertDialog dialog, boolean cancel) {
        dialog.dismiss();
        // Passing true makes EditTextPreference save the entered text, as long as its change
        // listener allows it.
        onDialogClosed(true);
    }
}
