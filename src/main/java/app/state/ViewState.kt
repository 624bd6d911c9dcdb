/*
 * Closed set of UI states; covariant so IdleState fits any type.
 */
package app.state

sealed class ViewState<out T>
