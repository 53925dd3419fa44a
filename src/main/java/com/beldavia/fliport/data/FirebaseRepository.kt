/*
 * Wraps Firebase Auth, Firestore and Cloud Storage behind suspend functions and Flows for users,
 * access requests, projects, files, tasks, chat messages, quotes, services and quote requests.
 * One-shot calls suspend on the library task via await, so a failed task is rethrown as an
 * exception, except where runCatching turns it into a Result or a default value. Each observe
 * function wraps a Firestore snapshot listener in a callbackFlow that emits a freshly mapped list
 * on every change and detaches the listener when collection stops. New documents get a random id
 * from an empty document reference first, then a copy of the model carrying that id is written, so
 * the stored id field equals the document key. Task status changes feed recalcProjectProgress,
 * which rewrites a project's counters, and sendMessage keeps a thread summary document in step
 * with the messages collection.
 */
package com.beldavia.fliport.data

import android.net.Uri
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteRequest
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.Thread
import com.beldavia.fliport.model.UploadTask
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Holds no state beyond the three default library instances, so every repository object shares the
 * same signed-in user, database and bucket.
 */
class FirebaseRepository {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun signInClient(email: String, password: String): Result<String> =
        runCatching {
            // runCatching turns a rejected password or a network failure into Result.failure
            // instead of throwing, and a sign-in that yields no user is reported as a failure too.
            val cred = auth.signInWithEmailAndPassword(email, password).await()
            cred.user?.uid ?: throw IllegalStateException("No UID returned")
        }

    /** Signs in anonymously when no user is signed in yet */
    suspend fun signInAnonymously() {
        // An existing session, anonymous or by e-mail, is kept as it is; only a device with no
        // user gets a new anonymous uid.
        if (auth.currentUser == null) auth.signInAnonymously().await()
    }

    /**
     * Nothing is awaited here; the local session is cleared at once.
     */
    suspend fun signOutClient() = auth.signOut()

    /** The uid of the user signed in on this device, or null. */
    fun signedInUid(): String? = auth.currentUser?.uid

    /**
     * A failed request is rethrown by await, so callers must catch it.
     */
    suspend fun sendPasswordResetEmail(email: String) {
        auth.sendPasswordResetEmail(email).await()
    }

    /**
     * Throws when nobody is signed in, or when the anonymous session has no users document with an
     * e-mail; uid is only read in the anonymous branch.
     */
    suspend fun changeUserPassword(newPassword: String, uid: String) {
        val user = auth.currentUser ?: throw IllegalStateException("No signed-in user")
        // A first-time client is signed in anonymously, with no e-mail to sign in by: linking the
        // client's e-mail and the password keeps the user's uid.
        if (user.isAnonymous) {
            val email = getUser(uid)?.email ?: throw IllegalStateException("No client for this session")
            user.linkWithCredential(EmailAuthProvider.getCredential(email, newPassword)).await()
        } else {
            // The account keeps its uid, and a rejected change, such as one that needs a recent
            // sign-in, reaches the caller as an exception.
            user.updatePassword(newPassword).await()
        }
    }

    /**
     * Firestore update fails on a missing document, so this must run after createUser has written
     * the user.
     */
    suspend fun updateUserHasPassword(uid: String) {
        db.collection("users").document(uid).update("hasPassword", true).await()
    }

    /**
     * Like updateUserHasPassword, this needs an existing users document and fails otherwise.
     */
    suspend fun saveFcmToken(uid: String, token: String) {
        db.collection("users").document(uid).update("fcmToken", token).await()
    }

    /** Uploads a chat file to Firebase Storage, preferring the current authenticated user's uid. Returns (storagePath, downloadUrl). */
    suspend fun uploadChatFile(storageUid: String, uri: android.net.Uri, fileName: String): Pair<String, String> {
        // The signed-in uid wins over the argument, so the folder matches whoever is uploading;
        // storageUid only matters with no session.
        val uid = auth.currentUser?.uid ?: storageUid
        // Example: uid abc, file a.pdf at 1000 ms gives chat_files/abc/1000_a.pdf; the millisecond
        // prefix keeps two uploads of the same name apart.
        val path = "chat_files/$uid/${System.currentTimeMillis()}_$fileName"
        val stRef = storage.reference.child(path)
        // The download URL exists only once putFile has finished, so these two awaits must stay in
        // this order.
        stRef.putFile(uri).await()
        val url = stRef.downloadUrl.await().toString()
        // Callers get both the storage path and the URL; uploadToStaging uses the same naming but
        // returns only the path.
        return Pair(stRef.path, url)
    }

