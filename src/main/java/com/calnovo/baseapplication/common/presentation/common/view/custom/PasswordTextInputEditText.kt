/*
 * An edit text that masks its characters; init runs after the XML attributes are read, so it
 * overrides any inputType set there.
 */
package com.calnovo.baseapplication.common.presentation.common.view.custom

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * A text field whose input is hidden.
 */
class PasswordTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {
    init {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
