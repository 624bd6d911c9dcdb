package com.calnovo.baseapplication.common.presentation.library.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import app.reader.base.common.domain.sync.listener.SyncServiceConnectionListener
import com.calnovo.baseapplication.initialization.presentation.view.CalnovoApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Syncs the user's library from the API into the local store, telling the listeners of the screen
 * that asked when its sync starts, succeeds or fails. Bound by the library screen.
 */
class LibrarySyncService : Service() {
    interface OnSyncErrorListener {
        fun onSyncError()
    }

    interface OnSyncSuccessListener {
        fun onSyncSuccess()
    }

    interface OnSyncStartedListener {
        fun onSyncStarted()
    }

    inner class LocalBinder : Binder() {
        val service get() = this@LibrarySyncService
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /** The requester is the repository (one per library screen) that asked: its listeners hear this sync. */
    fun sync(requester: SyncLibraryServiceRepository) {
        val loader = (application as CalnovoApplication).applicationComponent.libraryIssuesLoaderInteractor
        scope.launch {
            requester.startedListener?.onSyncStarted()
            try {
                withContext(Dispatchers.IO) { loader.loadLibraryIssues() }
                requester.successListener?.onSyncSuccess()
            } catch (e: Exception) {
                requester.errorListener?.onSyncError()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}

/**
 * Binds the sync service; a sync asked for before it is connected runs once it is. The service is
 * shared by every library screen: a sync tells the listeners of the screen that asked for it, and a
 * screen that has closed hears nothing more.
 */
class SyncLibraryServiceRepository(private val context: Context) {
    private var service: LibrarySyncService? = null
    private var pendingSync = false
    private var connection: ServiceConnection? = null
    var errorListener: LibrarySyncService.OnSyncErrorListener? = null
        private set
    var successListener: LibrarySyncService.OnSyncSuccessListener? = null
        private set
    var startedListener: LibrarySyncService.OnSyncStartedListener? = null
        private set

    fun bind(listener: SyncServiceConnectionListener) {
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = (binder as? LibrarySyncService.LocalBinder)?.service ?: return
                listener.onSyncServiceConnected()
                if (pendingSync) sync()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }
        }.also { context.bindService(Intent(context, LibrarySyncService::class.java), it, Context.BIND_AUTO_CREATE) }
    }

    fun unbind() {
        errorListener = null
        successListener = null
        startedListener = null
        connection?.let { context.unbindService(it) }
        connection = null
        service = null
    }

    fun sync() {
        pendingSync = service == null
        service?.sync(this)
    }

    fun setOnSyncErrorListener(listener: LibrarySyncService.OnSyncErrorListener) {
        errorListener = listener
    }

    fun setOnSyncSuccessListener(listener: LibrarySyncService.OnSyncSuccessListener) {
        successListener = listener
    }

    fun setOnSyncStartedListener(listener: LibrarySyncService.OnSyncStartedListener) {
        startedListener = listener
    }
}