    /** Uploads a POP receipt to Firebase Storage. Returns download URL, or "" on failure. */
    suspend fun uploadPopFile(uid: String, uri: android.net.Uri): String =
        runCatching {
            // Receipts are named by time alone, with no file name; any upload or URL failure is
            // caught below and gives an empty result, which callers must check for.
            val path = "pop/$uid/${System.currentTimeMillis()}"
            val ref = storage.reference.child(path)
            ref.putFile(uri).await()
            ref.downloadUrl.await().toString()
        }.getOrDefault("")

    suspend fun createClientAccount(email: String, password: String): Result<String> =
        runCatching {
            // Creating the account also signs the new user in on this device; approveAccessRequest
            // restores the earlier user right after calling this.
            val cred = auth.createUserWithEmailAndPassword(email, password).await()
            cred.user?.uid ?: throw IllegalStateException("No UID returned")
        }

    // ── Users ─────────────────────────────────────────────────────────────────

    suspend fun createUser(user: AppUser) {
        // set without merge replaces the whole document keyed by user.id with the fields of this
        // AppUser.
        db.collection("users").document(user.id).set(user).await()
    }

    suspend fun getUser(uid: String): AppUser? {
        // Returns null when the document does not exist; a failed read throws.
        val doc = db.collection("users").document(uid).get().await()
        return doc.toObject(AppUser::class.java)
    }

