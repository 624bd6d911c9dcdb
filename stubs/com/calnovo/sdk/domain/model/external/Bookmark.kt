// Stand-in for the reader SDK's (the maker's, not to be had here) bookmark: an article the reader saved.
package com.calnovo.sdk.domain.model.external

data class Bookmark(val id: Long, val issueId: Int, val publicationId: Int, val articleId: Int, val title: String)
