/*
 * A TextInputLayout that adds nothing; it only takes the constructor that XML inflation uses.
 */
package com.calnovo.baseapplication.common.presentation.authentication.view.custom

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

class NNTextInputLayout(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs)
