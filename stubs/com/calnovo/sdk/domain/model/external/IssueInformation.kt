// Stand-in for the reader SDK's (the maker's, not to be had here) description of an issue stored on the device.
package com.calnovo.sdk.domain.model.external

data class IssueInformation(val issueId: Int, val publicationId: Int, val isFullDownloaded: Boolean)
