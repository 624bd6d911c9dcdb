/*
 * Answers ConfigurationRepository queries mostly from Android resources; review timing and the
 * is_3ds_enabled flag come from Firebase Remote Config, with fixed fallbacks when no instance is
 * supplied. Most members are getters that re-read resources on every access, while isReady,
 * columnCount, hasRemoteConfig, isTocHidden and showsRecommendations are computed once at
 * construction. Several answers derive from other members: login and sign-up checks go through the
 * filtered authOptions list, tab checks go through tabItems, and the policy and terms URLs prefer
 * a custom value over a default one.
 */
package app.settings

import android.content.res.Resources
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.lib.config.R
import app.lib.config.domain.repository.ConfigurationRepository
import app.lib.config.domain.repository.TabItem
import java.net.URI
import java.util.Locale

class AppConfig(private val resources: Resources, private val remoteConfig: FirebaseRemoteConfig?) : ConfigurationRepository {

  companion object {
    // Auth options from resources that are recognised; anything else is ignored.
    private val authOptionKeys = listOf(
        "signin", "facebook", "auth0", "auth0_label", "fh_signup",
        "fh_signin", "signin_label", "signup", "gigya", "gigya_signin_label", "gigya_signup"
    )
  }

  override val isReady: Boolean = true
  override val searchOptions: Array<out String>
    get() { return resources.getStringArray(R.array.search_options) }
  override val libraryOptions: Array<out String>
    get() { return resources.getStringArray(R.array.library_sort) }
  /**
   * Evaluated once at construction: three columns when supportsGoogleIap is true, otherwise one.
   * supportsGoogleIap is a getter over the constructor's resources, so it can be read here
   * although it is declared below.
   */
  override val columnCount: Int = if (supportsGoogleIap) 3 else 1
  override val readingModes: Array<out String>
    get() { return if (resources.getBoolean(R.bool.isTablet)) {
      resources.getStringArray(R.array.reader_mode_tablet)
    } else {
      resources.getStringArray(R.array.reader_mode_phone)
    } }
  override val authOptions: List<String>
    get() {
      // Unknown entries are dropped, e.g. [signin, gigya, foo] becomes [signin, gigya], and the
      // addition below then yields [signin, gigya, gigya_signup].
      val options = resources.getStringArray(R.array.auth_options).filter { authOptionKeys.contains(it) }.toMutableList()
      // Gigya sign-in implies Gigya sign-up.
      if (options.contains("gigya")) {
        options.add("gigya_signup")
      }
      // Returns a read-only copy of the list built here.
      return options.toList()
    }
  val tabItems: List<String>
    get() { return resources.getStringArray(R.array.tab_items).asList() }
  /**
   * Only an exact lowercase "pdf" gets the PDF label; html and any other value get the text label.
   */
  override val readingModeLabels: List<String>
    get() { return readingModes.map { when (it) {
      "pdf" -> resources.getString(R.string.pdf_reading_mode)
      else -> resources.getString(R.string.text_reading_mode)
    } } }
  override val onboardingCardCount: Int
    get() { return resources.getInteger(R.integer.number_onboarding_cards) }
  override val hasRemoteConfig: Boolean = remoteConfig != null
  override val privacyPolicyUrl: String
    get() {
      val customPrivacyPolicy = customPrivacyPolicyUrl
      // A non-empty custom URL wins; an empty one falls back to the default privacy_policy_url
      // resource.
      return if (customPrivacyPolicy.isEmpty()) resources.getString(R.string.privacy_policy_url) else customPrivacyPolicy
    }

  override val customPrivacyPolicyUrl: String
    get() { return resources.getString(R.string.custom_privacy_policy_url) }
  override val termsUrl: String
    get() {
      val termsAndConditions = termsAndConditionsUrl
      // Same rule as privacyPolicyUrl: an empty terms_and_conditions_url falls back to
      // terms_of_service_url.
      return if (termsAndConditions.isEmpty()) resources.getString(R.string.terms_of_service_url) else termsAndConditions
    }

