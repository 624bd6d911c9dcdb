/*
 * A newsstand category; CategoriesFragment lists only its name.
 */
package app.cydenex.base.common.domain.model

data class Category(val id: Int, val name: String)
