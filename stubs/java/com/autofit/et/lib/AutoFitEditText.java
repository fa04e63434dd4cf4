/*
 * Stand-in for AutoFitEditText (com.autofit.et.lib): not served. A plain EditText (its text is not resized to fit).
 */
package com.autofit.et.lib;

import android.content.Context;
import android.widget.EditText;
import android.util.AttributeSet;

public class AutoFitEditText extends EditText {
    public AutoFitEditText(Context context) {
        super(context);
    }

    public AutoFitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
