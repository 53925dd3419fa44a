/*
 * Exercises FirebaseRepository against the default FirebaseFirestore instance, covering email
 * lookup, the access-request approval flow that ends in a client sign-in, and the order and live
 * updates of observed project and task lists. Each test writes through the repository's own create
 * or submit methods and reads back through its query, sign-in or flow methods. Local persistence
 * is cleared before every test.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseRepositoryTest {

    private val repo = FirebaseRepository()

    @Before fun clean() = runBlocking { FirebaseFirestore.getInstance().clearPersistence().await(); Unit }

    @Test fun clientIsSavedAndFoundByEmail() = runBlocking {
        repo.createUser(AppUser(id = "u1", name = "Ada", email = "ada@example.com", status = UserStatus.ACTIVE))
        // The query has surrounding spaces and different letter case, so the lookup must trim and
        // ignore case to find the stored address.
        val found = repo.getUserByEmail("  ADA@example.com ")
        assertEquals("u1", found?.id)
        assertEquals(UserStatus.ACTIVE, found?.status)
        // An unknown email gives null rather than an error.
        assertNull(repo.getUserByEmail("nobody@example.com"))
    }

    @Test fun accessRequestIsListedAsPendingThenApproved() = runBlocking {
        // nanoTime makes the address unique; the exact-list check below fails if any other request
        // is pending.
        val email = "new-${System.nanoTime()}@example.com"
        repo.submitAccessRequest(AccessRequest(name = "New Client", email = email, company = "Co"))
        val pending = repo.observeAccessRequests().first()
        assertEquals(listOf(email), pending.map { it.email })

        repo.approveAccessRequest(pending.single(), "secret1")
        // An approved request no longer appears among the pending ones.
        assertEquals(emptyList<AccessRequest>(), repo.observeAccessRequests().first())
        val user = repo.getUserByEmail(email)!!
        assertEquals(UserStatus.ACTIVE, user.status)
        // Initials come from the request name, New Client giving NC.
        assertEquals("NC", user.initials)
        // The password given at approval is the one the client signs in with, and the sign-in
        // Result holds the user's id.
        assertEquals(user.id, repo.signInClient(email, "secret1").getOrThrow())
    }

    @Test fun observedListsKeepTheirOrderAndEmitAgainOnChange() = runBlocking {
        repo.createProject(Project(title = "old", clientId = "c1", createdAt = Timestamp(100, 0)))
        repo.createProject(Project(title = "new", clientId = "c1", createdAt = Timestamp(200, 0)))
        // Projects come newest first: createdAt 200 sorts ahead of 100.
        assertEquals(listOf("new", "old"), repo.observeClientProjects("c1").first().map { it.title })

        // Tasks are written out of order, so the first emission shows that sortOrder 1 comes
        // before 2.
        repo.createClientTasks(listOf(ProjectTask(clientId = "c1", title = "b", sortOrder = 2),
            ProjectTask(clientId = "c1", title = "a", sortOrder = 1)))
        val emissions = mutableListOf<List<String>>()
        // take(2) ends collection after the first list and one update, which lets job.join()
        // return.
        val job = launch { repo.observeClientWorkflowTasks("c1").take(2).collect { l -> emissions += l.map { it.title } } }
        // The new task is written only after the first emission arrives; written earlier, it could
        // be part of that first list and the second emission would never come.
        while (emissions.isEmpty()) yield()
        // sortOrder 0 puts the new task ahead of the other two.
        repo.createTask(ProjectTask(clientId = "c1", title = "c", sortOrder = 0))
        job.join()
        assertEquals(listOf(listOf("a", "b"), listOf("c", "a", "b")), emissions)
    }
}
