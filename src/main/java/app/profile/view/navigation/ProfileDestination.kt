package app.profile.view.navigation

/** The profile's sub-screens. */
enum class ProfileDestination { ACCOUNT, USER_ID, SUPPORT, ABOUT, PREFERENCES }
