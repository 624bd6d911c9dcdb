/*
 * Stores library issues and the current newsstand in a local SQLite database that SQLiteOpenHelper
 * creates on first open. Every issue read goes through one helper that adds a WHERE clause, sorts
 * newest entitlement first and maps rows through the cursor extension. A sync replaces the whole
 * issue table in one transaction. The current newsstand is read by the session's id; when no row
 * exists, it comes from the API, is stored, and is written back to the session.
 */
package app.magazine.profile.repository

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.cydenex.base.common.domain.model.Cydenex
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.cydenex.webservice.model.IssueState
import app.domain.repository.user.UserManagerRepository
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable
import java.util.Locale

/**
 * The local store on SQLite. The current newsstand is the one whose id the session keeps; with none
 * kept, the API's newsstand for the device locale is fetched, stored and kept.
 */
class NewsstandsDatabaseRepositoryImpl(
    context: Context,
    private val newsstandsApiRepository: NewsstandsApiRepository,
    private val userManagerRepository: UserManagerRepository
) : SQLiteOpenHelper(context, "newsstands.db", null, 1), NewsstandsDatabaseRepository {

    override fun onCreate(db: SQLiteDatabase) {
        // Keyed by issue and publication id together, so an issue id can repeat across
        // publications; state holds an IssueState ordinal and is_checkout holds 1 or 0.
        db.execSQL("CREATE TABLE library_issue (issue_id INTEGER NOT NULL, publication_id INTEGER NOT NULL, name TEXT NOT NULL, " +
            "publication_name TEXT NOT NULL, state INTEGER NOT NULL, is_checkout INTEGER NOT NULL, entitled_at TEXT NOT NULL, " +
            "cover_date TEXT NOT NULL, " +
            "PRIMARY KEY (issue_id, publication_id))")
        // Column order matters: getCurrentCydenex reads this table by position (id, name,
        // locale_code, country_code, explicit_consent).
        db.execSQL("CREATE TABLE cydenex (id INTEGER PRIMARY KEY, name TEXT NOT NULL, locale_code TEXT NOT NULL, country_code TEXT NOT NULL, " +
            "explicit_consent INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * The where text is spliced into the SQL, and args bind to its ? marks as strings. entitled_at
     * sorts as text, and the sequence ends at the first failed moveToNext, so no rows gives an
     * empty list.
     */
    private fun issues(where: String, vararg args: Any): List<LibraryIssueTable> =
        readableDatabase.rawQuery("SELECT * FROM library_issue WHERE $where ORDER BY entitled_at DESC",
            args.map { it.toString() }.toTypedArray()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toIssue() else null }.toList()
        }

    private fun Cursor.toIssue() = LibraryIssueTable(
        getInt(getColumnIndexOrThrow("issue_id")), getInt(getColumnIndexOrThrow("publication_id")),
        getString(getColumnIndexOrThrow("name")), getString(getColumnIndexOrThrow("publication_name")),
        getInt(getColumnIndexOrThrow("state")), getInt(getColumnIndexOrThrow("is_checkout")) == 1,
        getString(getColumnIndexOrThrow("entitled_at")), getString(getColumnIndexOrThrow("cover_date"))
    )

    /**
     * Matches on ordinals, so reordering IssueState would change which stored rows count as hidden
     * or revoked.
     */
    override suspend fun getActiveLibraryIssues() =
        issues("state NOT IN (?, ?)", IssueState.HIDDEN.ordinal, IssueState.REVOKED.ordinal)

    override suspend fun getLibraryIssueBy(issueId: Int, publicationId: Int) =
        issues("issue_id = ? AND publication_id = ?", issueId, publicationId).firstOrNull()

    override suspend fun getHiddenIssues() = issues("state = ?", IssueState.HIDDEN.ordinal)

    override suspend fun getRevokedIssues() = issues("state = ?", IssueState.REVOKED.ordinal)

    override suspend fun deleteIssuesBy(state: Int) {
        writableDatabase.delete("library_issue", "state = ?", arrayOf(state.toString()))
    }

    override suspend fun updateIssueState(issueId: Int, state: Int) {
        // Matches on issue_id alone, so every publication's row with that id gets the new state.
        writableDatabase.update("library_issue", ContentValues().apply { put("state", state) }, "issue_id = ?", arrayOf(issueId.toString()))
    }

    /**
     * Replaces the stored rows. A hidden or revoked issue is kept only when it was stored before, so
     * it is removed (and told) once, when it leaves the library, and not again on each sync.
     */
    override suspend fun saveLibraryIssues(issues: List<LibraryIssueTable>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The clause 1 matches every row; the old ids are read before the delete, for the
            // filter below.
            val stored = issues("1").map { it.issueId }
            db.delete("library_issue", null, null)
            // && binds tighter than ||, so an issue passes if it is neither hidden nor revoked, or
            // if its id was stored before. With stored [7] and incoming hidden 7 and 9, 7 is kept
            // and 9 is dropped.
            issues.filter { it.state != IssueState.HIDDEN.ordinal && it.state != IssueState.REVOKED.ordinal || it.issueId in stored }.forEach {
                // A duplicate (issue_id, publication_id) makes insertOrThrow throw, which skips
                // setTransactionSuccessful, so endTransaction rolls back and leaves the old rows.
                db.insertOrThrow("library_issue", null, ContentValues().apply {
                    put("issue_id", it.issueId)
                    put("publication_id", it.publicationId)
                    put("name", it.name)
                    put("publication_name", it.publicationName)
                    put("state", it.state)
                    put("is_checkout", if (it.isCheckout) 1 else 0)
                    put("entitled_at", it.entitledAt)
                    put("cover_date", it.coverDate)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override suspend fun getCurrentCydenex(): Cydenex {
        val id = userManagerRepository.getCydenexId()
        readableDatabase.rawQuery("SELECT * FROM cydenex WHERE id = ?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) {
                return Cydenex(it.getInt(0), it.getString(1), it.getString(2), it.getString(3), it.getInt(4) == 1)
            }
        }
        // Id 0 means none is kept, so the API is asked by the locale's toString; a kept id missing
        // from the API list makes first throw NoSuchElementException.
        val cydenex = if (id != 0) {
            newsstandsApiRepository.getNewsstands().first { it.id == id }
        } else {
            newsstandsApiRepository.getCydenexInfo(Locale.getDefault().toString())
        }
        writableDatabase.insertWithOnConflict("cydenex", null, ContentValues().apply {
            put("id", cydenex.id)
            put("name", cydenex.name)
            put("locale_code", cydenex.localeCode)
            put("country_code", cydenex.countryCode)
            put("explicit_consent", if (cydenex.requiresExplicitConsent) 1 else 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // CONFLICT_REPLACE above overwrites a row with the same id; with the id kept, the next
        // call finds the stored row.
        userManagerRepository.setCydenexId(cydenex.id)
        userManagerRepository.setCydenexLocaleCode(cydenex.localeCode)
        return cydenex
    }
}
