/*
 * Declares the accessors for one user's stored state: account ids, session keys, payment region,
 * analytics sign-in type, onboarding, review counters and the library request time. Getters pair
 * with setters or clear methods. The library loader stamps the request time after each save, and
 * sign-out clears the session keys before resetting the user type, social flag and sign-in type.
 */
package app.domain.repository.user

import java.util.Date

/**
 * The signed-in user's session and the app's per-user settings.
 */
interface UserManagerRepository {
	fun getRemoteIdentifier(): String
	fun getExternalHandler(): String
	fun setAppId(externalAppId: String)
	fun clearLastIssueToPurchase()
	fun clearAnalyticsSignInType()
	fun setExternalHandler(externalHandler: String)
	fun getPaymentCountryCode(): String
	/**
	 * Returns whether the keys were cleared; logoutUser stops with an IllegalStateException when
	 * this is false, before anything else is reset.
	 */
	fun clearSessionKeys(): Boolean
	fun getLastLibraryRequestTime(): Date
	fun setAnalyticsSignInType(signInType: String)
	fun isConfigurationEnabled(): Boolean
	fun shouldRequestReview(): Boolean
	fun markRemoteIdPaired()
	fun setRemoteIdentifier(remoteIdentifier: String)
	fun updateReviewCounter()
	fun clearZenithDeviceId()
	fun updateLibraryRequestTime()
	fun clearPaymentProfile()
	fun setPaymentProfile(countryCode: String?, stateCode: String?)
	fun setSocialUser(socialUser: Boolean)
	fun getCydenexId(): Int
	fun getUserId(): Long
	fun markCountryMatched()
	fun hasSeenOnboarding(): Boolean
	fun setUserType(userType: UserType)
	fun isUserLogged(): Boolean
	fun getPaymentStateCode(): String
	fun getCydenexLocaleCode(): String
	fun getAnalyticsSignInType(): String
	fun getAndroidId(): String?
	fun getAppId(): String
	fun shouldAutomaticallyDownloadIssues(): Boolean
	fun getAnalyticsSignUpType(): String
	fun getLastIssueToPurchase(): Pair<Int, Int>
	fun clearLastLibraryRequest()
	fun isCountryMatched(): Boolean
	fun saveAutomaticallyDownloadIssues(value: Boolean)
	fun setCydenexId(id: Int)
	fun setUserId(id: Long)
	fun setHasSeenOnboarding(seen: Boolean)
	fun resetReviewCounter()
	fun setCydenexLocaleCode(localeCode: String)
	fun isRemoteIdPaired(): Boolean
	fun setLastIssueToPurchase(publicationId: Int, issueId: Int)
	fun getZenithDeviceId(): Long
	fun isSocialUser(): Boolean
}
