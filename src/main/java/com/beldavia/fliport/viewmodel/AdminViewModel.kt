/*
 * Drives the admin screens: it turns Firestore collections into StateFlows and passes admin
 * actions to the Firebase and Google Drive repositories. Each observable list is shared through
 * stateIn with a five-second grace period and starts from an empty or default value. Most write
 * actions launch in viewModelScope, catch failures and put the message into the shared opError
 * slot. Drive uploads read the stored settings first and fall back from the client sub-folder to
 * the root folder. Upload progress and upload errors go through UploadForegroundService's shared
 * state instead of opError. The action helper classes receive this instance and work through its
 * internal members.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteRequest
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.util.FcmSender
import com.beldavia.fliport.util.FirebaseConfigStore
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.Timestamp
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdminViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One repository instance per view model, and every flow and action below goes through it, so
     * all screens using this view model share the same Firestore listeners.
     */
    val firebase = FirebaseRepository()
    /**
     * Holds the Drive connection that initDriveFromSettings sets up; each upload path checks
     * isReady before using it.
     */
    val drive = GoogleDriveRepository(application)
    internal val prefs = PreferencesRepository(application)
    /**
     * The application context, not an activity, so the view model can hold it for its whole
     * lifetime without keeping a screen alive.
     */
    internal val ctx = application.applicationContext

    /**
     * WhileSubscribed(5000) keeps the upstream running for five seconds after the last collector
     * leaves, so a quick configuration change does not restart it. Readers see default
     * AdminSettings until the first stored value arrives.
     */
    val adminSettings: StateFlow<AdminSettings> = prefs.adminSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AdminSettings())

    /**
     * The demo client is prepended only in debug builds, and only they start with it before the
     * first Firestore emission.
     */
    val clients: StateFlow<List<AppUser>> =
        firebase.observeAllClients()
            .let { if (BuildConfig.DEBUG) DemoClientFlow(it) else it }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000),
                if (BuildConfig.DEBUG) listOf(DemoRepository.demoClient) else emptyList())

    /**
     * Same sharing pattern as the flows around it; the empty initial list looks the same as a
     * collection with no documents until Firestore first emits.
     */
    val projects: StateFlow<List<Project>> =
        firebase.observeAllProjects()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val files: StateFlow<List<FileItem>> =
        firebase.observeAllFiles()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val quotes: StateFlow<List<Quote>> =
        firebase.observeAllQuotes()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val services: StateFlow<List<Service>> =
        firebase.observeServices()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val accessRequests: StateFlow<List<AccessRequest>> =
        firebase.observeAccessRequests()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val quoteRequests: StateFlow<List<QuoteRequest>> =
        firebase.observeQuoteRequests()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Upload state (backed by UploadForegroundService) ──
    val uploadState: StateFlow<UploadState> = UploadForegroundService.state

    /**
     * A single slot for the latest failure message, so a newer failure overwrites an older one. It
     * is internal so the action helpers can set it, and only clearOpError resets it.
     */
    internal val _opError = MutableStateFlow<String?>(null)
    val opError: StateFlow<String?> = _opError.asStateFlow()

    /**
     * UI selection state kept here so it survives screen changes; it is set and cleared only
     * through the plain setters below.
     */
    private val _adminViewProject = MutableStateFlow<Project?>(null)
    val adminViewProject: StateFlow<Project?> = _adminViewProject.asStateFlow()

    private val _highlightFileId = MutableStateFlow<String?>(null)
    val highlightFileId: StateFlow<String?> = _highlightFileId.asStateFlow()

    fun setAdminViewProject(project: Project?) { _adminViewProject.value = project }
    fun setHighlightFileId(id: String?) { _highlightFileId.value = id }
    fun clearHighlightFileId() { _highlightFileId.value = null }

    // Per-thread last-seen timestamps
    private val lastSeenTimes = mutableMapOf<String, Timestamp>()

    /**
     * The init block also collects this flow for the view model's whole lifetime, so it never
     * drops to zero subscribers and the admin thread listener stays active even when no screen
     * shows it.
     */
    val threads: StateFlow<List<com.beldavia.fliport.model.Thread>> =
        firebase.observeThreads("admin")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The three coroutines run concurrently in viewModelScope and are all cancelled when the view
     * model is cleared.
     */
    init {
        // Sync Drive credentials when settings load
        viewModelScope.launch {
            // Collects the raw preferences flow rather than the adminSettings StateFlow, so every
            // stored settings change reaches SettingsCollector, including those made by
            // saveSettings.
            prefs.adminSettings.collect(SettingsCollector(this@AdminViewModel))
        }
        // Backfill progress values once per hour
        viewModelScope.launch {
            // Failures are swallowed. The timestamp is saved only after a successful
            // recalculation, so a failed run is tried again the next time this view model is
            // created.
            runCatching {
                val lastRun = prefs.getLastRecalcAt()
                // 3_600_000 ms is one hour. A stored value of 0 always passes the check, so the
                // first launch always recalculates.
                if (System.currentTimeMillis() - lastRun > 3_600_000L) {
                    firebase.recalcAllProjectsProgress()
                    prefs.saveLastRecalcAt(System.currentTimeMillis())
                }
            }
        }
        viewModelScope.launch {
            // This collector never completes, which is what keeps the threads flow subscribed as
            // described on its declaration.
            threads.collect(ThreadListCollector(ctx, lastSeenTimes))
        }
    }

    fun saveSettings(settings: AdminSettings) {
        // Only writes the preferences; the Drive connection changes when the collector in init
        // sees the new value.
        viewModelScope.launch { prefs.saveAdminSettings(settings) }
    }

    fun saveFirebaseConfig(config: FirebaseConfigStore.FirebaseConfig) {
        // Runs synchronously on the caller's thread, unlike the launched actions in this class.
        FirebaseConfigStore.save(getApplication(), config)
    }

    fun loadFirebaseConfig(): FirebaseConfigStore.FirebaseConfig? =
        FirebaseConfigStore.load(getApplication())

    fun disconnectDrive() {
        drive.disconnect()
    }

    internal fun initDriveFromSettings(settings: AdminSettings?) {
        // A null settings object or blank JSON does nothing, which leaves any existing Drive
        // connection as it is.
        val json = settings?.driveCredentialsJson.orEmpty()
        if (json.isBlank()) return
        try {
            val obj = JSONObject(json)
            val clientId = obj.optString("client_id")
            val clientSecret = obj.optString("client_secret")
            val refreshToken = obj.optString("refresh_token")
            // optString returns an empty string for a missing key, so JSON with only client_id and
            // client_secret skips initialisation silently. Malformed JSON goes to the catch and is
            // only logged.
            if (clientId.isNotEmpty() && clientSecret.isNotEmpty() && refreshToken.isNotEmpty()) {
                drive.initWithRefreshToken(clientId, clientSecret, refreshToken)
            }
        } catch (e: Exception) {
            Log.e("AdminVM", "Failed to parse drive credentials: ${e.message}")
        }
    }

    /**
     * The payment amounts default to 0.0 and the delivery date to empty; they are passed to the
     * repository unchanged.
     */
    fun approveAccessRequest(
        request: AccessRequest,
        tempPassword: String,
        amountPaid: Double = 0.0,
        amountRemaining: Double = 0.0,
        deliveryDate: String = "",
    ) {
        viewModelScope.launch {
            runCatching { firebase.approveAccessRequest(request, tempPassword, amountPaid, amountRemaining, deliveryDate) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun rejectAccessRequest(requestId: String) {
        viewModelScope.launch {
            runCatching { firebase.rejectAccessRequest(requestId) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun suspendClient(uid: String) {
        viewModelScope.launch {
            runCatching { firebase.updateUserStatus(uid, UserStatus.SUSPENDED) }
                .onFailure { _opError.value = it.message }
        }
    }

    /** Activates the client when [active], else suspends them. */
    fun setUserStatus(uid: String, active: Boolean) {
        if (active) activateClient(uid) else suspendClient(uid)
    }

    fun activateClient(uid: String) {
        viewModelScope.launch {
            runCatching { firebase.updateUserStatus(uid, UserStatus.ACTIVE) }
                .onFailure { _opError.value = it.message }
        }
    }

    /**
     * Typical write action: launched in viewModelScope, with any exception's message placed in
     * opError instead of being thrown to the caller.
     */
    fun createProject(project: Project) {
        viewModelScope.launch {
            runCatching { firebase.createProject(project) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun updateProject(project: Project) {
        viewModelScope.launch {
            runCatching { firebase.updateProject(project) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun deleteProject(projectId: String) {
        viewModelScope.launch {
            runCatching { firebase.deleteProject(projectId) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun deleteFile(fileId: String) {
        viewModelScope.launch {
            runCatching { firebase.deleteFile(fileId) }
                .onFailure { _opError.value = it.message }
        }
    }

    /**
     * The repository alone decides which related records deleteRelatedData removes.
     */
    fun deleteClient(clientId: String, deleteRelatedData: Boolean) {
        viewModelScope.launch {
            runCatching { firebase.deleteClient(clientId, deleteRelatedData) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun uploadFile(
        uri: Uri,
        fileName: String,
        mimeType: String,
        clientId: String,
        clientName: String,
        projectId: String,
        projectTitle: String,
        requiresApproval: Boolean,
        taskTitle: String,
    ) {
        viewModelScope.launch {
            // No runCatching here; failure handling and upload state are left to UploadFileAction,
            // which gets this view model for access to its internal members.
            UploadFileAction(
                this@AdminViewModel, fileName, clientName, uri, mimeType,
                projectId, projectTitle, clientId, requiresApproval, taskTitle
            ).run()
        }
    }

    fun uploadClientFile(uri: Uri, fileName: String, mimeType: String, clientId: String, clientName: String) {
        viewModelScope.launch { UploadClientFileAction(this@AdminViewModel, fileName, clientName, uri, mimeType, clientId).run() }
    }

    // ── Threads / Chat ────────────────────────────────────────────────────────

    fun observeThread(clientId: String): Flow<List<Message>> {
        // The demo id is served from DemoRepository in every build type, not only debug, and it
        // never reaches Firestore.
        if (clientId == "demo_client") return DemoRepository.messages
        // The thread id comes from the pair ("admin", clientId); markThreadRead and
        // sendMessageToClient derive it the same way, so all three address the same thread.
        val threadId = firebase.threadId("admin", clientId)
        return firebase.observeMessages(threadId)
    }

    /**
     * Returns a new repository flow on each call, separate from the shared threads StateFlow.
     */
    fun observeAllThreads(): Flow<List<com.beldavia.fliport.model.Thread>> = firebase.observeThreads("admin")

    fun markThreadRead(clientId: String) {
        if (clientId == "demo_client") return
        viewModelScope.launch {
            // Failures are ignored and do not set opError.
            runCatching {
                val threadId = firebase.threadId("admin", clientId)
                firebase.markThreadRead(threadId)
            }
        }
    }

    /** Send a file as a chat message to a specific client. Uploads to the client's Drive subfolder. */
    fun sendFileMessageToClient(clientId: String, clientName: String, uri: Uri, fileName: String, mimeType: String) {
        viewModelScope.launch {
            // first() takes a snapshot of the settings, so a settings change after this point does
            // not affect this upload.
            val settings = prefs.adminSettings.first()
            val rootFolderId = settings.driveRootFolderId
            // Configuration problems are reported through the shared upload state rather than
            // opError, so the upload UI shows them. The folder is checked before the connection.
            if (rootFolderId.isEmpty()) {
                UploadForegroundService.setState(
                    UploadState.Error("Google Drive folder not configured. Go to Settings → Drive Setup.")
                )
                return@launch
            }
            if (!drive.isReady()) {
                UploadForegroundService.setState(
                    UploadState.Error("Google Drive not connected. Go to Settings → Drive Setup.")
                )
                return@launch
            }

            // Nest inside <ClientName>/ sub-folder (same logic as file list uploads)
            val targetFolderId = if (clientName.isBlank()) rootFolderId
            else drive.getOrCreateClientFolder(clientName, rootFolderId).getOrNull() ?: rootFolderId

            // The target is now the client's sub-folder, or the root when the name is blank or the
            // folder lookup fails. The state becomes Uploading before the job is queued, so the UI
            // shows progress at once.
            UploadForegroundService.setState(UploadState.Uploading(fileName))

            // The queued job captures the settings snapshot and target folder; the service calls
            // it with its own progress callback.
            UploadForegroundService.enqueue { onProgress ->
                runFileUploadJob(this@AdminViewModel, ctx, uri, fileName, mimeType, targetFolderId, settings, clientId, onProgress)
            }
            // Started after enqueue, so the service finds the job when it starts.
            UploadForegroundService.start(ctx)
        }
    }

    fun sendMessageToClient(clientId: String, text: String, adminName: String) {
        // Demo messages get an id taken from the current milliseconds and the fixed thread id, and
        // skip Firestore and push notifications entirely.
        if (clientId == "demo_client") {
            DemoRepository.sendMessage(
                Message(
                    id = System.currentTimeMillis().toString(),
                    threadId = "admin_demo_client",
                    senderId = "admin",
                    senderName = adminName,
                    text = text,
                    timestamp = Timestamp.now(),
                )
            )
            return
        }
        viewModelScope.launch {
            val threadId = firebase.threadId("admin", clientId)
            val msg = Message(
                threadId = threadId,
                senderId = "admin",
                senderName = adminName,
                text = text,
                timestamp = Timestamp.now(),
            )
            // The message is stored before the push is sent. A push failure after a successful
            // send still sets opError although the message exists, and a client without a token
            // gets no push.
            try {
                firebase.sendMessage(msg)
                val clientToken = firebase.getUserFcmToken(clientId)
                if (clientToken != null) {
                    // The notification body is cut to at most 100 characters of the message text.
                    FcmSender.send(ctx, clientToken, "New message from ${msg.senderName}", text.take(100), "fliport_messages")
                }
            } catch (e: Throwable) { _opError.value = e.message }
        }
    }

    // ── Quotes ────────────────────────────────────────────────────────────────

    fun createQuote(quote: Quote) {
        viewModelScope.launch {
            // The issue date is a formatted string in the device's default locale, so the month
            // abbreviation depends on the device language.
            val dateStr = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                .format(Date())
            try {
                // The stored copy overrides issued and createdAt; the quote passed in is not
                // changed.
                firebase.createQuote(quote.copy(issued = dateStr, createdAt = Timestamp.now()))
                // A quote without a client id is saved but sends no notification.
                if (quote.clientId.isNotEmpty()) {
                    val clientToken = firebase.getUserFcmToken(quote.clientId)
                    if (clientToken != null) {
                        // The quote title becomes the notification body, with a fixed prompt when
                        // the title is empty.
                        val title = quote.title.ifEmpty { "You have a new quote to review" }
                        FcmSender.send(ctx, clientToken, "New quote from Brightline Works", title, "fliport_quotes")
                    }
                }
            } catch (e: Throwable) { _opError.value = e.message }
        }
    }

    fun updateQuoteStatus(quoteId: String, status: QuoteStatus) {
        viewModelScope.launch {
            runCatching { firebase.updateQuoteStatus(quoteId, status) }
                .onFailure { _opError.value = it.message }
        }
    }

    // ── Tasks ─────────────────────────────────────────────────────────────────

    fun createClientTask(clientId: String, title: String, description: String) {
        viewModelScope.launch {
            try {
                // Admin-created tasks always start IN_PROGRESS with assignee "studio", sortOrder
                // 999 and createdByAdmin set. Title and description are trimmed, and the trimmed
                // title is reused as the notification body.
                firebase.createTask(
                    ProjectTask(
                        clientId = clientId,
                        title = title.trim(),
                        description = description.trim(),
                        status = TaskStatus.IN_PROGRESS,
                        assignee = "studio",
                        sortOrder = 999,
                        createdByAdmin = true,
                    )
                )
                val clientToken = firebase.getUserFcmToken(clientId)
                if (clientToken != null) {
                    FcmSender.send(ctx, clientToken, "New task assigned", title.trim(), "fliport_tasks")
                }
            } catch (e: Throwable) { _opError.value = e.message }
        }
    }

    // ── Drive helpers ─────────────────────────────────────────────────────────

    internal suspend fun uploadFileToDrive(uri: Uri, fileName: String, clientName: String = ""): String? {
        val settings = prefs.adminSettings.first()
        val rootFolderId = settings.driveRootFolderId
        if (rootFolderId.isEmpty() || !drive.isReady()) return null
        val targetFolderId = if (clientName.isBlank()) rootFolderId
        else drive.getOrCreateClientFolder(clientName, rootFolderId).getOrNull() ?: rootFolderId
        return drive.uploadFile(uri, fileName, "*/*", targetFolderId).getOrNull()?.webViewLink
    }

    fun saveQuotePdfToDrive(quoteId: String, clientName: String, pdfFile: File) {
        // Runs on Dispatchers.IO because it reads the local PDF file.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val settings = prefs.adminSettings.first()
                val rootFolderId = settings.driveRootFolderId
                // return@launch leaves the coroutine quietly, so an unconfigured Drive skips the
                // PDF upload with no log or error.
                if (rootFolderId.isEmpty() || !drive.isReady()) return@launch
                val targetFolderId = if (clientName.isBlank()) rootFolderId
                    else drive.getOrCreateClientFolder(clientName, rootFolderId).getOrNull() ?: rootFolderId
                // The PDF ends up in root/<client>/Quotes, or in root/Quotes when clientName is
                // blank. A failed lookup falls back one level.
                val quotesFolderId = drive.getOrCreateClientFolder("Quotes", targetFolderId).getOrNull()
                    ?: targetFolderId
                // getOrThrow turns an upload failure into an exception that the runCatching logs;
                // the quote's PDF file id is then left unchanged.
                val result = drive.uploadLocalFile(pdfFile, "application/pdf", quotesFolderId).getOrThrow()
                firebase.updateQuotePdfFileId(quoteId, result.fileId)
            }.onFailure { Log.e("AdminVM", "Quote PDF Drive upload failed", it) }
        }
    }

    internal fun generateThumbnail(uri: Uri, fileName: String): File? = runCatching {
        // The file type is judged only by extension: "Photo.JPG" gives "jpg", and a name with no
        // dot gives an empty extension and no thumbnail.
        val ext = fileName.substringAfterLast(".", "").lowercase()
        val isImage = ext in listOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        val isVideo = ext in listOf("mp4", "mov", "avi", "mkv", "webm", "3gp")
        val bmp: Bitmap? = when {
            // Images are decoded in full, then scaled and cropped to 400x300 by extractThumbnail.
            isImage -> {
                ctx.contentResolver.openInputStream(uri)
                    ?.use { BitmapFactory.decodeStream(it) }
                    ?.let { ThumbnailUtils.extractThumbnail(it, 400, 300) }
            }
            isVideo -> {
                // Videos need a real file path from the MediaStore DATA column. If the query fails
                // or the URI has no such row, there is no thumbnail.
                val path = runCatching {
                    val cursor = ctx.contentResolver.query(uri, arrayOf(android.provider.MediaStore.Video.Media.DATA), null, null, null)
                    cursor?.use { if (it.moveToFirst()) it.getString(0) else null }
                }.getOrNull()
                path?.let { ThumbnailUtils.createVideoThumbnail(it, android.provider.MediaStore.Video.Thumbnails.MINI_KIND) }
            }
            else -> null
        }
        // Any exception in this block becomes null through the outer getOrNull, and so does an
        // unknown type.
        bmp ?: return@runCatching null
        val outFile = File(ctx.cacheDir, "thumb_${System.currentTimeMillis()}.jpg")
        // Written as a JPEG at quality 80 into the cache directory, named with the current
        // milliseconds. The bitmap is recycled only after it is written.
        FileOutputStream(outFile).use { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bmp.recycle()
        outFile
    }.getOrNull()

    /**
     * Uploads a task-submission file to the client's Drive sub-folder and moves the task to review.
     */
    fun submitTaskFileToDrive(
        taskId: String,
        uri: Uri?,
        fileName: String,
        note: String = "",
        clientName: String = "",
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            // All upload, status and callback work happens in the helper, which gets this view
            // model as a parameter.
            AdminViewModelSubmitTaskFileToDrive(uri, fileName, onDone, this@AdminViewModel, clientName, taskId, note).submit()
        }
    }

    /**
     * Uploads task-submission files one after another, each with a review task of its own,
     * reports per-file progress, then moves the task to review once all uploads finish.
     *
     * @param files List of (uri, fileName) pairs to upload
     * @param onFileProgress Callback(index, progress) called as each file uploads
     * @param onDone Called when all uploads and the status update are complete
     */
    fun submitMultipleTaskFilesToDrive(
        taskId: String,
        taskTitle: String,
        files: List<Pair<Uri, String>>,
        descriptions: List<String> = emptyList(),
        note: String = "",
        clientName: String = "",
        onFileProgress: (index: Int, progress: Float) -> Unit = { _, _ -> },
        onDone: () -> Unit,
    ) {
        // An empty list calls onDone at once on the caller's thread, without launching a coroutine
        // or changing the task status.
        if (files.isEmpty()) { onDone(); return }
        viewModelScope.launch {
            submitMultipleTaskFilesToDriveBody(files, onDone, clientName, taskId, note, onFileProgress, descriptions, taskTitle)
        }
    }

    /**
     * Creates a new task assigned to a client, linked to a Drive file (already selected by caller).
     */
    fun createClientTaskWithFile(
        clientId: String,
        clientName: String = "",
        title: String,
        description: String,
        fileUri: Uri,
        fileName: String,
    ) {
        // Forwards to the overload that takes its parameters in a different order; an omitted
        // clientName stays empty.
        createClientTaskWithFile(fileName, fileUri, clientName, title, description, clientId)
    }

    fun updateTaskStatus(taskId: String, status: TaskStatus, projectId: String = "") {
        viewModelScope.launch {
            runCatching {
                // The project's progress is recalculated only when a project id is given, and only
                // after the status update succeeds.
                firebase.updateTaskStatus(taskId, status)
                if (projectId.isNotBlank()) firebase.recalcProjectProgress(projectId)
            }.onFailure { _opError.value = it.message }
        }
    }

    fun observeClientTasks(clientId: String): Flow<List<ProjectTask>> =
        firebase.observeClientWorkflowTasks(clientId)

    // ── Project task creation ─────────────────────────────────────────────────

    fun observeProjectTasks(projectId: String): Flow<List<ProjectTask>> =
        firebase.observeProjectTasks(projectId)

    fun createProjectTask(project: Project, title: String, description: String, fileUri: Uri? = null, fileName: String = "") {
        // Forwards to the overload with the reordered parameters; the file is optional and
        // defaults to none.
        createProjectTask(title, fileUri, fileName, project, description)
    }

    // ── Project pin ───────────────────────────────────────────────────────────

    fun pinProject(projectId: String, pinned: Boolean) {
        viewModelScope.launch {
            // Unlike the other write actions, a pin failure is ignored and does not set opError.
            runCatching { firebase.pinProject(projectId, pinned) }
        }
    }

    // ── Services ──────────────────────────────────────────────────────────────

    fun upsertService(service: Service) {
        viewModelScope.launch {
            runCatching { firebase.upsertService(service) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun upsertServiceWithImage(service: Service, imageUri: Uri?) {
        // Failure handling and any image upload are left to UpsertServiceWithImageAction, which
        // gets this view model.
        viewModelScope.launch { UpsertServiceWithImageAction(this@AdminViewModel, service, imageUri).run() }
    }

    fun deleteService(serviceId: String) {
        viewModelScope.launch {
            runCatching { firebase.deleteService(serviceId) }
                .onFailure { _opError.value = it.message }
        }
    }

    fun clearOpError() { _opError.value = null }

    /**
     * Resets the state shared with UploadForegroundService, so every observer of uploadState sees
     * the change, not only this view model.
     */
    fun clearUploadState() { UploadForegroundService.resetState() }

    /**
     * Cancellation goes through the service with the application context, because the upload runs
     * there and not in viewModelScope.
     */
    fun cancelUpload() { UploadForegroundService.cancel(ctx) }
}
