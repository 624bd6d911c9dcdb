// Stand-in for the reader SDK's (the maker's, not to be had here) event: expired issues were removed from the
// device (the issue's and publication's names when only one was).
package com.calnovo.sdk.presentation.content.event

data class ExpiredIssuesDeletedEvent(val size: Int, val issueName: String?, val publicationName: String?)
