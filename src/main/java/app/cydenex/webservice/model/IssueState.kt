package app.cydenex.webservice.model

/**
 * State of a library issue; the ordinal is the code the API sends and the local store keeps.
 */
enum class IssueState {
    ACTIVE,
    ARCHIVED,
    HIDDEN,
    REVOKED
}
