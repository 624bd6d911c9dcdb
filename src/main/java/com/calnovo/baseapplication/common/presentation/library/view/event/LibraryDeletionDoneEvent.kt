package com.calnovo.baseapplication.common.presentation.library.view.event

/** Posted once issues were deleted from the library. */
object LibraryDeletionDoneEvent
