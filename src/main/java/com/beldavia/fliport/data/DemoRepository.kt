/*
 * Serves fixed sample data for one demo client. The project, file and quote lists are plain
 * constants. Files, quotes and messages are also held in MutableStateFlows that are exposed as
 * read-only StateFlows. Each writer replaces the whole list in its flow with a new one: messages
 * get an append, and files and quotes get a map-and-copy. Collectors of that flow then receive the
 * new list. The constant lists are never changed, so they keep the seeded state after updates, and
 * all state lives only in this object for the life of the process.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory demo data store.
 * Files, quotes and messages are held in mutable flows so updates are observable.
 */
object DemoRepository {

    /**
     * Its id demo_client is the third argument of every sample project and quote, the clientId of
     * every sample file and the sender of message m2. Lookups by this user's id therefore match
     * all the samples.
     */
    val demoClient = AppUser(
        id          = "demo_client",
        name        = "Alex Johnson",
        email       = "demo@portal.example",
        company     = "Creative Co.",
        role        = UserRole.CLIENT,
        status      = UserStatus.ACTIVE,
        initials    = "AJ"
    )

    // ── Projects ──────────────────────────────────────────────────────────────
    val demoProjects = listOf(
        Project("p1", "Brand Identity Package", "demo_client", "Alex Johnson",
            ProjectStatus.ACTIVE, 65, 0, 0, "Due Jun 20",
            description = "Full brand identity including logo, typography, and color system."),
        Project("p2", "Social Media Kit", "demo_client", "Alex Johnson",
            ProjectStatus.REVIEW, 90, 0, 0, "Due Jun 10",
            description = "Animated post templates and story designs for Instagram and TikTok."),
        Project("p3", "Intro Animation", "demo_client", "Alex Johnson",
            ProjectStatus.COMPLETED, 100, 0, 0, "Delivered",
            description = "5-second animated logo intro for YouTube channel.")
    )

    // ── Files ─────────────────────────────────────────────────────────────────
    val demoFiles = listOf(
        FileItem("f1", "Brand_Style_Guide_v2.pdf", "pdf", projectId = "p1",
            projectTitle = "Brand Identity Package", uploadedBy = "Northpeak Design",
            clientId = "demo_client", approvalStatus = FileApprovalStatus.PENDING),
        FileItem("f2", "Logo_Final_v3.png", "png", projectId = "p1",
            projectTitle = "Brand Identity Package", uploadedBy = "Northpeak Design",
            clientId = "demo_client", approvalStatus = FileApprovalStatus.APPROVED),
        FileItem("f3", "Social_Templates.zip", "zip", projectId = "p2",
            projectTitle = "Social Media Kit", uploadedBy = "Northpeak Design",
            clientId = "demo_client", approvalStatus = FileApprovalStatus.APPROVED),
        FileItem("f4", "Intro_Animation_Final.mp4", "mp4", projectId = "p3",
            projectTitle = "Intro Animation", uploadedBy = "Northpeak Design",
            clientId = "demo_client", approvalStatus = FileApprovalStatus.APPROVED)
    )

    // ── Quotes ────────────────────────────────────────────────────────────────
    val demoQuotes = listOf(
        Quote("QT-2024-001", "Brand Identity Package", "demo_client", "Alex Johnson",
            QuoteStatus.ACCEPTED, 2800.0,
            lines = listOf(
                QuoteLine("Logo Design", "", quantity = 1, unitPrice = 800.0),
                QuoteLine("Brand Guidelines", "", quantity = 1, unitPrice = 600.0),
                QuoteLine("Color & Typography System", "", quantity = 1, unitPrice = 500.0),
                QuoteLine("Business Card & Letterhead", "", quantity = 1, unitPrice = 450.0),
                QuoteLine("Social Media Templates (5)", "", quantity = 1, unitPrice = 450.0)
            ),
            issued = "May 15", expires = "Jun 15"),
        Quote("QT-2024-002", "Intro Animation (5 sec)", "demo_client", "Alex Johnson",
            QuoteStatus.PAID, 950.0,
            lines = listOf(
                QuoteLine("Storyboard & Concept", "", quantity = 1, unitPrice = 200.0),
                QuoteLine("Animation Production", "", quantity = 1, unitPrice = 550.0),
                QuoteLine("Sound Design", "", quantity = 1, unitPrice = 200.0)
            ),
            issued = "May 1", expires = ""),
        Quote("QT-2024-003", "Q3 Content Package", "demo_client", "Alex Johnson",
            QuoteStatus.AWAITING, 1500.0,
            lines = listOf(
                QuoteLine("10 x Animated Posts", "", quantity = 1, unitPrice = 800.0),
                QuoteLine("5 x Story Templates", "", quantity = 1, unitPrice = 400.0),
                QuoteLine("Monthly Revisions", "", quantity = 1, unitPrice = 300.0)
            ),
            issued = "Jun 7", expires = "Jun 21")
    )

    // ── Messages ──────────────────────────────────────────────────────────────
    private val _messages = MutableStateFlow(
        listOf(
            Message("m1", "admin_demo_client", "admin",        "Northpeak Design",
                "Hi Alex! Your brand style guide v2 is ready for review. Let us know your thoughts!",
                timestamp = Timestamp.now()),
            Message("m2", "admin_demo_client", "demo_client", "Alex Johnson",
                "Looks great so far! Can we adjust the primary color to be slightly warmer?",
                timestamp = Timestamp.now()),
            Message("m3", "admin_demo_client", "admin",        "Northpeak Design",
                "Absolutely! We'll update it and send a revised version by end of day.",
                timestamp = Timestamp.now())
        )
    )
    /**
     * The three seed messages take Timestamp.now() while the object initialises. Their times are
     * only moments apart, so sorting by timestamp keeps m1, m2, m3 in order only as far as those
     * instants differ.
     */
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * Builds a new list with msg at the end and assigns it, which notifies collectors. No id check
     * is made, so a message whose id already exists is added as a second entry.
     */
    fun sendMessage(msg: Message) { _messages.value = _messages.value + msg }

    // ── Files ─────────────────────────────────────────────────────────────────
    private val _files = MutableStateFlow(demoFiles)
    /**
     * Starts from demoFiles. Later approvals change only this flow, so demoFiles keeps the seeded
     * statuses.
     */
    val files: StateFlow<List<FileItem>> = _files.asStateFlow()

    fun updateFileApproval(fileId: String, status: FileApprovalStatus) {
        // Every file whose id matches gets a copy with the new status, and the rest are kept as
        // they are. For example, updateFileApproval("f1", APPROVED) turns f1 from PENDING to
        // APPROVED and leaves f2 to f4 alone. If no id matches, the new list holds the same
        // elements, and StateFlow skips a value equal to its current one.
        _files.value = _files.value.map { if (it.id == fileId) it.copy(approvalStatus = status) else it }
    }

    // ── Quotes ────────────────────────────────────────────────────────────────
    private val _quotes = MutableStateFlow(demoQuotes)
    /**
     * Each quote's figure after its status equals the sum of its lines' prices: for QT-2024-001,
     * 800 + 600 + 500 + 450 + 450 = 2800. It is a separately stored value, so status changes never
     * recompute it.
     */
    val quotes: StateFlow<List<Quote>> = _quotes.asStateFlow()

    fun updateQuoteStatus(quoteId: String, status: QuoteStatus) {
        // Uses the same map-and-copy as updateFileApproval: only matching quotes get the new
        // status, and an unknown id leaves the contents unchanged.
        _quotes.value = _quotes.value.map { if (it.id == quoteId) it.copy(status = status) else it }
    }
}
