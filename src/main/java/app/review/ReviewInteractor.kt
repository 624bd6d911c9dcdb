package app.review

import app.domain.repository.user.UserManagerRepository
import review.InAppReviewPrompt

interface ReviewInteractor {
    suspend fun onContentOpened()
}

/**
 * Each opened content advances the session's review counter; when it says a review is due, the
 * review request is shown and the counter starts again.
 */
class InAppReviewInteractor(
    private val userManagerRepository: UserManagerRepository,
    private val inAppReviewPrompt: InAppReviewPrompt
) : ReviewInteractor {

    override suspend fun onContentOpened() {
        userManagerRepository.updateReviewCounter()
        if (userManagerRepository.shouldRequestReview()) {
            inAppReviewPrompt.show()
            userManagerRepository.resetReviewCounter()
        }
    }
}
