package app.cydenex.base.common.domain.model

/**
 * A newsstand; localeCode as "en_US". Where explicit consent is required, marketing is off unless
 * the user opts in.
 */
data class Cydenex(val id: Int, val name: String, val localeCode: String, val countryCode: String, val requiresExplicitConsent: Boolean)
