package com.calnovo.base.app.presentation.common.di.module

import androidx.appcompat.app.AppCompatActivity

/**
 * The activity a screen's component works for (starting screens, results).
 */
class ActivityModule(val activity: AppCompatActivity)
