package com.calnovo.core.presentation.base.presenter

/**
 * What a screen's presenter is to its activity or fragment.
 */
interface BasePresenter
