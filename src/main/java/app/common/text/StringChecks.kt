/*
 * True for a null string and for one with no characters.
 */
package app.common.text

object StringChecks {
    fun isEmpty(value: String?) = value.isNullOrEmpty()
}
