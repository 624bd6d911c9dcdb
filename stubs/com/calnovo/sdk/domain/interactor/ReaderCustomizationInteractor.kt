// Stand-in for the reader SDK's (the maker's, not to be had here) reader settings: the navigation tips the
// reader offers, PDF and text mode only when the app enables them.
package com.calnovo.sdk.domain.interactor

class ReaderCustomizationInteractor(private val pdfModeEnabled: Boolean, private val textModeEnabled: Boolean) {
    enum class HowToNavigateOption { TAP_ON, SWIPE, PDF_MODE, TEXT_MODE, TEXT_TOOLS, BOOKMARK, CONTENT_OVERVIEW }

    fun getHowToNavigateOptions() = HowToNavigateOption.values().filter {
        when (it) {
            HowToNavigateOption.PDF_MODE -> pdfModeEnabled
            HowToNavigateOption.TEXT_MODE, HowToNavigateOption.TEXT_TOOLS -> textModeEnabled
            else -> true
        }
    }
}
