/*
 * Maps API library issues to stored rows and stored rows to screen items; both directions keep
 * list order.
 */
package com.calnovo.baseapplication.common.data.database.mapper

import app.core.base.presentation.common.library.model.IssueItem
import app.cydenex.base.common.data.webservice.model.response.LibraryIssue
import app.cydenex.webservice.model.IssueState
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable

/**
 * Library rows to and from the API's and the screen's models.
 */
object CydenexDatabaseConverter {
    fun convertLibraryIssueTableToPresentationObject(issues: List<LibraryIssueTable>): List<IssueItem> = issues.map {
        // Compares the stored ordinal with ARCHIVED's, so archived is true only for that state;
        // entitledAt is not carried into the item.
        IssueItem(it.issueId, it.publicationId, it.name, it.publicationName, it.isCheckout,
            it.state == IssueState.ARCHIVED.ordinal, it.coverDate)
    }

    fun convertLibraryIssuesToTable(issues: List<LibraryIssue>) = issues.map {
        // Fields are passed by position, so their order must match LibraryIssueTable's
        // constructor.
        LibraryIssueTable(it.issueId, it.publicationId, it.name, it.publicationName, it.state, it.isCheckout, it.entitledAt, it.coverDate)
    }
}
