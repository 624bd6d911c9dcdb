/*
 * Implements NewsstandsApiRepository by forwarding each suspend call to one NewsstandsApi instance
 * taken from the Retrofit adapter. It adds the project, application and directory ids given at
 * construction, plus fixed literal arguments, to the caller's parameters. Every response passes
 * through extractData. Some calls also run inside executeQuery, which wraps either the request
 * alone or the request together with extractData, and a few results are then turned into domain
 * models by NewsstandsApiConverter. Nothing in the class reassigns its fields, so the methods
 * share only read-only state and can be called in any order.
 */
package app.cydenex.webservice

import app.cydenex.base.common.data.webservice.adapter.RetrofitAdapter
import app.cydenex.base.common.data.webservice.model.request.SignUpRequest
import app.cydenex.base.common.data.webservice.model.response.ArchivedItem
import app.cydenex.base.common.data.webservice.model.response.CompactList
import app.cydenex.base.common.data.webservice.model.response.CountryMatch
import app.cydenex.base.common.data.webservice.model.response.CountryRestriction
import app.cydenex.base.common.data.webservice.model.response.EmailValidation
import app.cydenex.base.common.data.webservice.model.response.Issue
import app.cydenex.base.common.data.webservice.model.response.LibraryIssue
import app.cydenex.base.common.data.webservice.model.response.CydenexAssociatedCountry
import app.cydenex.base.common.data.webservice.model.response.ProductPrice
import app.cydenex.base.common.data.webservice.model.response.ProjectConfiguration
import app.cydenex.base.common.data.webservice.model.response.Publication
import app.cydenex.base.common.data.webservice.model.response.PublicationIssue
import app.cydenex.base.common.data.webservice.model.response.PublicationSearchResult
import app.cydenex.base.common.data.webservice.model.response.SignUpResult
import app.cydenex.base.common.data.webservice.model.response.StorySearchResult
import app.cydenex.base.common.data.webservice.model.response.Storefront
import app.cydenex.base.common.domain.model.Category
import app.cydenex.base.common.domain.model.IssueTocInformation
import app.cydenex.base.common.domain.model.Cydenex
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.cydenex.core.util.coroutines.executeQuery
import com.calnovo.baseapplication.common.data.webservice.configuration.api.NewsstandsApi
import com.calnovo.baseapplication.common.data.webservice.mapper.NewsstandsApiConverter
import com.calnovo.common.data.webservice.model.extractData
import com.calnovo.common.domain.exception.CalnovoException

/**
 * Newsstands repository.
 * @param retrofitAdapter Retrofit adapter that will hold the API interfaces
 * @param projectId Cydenex project id
 * @param applicationId Reader application id
 * @param directoryId Cydenex directory id
 */
