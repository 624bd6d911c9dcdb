/*
 * Builds one Retrofit instance from a base URL and creates the newsstand API service from it,
 * parsing JSON with Gson.
 */
package app.cydenex.base.common.data.webservice.adapter

import com.calnovo.baseapplication.common.data.webservice.configuration.api.NewsstandsApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the API services against the configured base URL.
 */
class RetrofitAdapter(baseUrl: String) {
    /**
     * When the URL has a path, it must end with a slash, or Retrofit throws.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val cydenexService: NewsstandsApi = retrofit.create(NewsstandsApi::class.java)
}
