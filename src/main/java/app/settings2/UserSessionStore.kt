/*
 * Keeps the user's session, profile, payment and review state as separate SharedPreferences keys,
 * read and written through PreferenceUtils, and takes its review rules from
 * ConfigurationRepository. When a key is absent, getters fall back to a fixed value such as an
 * empty string, 0, -1 or false. The user type is stored as an integer id: getUserType migrates it
 * from an older boolean flag on first read, and setUserType reads it back to merge guest and user
 * sign-ins. Review prompting runs on a counter: updateReviewCounter raises it after a wait,
 * shouldRequestReview compares it with a threshold, and resetReviewCounter zeroes it and records
 * today.
 */
package app.settings2

import android.content.ContentResolver
import android.content.SharedPreferences
import android.provider.Settings
import app.lib.config.domain.repository.ConfigurationRepository
import app.domain.repository.user.UserManagerRepository
import app.domain.repository.user.UserType
import common.preferences.PreferenceUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class UserSessionStore(
	private val contentResolver: ContentResolver,
	private val preferences: SharedPreferences,
	private val configurationRepository: ConfigurationRepository
) : UserManagerRepository {

	override fun getRemoteIdentifier() =
		PreferenceUtils.getString(preferences, "KEY_REMOTE_IDENTIFIER", "")

	override fun getExternalHandler() =
		PreferenceUtils.getString(preferences, "KEY_EXTERNAL_HANDLER", "")

	override fun setAppId(externalAppId: String) {
		PreferenceUtils.putString(preferences, "KEY_APP_ID", externalAppId)
	}

	override fun clearLastIssueToPurchase() {
		PreferenceUtils.remove(preferences, "last_issue_to_purchase_publication_id")
		PreferenceUtils.remove(preferences, "last_issue_to_purchase_issue_id")
	}

	override fun clearAnalyticsSignInType() {
		PreferenceUtils.putString(preferences, "KEY_ANALYTICS_SIGN_IN_TYPE", "")
	}

	override fun setExternalHandler(externalHandler: String) {
		PreferenceUtils.putString(preferences, "KEY_EXTERNAL_HANDLER", externalHandler)
	}

	override fun getPaymentCountryCode() =
		PreferenceUtils.getString(preferences, "KEY_PAYMENT_PROFILE_COUNTRY_CODE", "")

	/**
	 * Removes the library timestamp, user id, callback URL and remote identifier together.
	 * Afterwards getUserId falls back to its 0 default, so isUserLogged turns false. Always
	 * returns true, whatever the removal did.
	 */
	override fun clearSessionKeys(): Boolean {
		PreferenceUtils.removeKeys(
			preferences,
			"KEY_LAST_TIME_LIBRARY_REQUESTED",
			"user_id",
			"KEY_CALLBACK_URL",
			"KEY_REMOTE_IDENTIFIER"
		)
		return true
	}

	/**
	 * A missing timestamp reads as -1 and is mapped to 0, so an unset value yields Date(0), the
	 * epoch, instead of a date one millisecond before it. A stored value is wrapped as is.
	 */
	override fun getLastLibraryRequestTime() = Date(
		PreferenceUtils.getLong(preferences, "KEY_LAST_TIME_LIBRARY_REQUESTED", -1)
			.takeUnless { it == -1L }
			?: 0L)

	override fun setAnalyticsSignInType(signInType: String) {
		PreferenceUtils.putString(preferences, "KEY_ANALYTICS_SIGN_IN_TYPE", signInType)
	}

	override fun isConfigurationEnabled() = configurationRepository.isReady

	override fun shouldRequestReview(): Boolean {
		// With reviews enabled, the result is true once the counter reaches reviewEventCount. For
		// example, counter 3 with a threshold of 3 gives true, and counter 2 gives false.
		if (!configurationRepository.hasInAppReviews) return false

		val counter: Int =
			PreferenceUtils.getInt(preferences, "KEY_PLAY_STORE_REVIEW_COUNTER", 0)
		val eventCounter = configurationRepository.reviewEventCount
		return counter >= eventCounter
	}

	override fun markRemoteIdPaired() {
		PreferenceUtils.putBoolean(preferences, "KEY_REMOTE_ID_PAIRED", true)
	}

	fun getUserType(): UserType {
		var userStatus: Int = PreferenceUtils.getInt(preferences, "TYPE_USER_LOGGED", -1)
		// -1 means no type has been stored yet. A legacy login flag set together with a positive
		// user id becomes USER, and any other case becomes NONE; for example, flag true but user
		// id 0 gives NONE.
		if (-1 == userStatus) {
			// Migrate the old boolean login flag to the stored user type
			val legacyUserLogged = PreferenceUtils.getBoolean(
				preferences,
				"user_logged",
				false
			)

			userStatus =
				if (legacyUserLogged) if (getUserId() > 0) UserType.USER.id else UserType.NONE.id else UserType.NONE.id

			// Removing the old flag and writing the type means the migration runs only on the
			// first read.
			PreferenceUtils.remove(preferences, "user_logged")
			PreferenceUtils.putInt(preferences, "TYPE_USER_LOGGED", userStatus)
		}

		// Stored ids that match no known type are read as NONE.
		return when (userStatus) {
			UserType.NONE.id -> UserType.NONE
			UserType.GUEST.id -> UserType.GUEST
			UserType.USER.id -> UserType.USER
			UserType.GUEST_AND_USER.id -> UserType.GUEST_AND_USER
			else -> UserType.NONE
		}
	}

	override fun setRemoteIdentifier(remoteIdentifier: String) {
		PreferenceUtils.putString(preferences, "KEY_REMOTE_IDENTIFIER", remoteIdentifier)
	}

	override fun updateReviewCounter() {
		if (!configurationRepository.hasInAppReviews) return

		// The last shown date is parsed with the same yyyyMMdd pattern that resetReviewCounter
		// writes. The 19700101 fallback makes a review that was never shown look long overdue.
		val format = SimpleDateFormat("yyyyMMdd")
		val lastReview = format.parse(
			PreferenceUtils.getString(preferences, "KEY_PLAY_STORE_REVIEW_LAST_SHOWN", "19700101")
		)
		val today = Calendar.getInstance().time
		val diff: Long = today.time - lastReview.time

		// Integer division by 86,400,000 ms truncates, so 36 hours since the start of the stored
		// day counts as 1 day.
		val diffDays =
			(diff.div((1000 * 60 * 60 * 24))).toInt()

		// Every call made after the wait has passed adds one, until resetReviewCounter stores a
		// newer date. For example, with reviewWaitDays 7, a date 3 days back leaves the counter
		// unchanged.
		if (diffDays >= configurationRepository.reviewWaitDays) {
			// Increase the review counter
			PreferenceUtils.putInt(preferences, "KEY_PLAY_STORE_REVIEW_COUNTER", 1 + PreferenceUtils.getInt(preferences, "KEY_PLAY_STORE_REVIEW_COUNTER", 0))
		}
	}

	override fun clearZenithDeviceId() {
		PreferenceUtils.remove(preferences, "zenith_device_id")
	}

	override fun updateLibraryRequestTime() {
		PreferenceUtils.putLong(preferences, "KEY_LAST_TIME_LIBRARY_REQUESTED", Date().time)
	}

	/**
	 * Writes empty strings instead of removing the keys; the payment getters return an empty
	 * string either way as their default.
	 */
	override fun clearPaymentProfile() {
		PreferenceUtils.putString(preferences, "KEY_PAYMENT_PROFILE_COUNTRY_CODE", "")
		PreferenceUtils.putString(preferences, "KEY_PAYMENT_PROFILE_STATE_CODE", "")
	}

	override fun setPaymentProfile(countryCode: String?, stateCode: String?) {
		PreferenceUtils.putString(preferences, "KEY_PAYMENT_PROFILE_COUNTRY_CODE", countryCode)
		PreferenceUtils.putString(preferences, "KEY_PAYMENT_PROFILE_STATE_CODE", stateCode)
	}

	override fun setSocialUser(socialUser: Boolean) {
		PreferenceUtils.putBoolean(preferences, "KEY_IS_SOCIAL_USER", socialUser)
	}

	override fun getCydenexId() = PreferenceUtils.getInt(preferences, "KEY_CYDENEX_ID", 0)

	override fun getUserId(): Long =
		PreferenceUtils.getLong(preferences, "user_id", 0)

	override fun markCountryMatched() {
		PreferenceUtils.putBoolean(preferences, "country_matched", true)
	}

	override fun hasSeenOnboarding(): Boolean {
		return PreferenceUtils.getBoolean(preferences, "KEY_HAS_SEEN_ONBOARDING", false)
	}

	/**
	 * Signing in as GUEST while USER is stored, or as USER while GUEST is stored, is saved as
	 * GUEST_AND_USER. Any other type, including NONE, overwrites the stored one. getUserType may
	 * run its migration write before this one.
	 */
	override fun setUserType(userType: UserType) {
		var typeUserLogged: UserType = userType

		if (UserType.GUEST == typeUserLogged) {
			if (UserType.USER == getUserType()) {
				typeUserLogged = UserType.GUEST_AND_USER
			}
		} else {
			if (UserType.USER == typeUserLogged) {
				if (UserType.GUEST == getUserType()) {
					typeUserLogged = UserType.GUEST_AND_USER
				}
			}
		}

		PreferenceUtils.putInt(preferences, "TYPE_USER_LOGGED", typeUserLogged.id)
	}

	/**
	 * Depends only on the stored user id being positive, not on the stored user type.
	 */
	override fun isUserLogged() = getUserId() > 0

	override fun getPaymentStateCode() = PreferenceUtils.getString(preferences, "KEY_PAYMENT_PROFILE_STATE_CODE", "")

	override fun getCydenexLocaleCode() = PreferenceUtils.getString(preferences, "KEY_CYDENEX_LOCALE_CODE", "")

	override fun getAnalyticsSignInType() = PreferenceUtils.getString(preferences, "KEY_ANALYTICS_SIGN_IN_TYPE", "")

	/**
	 * Reads the system ANDROID_ID through the content resolver rather than from preferences.
	 */
	override fun getAndroidId() =
		Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

	override fun getAppId() = PreferenceUtils.getString(preferences, "KEY_APP_ID", "")

	override fun shouldAutomaticallyDownloadIssues() =
		PreferenceUtils.getBoolean(preferences, "KEY_AUTOMATICALLY_DOWNLOAD_ISSUES", false)

	override fun getAnalyticsSignUpType() = PreferenceUtils.getString(preferences, "KEY_ANALYTICS_SIGN_UP_TYPE", "")

	/**
	 * Returns (-1, -1) when nothing is stored, including after clearLastIssueToPurchase.
	 */
	override fun getLastIssueToPurchase(): Pair<Int, Int> {
		return Pair(
			PreferenceUtils.getInt(preferences, "last_issue_to_purchase_publication_id", -1),
			PreferenceUtils.getInt(preferences, "last_issue_to_purchase_issue_id", -1)
		)
	}

	override fun clearLastLibraryRequest() {
		PreferenceUtils.remove(preferences, "KEY_LAST_TIME_LIBRARY_REQUESTED")
	}

	/**
	 * Checks only that the key exists, so the value that markCountryMatched writes is not read
	 * here.
	 */
	override fun isCountryMatched() = PreferenceUtils.hasKey(preferences, "country_matched")

	override fun saveAutomaticallyDownloadIssues(value: Boolean) {
		PreferenceUtils.putBoolean(preferences, "KEY_AUTOMATICALLY_DOWNLOAD_ISSUES", value)
	}

	override fun setCydenexId(id: Int) {
		PreferenceUtils.putInt(preferences, "KEY_CYDENEX_ID", id)
	}

	override fun setUserId(id: Long) {
		PreferenceUtils.putLong(preferences, "user_id", id)
	}

	override fun setHasSeenOnboarding(seen: Boolean) {
		PreferenceUtils.putBoolean(preferences, "KEY_HAS_SEEN_ONBOARDING", seen)
	}

	override fun resetReviewCounter() {
		// Zeroes the counter and stores today in the yyyyMMdd form that updateReviewCounter
		// parses, so the wait starts again from today.
		val format = SimpleDateFormat("yyyyMMdd")
		val today = Calendar.getInstance().time

		PreferenceUtils.putInt(preferences, "KEY_PLAY_STORE_REVIEW_COUNTER", 0)
		PreferenceUtils.putString(preferences, "KEY_PLAY_STORE_REVIEW_LAST_SHOWN", format.format(today))
	}

	override fun setCydenexLocaleCode(localeCode: String) {
		PreferenceUtils.putString(preferences, "KEY_CYDENEX_LOCALE_CODE", localeCode)
	}

	override fun isRemoteIdPaired() = PreferenceUtils.getBoolean(preferences, "KEY_REMOTE_ID_PAIRED", false)

	override fun setLastIssueToPurchase(publicationId: Int, issueId: Int) {
		PreferenceUtils.putInt(preferences, "last_issue_to_purchase_publication_id", publicationId)
		PreferenceUtils.putInt(preferences, "last_issue_to_purchase_issue_id", issueId)
	}

	/**
	 * Returns -1 when no device id is stored, such as after clearZenithDeviceId.
	 */
	override fun getZenithDeviceId() = PreferenceUtils.getLong(preferences, "zenith_device_id", -1L)

	override fun isSocialUser(): Boolean =
		PreferenceUtils.getBoolean(preferences, "KEY_IS_SOCIAL_USER", false)
}
