/*
 * Declares a single callback for when a sync service connection is made.
 */
package app.reader.base.common.domain.sync.listener

interface SyncServiceConnectionListener {
    fun onSyncServiceConnected()
}
