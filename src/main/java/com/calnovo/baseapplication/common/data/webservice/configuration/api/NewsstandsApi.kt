/*
 * Declares the newsstand service for Retrofit. Each suspend method returns a Response, so a
 * non-2xx status arrives as a Response to inspect rather than as an exception, while network
 * failures throw. Paths have no leading slash, so they resolve against the Retrofit base URL. Path
 * values are encoded into their segment, query arguments become name=value pairs, and a null query
 * argument is left out of the URL.
 */
package com.calnovo.baseapplication.common.data.webservice.configuration.api

import app.cydenex.base.common.data.webservice.model.request.SignUpRequest
import app.cydenex.base.common.data.webservice.model.response.ArchivedItem
import app.cydenex.base.common.data.webservice.model.response.CategoryPayload
import app.cydenex.base.common.data.webservice.model.response.CompactList
import app.cydenex.base.common.data.webservice.model.response.CountryMatch
import app.cydenex.base.common.data.webservice.model.response.CountryRestriction
import app.cydenex.base.common.data.webservice.model.response.CydenexAssociatedCountry
import app.cydenex.base.common.data.webservice.model.response.EmailValidation
import app.cydenex.base.common.data.webservice.model.response.Issue
import app.cydenex.base.common.data.webservice.model.response.LibraryIssue
import app.cydenex.base.common.data.webservice.model.response.ListPayload
import app.cydenex.base.common.data.webservice.model.response.ProductPrice
import app.cydenex.base.common.data.webservice.model.response.ProjectConfiguration
import app.cydenex.base.common.data.webservice.model.response.Publication
import app.cydenex.base.common.data.webservice.model.response.PublicationIssue
import app.cydenex.base.common.data.webservice.model.response.PublicationSearchResult
import app.cydenex.base.common.data.webservice.model.response.SignUpResult
import app.cydenex.base.common.data.webservice.model.response.StorySearchResult
import app.cydenex.base.common.data.webservice.model.response.Storefront
import app.cydenex.base.common.data.webservice.model.response.TocPayload
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The newsstand REST API. Parameters are in the order NewsstandsRepositoryImpl passes them.
 */
interface NewsstandsApi {

    /**
     * Reads a project's configuration by numeric id; for example, projectId 12 requests
     * projects/12/configuration.
     */
    @GET("projects/{projectId}/configuration")
    suspend fun getProjectConfiguration(@Path("projectId") projectId: Int): Response<ProjectConfiguration>

    /**
     * Checks an address against the newsstand's email validation; the address travels as the email
     * query value, encoded for the query string.
     */
    @GET("newsstands/{cydenexId}/emails/validation")
    suspend fun validateRegisteredEmail(@Path("cydenexId") cydenexId: Int,
                                        @Query("email") email: String): Response<EmailValidation>

    /**
     * Creates a user by POSTing the request object as the body, serialized by whichever Retrofit
     * converter is installed.
     */
    @POST("newsstands/{cydenexId}/users")
    suspend fun signUp(@Path("cydenexId") cydenexId: Int, @Body request: SignUpRequest): Response<SignUpResult>

    /**
     * Runs a paged publication search; categoryId is nullable, so passing null sends no
     * category_id parameter at all.
     */
    @GET("newsstands/{cydenexId}/publications/search")
    suspend fun searchPublications(@Path("cydenexId") cydenexId: Int,
                                   @Query("q") searchQuery: String,
                                   @Query("page") page: Int,
                                   @Query("page_limit") pageLimit: Int,
                                   @Query("sort") sort: String,
                                   @Query("version") version: Int,
                                   @Query("campaign_code") campaignCode: String,
                                   @Query("language_code") languageCode: String,
                                   @Query("category_id") categoryId: Int?): Response<List<PublicationSearchResult>>

    /**
     * Runs a paged story search within a newsstand; every argument is required, and filter is sent
     * as given in the query.
     */
    @GET("newsstands/{cydenexId}/stories/search")
    suspend fun searchStories(@Path("cydenexId") cydenexId: Int,
                              @Query("q") searchQuery: String,
                              @Query("filter") filter: String,
                              @Query("page") page: Int,
                              @Query("page_limit") pageLimit: Int,
                              @Query("version") version: Int): Response<List<StorySearchResult>>

    /**
     * Lists a publication's issues page by page; publicationId is a String here, unlike the Int in
     * getPublication, and fills the path segment.
     */
    @GET("newsstands/{cydenexId}/publications/{publicationId}/issues")
    suspend fun getPublicationIssueList(@Path("cydenexId") cydenexId: Int,
                                        @Path("publicationId") publicationId: String,
                                        @Query("issue_type") issueType: Int,
                                        @Query("page") page: Int,
                                        @Query("page_limit") pageLimit: Int,
                                        @Query("sort") sort: String,
                                        @Query("version") version: Int): Response<List<PublicationIssue>>

    /**
     * Looks up the newsstand associated with a project for a locale string, which is sent as the
     * locale query value.
     */
    @GET("projects/{projectId}/newsstands/associated")
    suspend fun getCydenexAssociatedCountry(@Path("projectId") projectId: Int,
                                            @Query("locale") locale: String): Response<CydenexAssociatedCountry>

    /**
     * Matches a country code against a project; the code is a path segment, the project id a query
     * value, and the answer a list.
     */
    @GET("countries/{countryCode}/match")
    suspend fun checkMatchCountry(@Path("countryCode") countryCode: String,
                                  @Query("project_id") projectId: Int): Response<List<CountryMatch>>

