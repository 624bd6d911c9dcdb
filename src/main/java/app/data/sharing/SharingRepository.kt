/*
 * Shares an issue through an Android chooser. The subject is the publication and issue names, and
 * the text adds a link carrying both ids as query parameters.
 */
package app.data.sharing

import android.content.Context
import android.content.Intent
import app.domain.model.IssueShareData
import app.lib.config.domain.repository.ConfigurationRepository

interface SharingRepository {
    fun shareMagazineLink(data: IssueShareData)
}

/**
 * Shares an issue with Android's share sheet: its names and the configured magazine share URL.
 */
class AndroidSharingRepository(
    private val context: Context,
    private val configurationRepository: ConfigurationRepository
) : SharingRepository {

    override fun shareMagazineLink(data: IssueShareData) {
        // For example, publication 12 and issue 345 give
        // <shareMagazineUrl>?publication_id=12&issue_id=345, so the configured URL must not carry
        // a query string of its own.
        val link = "${configurationRepository.shareMagazineUrl}?publication_id=${data.publicationId}&issue_id=${data.issueId}"
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "${data.publicationName} - ${data.issueName}")
            .putExtra(Intent.EXTRA_TEXT, "${data.publicationName} - ${data.issueName}: $link")
        // ApplicationComponent injects the Application as this Context, and starting an activity
        // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
