/*
 * Lists the configuration the rest of the app reads: feature switches, URLs, publisher identity,
 * layout counts, and the options and labels of the search, library, reading and sign-in choices.
 * ApplicationComponent builds the one instance from the app resources and the Firebase Remote
 * Config instance and hands it out.
 */
package app.lib.config.domain.repository

/**
 * The app's configuration: values from the app's resources and Firebase Remote Config.
 */
interface ConfigurationRepository {
  val isReady: Boolean
  val searchOptions: Array<out String>
  val libraryOptions: Array<out String>
  val columnCount: Int
  val readingModes: Array<out String>
  val authOptions: List<String>
  val readingModeLabels: List<String>
  val onboardingCardCount: Int
  val hasRemoteConfig: Boolean
  val privacyPolicyUrl: String
  val customPrivacyPolicyUrl: String
  val termsUrl: String
  val termsAndConditionsUrl: String
  /**
   * ApplicationComponent reads this and isTextModeEnable once, when it builds the reader
   * customization, so later changes do not reach the reader.
   */
  val isPdfModeEnable: Boolean
  val isTextModeEnable: Boolean
  val isTocHidden: Boolean
  val latestNewsUrl: String
  val shareRedirectUrl: String
  val shareSingleArticleUrl: String
  /**
   * AndroidSharingRepository appends ?publication_id=…&issue_id=… to this value, so it must not
   * carry a query string of its own.
   */
  val shareMagazineUrl: String
  /**
   * Read again on each getAreRecommendationsEnabled call, so a changed value applies at the next
   * call.
   */
  val showsRecommendations: Boolean
  fun hasBranchIo(): Boolean
  val supportsGoogleIap: Boolean
  val isBraintreeSupported: Boolean
  fun shouldIgnoreCountryValidation(): Boolean
  val isPaypalSupported: Boolean
  val hasAuth0Login: Boolean
  fun hasGigya(): Boolean
  val hasFacebookLogin: Boolean
  val publicationId: String
  val publisherName: String
  val publisherId: String
  val appPackageName: String
  val hasContactEmail: Boolean
  val isFirebaseAnalyticsEnabled: Boolean
  val allowsDeliveryEmails: Boolean
  val allowsMarketingEmails: Boolean
  val loginUrl: String
  fun hasContactUsUrl(): Boolean
  val hasExternalUrl: Boolean
  val hasInAppReviews: Boolean
  val isSignUpAllowed: Boolean
  val hasExploreTab: Boolean
  val hasLatestNews: Boolean
  val hasFaqs: Boolean
  val reviewEventCount: Int
  val reviewWaitDays: Int
  fun shouldShowCategories(): Boolean
  val hasMultiCydenex: Boolean
  val ccpaTitle: String
  val ccpaUrl: String
  val doNotSellTitle: String
  val doNotSellUrl: String
  val hasAutoDownload: Boolean
  val isThreeDsEnabled: Boolean
}