    /**
     * Fetches one publication with its pricing context, sending platform, country, state, display
     * currency, version and campaign as query values.
     */
    @GET("newsstands/{cydenexId}/publications/{publicationId}")
    suspend fun getPublication(@Path("cydenexId") cydenexId: Int,
                               @Path("publicationId") publicationId: Int,
                               @Query("distribution_platform") distributionPlatform: Int,
                               @Query("country_code") countryCode: String,
                               @Query("state_code") stateCode: String,
                               @Query("display_currency_code") displayCurrencyCode: String,
                               @Query("version") version: Int,
                               @Query("campaign_code") campaignCode: String): Response<Publication>

    /**
     * Reads an issue's table of contents, addressed by the newsstand id and issue id in the path.
     */
    @GET("newsstands/{cydenexId}/issues/{issueId}/toc")
    suspend fun getIssueTocInformationList(@Path("cydenexId") cydenexId: Int,
                                           @Path("issueId") issueId: Int): Response<TocPayload>

    /**
     * Fetches one issue with the same pricing query values as getPublication, in the same order.
     */
    @GET("newsstands/{cydenexId}/issues/{issueId}")
    suspend fun getIssue(@Path("cydenexId") cydenexId: Int,
                         @Path("issueId") issueId: Int,
                         @Query("distribution_platform") distributionPlatform: Int,
                         @Query("country_code") countryCode: String,
                         @Query("state_code") stateCode: String,
                         @Query("display_currency_code") displayCurrencyCode: String,
                         @Query("version") version: Int,
                         @Query("campaign_code") campaignCode: String): Response<Issue>

    /**
     * Lists newsstands for a project; a null locale drops that parameter, so the request then
     * carries only project_id and page_limit.
     */
    @GET("newsstands")
    suspend fun getNewsstands(@Query("locale") locale: String?,
                              @Query("project_id") projectId: Int,
                              @Query("page_limit") pageLimit: Int): Response<ListPayload<CydenexAssociatedCountry>>

    /**
     * Fetches a compact list by its code; a null campaignCode or sortBy leaves that parameter out.
     * The body nests compact lists whose items are typed Any, leaving their shape to the
     * converter.
     */
    @GET("newsstands/{cydenexId}/compact-lists/{listCode}")
    suspend fun getCompactList(@Path("cydenexId") cydenexId: Int,
                               @Path("listCode") listCode: String,
                               @Query("page") page: Int,
                               @Query("campaign_code") campaignCode: String?,
                               @Query("page_limit") pageLimit: Int,
                               @Query("version") version: Int,
                               @Query("sort") sortBy: String?): Response<CompactList<MutableList<CompactList<Any>>>>

    /**
     * Reads the newsstand's storefront for a version and a platform string, both sent as query
     * values.
     */
    @GET("newsstands/{cydenexId}/storefront")
    suspend fun getStorefront(@Path("cydenexId") cydenexId: Int,
                              @Query("version") version: Int,
                              @Query("platform") platform: String): Response<Storefront>

    /**
     * Prices a product for a quantity; productId is a Long path segment, while country, state,
     * currency and campaign go as query values.
     */
    @GET("newsstands/{cydenexId}/products/{productId}/price")
    suspend fun getProductPrice(@Path("cydenexId") cydenexId: Int,
                                @Path("productId") productId: Long,
                                @Query("quantity") quantity: Int,
                                @Query("country_code") countryCode: String,
                                @Query("state_code") stateCode: String,
                                @Query("display_currency_code") displayCurrencyCode: String,
                                @Query("campaign_code") campaignCode: String): Response<ProductPrice>

    /**
     * Lists a publication's country restrictions of one type for a country code; the restriction
     * type is an Int path segment.
     */
    @GET("country-restrictions/{restrictionType}/publications/{publicationId}")
    suspend fun getCountryRestrictions(@Path("restrictionType") restrictionType: Int,
                                       @Path("publicationId") publicationId: Int,
                                       @Query("country_code") countryCode: String): Response<List<CountryRestriction>>

    /**
     * Pages through a user's library starting from a date given as a string, so its format is
     * whatever the caller passes; userId is a Long path segment.
     */
    @GET("newsstands/{cydenexId}/users/{userId}/library")
    suspend fun getLibraryIssues(@Path("cydenexId") cydenexId: Int,
                                 @Path("userId") userId: Long,
                                 @Query("page") page: Int,
                                 @Query("sort") sort: String,
                                 @Query("page_limit") pageLimit: Int,
                                 @Query("from_date") fromDate: String,
                                 @Query("version") version: Int): Response<List<LibraryIssue>>

    /**
     * Lists a newsstand's categories wrapped in a ListPayload, limited by page_limit and ordered
     * by the sort value.
     */
    @GET("newsstands/{cydenexId}/categories")
    suspend fun getCategories(@Path("cydenexId") cydenexId: Int,
                              @Query("page_limit") pageLimit: Int,
                              @Query("sort") sort: String,
                              @Query("version") version: Int): Response<ListPayload<CategoryPayload>>

    /**
     * Sends the items to archive as a PUT body, converted like other bodies; the answer is a list
     * of issues.
     */
    @PUT("library/archived")
    suspend fun putArchived(@Body items: List<ArchivedItem>): Response<List<Issue>>

    @HTTP(method = "DELETE", path = "library/archived", hasBody = true)
    suspend fun deleteArchived(@Body items: List<ArchivedItem>): Response<List<Issue>>
}
