/*
 * Maps a country code to a flag drawable. The match ignores case and the language code, and any
 * unlisted code gets the unknown flag.
 */
package app.magazine.profile.data.regions

import com.clean.eating.R

/**
 * A country's flag.
 */
interface RegionsRepository {
    suspend fun getCountryIcon(countryCode: String, languageCode: String): Int
}

class FlagRegionsRepository : RegionsRepository {
    /**
     * For example, "gb" and "GB" both give ic_flag_gb.
     */
    override suspend fun getCountryIcon(countryCode: String, languageCode: String) = when (countryCode.uppercase()) {
        "US" -> R.drawable.ic_flag_us
        "GB" -> R.drawable.ic_flag_gb
        "ES" -> R.drawable.ic_flag_es
        else -> R.drawable.ic_flag_unknown
    }
}
