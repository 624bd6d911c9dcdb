/*
 * Maps web service response payloads into domain models by copying fields one to one. Each
 * function is stateless, and list results keep the payload's order.
 */
package com.calnovo.baseapplication.common.data.webservice.mapper

import app.cydenex.base.common.data.webservice.model.response.CategoryPayload
import app.cydenex.base.common.data.webservice.model.response.CydenexAssociatedCountry
import app.cydenex.base.common.data.webservice.model.response.ListPayload
import app.cydenex.base.common.data.webservice.model.response.TocPayload
import app.cydenex.base.common.domain.model.Category
import app.cydenex.base.common.domain.model.Cydenex
import app.cydenex.base.common.domain.model.IssueTocInformation

/**
 * API payloads to domain models.
 */
object NewsstandsApiConverter {
    /**
     * The issue id is kept once; each article keeps only its id, title and page.
     */
    fun transformToIssueTocList(payload: TocPayload) =
        IssueTocInformation(payload.issueId, payload.articles.map { IssueTocInformation.Article(it.id, it.title, it.page) })

    /**
     * Overloads the single-country function below and maps the results through it in order, so an
     * empty results list gives an empty list.
     */
    fun transformCydenexInfo(payload: ListPayload<CydenexAssociatedCountry>) = payload.results.map { transformCydenexInfo(it) }

    fun transformCydenexInfo(country: CydenexAssociatedCountry) =
        Cydenex(country.id, country.name, country.localeCode, country.countryCode, country.requiresExplicitConsent)

    /**
     * Each category keeps only its id and name.
     */
    fun transformCategories(payload: ListPayload<CategoryPayload>) = payload.results.map { Category(it.id, it.name) }
}
