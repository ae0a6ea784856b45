/*
 * Base activity for the app's screens. It acts as their click listener, so a subclass gets onClick
 * for every view it wires through findClickableView or findTintedButton, and it adds helpers for
 * reading int extras with a default and showing toasts.
 */
package com.veldevia.unlockwithwififree;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public abstract class UWWActivity extends Activity implements View.OnClickListener {
    
    /**
     * Wraps the text in a font tag for rendering with Html.fromHtml.
     */
    protected static String colorize(String text, String color) {
        return "<font color='"+color+"'>"+text+"</font>";
    }
    
    /**
     * Returns defVal when the intent has no extras or lacks the key.
     */
    protected final int getIntExtraOr(String name, int defVal) {
        int val = defVal;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            val = extras.getInt(name, defVal);
        }
        return val;
    }
    protected final Button findTintedButton(int viewID) {
        Button btn = (Button) this.findClickableView(viewID);
        // Multiplies the button's background drawable by a fixed color.
        btn.getBackground().setColorFilter(
            -13189379, PorterDuff.Mode.MULTIPLY);
        return btn;
    }
    protected final View findClickableView(int viewID) {
        View view = this.findViewById(viewID);
        view.setOnClickListener(this);
        return view;
    }
    
    protected final void showToast(int msgResID) {
        String msg = this.getString(msgResID);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // The same message is also written to the debug log under the app's tag.
        Log.d("UnlockWithWiFiFree", msg);
    }
    
}
