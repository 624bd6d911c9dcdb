package app.cydenex.base.common.domain.model

/**
 * A newsstand; localeCode as "en_US".
 */
data class Cydenex(val id: Int, val name: String, val localeCode: String, val countryCode: String)
