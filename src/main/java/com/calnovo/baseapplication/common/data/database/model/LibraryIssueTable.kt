package com.calnovo.baseapplication.common.data.database.model

/**
 * A row of the local library store; state is the IssueState ordinal.
 */
data class LibraryIssueTable(
    val issueId: Int,
    val publicationId: Int,
    val name: String,
    val publicationName: String,
    val state: Int,
    val isCheckout: Boolean,
    val entitledAt: String,
    val coverDate: String
)
