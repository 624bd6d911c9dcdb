package app.cydenex.base.common.data.webservice.model.response

// What the newsstand API answers, field for field as its JSON carries them.

data class ProjectConfiguration(val id: Int, val name: String, val defaultLocale: String)

data class EmailValidation(val email: String, val registered: Boolean)

data class SignUpResult(val userId: Long, val email: String)

data class PublicationSearchResult(val id: Int, val name: String, val categoryId: Int, val languageCode: String)

data class StorySearchResult(val id: Int, val title: String, val page: Int, val issueId: Int, val publicationId: Int)

data class PublicationIssue(val id: Int, val name: String, val publicationId: Int, val coverDate: String)

/** A newsstand: the one a locale belongs to, or an entry of the newsstand list. */
data class CydenexAssociatedCountry(val id: Int, val name: String, val localeCode: String, val countryCode: String,
                                    val requiresExplicitConsent: Boolean)

data class CountryMatch(val countryCode: String, val cydenexId: Int)

data class Publication(val id: Int, val name: String, val categoryId: Int, val productId: Long, val issueCount: Int)

data class Issue(val id: Int, val name: String, val publicationId: Int, val publicationName: String, val coverDate: String)

data class CompactList<T>(val code: String, val data: T)

data class Storefront(val cydenexId: Int, val platform: String, val latestIssues: List<Issue>)

data class ProductPrice(val productId: Long, val quantity: Int, val price: Double, val currencyCode: String)

data class CountryRestriction(val publicationId: Int, val countryCode: String, val restrictionType: Int)

/** An issue the user is entitled to; state is the IssueState ordinal. */
data class LibraryIssue(val issueId: Int,
                        val publicationId: Int,
                        val name: String,
                        val publicationName: String,
                        val state: Int,
                        val isCheckout: Boolean,
                        val entitledAt: String,
                        val coverDate: String)

data class ArchivedItem(val userId: Long, val issueId: Int)

/** A page of a list endpoint (newsstands, categories). */
data class ListPayload<T>(val count: Int, val results: List<T>)

data class CategoryPayload(val id: Int, val name: String)

data class TocPayload(val issueId: Int, val articles: List<TocArticle>)

data class TocArticle(val id: Int, val title: String, val page: Int)
