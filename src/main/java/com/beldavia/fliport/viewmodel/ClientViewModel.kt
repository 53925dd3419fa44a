/*
 * Holds the client's state as StateFlows built from two switches: _demoMode picks Firestore or
 * demo data for files, projects, quotes and messages, and _currentUser drives threads and workflow
 * tasks. loadUser has to run first; it calls reset, then either sets the demo state directly or
 * starts one job that feeds Firestore's user into CurrentUserCollector. The prev* fields are
 * shared state that the counting collectors are given along with each list, and reset returns them
 * to their starting values. Actions either write to DemoRepository when they check for demo mode,
 * or launch Firestore or Drive calls whose failures land in opError.
 */
package com.beldavia.fliport.viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.Thread
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.util.FcmSender
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.util.NotificationHelper
import com.google.firebase.Timestamp
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The signed-in client's portal data. loadUser follows one client in Firestore, or the demo data
 * for "demo_client"; each list is a StateFlow, and the client is notified of the studio's changes
 * (a new file, a file to approve, a message, a quote, a task to review, an activated account).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ClientViewModel(application: Application) : AndroidViewModel(application) {

    val firebase = FirebaseRepository()
    val drive = GoogleDriveRepository(application)
    internal val prefs = PreferencesRepository(application)
    /**
     * Application context rather than an Activity's, so it can be held for the view model's whole
     * life and used for notices and pushes.
     */
    private val ctx = application.applicationContext

    // ── User and mode ─────────────────────────────────────────────────────────

    internal val _currentUser = MutableStateFlow<AppUser?>(null)
    val currentUser: StateFlow<AppUser?> = _currentUser.asStateFlow()

    /**
     * The demo path sets this directly in loadUser, and reset sets it back to false.
     */
    internal val _userInitialized = MutableStateFlow(false)
    val userInitialized: StateFlow<Boolean> = _userInitialized.asStateFlow()

    /**
     * Every data flow keyed on this switches its source when the value changes; reset clears it
     * and loadUser sets it for the demo client.
     */
    internal val _demoMode = MutableStateFlow(false)
    val demoMode: StateFlow<Boolean> = _demoMode.asStateFlow()

    private val _adminViewAsMode = MutableStateFlow(false)
    val adminViewAsMode: StateFlow<Boolean> = _adminViewAsMode.asStateFlow()

    /**
     * Id of a file the UI should draw attention to; null means none, and reset clears it.
     */
    private val _highlightFileId = MutableStateFlow<String?>(null)
    val highlightFileId: StateFlow<String?> = _highlightFileId.asStateFlow()

    /**
     * In this class only submitTaskForReview and reset write it: Uploading with progress, Success,
     * or back to Idle.
     */
    internal val _uploadState = MutableStateFlow<UploadState>(UploadState.Idle)
    val uploadState: StateFlow<UploadState> = _uploadState.asStateFlow()

    /**
     * Message of the last failed action, or null; it stays until clearOpError runs or the next
     * failure overwrites it.
     */
    internal val _opError = MutableStateFlow<String?>(null)
    val opError: StateFlow<String?> = _opError.asStateFlow()

    /**
     * Cancelled by reset before a new user is followed; the demo path starts no job.
     */
    private var userJob: Job? = null

    // ── Baselines for notices (negative or empty until the first emission) ────

    var prevUserStatus: UserStatus? = null
    /**
     * -1 can never be a list size, so it marks that no emission has been counted yet; reset
     * restores these starting values.
     */
    var prevFileCount = -1
    var prevMessageCount = -1
    var prevQuoteCount = -1
    var prevQuoteStatuses: Map<String, QuoteStatus> = emptyMap()
    var prevTaskCount = -1
    var prevReviewTaskCount = -1

    // ── Data ──────────────────────────────────────────────────────────────────

    private fun <T> Flow<T>.keep(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    // Each counting collector sees an emission before the StateFlow takes it, so it can compare
    // with the previous value.
    val files: StateFlow<List<FileItem>> = _demoMode.flatMapLatest { demo -> flow { emitFiles(this, demo) } }
        .onEach { FileCountCollector(this).emit(it) }.keep(emptyList())

    /**
     * As with files, flatMapLatest cancels the running inner flow when _demoMode changes and
     * starts emitProjects for the new mode; projects has no counting step.
     */
    val projects: StateFlow<List<Project>> =
        _demoMode.flatMapLatest { demo -> flow { emitProjects(this, demo) } }.keep(emptyList())

    /**
     * QuoteCollector gets this view model, which holds prevQuoteCount and prevQuoteStatuses, and
     * each list before quotes stores it.
     */
    val quotes: StateFlow<List<Quote>> = _demoMode.flatMapLatest { demo -> flow { emitQuotes(this, demo) } }
        .onEach { QuoteCollector(this).emit(it) }.keep(emptyList())

    val messages: StateFlow<List<Message>> = _demoMode.flatMapLatest { demo -> flow { emitMessages(this, demo) } }
        .onEach { MessageCollector(this).emit(it) }.keep(emptyList())

    /**
     * filterNotNull drops the null that reset writes, so the inner flow only restarts when a
     * non-null user arrives. Because StateFlow skips a value equal to the current one, an equal
     * user doesn't restart it either.
     */
    val threads: StateFlow<List<Thread>> =
        _currentUser.filterNotNull().flatMapLatest { user -> flow { emitThreads(this, user) } }.keep(emptyList())

    /**
     * Restarts per user in the same way as threads; TaskCountCollector runs on each list first,
     * and the view model holds prevTaskCount and prevReviewTaskCount.
     */
    val workflowTasks: StateFlow<List<ProjectTask>> =
        _currentUser.filterNotNull().flatMapLatest { user -> flow { emitWorkflowTasks(this, user) } }
            .onEach { TaskCountCollector(this).emit(it) }.keep(emptyList())

    /**
     * Derived from files, so it follows the demo switch without a Firestore flow of its own;
     * Eagerly keeps it current even with no observer.
     */
    val pendingApprovals: StateFlow<List<FileItem>> = files.pendingApprovalFiles().keep(emptyList())

    /**
     * ApprovedFilesFlow filters and sorts each files list; since files is a StateFlow, a list
     * equal to the last one isn't emitted again.
     */
    val approvedFiles: StateFlow<List<FileItem>> = ApprovedFilesFlow(files).keep(emptyList())

    /**
     * WhileSubscribed(5000) stops the services listener five seconds after the last observer
     * leaves and restarts it on the next one, unlike the Eagerly data flows above.
     */
    val services: StateFlow<List<Service>> = firebase.observeServices()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Until prefs emits a stored value, observers see a default AdminSettings().
     */
    val adminSettings: StateFlow<AdminSettings> = prefs.adminSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AdminSettings())

    /**
     * Collects prefs directly for the whole viewModelScope rather than through the adminSettings
     * StateFlow, so Drive gets the settings even when nothing observes them.
     */
    init {
        // Drive follows the credentials saved in the settings.
        viewModelScope.launch { prefs.adminSettings.collect(DriveCredentialsCollector(this@ClientViewModel)) }
    }

    // ── Session ───────────────────────────────────────────────────────────────

    /** Follows the user [uid]; the demo client's id switches to DemoRepository's data instead. */
    fun loadUser(uid: String) {
        // reset runs first, so the previous user's job, baselines and demo flag are gone before
        // either branch runs.
        reset()
        // The demo client never reaches Firestore: setting _demoMode switches files, projects,
        // quotes and messages to their demo branch, and setting _currentUser starts threads and
        // tasks for it.
        if (uid == DemoRepository.demoClient.id) {
            _demoMode.value = true
            _currentUser.value = DemoRepository.demoClient
            _userInitialized.value = true
            return
        }
        // The job runs until reset cancels it; every user that Firestore emits goes to
        // CurrentUserCollector, which is given this view model.
        userJob = viewModelScope.launch { firebase.observeUser(uid).collect(CurrentUserCollector(this@ClientViewModel)) }
    }

    /** Forgets the user and every baseline, so the next user starts clean. */
    fun reset() {
        // Cancelling stops the previous user's listener, so a late emission can't refill the state
        // that is cleared below.
        userJob?.cancel()
        _currentUser.value = null
        _userInitialized.value = false
        // False sends the demo-keyed flows back to Firestore for the next user, unless loadUser
        // sets it again.
        _demoMode.value = false
        _highlightFileId.value = null
        _uploadState.value = UploadState.Idle
        prevUserStatus = null
        prevFileCount = -1
        prevMessageCount = -1
        prevQuoteCount = -1
        prevQuoteStatuses = emptyMap()
        prevTaskCount = -1
        prevReviewTaskCount = -1
    }

    fun setAdminViewAsMode(enabled: Boolean) { _adminViewAsMode.value = enabled }

    fun setHighlightFileId(id: String?) { _highlightFileId.value = id }

    fun clearOpError() { _opError.value = null }

    /** Posts a notice on this device when notifications are allowed. */
    fun notify(channel: String, title: String, body: String) {
        // If POST_NOTIFICATIONS isn't granted, the notice is dropped silently; nothing is queued
        // for later.
        val allowed = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
        if (allowed == PackageManager.PERMISSION_GRANTED) NotificationHelper.show(ctx, channel, title, body)
    }

    // ── Files and quotes ──────────────────────────────────────────────────────

    fun approveFile(fileId: String) = setFileApproval(fileId, FileApprovalStatus.APPROVED)

    fun rejectFile(fileId: String) = setFileApproval(fileId, FileApprovalStatus.REJECTED)

    /**
     * Demo mode changes DemoRepository at once and returns. Otherwise the function returns before
     * Firestore answers, and a failure's message goes to opError; a throwable with no message sets
     * opError to null, the same as no error.
     */
    private fun setFileApproval(fileId: String, status: FileApprovalStatus) {
        if (_demoMode.value) return DemoRepository.updateFileApproval(fileId, status)
        viewModelScope.launch {
            runCatching { firebase.updateFileApproval(fileId, status) }.onFailure { _opError.value = it.message }
        }
    }

    fun acceptQuote(quoteId: String) = setQuoteStatus(quoteId, QuoteStatus.ACCEPTED)

    fun declineQuote(quoteId: String) = setQuoteStatus(quoteId, QuoteStatus.DECLINED)

    /**
     * Splits between demo and Firestore in the same way as setFileApproval, this time for quote
     * status.
     */
    private fun setQuoteStatus(quoteId: String, status: QuoteStatus) {
        if (_demoMode.value) return DemoRepository.updateQuoteStatus(quoteId, status)
        viewModelScope.launch {
            runCatching { firebase.updateQuoteStatus(quoteId, status) }.onFailure { _opError.value = it.message }
        }
    }

    /**
     * File.extension is the text after the last dot, or empty when there is none; it is passed on
     * to FileDownloader.openFile.
     */
    fun openDownloadedFile(context: Context, file: File) = FileDownloader.openFile(context, file, file.extension)

    // ── Tasks ─────────────────────────────────────────────────────────────────

    /** Moves a task to [status] and tells the studio by push, naming the task by [title]. */
    fun updateTaskStatus(taskId: String, status: TaskStatus, title: String = "") {
        // Both calls share one runCatching, so the push is sent only after the status update
        // succeeds, and a failed push still reports to opError although the status has already
        // changed.
        viewModelScope.launch {
            runCatching {
                firebase.updateTaskStatus(taskId, status)
                // No push is sent when getAdminFcmToken gives null. Title example:
                // TaskStatus.REVIEW gives "Task review", and underscores in a status name become
                // spaces.
                firebase.getAdminFcmToken()?.let { token ->
                    FcmSender.send(ctx, token, "Task ${status.name.lowercase().replace('_', ' ')}", title, "fliport_tasks")
                }
            }.onFailure { _opError.value = it.message }
        }
    }

    /** Sends a task in review back to the studio with the client's [comment]. */
    fun requestChanges(taskId: String, comment: String) {
        // Failures go to opError; how the comment and status are stored is up to
        // requestChangesWithComment.
        viewModelScope.launch {
            runCatching { firebase.requestChangesWithComment(taskId, comment) }.onFailure { _opError.value = it.message }
        }
    }

    /**
     * Passing an empty note makes submitTaskForReview skip updateTaskNote, so only the file and
     * the REVIEW status are written.
     */
    fun submitTaskFile(user: AppUser, uri: Uri, fileName: String, taskId: String, onDone: () -> Unit) =
        submitTaskForReview(uri, user, fileName, taskId, "", onDone)

    /**
     * Uploads an optional file into the client's Drive folder, stores the note, then moves the
     * task to review.
     */
    fun submitTaskForReview(
        uri: Uri?, user: AppUser, fileName: String, taskId: String, note: String, onDone: () -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                if (uri != null) {
                    // Reads the settings once, at upload time; a later change doesn't affect this
                    // upload.
                    val rootFolderId = prefs.adminSettings.first().driveRootFolderId
                    val folderResult = drive.getOrCreateClientFolder(user.name, rootFolderId)
                    // Fall back to the root folder if the client folder can't be resolved
                    val clientFolderId = folderResult.getOrDefault(rootFolderId)
                    // getOrThrow turns a failed upload into a thrown error, so the link, note and
                    // status steps after it are skipped and onFailure resets uploadState to Idle.
                    val result = drive.uploadFile(
                        uri         = uri,
                        fileName    = fileName,
                        mimeType    = "*/*",
                        folderId    = clientFolderId,
                        onProgress  = { progress, total ->
                            _uploadState.value = UploadState.Uploading(fileName, progress, total)
                        }
                    ).getOrThrow()
                    // The file is made public before its webViewLink is stored on the task.
                    drive.setFilePublic(result.fileId)
                    firebase.updateTaskFile(taskId, fileName, result.webViewLink)
                }
                // Notes that are empty or only whitespace are not written.
                if (note.isNotBlank()) firebase.updateTaskNote(taskId, note)
                // REVIEW is set last, so the task only moves once its file and note are saved.
                firebase.updateTaskStatus(taskId, TaskStatus.REVIEW)
                // A submission with a note only leaves uploadState untouched.
                if (uri != null) _uploadState.value = UploadState.Success(fileName)
            }.onFailure {
                _opError.value = it.message
                _uploadState.value = UploadState.Idle
            }
            // Runs after success and failure alike, on viewModelScope's dispatcher.
            onDone()
        }
    }

    // ── Chat ──────────────────────────────────────────────────────────────────

    /** Sends [text] to the studio in the client's thread with "admin". */
    fun sendMessage(text: String) {
        // Without a signed-in user the message is dropped.
        val user = _currentUser.value ?: return
        val message = Message(
            threadId = firebase.threadId(user.id, "admin"), senderId = user.id,
            senderName = user.name, text = text, timestamp = Timestamp.now()
        )
        // Demo messages get an id from the current time in milliseconds; the Firestore message is
        // sent with Message's default id.
        if (_demoMode.value) return DemoRepository.sendMessage(message.copy(id = System.currentTimeMillis().toString()))
        viewModelScope.launch {
            // A failure goes to opError; the text is not kept for a retry.
            runCatching { firebase.sendMessage(message) }.onFailure { _opError.value = it.message }
        }
    }
}
