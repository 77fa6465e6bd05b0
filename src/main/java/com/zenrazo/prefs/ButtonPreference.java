/*
 * Preference row that ties a click action to a button inside its bound layout. setOnClickButton
 * stores the Runnable and the view id. Each time the row's view is bound, onBindView looks up that
 * id and attaches a listener that runs the action. If no id was stored, nothing is attached.
 */
package com.zenrazo.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ButtonPreference extends Preference {

    private Runnable mClick = null;
    private Integer mButtonID = null;

    public ButtonPreference(Context context) {
        super(context);
    }
    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setOnClickButton(Runnable on_click, int button_id) {
        this.mClick = on_click;
        this.mButtonID = button_id;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Binding can happen again for a new or reused view, so the listener is attached on every
        // bind, not just once.
        if (this.mButtonID != null) { //if set button id

            // The id must name a Button in this preference's layout, or the lookup finds nothing.
            Button button = (Button) view.findViewById(mButtonID);
            button.setOnClickListener(new View.OnClickListener()  //assign listener
            {
                @Override
                public void onClick(View v)
                {
                    // mClick is read at click time, so a later setOnClickButton call takes effect
                    // without rebinding.
                    if (mClick != null) mClick.run();
                }
            });
        }
    }
}
