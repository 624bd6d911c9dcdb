package app.domain.repository.user

/**
 * Who is signed in; id is the value stored in the preferences.
 */
enum class UserType(val id: Int) {
	NONE(0),
	GUEST(1),
	USER(2),
	GUEST_AND_USER(3)
}
