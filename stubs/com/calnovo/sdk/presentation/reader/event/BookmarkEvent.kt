// Stand-in for the reader SDK's (the maker's, not to be had here) event: the reader added or removed a bookmark.
package com.calnovo.sdk.presentation.reader.event

data class BookmarkEvent(val issueId: Int)
