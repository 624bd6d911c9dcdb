// Stand-in for the reader SDK's content manager (the maker's, not to be had here). Issues live in the app's
// files, one folder per issue; a download fetches the issue file from the newsstand API replacement
// (GET <base URL>issues/<id>/file), one at a time, reporting progress to the listeners, and refuses mobile
// data when the app does not allow it. The reader is a renderer and is not rebuilt: opening an issue, a page
// or an article only records the request; the bookmarks it would save are kept in a file, and
// addBookmark stands for the reader saving one.
package com.calnovo.sdk

import android.content.Context
import android.net.ConnectivityManager
import com.calnovo.sdk.domain.model.external.Bookmark
import com.calnovo.sdk.domain.model.external.IssueInformation
import com.calnovo.sdk.presentation.reader.event.BookmarkEvent
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future

class CalnovoSdk(context: Context, private val baseUrl: String, private val cellularDownloadsAllowed: () -> Boolean) {

    class MobileDataNotAllowedException : IOException("Downloads over mobile data are not allowed")
    /** The server answered the file request with an error code. */
    class HttpException(val code: Int, message: String) : IOException(message)

    interface DownloadListener {
        fun onIssueStarted(issueId: Int, publicationId: Int)
        fun onProgress(issueId: Int, percent: Float)
        fun onIssueStopped(issueId: Int, publicationId: Int)
        fun onIssueCompleted(issueId: Int)
        fun onError(publicationId: Int, issueId: Int, error: Throwable)
    }

    private val root = File(context.filesDir, "calnovo_sdk/issues")
    private val bookmarksFile = File(context.filesDir, "calnovo_sdk/bookmarks.json")
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val client = OkHttpClient()
    private val downloads = Executors.newSingleThreadExecutor()
    private val cancelled = ConcurrentHashMap.newKeySet<Int>()
    val listeners = CopyOnWriteArrayList<DownloadListener>()

    /** What the reader was asked to open: "issue <id>" or "article <id> of issue <id>". */
    val openRequests = CopyOnWriteArrayList<String>()

    private fun folders() = root.listFiles()?.filter { it.isDirectory && it.name.contains('_') }.orEmpty()
    private fun folder(issueId: Int) = folders().firstOrNull { it.name.substringAfter('_') == issueId.toString() }

    fun getIssuesInformation() = folders().map {
        IssueInformation(it.name.substringAfter('_').toInt(), it.name.substringBefore('_').toInt(), File(it, ISSUE_FILE).exists())
    }

    fun getIssueFileSize(issueId: Int) = folder(issueId)?.let { File(it, ISSUE_FILE).length() } ?: 0L

    /** Deletes the downloaded file only, or everything the SDK keeps for the issue. */
    fun deleteIssues(issueIds: List<Int>, deleteOnlyDownloadData: Boolean) = issueIds.mapNotNull { folder(it) }.forEach {
        if (deleteOnlyDownloadData) File(it, ISSUE_FILE).delete() else it.deleteRecursively()
    }

    fun downloadIssue(issueId: Int, publicationId: Int): Future<*> {
        cancelled.remove(issueId)
        return downloads.submit { download(issueId, publicationId) }
    }

    fun cancelDownload(issueId: Int) {
        cancelled.add(issueId)
    }

    /** Fails (Future.get throws) when the download does, or was cancelled. */
    @Suppress("DEPRECATION")
    private fun download(issueId: Int, publicationId: Int) {
        val dir = File(root, "${publicationId}_$issueId").apply { mkdirs() }
        val part = File(dir, "$ISSUE_FILE.part")
        // refused before it starts: nothing to report to the listeners
        if (connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE && !cellularDownloadsAllowed()) {
            throw MobileDataNotAllowedException()
        }
        try {
            if (cancelled.remove(issueId)) {
                listeners.forEach { it.onIssueStopped(issueId, publicationId) }
                throw CancellationException("Download of issue $issueId cancelled")
            }
            listeners.forEach { it.onIssueStarted(issueId, publicationId) }
            client.newCall(Request.Builder().url("${baseUrl}issues/$issueId/file").build()).execute().use { response ->
                if (!response.isSuccessful) throw HttpException(response.code, "Issue $issueId: HTTP ${response.code}")
                val body = response.body!!
                val total = body.contentLength().toFloat()
                var read = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            if (cancelled.remove(issueId)) {
                                output.close()
                                part.delete()
                                listeners.forEach { it.onIssueStopped(issueId, publicationId) }
                                throw CancellationException("Download of issue $issueId cancelled")
                            }
                            output.write(buffer, 0, n)
                            read += n
                            listeners.forEach { it.onProgress(issueId, if (total > 0) read * 100f / total else 0f) }
                        }
                    }
                }
            }
            part.renameTo(File(dir, ISSUE_FILE))
            listeners.forEach { it.onIssueCompleted(issueId) }
        } catch (e: IOException) {
            part.delete()
            listeners.forEach { it.onError(publicationId, issueId, e) }
            throw e
        }
    }

    fun openReader(issueId: Int) {
        openRequests.add("issue $issueId")
    }

    fun openArticle(issueId: Int, articleId: Int) {
        openRequests.add("article $articleId of issue $issueId")
    }

    fun openPage(issueId: Int, page: Int) {
        openRequests.add("page $page of issue $issueId")
    }

    @Synchronized
    fun getBookmarks(): List<Bookmark> =
        if (bookmarksFile.exists()) Gson().fromJson(bookmarksFile.readText(), Array<Bookmark>::class.java).toList() else emptyList()

    @Synchronized
    private fun saveBookmarks(bookmarks: List<Bookmark>) {
        bookmarksFile.parentFile?.mkdirs()
        bookmarksFile.writeText(Gson().toJson(bookmarks))
    }

    fun addBookmark(issueId: Int, publicationId: Int, articleId: Int, title: String): Bookmark {
        val bookmarks = getBookmarks()
        val bookmark = Bookmark((bookmarks.maxOfOrNull { it.id } ?: 0) + 1, issueId, publicationId, articleId, title)
        saveBookmarks(bookmarks + bookmark)
        EventBus.getDefault().postSticky(BookmarkEvent(issueId))
        return bookmark
    }

    fun deleteBookmarks(ids: Collection<Long>) = saveBookmarks(getBookmarks().filter { it.id !in ids })

    private companion object {
        const val ISSUE_FILE = "issue.pdf"
    }
}
