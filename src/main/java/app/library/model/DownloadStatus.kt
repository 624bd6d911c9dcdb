/*
 * Stages an issue's download can be in, from none to finished or failed.
 */
package app.library.model

enum class DownloadStatus {
    NotDownloaded,
    Queued,
    Downloading,
    Completed,
    Failed,
    ForbiddenByPreferences
}
