/*
 * Initial state; being ViewState<Nothing>, it fits any ViewState type.
 */
package app.state

object IdleState : ViewState<Nothing>()
