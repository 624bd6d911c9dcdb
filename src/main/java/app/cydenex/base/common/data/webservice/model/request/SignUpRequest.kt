package app.cydenex.base.common.data.webservice.model.request

/**
 * Body of the sign-up call; the phone is left out of the JSON when not given.
 */
class SignUpRequest(val projectId: Int,
                    val applicationId: Int,
                    val email: String,
                    val password: String,
                    val phone: String?,
                    val isSubscriptionNeeded: Boolean,
                    val directoryId: Int) {

    constructor(projectId: Int, applicationId: Int, email: String, password: String,
                isSubscriptionNeeded: Boolean, directoryId: Int) :
            this(projectId, applicationId, email, password, null, isSubscriptionNeeded, directoryId)
}