  override val termsAndConditionsUrl: String
    get() { return resources.getString(R.string.terms_and_conditions_url) }
  override val isPdfModeEnable: Boolean
    get() {
      // Matches ignoring case, so "PDF" or "pdf" in the current mode list both enable PDF mode.
      for (mode in readingModes) {
        if (mode.equals("pdf", ignoreCase = true)) {
          return true
        }
      }
      return false
    }
  override val isTextModeEnable: Boolean
    get() {
      for (mode in readingModes) {
        if (mode.equals("html", ignoreCase = true)) {
          return true
        }
      }
      return false
    }
  override val isTocHidden: Boolean = resources.getBoolean(R.bool.hide_toc)
  override val latestNewsUrl: String
    get() { return resources.getString(R.string.latest_news_url) }
  override val shareRedirectUrl: String
    get() { return resources.getString(R.string.share_redirect_url) }
  override val shareSingleArticleUrl: String
    get() { return resources.getString(R.string.share_redirect_singlearticle_url) }
  override val shareMagazineUrl: String
    get() { return resources.getString(R.string.share_redirect_magazine_url) }
  override val showsRecommendations: Boolean = resources.getBoolean(R.bool.yusp_recommendations)
  override fun hasBranchIo(): Boolean {
    return resources.getBoolean(R.bool.has_branch_io)
  }
  override val supportsGoogleIap: Boolean
    get() { return resources.getBoolean(R.bool.supports_google_iap) }
  override val isBraintreeSupported: Boolean
    get() { return resources.getBoolean(R.bool.supports_braintree) }
  override fun shouldIgnoreCountryValidation(): Boolean {
    return resources.getBoolean(R.bool.braintree_ignore_country)
  }
  override val isPaypalSupported: Boolean
    get() { return resources.getBoolean(R.bool.supports_paypal) }
  /**
   * Each contains call rebuilds authOptions from resources, so the array is read twice when auth0
   * is absent.
   */
  override val hasAuth0Login: Boolean
    get() { return authOptions.contains("auth0") || authOptions.contains("auth0_label") }
  override fun hasGigya(): Boolean {
    return authOptions.contains("gigya")
  }
  override val hasFacebookLogin: Boolean
    get() { return authOptions.contains("facebook") }
  override val publicationId: String
    get() { return resources.getString(R.string.publication_id) }
  override val publisherName: String
    get() { return resources.getString(R.string.publisher_name) }
  override val publisherId: String
    get() { return resources.getString(R.string.publisher_id) }
  override val appPackageName: String
    get() { return resources.getString(R.string.app_package_name) }
  override val hasContactEmail: Boolean
    get() { return resources.getString(R.string.contact_us_email).isNotEmpty() }
  override val isFirebaseAnalyticsEnabled: Boolean
    get() { return resources.getBoolean(R.bool.enable_firebase_analytics) }
  override val allowsDeliveryEmails: Boolean
    get() { return resources.getBoolean(R.bool.allow_delivery_emails) }
  override val allowsMarketingEmails: Boolean
    get() { return resources.getBoolean(R.bool.allow_marketing_emails) }
  // Appends the device locale as a query parameter to the configured login URL.
  override val loginUrl: String
    get() {
      var url = resources.getString(R.string.fh_login_url)
      // An empty resource is returned unchanged, with no locale appended.
      if (url.isNotEmpty()) {
        // The URI constructor throws on a malformed URL. The query picks the separator: if the
        // query is a=1, the URL gains "&locale=en_US"; with no query or an empty one, it gains
        // "?locale=en_US" (English US default locale).
        val uri = URI(resources.getString(R.string.fh_login_url))
        url += if (uri.query?.isNotEmpty() == true) "&" else "?"
        url += "locale=" + Locale.getDefault().toString()
      }
      return url
    }

  override fun hasContactUsUrl(): Boolean {
    return resources.getString(R.string.contact_us_url).isNotEmpty()
  }
  override val hasExternalUrl: Boolean
    get() { return resources.getString(R.string.external_url).isNotEmpty() }
  override val hasInAppReviews: Boolean
    get() { return resources.getBoolean(R.bool.in_app_reviews) }
  override val isSignUpAllowed: Boolean
    get() { return authOptions.any { it.equals("signup") || it.equals("gigya_signup") } }
  override val hasExploreTab: Boolean
    get() { return tabItems.contains(TabItem.EXPLORE.value) }

  override val hasLatestNews: Boolean
    get() { return tabItems.contains(TabItem.LATEST_NEWS.value) }

  override val hasFaqs: Boolean
    get() { return resources.getBoolean(R.bool.has_faqs) }

  /**
   * Remote Long values are narrowed to Int. With no remote config, the defaults are 10 events here
   * and 90 days below.
   */
  override val reviewEventCount: Int
    get() { return remoteConfig?.getLong("play_store_review_event_count")?.toInt() ?: 10 }
  override val reviewWaitDays: Int
    get() { return remoteConfig?.getLong("play_store_review_wait_days")?.toInt() ?: 90 }

  override fun shouldShowCategories(): Boolean {
    return resources.getBoolean(R.bool.show_categories)
  }

  override val hasMultiCydenex: Boolean
    get() { return resources.getBoolean(R.bool.has_multi_cydenex) }

  override val ccpaTitle: String
    get() { return resources.getString(R.string.ccpa_title) }

  override val ccpaUrl: String
    get() { return resources.getString(R.string.ccpa_url) }

  override val doNotSellTitle: String
    get() { return resources.getString(R.string.do_not_sell_data_title) }

  override val doNotSellUrl: String
    get() { return resources.getString(R.string.do_not_sell_data_url) }

  override val hasAutoDownload: Boolean
    get() { return resources.getBoolean(R.bool.has_auto_download) }

  /**
   * False whenever no remote config instance was supplied.
   */
  override val isThreeDsEnabled: Boolean
    get() { return remoteConfig?.getBoolean("is_3ds_enabled") ?: false }


}