class NewsstandsRepositoryImpl(retrofitAdapter: RetrofitAdapter,
                               private var projectId: Int,
                               private var applicationId: Int,
                               private var directoryId: Int) : NewsstandsApiRepository {

    /**
     * Read once at construction from the adapter's cydenexService, and used as the only source of
     * requests for every method below.
     */
    private val newsstandsApiInterface: NewsstandsApi = retrofitAdapter.cydenexService

    @Throws(CalnovoException::class)
    override suspend fun getProjectConfiguration(): ProjectConfiguration {
        return extractData(newsstandsApiInterface.getProjectConfiguration(projectId))
    }

    /**
     * Passes the caller's cydenexId and email through unchanged and returns the value extractData
     * gives for the response, with no executeQuery wrapper.
     */
    override suspend fun validateRegisteredEmail(cydenexId: Int, email: String):
            EmailValidation {
        return extractData(newsstandsApiInterface.validateRegisteredEmail(cydenexId, email))
    }

    override suspend fun signUp(cydenexId: Int,
                                email: String,
                                password: String,
                                phone: String?,
                                isSubscriptionNeeded: Boolean): SignUpResult {

        // A null phone selects the SignUpRequest overload without a phone argument; otherwise
        // phone goes between password and isSubscriptionNeeded. Both branches add projectId,
        // applicationId and directoryId from the constructor, so these ids always go with a
        // sign-up.
        val signUpRequest: SignUpRequest = if (phone == null) {
            SignUpRequest(projectId, applicationId, email, password, isSubscriptionNeeded,
                    directoryId)
        } else {
            SignUpRequest(projectId, applicationId, email, password, phone,
                    isSubscriptionNeeded, directoryId)
        }

        return extractData(newsstandsApiInterface.signUp(cydenexId, signUpRequest))
    }

    /**
     * Only the search inputs come from the caller. The "-relevance" string and the value 15 are
     * fixed, so every search sends them unchanged.
     */
    override suspend fun searchPublications(cydenexId: Int,
                                            page: Int,
                                            pageLimit: Int,
                                            searchQuery: String,
                                            campaignCode: String,
                                            languageCode: String,
                                            categoryId: Int?):
            List<PublicationSearchResult> {
        return executeQuery {
            // The request takes searchQuery before page and pageLimit, which differs from this
            // method's parameter order. Any change must keep the positional order NewsstandsApi
            // expects.
            extractData(newsstandsApiInterface.searchPublications(
                    cydenexId,
                    searchQuery,
                    page,
                    pageLimit,
                    "-relevance",
                    15,
                    campaignCode,
                    languageCode,
                    categoryId))
        }
    }

    /**
     * Takes no paging parameters. The literal string, 1, 100 and 15 are sent on every call, so
     * each search asks for the same fixed values whatever the query.
     */
    override suspend fun searchStories(cydenexId: Int, searchQuery: String):
            List<StorySearchResult> {
        return executeQuery {
            extractData(newsstandsApiInterface.searchStories(
                    cydenexId,
                    searchQuery,
                    "channel:tabletANDissue_status:1",
                    1,
                    100,
                    15))
        }
    }

    /**
     * Forwards the caller's paging and issueType and adds the fixed "-cover_date" string and 15.
     * extractData runs inside executeQuery, as in the searches above.
     */
    override suspend fun getPublicationIssues(cydenexId: Int,
                                              publicationId: String,
                                              issueType: Int,
                                              page: Int,
                                              pageLimit: Int):
            List<PublicationIssue> {
        return executeQuery {
            extractData(newsstandsApiInterface.getPublicationIssueList(
                    cydenexId,
                    publicationId,
                    issueType,
                    page,
                    pageLimit,
                    "-cover_date",
                    15))
        }
    }

    /**
     * Returns the endpoint's model without conversion; getCydenexInfo calls the same endpoint but
     * converts the result.
     */
    override suspend fun getCydenexAssociatedCountry(locale: String): CydenexAssociatedCountry {
        return extractData(newsstandsApiInterface.getCydenexAssociatedCountry(projectId, locale))
    }

    /**
     * The request takes countryCode before projectId, the reverse of the argument order used for
     * getCydenexAssociatedCountry.
     */
    @Throws(CalnovoException::class)
    override suspend fun checkMatchCountry(countryCode: String): List<CountryMatch> {
        return extractData(newsstandsApiInterface.checkMatchCountry(countryCode, projectId))
    }

    override suspend fun getPublication(cydenexId: Int,
                                        publicationId: Int,
                                        distributionPlatform: Int,
                                        countryCode: String,
                                        stateCode: String,
                                        displayCurrencyCode: String,
                                        campaignCode: String): Publication {
        // Here executeQuery wraps only the request, and extractData is applied to what
        // executeQuery returns. The search methods use the opposite nesting.
        return extractData(executeQuery {
            newsstandsApiInterface.getPublication(
                    cydenexId,
                    publicationId,
                    distributionPlatform,
                    countryCode,
                    stateCode,
                    displayCurrencyCode,
                    15,
                    campaignCode)
        })
    }

    override suspend fun getIssueTocInformationList(cydenexId: Int,
                                                    issueId: Int): IssueTocInformation {
        // The conversion to IssueTocInformation runs inside executeQuery together with the request
        // and extractData.
        return executeQuery {
            NewsstandsApiConverter.transformToIssueTocList(extractData(
                    newsstandsApiInterface.getIssueTocInformationList(cydenexId, issueId)))
        }
    }

    /**
     * Same argument layout as getPublication, with issueId in place of publicationId and the fixed
     * 15 between displayCurrencyCode and campaignCode.
     */
    override suspend fun getIssue(cydenexId: Int,
                                  issueId: Int,
                                  distributionPlatform: Int,
                                  countryCode: String,
                                  stateCode: String,
                                  displayCurrencyCode: String,
                                  campaignCode: String): Issue {
        return executeQuery {
            extractData(newsstandsApiInterface.getIssue(cydenexId,
                    issueId,
                    distributionPlatform,
                    countryCode,
                    stateCode,
                    displayCurrencyCode,
                    15,
                    campaignCode))
        }
    }

    override suspend fun getNewsstands(): List<Cydenex> {
        return NewsstandsApiConverter.transformCydenexInfo(
                extractData(executeQuery {
                    // Sends null as the first argument, the constructor's projectId and a fixed
                    // 100. The list is converted only after executeQuery and extractData return.
                    newsstandsApiInterface.getNewsstands(null, projectId, 100)
                }))
    }

    /**
     * transformCydenexInfo also serves getNewsstands, where it returns a list. Here it returns a
     * single Cydenex, so a change to the converter affects both methods.
     */
    override suspend fun getCydenexInfo(locale: String): Cydenex {
        return NewsstandsApiConverter.transformCydenexInfo(
                extractData(executeQuery {
                    // This hits the same endpoint as getCydenexAssociatedCountry, but the
                    // payload is converted into a domain Cydenex instead of being returned raw.
                    newsstandsApiInterface.getCydenexAssociatedCountry(projectId, locale)
                }))
    }

    /**
     * campaignCode and sortBy may be null and are forwarded as they are. In the request,
     * campaignCode sits between page and pageLimit, so the order here does not follow the
     * parameter list.
     */
    override suspend fun getCompactList(cydenexId: Int,
                                        listCode: String,
                                        page: Int,
                                        pageLimit: Int,
                                        campaignCode: String?,
                                        sortBy: String?):
            CompactList<MutableList<CompactList<Any>>> {
        return extractData(executeQuery {
            newsstandsApiInterface.getCompactList(
                    cydenexId,
                    listCode,
                    page,
                    campaignCode,
                    pageLimit,
                    15,
                    sortBy)
        })
    }

    /**
     * Adds the fixed 15 and the literal "android" to the caller's cydenexId.
     */
    override suspend fun getStorefront(cydenexId: Int): Storefront {
        return executeQuery {
            extractData(newsstandsApiInterface.getStorefront(cydenexId,
                    15,
                    "android"))
        }
    }

    /**
     * A fixed 1 is inserted between productId and countryCode. Unlike most lookups, this call is
     * not wrapped in executeQuery.
     */
    override suspend fun getProductPrice(cydenexId: Int,
                                         productId: Long,
                                         countryCode: String,
                                         stateCode: String,
                                         displayCurrencyCode: String,
                                         campaignCode: String):
            ProductPrice {
        return extractData(newsstandsApiInterface.getProductPrice(cydenexId,
                productId,
                1,
                countryCode,
                stateCode,
                displayCurrencyCode,
                campaignCode))
    }

    /**
     * No cydenexId is sent. The fixed value 3 goes first, followed by the caller's publicationId
     * and countryCode.
     */
    override suspend fun getCountryRestrictions(publicationId: Int,
                                                countryCode: String):
            List<CountryRestriction> {
        return executeQuery {
            extractData(newsstandsApiInterface.getCountryRestrictions(
                    3,
                    publicationId,
                    countryCode))
        }
    }

    /**
     * A null userId is sent as 0. For example, userId = null with page = 2 sends (cydenexId, 0, 2,
     * "-entitled_at", 100, fromDate, 1).
     */
    override suspend fun getLibraryIssues(cydenexId: Int,
                                          userId: Long?,
                                          page: Int,
                                          fromDate: String):
            List<LibraryIssue> {
        return extractData(executeQuery {
            newsstandsApiInterface.getLibraryIssues(cydenexId,
                    userId ?: 0,
                    page,
                    "-entitled_at",
                    100,
                    fromDate,
                    1)
        })
    }

    /**
     * Sends a fixed 100, "name" and 15, then maps the extracted list to domain Category objects.
     */
    override suspend fun getCategories(cydenexId: Int):
            List<Category> {
        return NewsstandsApiConverter.transformCategories(
                extractData(executeQuery {
                    newsstandsApiInterface.getCategories(cydenexId,
                            100,
                            "name",
                            15)
                }))
    }

    /**
     * Sends the caller's list as is and returns the issues from the response. No executeQuery
     * wrapper is used, the same as in deleteArchived.
     */
    override suspend fun putArchived(archivedItems: List<ArchivedItem>): List<Issue> {
        return extractData(newsstandsApiInterface.putArchived(archivedItems))
    }

    /**
     * Takes the same ArchivedItem list shape as putArchived and returns the issue list from the
     * response.
     */
    override suspend fun deleteArchived(archivedItems: List<ArchivedItem>): List<Issue> {
        return extractData(newsstandsApiInterface.deleteArchived(archivedItems))
    }

}
