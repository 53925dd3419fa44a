// Stand-in for Firebase Authentication's FirebaseAuth, written for this project: the accounts
// (e-mail/password and anonymous) and the signed-in user are held in memory, one set per process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    internal class Account(val uid: String, var email: String?, var password: String?)

    // Guarded by `this`.
    private val accountsByEmail = HashMap<String, Account>()
    private val resetEmails = ArrayList<String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** The e-mail addresses password-reset mails were sent to, oldest first. */
    val sentPasswordResetEmails: List<String>
        get() = synchronized(this) { resetEmails.toList() }

    /** Creates the account and signs it in, as Firebase does. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val key = unusedEmail(email)
        val account = Account(newUid(), key, checkedPassword(password))
        accountsByEmail[key] = account
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val account = accountsByEmail[checkedEmail(email)] ?: throw noSuchUser()
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."
            )
        }
        signIn(account)
    }

    /** Keeps an anonymous user that is already signed in; otherwise signs in a new anonymous account. */
    fun signInAnonymously(): Task<AuthResult> = attempt {
        currentUser?.takeIf { it.isAnonymous }?.let { AuthResult(it) } ?: signIn(Account(newUid(), null, null))
    }

    fun signOut() {
        currentUser = null
    }

    /** Makes [user] the signed-in user again. */
    fun updateCurrentUser(user: FirebaseUser): Task<Void> = attempt {
        currentUser = user
        null
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = attempt {
        val key = checkedEmail(email)
        if (key !in accountsByEmail) throw noSuchUser()
        // Only records the address, oldest first, for sentPasswordResetEmails; no mail is sent,
        // unlike Firebase.
        resetEmails.add(key)
        null
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(this, account)
        currentUser = user
        return AuthResult(user)
    }

    internal fun setPassword(account: Account, password: String): Task<Void> = attempt {
        account.password = checkedPassword(password)
        null
    }

    /** Gives [account] the credential's e-mail and password; its uid stays, as linking does. */
    internal fun link(account: Account, credential: AuthCredential): Task<AuthResult> = attempt {
        val key = unusedEmail(credential.email)
        account.password = checkedPassword(credential.password)
        account.email = key
        accountsByEmail[key] = account
        AuthResult(FirebaseUser(this, account))
    }

    /**
     * Runs the block at once under the instance lock and returns an already finished Task, unlike
     * Firebase, whose tasks finish later after a server round trip; a FirebaseAuthException
     * becomes a failed Task, and any other exception reaches the caller directly.
     */
    private fun <T> attempt(block: () -> T?): Task<T> = try {
        Tasks.forResult(synchronized(this) { block() })
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun checkedEmail(email: String): String {
        val key = email.trim().lowercase()
        if (!EMAIL.matches(key)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        return key
    }

    private fun unusedEmail(email: String): String {
        val key = checkedEmail(email)
        if (key in accountsByEmail) {
            throw FirebaseAuthUserCollisionException(
                "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."
            )
        }
        return key
    }

    private fun checkedPassword(password: String): String {
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException(
                "ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"
            )
        }
        return password
    }

    private fun noSuchUser() = FirebaseAuthInvalidUserException(
        "ERROR_USER_NOT_FOUND",
        "There is no user record corresponding to this identifier. The user may have been deleted."
    )

    private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val shared by lazy { FirebaseAuth() }
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
