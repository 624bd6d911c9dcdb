/*
 * Declares the newsstand API as suspend calls that return response or domain models. Most calls
 * take cydenexId, the id of the newsstand to query; the search screens pass the id from
 * getCurrentCydenex. Paged calls take page and pageLimit, and SearchListFragment asks for page 1
 * first and stops at a result shorter than pageLimit. Its callers there catch only
 * CalnovoException.
 */
package app.cydenex.base.common.domain.repository.remote

import app.cydenex.base.common.data.webservice.model.response.ArchivedItem
import app.cydenex.base.common.data.webservice.model.response.CompactList
import app.cydenex.base.common.data.webservice.model.response.CountryMatch
import app.cydenex.base.common.data.webservice.model.response.CountryRestriction
import app.cydenex.base.common.data.webservice.model.response.CydenexAssociatedCountry
import app.cydenex.base.common.data.webservice.model.response.EmailValidation
import app.cydenex.base.common.data.webservice.model.response.Issue
import app.cydenex.base.common.data.webservice.model.response.LibraryIssue
import app.cydenex.base.common.data.webservice.model.response.ProductPrice
import app.cydenex.base.common.data.webservice.model.response.ProjectConfiguration
import app.cydenex.base.common.data.webservice.model.response.Publication
import app.cydenex.base.common.data.webservice.model.response.PublicationIssue
import app.cydenex.base.common.data.webservice.model.response.PublicationSearchResult
import app.cydenex.base.common.data.webservice.model.response.SignUpResult
import app.cydenex.base.common.data.webservice.model.response.StorySearchResult
import app.cydenex.base.common.data.webservice.model.response.Storefront
import app.cydenex.base.common.domain.model.Category
import app.cydenex.base.common.domain.model.Cydenex
import app.cydenex.base.common.domain.model.IssueTocInformation

/**
 * The newsstand API: account, catalogue, newsstands and the user's library.
 */
interface NewsstandsApiRepository {
    /**
     * Takes no newsstand id; returns the project's id, name and default locale.
     */
    suspend fun getProjectConfiguration(): ProjectConfiguration
    suspend fun validateRegisteredEmail(cydenexId: Int, email: String): EmailValidation
    /**
     * phone may be null; the result holds the new user's id and email.
     */
    suspend fun signUp(cydenexId: Int, email: String, password: String, phone: String?, isSubscriptionNeeded: Boolean): SignUpResult
    /**
     * SearchResultsFragment calls this with empty campaign and language codes and a null category,
     * and fills its list with the results' names.
     */
    suspend fun searchPublications(cydenexId: Int, page: Int, pageLimit: Int, searchQuery: String, campaignCode: String,
                                   languageCode: String, categoryId: Int?): List<PublicationSearchResult>
    suspend fun searchStories(cydenexId: Int, searchQuery: String): List<StorySearchResult>
    suspend fun getPublicationIssues(cydenexId: Int, publicationId: String, issueType: Int, page: Int, pageLimit: Int): List<PublicationIssue>
    /**
     * Both locale lookups return a newsstand, this one as the response model and getCydenexInfo as
     * the domain Cydenex.
     */
    suspend fun getCydenexAssociatedCountry(locale: String): CydenexAssociatedCountry
    /**
     * May return several matches, each pairing a country code with a newsstand id.
     */
    suspend fun checkMatchCountry(countryCode: String): List<CountryMatch>
    suspend fun getPublication(cydenexId: Int, publicationId: Int, distributionPlatform: Int, countryCode: String, stateCode: String,
                               displayCurrencyCode: String, campaignCode: String): Publication
    suspend fun getIssueTocInformationList(cydenexId: Int, issueId: Int): IssueTocInformation
    suspend fun getIssue(cydenexId: Int, issueId: Int, distributionPlatform: Int, countryCode: String, stateCode: String,
                         displayCurrencyCode: String, campaignCode: String): Issue
    /**
     * Every newsstand as a domain Cydenex value.
     */
    suspend fun getNewsstands(): List<Cydenex>
    suspend fun getCydenexInfo(locale: String): Cydenex
    /**
     * Returns a CompactList whose data is a list of CompactLists with untyped data, left to the
     * caller to interpret.
     */
    suspend fun getCompactList(cydenexId: Int, listCode: String, page: Int, pageLimit: Int, campaignCode: String?,
                               sortBy: String?): CompactList<MutableList<CompactList<Any>>>
    suspend fun getStorefront(cydenexId: Int): Storefront
    suspend fun getProductPrice(cydenexId: Int, productId: Long, countryCode: String, stateCode: String, displayCurrencyCode: String,
                                campaignCode: String): ProductPrice
    suspend fun getCountryRestrictions(publicationId: Int, countryCode: String): List<CountryRestriction>
    /**
     * userId is nullable; the state of each LibraryIssue holds an IssueState ordinal.
     */
    suspend fun getLibraryIssues(cydenexId: Int, userId: Long?, page: Int, fromDate: String): List<LibraryIssue>
    /**
     * CategoriesFragment calls this once per reload, as its pageLimit ends paging after the first
     * result.
     */
    suspend fun getCategories(cydenexId: Int): List<Category>
    /**
     * Both archive calls send (userId, issueId) pairs and get back Issue models; neither takes a
     * newsstand id.
     */
    suspend fun putArchived(archivedItems: List<ArchivedItem>): List<Issue>
    suspend fun deleteArchived(archivedItems: List<ArchivedItem>): List<Issue>
}
