/*
 * State carrying the loaded payload, compared by its data.
 */
package app.state

data class DataLoaded<T>(val data: T) : ViewState<T>()