    /**
     * Emits null whenever the snapshot is null or the document is absent, and a newly mapped user
     * on each later change.
     */
    fun observeUser(uid: String): Flow<AppUser?> = callbackFlow {
        val listener = db.collection("users").document(uid)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.toObject(AppUser::class.java))
            }
        // Suspends the producer until the collector cancels, then detaches the listener so it does
        // not outlive the flow.
        awaitClose { listener.remove() }
    }

    suspend fun getUserFcmToken(uid: String): String? {
        val doc = db.collection("users").document(uid).get().await()
        // A stored empty token is treated the same as no token.
        return doc.getString("fcmToken")?.takeIf { it.isNotEmpty() }
    }

    suspend fun saveAdminFcmToken(token: String) {
        // A single shared document holds one admin token, and each save overwrites it, so only the
        // last saved token is kept.
        db.collection("config").document("admin_fcm").set(mapOf("token" to token)).await()
    }

    suspend fun getAdminFcmToken(): String? {
        val doc = db.collection("config").document("admin_fcm").get().await()
        return doc.getString("token")?.takeIf { it.isNotEmpty() }
    }

    suspend fun getUserByEmail(email: String): AppUser? {
        val snap = db.collection("users")
            .whereEqualTo("email", email.trim().lowercase())
            .limit(1)
            .get().await()
        return snap.documents.firstOrNull()?.toObject(AppUser::class.java)
    }

    fun observeAllClients(): Flow<List<AppUser>> = callbackFlow {
        val registration = db.collection("users")
            .whereEqualTo("role", "CLIENT")
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(AppUser::class.java) } ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

    // ── Access Requests ───────────────────────────────────────────────────────

    fun observeAccessRequests(): Flow<List<AccessRequest>> = callbackFlow {
        // Lists only pending requests, newest first; an equality filter combined with orderBy on
        // another field needs a composite index in Firestore.
        val registration = db.collection("access_requests")
            .whereEqualTo("status", "pending")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(AccessRequest::class.java) } ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

    suspend fun submitAccessRequest(request: AccessRequest) {
        // document() with no id only makes a random id locally; the request is then written under
        // that id with its id field set to match.
        val ref = db.collection("access_requests").document()
        db.collection("access_requests").document(ref.id)
            .set(request.copy(id = ref.id)).await()
    }

    /**
     * Approve an access request.
     * - If the client already submitted from an existing account (request.uid is set),
     *   we skip creating a new Firebase Auth account and just activate the existing user.
     * - If the client submitted from a guest session (request.uid is empty), we create
     *   a new Auth account via password and store the Firestore user document.
     */
    suspend fun approveAccessRequest(
        request: AccessRequest,
        password: String,
        amountPaid: Double = 0.0,
        amountRemaining: Double = 0.0,
        deliveryDate: String = ""
    ) {
        // A non-empty uid means the requester already has an account; both branches finish by
        // marking request.id approved, so that id must name the access_requests document.
        if (request.uid.isNotEmpty()) {
            // Client already has an account — just activate their status + billing
            db.collection("users").document(request.uid).update(
                mapOf(
                    "status" to "ACTIVE",
                    "amountPaid" to amountPaid,
                    "amountRemaining" to amountRemaining,
                    "deliveryDate" to deliveryDate
                )
            ).await()
            db.collection("access_requests").document(request.id)
                .update("status", "approved").await()
        } else {
            // New guest user — create Auth account + Firestore document. Creating the account signs
            // the new client in, so the user signed in before is put back.
            val signedIn = auth.currentUser
            // getOrThrow rethrows a failed account creation, such as an e-mail already in use,
            // before any user document or request status is written.
            val uid = createClientAccount(request.email, password).getOrThrow()
            // updateCurrentUser puts the earlier session back; with no earlier user the new client
            // is signed out, so the device is not left signed in as that client.
            if (signedIn != null) auth.updateCurrentUser(signedIn).await() else auth.signOut()
            // Takes the first character of up to two words in their original case: 'north south
            // east' gives 'ns'; empty parts from double spaces are dropped by mapNotNull.
            val initials = request.name.split(" ").mapNotNull { it.firstOrNull()?.toString() }.take(2).joinToString("")
            createUser(
                AppUser(
                    id = uid,
                    name = request.name,
                    email = request.email,
                    company = request.company,
                    role = UserRole.CLIENT,
                    status = UserStatus.ACTIVE,
                    // The temporary password signs the client in, so the login asks for it.
                    hasPassword = true,
                    initials = initials,
                    amountPaid = amountPaid,
                    amountRemaining = amountRemaining,
                    deliveryDate = deliveryDate
                )
            )
            db.collection("access_requests").document(request.id)
                .update("status", "approved").await()
        }
    }

    suspend fun rejectAccessRequest(requestId: String) {
        // The request stays in the collection and only leaves observeAccessRequests because its
        // status is no longer pending.
        db.collection("access_requests").document(requestId)
            .update("status", "rejected").await()
    }

    suspend fun updateUserStatus(uid: String, status: UserStatus) {
        // Stored as the enum name, the same form approveAccessRequest writes as the literal
        // ACTIVE.
        db.collection("users").document(uid).update("status", status.name).await()
    }

    // ── Projects ──────────────────────────────────────────────────────────────

    suspend fun createProject(project: Project) {
        // Same id scheme as submitAccessRequest: the project is stored under a fresh random id
        // with a matching id field.
        val ref = db.collection("projects").document()
        db.collection("projects").document(ref.id).set(project.copy(id = ref.id)).await()
    }

    suspend fun updateProject(project: Project) {
        // set without merge replaces the stored project with this object, including its progress,
        // tasksOpen and tasksDone values.
        db.collection("projects").document(project.id).set(project).await()
    }

    suspend fun deleteProject(projectId: String) {
        // Only the project document is removed; tasks, files and quotes that name it stay in their
        // collections.
        db.collection("projects").document(projectId).delete().await()
    }

    suspend fun deleteFile(fileId: String) {
        // Removes only the metadata document; the object in Storage is not touched here.
        db.collection("files").document(fileId).delete().await()
    }

    /** Deletes the client's user document; optionally also their files, projects, tasks, quotes and admin chat. */
    suspend fun deleteClient(clientId: String, deleteRelatedData: Boolean) {
        // The user document goes first; with deleteRelatedData false nothing else changes.
        db.collection("users").document(clientId).delete().await()
        if (!deleteRelatedData) return
        // Each of the four collections is queried by clientId and its documents deleted one by
        // one, each delete awaited before the next.
        for (coll in listOf("files", "projects", "tasks", "quotes")) {
            val docs = db.collection(coll).whereEqualTo("clientId", clientId).get().await()
            for (doc in docs.documents) doc.reference.delete().await()
        }
        // Only the client's thread with admin is removed; threadId sorts the ids, so clientId abc
        // gives abc_admin while zed gives admin_zed.
        val adminThreadId = threadId(clientId, "admin")
        val msgs = db.collection("messages").whereEqualTo("threadId", adminThreadId).get().await()
        for (doc in msgs.documents) doc.reference.delete().await()
        // The thread summary is deleted after its messages.
        db.collection("threads").document(adminThreadId).delete().await()
    }

    fun observeAllProjects(): Flow<List<Project>> = callbackFlow {
        // Ordered by createdAt on the server; Firestore's orderBy leaves out documents that lack
        // that field.
        val registration = db.collection("projects")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(Project::class.java) } ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

    fun observeClientProjects(clientId: String): Flow<List<Project>> = callbackFlow {
        // Sorting happens on the device rather than with orderBy, so this single equality filter
        // needs no composite index.
        val registration = db.collection("projects")
            .whereEqualTo("clientId", clientId)
            .addSnapshotListener { snap, _ ->
                trySend(
                    snap?.documents
                        ?.mapNotNull { it.toObject(Project::class.java) }
                        ?.sortedByDescending { it.createdAt }
                        ?: emptyList()
                )
            }
        awaitClose { registration.remove() }
    }

    // ── Files (client uploads) ────────────────────────────────────────────────

    /**
     * Uploads a file to Firebase Storage under chat_files-style path and returns the storagePath.
     */
    suspend fun uploadToStaging(storageUid: String, uri: android.net.Uri, fileName: String): String {
        // Same path scheme as uploadChatFile, but no download URL is fetched; the caller gets only
        // the storage path.
        val uid = auth.currentUser?.uid ?: storageUid
        val storagePath = "chat_files/$uid/${System.currentTimeMillis()}_$fileName"
        storage.reference.child(storagePath).putFile(uri).await()
        return storagePath
    }

    suspend fun createUploadTask(task: UploadTask) {
        // Stored under a fresh random id, with the copy's id field set to match.
        val ref = db.collection("upload_tasks").document()
        db.collection("upload_tasks").document(ref.id).set(task.copy(id = ref.id)).await()
    }

    // ── Files (persisted metadata) ────────────────────────────────────────────

    suspend fun saveFileRecord(file: FileItem) {
        val ref = db.collection("files").document()
        db.collection("files").document(ref.id).set(file.copy(id = ref.id)).await()
    }

    /**
     * The status is stored as its enum name.
     */
    suspend fun updateFileApproval(fileId: String, status: FileApprovalStatus) {
        db.collection("files").document(fileId)
            .update("approvalStatus", status.name).await()
    }

    fun observeAllFiles(): Flow<List<FileItem>> = callbackFlow {
        // Newest uploads first, ordered on the server by uploadedAt.
        val registration = db.collection("files")
            .orderBy("uploadedAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(FileItem::class.java) } ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

    /**
     * Sorted by uploadedAt on the device, newest first, for the same index reason as
     * observeClientProjects.
     */
    fun observeClientFiles(clientId: String): Flow<List<FileItem>> = callbackFlow {
        val registration = db.collection("files")
            .whereEqualTo("clientId", clientId)
            .addSnapshotListener { snap, _ ->
                trySend(
                    snap?.documents
                        ?.mapNotNull { it.toObject(FileItem::class.java) }
                        ?.sortedByDescending { it.uploadedAt }
                        ?: emptyList()
                )
            }
        awaitClose { registration.remove() }
    }

    // ── Tasks ─────────────────────────────────────────────────────────────────

    suspend fun createTask(task: ProjectTask) {
        // Same random-id scheme as the other create functions.
        val ref = db.collection("tasks").document()
        db.collection("tasks").document(ref.id).set(task.copy(id = ref.id)).await()
    }

    suspend fun getTask(taskId: String): ProjectTask? {
        // Returns null for a missing task; a failed read throws.
        return db.collection("tasks").document(taskId).get().await().toObject(ProjectTask::class.java)
    }

    suspend fun updateTaskStatus(taskId: String, status: TaskStatus) {
        // The status write is awaited first, so the task queries in recalcProjectProgress see the
        // new status; anything thrown after this is caught below, so a failed recalculation does
        // not fail the status change.
        db.collection("tasks").document(taskId).update("status", status.name).await()
        // Recalc the owning project's progress
        try {
            val taskDoc = db.collection("tasks").document(taskId).get().await()
            val projectId = taskDoc.getString("projectId") ?: ""
            val clientId = taskDoc.getString("clientId") ?: ""
            // A task with a projectId updates only that project; a task with a blank projectId but
            // a clientId updates every project of that client, since recalcProjectProgress counts
            // such workflow tasks for each of them.
            if (projectId.isNotBlank()) {
                recalcProjectProgress(projectId)
            } else if (clientId.isNotBlank()) {
                // Workflow task — recalc all projects for this client
                val projects = db.collection("projects").whereEqualTo("clientId", clientId).get().await()
                projects.documents.forEach { recalcProjectProgress(it.id) }
            }
        } catch (_: Throwable) { /* failures here are ignored */ }
    }

    suspend fun pinProject(projectId: String, pinned: Boolean) {
        // Only the pinned field changes.
        db.collection("projects").document(projectId).update("pinned", pinned).await()
    }

    suspend fun recalcAllProjectsProgress() {
        // Recalculates every project in turn, each one awaited, so the run time grows with the
        // number of projects.
        db.collection("projects").get().await().documents.mapNotNull { it.id }.filter { it.isNotBlank() }
            .forEach { recalcProjectProgress(it) }
    }

    suspend fun recalcProjectProgress(projectId: String) {
        // A blank id cannot name a document path, so it returns before any read.
        if (projectId.isBlank()) return
        // Get project to find the clientId
        val projectDoc = db.collection("projects").document(projectId).get().await()
        // A missing project gives an empty clientId, so only tasks linked by projectId count, and
        // the final update then throws because update needs an existing document.
        val clientId = projectDoc.getString("clientId") ?: ""
        // All tasks directly linked to this project
        val byProjectId = db.collection("tasks").whereEqualTo("projectId", projectId).get().await()
            .documents.mapNotNull { it.toObject(ProjectTask::class.java) }
        // Also fetch workflow tasks for the same client (projectId is blank on those)
        val workflowTasks = if (clientId.isNotBlank()) {
            db.collection("tasks")
                .whereEqualTo("clientId", clientId)
                .whereEqualTo("projectId", "")
                .get().await()
                .documents.mapNotNull { it.toObject(ProjectTask::class.java) }
        } else emptyList()
        // Merge (byProjectId takes priority), deduplicating by id
        val all = (byProjectId + workflowTasks).distinctBy { it.id }
        val total = all.size
        val done  = all.count { it.status == TaskStatus.DONE }
        val open  = total - done
        // Example: 3 project tasks plus 2 workflow tasks, 2 of them DONE, give total 5, done 2,
        // open 3, progress 2*100/5 = 40; integer division rounds down, so 1 of 3 gives 33, and no
        // tasks gives 0.
        val progress = if (total > 0) (done * 100 / total) else 0
        // update leaves the other project fields as they are, unlike updateProject.
        db.collection("projects").document(projectId).update(
            mapOf("progress" to progress, "tasksOpen" to open, "tasksDone" to done)
        ).await()
    }

    /**
     * Sends a task to the client for approval:
     * sets status to REVIEW, marks it as needing approval and waiting on the client, stores the description.
     */
    suspend fun sendTaskForClientApproval(taskId: String, description: String) {
        // status is written as the literal REVIEW, the same form in which updateTaskStatus stores
        // TaskStatus names.
        db.collection("tasks").document(taskId).update(
            mapOf(
                "status" to "REVIEW",
                "needsApproval" to true,
                "waitingOn" to "client",
                "description" to description
            )
        ).await()
    }

    /** Finds the task ID for a project by matching the exact task title. */
    suspend fun findTaskByTitle(projectId: String, title: String): String? {
        // Matches the title exactly, case and spaces included; if several tasks share it, one of
        // them is returned, and null if none.
        val snap = db.collection("tasks")
            .whereEqualTo("projectId", projectId)
            .whereEqualTo("title", title)
            .limit(1)
            .get().await()
        return snap.documents.firstOrNull()?.id
    }

    suspend fun updateTaskFile(taskId: String, fileName: String, fileUrl: String, thumbnailUrl: String = "") {
        // Only touch file fields — never touch status/description here
        val updates = mutableMapOf<String, Any>("attachedFileName" to fileName, "attachedFileUrl" to fileUrl)
        // An empty thumbnailUrl leaves any stored thumbnail in place rather than clearing it.
        if (thumbnailUrl.isNotEmpty()) updates["attachedFileThumbnailUrl"] = thumbnailUrl
        db.collection("tasks").document(taskId).update(updates).await()
    }

    suspend fun updateTaskNote(taskId: String, note: String) {
        // Only touch the description field
        db.collection("tasks").document(taskId).update("description", note).await()
    }

    /**
     * Client requests changes with a comment: moves the task back to IN_PROGRESS,
     * sets waitingOn to studio and stores the comment.
     */
    suspend fun requestChangesWithComment(taskId: String, comment: String) {
        // needsApproval is left as it is here; only status, waitingOn and clientComment change.
        db.collection("tasks").document(taskId).update(
            mapOf(
                "status" to "IN_PROGRESS",
                "waitingOn" to "studio",
                "clientComment" to comment
            )
        ).await()
    }

    /**
     * Marks a task as ready for client review with a file attachment.
     * Only touches attachedFileUrl / attachedFileName / status — never description.
     */
    suspend fun updateTaskAttachment(taskId: String, fileUrl: String, fileName: String) {
        // Unlike sendTaskForClientApproval, this sets REVIEW without touching needsApproval or
        // waitingOn.
        db.collection("tasks").document(taskId).update(
            mapOf(
                "attachedFileUrl" to fileUrl,
                "attachedFileName" to fileName,
                "status" to "REVIEW"
            )
        ).await()
    }

    /** Create multiple tasks at once */
    suspend fun createClientTasks(tasks: List<ProjectTask>) {
        // Each task is written with its own awaited set rather than a batch, so a failure part way
        // leaves the earlier tasks saved.
        tasks.forEach { task ->
            val ref = db.collection("tasks").document()
            db.collection("tasks").document(ref.id).set(task.copy(id = ref.id)).await()
        }
    }

    /** All tasks for a client, sorted */
    fun observeClientWorkflowTasks(clientId: String): Flow<List<ProjectTask>> = callbackFlow {
        // Filters only on clientId, so both project-linked and workflow tasks of the client are
        // included; their order comes from ClientWorkflowTasksBySortOrder.
        val registration = db.collection("tasks")
            .whereEqualTo("clientId", clientId)
            .addSnapshotListener { snap, _ ->
                trySend(
                    snap?.documents
                        ?.mapNotNull { it.toObject(ProjectTask::class.java) }
                        ?.sortedWith(ClientWorkflowTasksBySortOrder())
                        ?: emptyList()
                )
            }
        awaitClose { registration.remove() }
    }

    fun observeProjectTasks(projectId: String): Flow<List<ProjectTask>> = callbackFlow {
        // Only tasks whose projectId matches, ordered by ProjectTasksBySortOrder on the device.
        val registration = db.collection("tasks")
            .whereEqualTo("projectId", projectId)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(ProjectTask::class.java) }
                    ?.sortedWith(ProjectTasksBySortOrder()) ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

    // ── Messages ──────────────────────────────────────────────────────────────

    suspend fun sendMessage(message: Message) {
        val ref = db.collection("messages").document()
        db.collection("messages").document(ref.id).set(message.copy(id = ref.id)).await()

        // Update or create thread summary
        val clientId = message.threadId.split("_").firstOrNull { it != "admin" } ?: ""
        val threadData = mapOf(
            "id" to message.threadId,
            "lastMessage" to message.text.ifEmpty { "📎 File" },
            "lastMessageTime" to message.timestamp,
            "participantIds" to message.threadId.split("_"),
            "clientId" to clientId
        )
        val threadUpdates = threadData.toMutableMap<String, Any>()
        // Only messages from a sender other than "admin" raise the unread count and name the
        // thread's client; an admin reply resets the count to 0. With merge, increment starts from
        // 0 when the thread document or field does not exist yet.
        if (message.senderId != "admin") {
            threadUpdates["unreadCount"] = FieldValue.increment(1L)
            threadUpdates["clientName"] = message.senderName
        } else {
            threadUpdates["unreadCount"] = 0
        }
        // Merge keeps fields not in this map, such as a clientName written by an earlier client
        // message when admin replies.
        db.collection("threads").document(message.threadId)
            .set(threadUpdates, SetOptions.merge()).await()
    }

    suspend fun markThreadRead(threadId: String) {
        // update fails if the thread document does not exist yet.
        db.collection("threads").document(threadId)
            .update("unreadCount", 0).await()
    }

    /**
     * Sorted by timestamp on the device, oldest first, for the same index reason as
     * observeClientProjects.
     */
    fun observeMessages(threadId: String): Flow<List<Message>> = callbackFlow {
        val registration = db.collection("messages")
            .whereEqualTo("threadId", threadId)
            .addSnapshotListener { snap, _ ->
                trySend(
                    snap?.documents
                        ?.mapNotNull { it.toObject(Message::class.java) }
                        ?.sortedBy { it.timestamp }
                        ?: emptyList()
                )
            }
        awaitClose { registration.remove() }
    }

    fun observeThreads(userId: String): Flow<List<Thread>> = callbackFlow {
        // Matches threads whose participantIds contain userId, so passing admin lists every thread
        // with the admin.
        val registration = db.collection("threads")
            .whereArrayContains("participantIds", userId)
            .addSnapshotListener { snap, _ ->
                trySend(
                    snap?.documents
                        ?.mapNotNull { it.toObject(Thread::class.java) }
                        ?.sortedByDescending { it.lastMessageTime }
                        ?: emptyList()
                )
            }
        awaitClose { registration.remove() }
    }

    /**
     * Sorting makes the id independent of argument order: (zed, admin) and (admin, zed) both give
     * admin_zed.
     */
    fun threadId(uid1: String, uid2: String) = listOf(uid1, uid2).sorted().joinToString("_")

    // ── Quotes ────────────────────────────────────────────────────────────────

    suspend fun createQuote(quote: Quote) {
        val ref = db.collection("quotes").document()
        // Same random-id scheme as createProject.
        db.collection("quotes").document(ref.id).set(quote.copy(id = ref.id)).await()
    }

    suspend fun updateQuoteStatus(quoteId: String, status: QuoteStatus) {
        db.collection("quotes").document(quoteId).update("status", status.name).await()
    }

    suspend fun updateQuotePdfFileId(quoteId: String, driveFileId: String) {
        // Stores the given id in pdfDriveFileId; no other field of the quote changes.
        db.collection("quotes").document(quoteId)
            .update("pdfDriveFileId", driveFileId).await()
    }

    fun observeAllQuotes(): Flow<List<Quote>> = callbackFlow {
        val registration = db.collection("quotes")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(Quote::class.java) } ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

    fun observeClientQuotes(clientId: String): Flow<List<Quote>> = callbackFlow {
        // Sorted by createdAt on the device, newest first, avoiding a composite index.
        val registration = db.collection("quotes")
            .whereEqualTo("clientId", clientId)
            .addSnapshotListener { snap, _ ->
                trySend(
                    snap?.documents
                        ?.mapNotNull { it.toObject(Quote::class.java) }
                        ?.sortedByDescending { it.createdAt }
                        ?: emptyList()
                )
            }
        awaitClose { registration.remove() }
    }

    // ── Services ──────────────────────────────────────────────────────────────

    suspend fun deleteService(serviceId: String) {
        db.collection("services").document(serviceId).delete().await()
    }

    suspend fun upsertService(service: Service) {
        // An empty id means a new service and gets a fresh random id; a non-empty id overwrites
        // that document whole.
        val docId = service.id.ifEmpty { db.collection("services").document().id }
        db.collection("services").document(docId).set(service.copy(id = docId)).await()
    }

    fun observeServices(): Flow<List<Service>> = callbackFlow {
        // Only services with active set to true are listed, so an inactive or deleted service
        // drops out on the next snapshot.
        val registration = db.collection("services")
            .whereEqualTo("active", true)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(Service::class.java) } ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

    // ── Quote Requests ────────────────────────────────────────────────────────

    suspend fun submitQuoteRequest(request: QuoteRequest) {
        val ref = db.collection("quote_requests").document()
        // Stored under a fresh random id with a matching id field.
        db.collection("quote_requests").document(ref.id).set(request.copy(id = ref.id)).await()
    }

    fun observeQuoteRequests(): Flow<List<QuoteRequest>> = callbackFlow {
        // Pending requests only, newest first; like observeAccessRequests, this needs a composite
        // index.
        val registration = db.collection("quote_requests")
            .whereEqualTo("status", "pending")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                trySend(snap?.documents?.mapNotNull { it.toObject(QuoteRequest::class.java) } ?: emptyList())
            }
        awaitClose { registration.remove() }
    }

}
