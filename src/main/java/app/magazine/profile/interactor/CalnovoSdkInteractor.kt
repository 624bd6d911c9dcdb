/*
 * Turns CalnovoSdk's future-based download into a suspend call, mapping the SDK's failures to
 * CalnovoErrorType and CalnovoException values, and forwards PDF page opening.
 */
package app.magazine.profile.interactor

import app.magazine.profile.repository.NewsstandsDatabaseRepository
import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoException
import com.calnovo.sdk.CalnovoSdk
import com.calnovo.sdk.domain.repository.ConnectivityRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

interface CalnovoSdkInteractor {
    suspend fun downloadIssue(issueId: Int, isCheckout: Boolean)
    suspend fun openPdfPage(issueId: Int, page: Int)
}

/**
 * Downloads through the reader SDK, returning when the issue is on the device. A checkout is checked
 * online, so offline it counts as expired.
 */
class CalnovoSdkInteractorImpl(
    private val calnovoSdk: CalnovoSdk,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository,
    private val connectivityRepository: ConnectivityRepository
) : CalnovoSdkInteractor {

    override suspend fun downloadIssue(issueId: Int, isCheckout: Boolean) {
        // Tested before the store lookup and the download, so neither happens for an offline
        // checkout.
        if (isCheckout && !connectivityRepository.isConnected) throw CalnovoErrorType.CheckoutExpiredException()
        // first throws NoSuchElementException when no active row has this id, for example a hidden
        // or revoked issue.
        val publicationId = newsstandsDatabaseRepository.getActiveLibraryIssues().first { it.issueId == issueId }.publicationId
        try {
            calnovoSdk.downloadIssue(issueId, publicationId).get()
        } catch (e: ExecutionException) {
            // Unwraps the future's cause. A cancellation is rethrown unchanged, so the coroutine
            // ends as cancelled, and HTTP failures keep their code and message. Any other cause, a
            // null one included, becomes NetworkError with its message.
            throw when (val cause = e.cause) {
                is CancellationException -> cause
                is CalnovoSdk.MobileDataNotAllowedException -> CalnovoErrorType.MobileDataDownloadNotAllowed()
                is CalnovoSdk.HttpException -> CalnovoException(CalnovoErrorType.HttpError(cause.code, cause.message))
                else -> CalnovoException(CalnovoErrorType.NetworkError(cause?.message))
            }
        }
    }

    override suspend fun openPdfPage(issueId: Int, page: Int) = calnovoSdk.openPage(issueId, page)
}
