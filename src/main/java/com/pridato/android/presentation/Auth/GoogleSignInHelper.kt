/*
 * Signs a user in with a Google ID token through Credential Manager and, on success, points a
 * Drive-scoped GoogleAccountCredential at the signed-in email. signIn builds the request and runs
 * it in a main-thread coroutine, then hands the response to handleSignIn, which checks the
 * credential type and the email. The credentialSetup flag is shared state: handleSignIn sets it,
 * signOut clears it, and getGoogleAccountCredential reads it. Callers should wait for
 * onSuccess(true) before asking for the Drive credential.
 */
package com.pridato.android.presentation.Auth

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.util.Log
import android.util.Patterns
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GoogleSignInHelper(context: Context) {
    private val credentialManager: CredentialManager = CredentialManager.create(context)
    /**
     * Both signIn and signOut launch here, so the getCredential and clearCredentialState calls and
     * every onSuccess or onFailure callback run on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Requests only the drive.file scope. Its selectedAccount stays unset until handleSignIn
     * accepts a valid email.
     */
    private val googleAccountCredential =
        GoogleAccountCredential.usingOAuth2(
            context,
            listOf("https://www.googleapis.com/auth/drive.file")
        )
    /**
     * Becomes true only after a token with a valid email is parsed, and false again on signOut.
     */
    private var credentialSetup = false
    private val byteBotTag = "Byte-bot: GoogleSignInHelper"

    fun getGoogleAccountCredential(): GoogleAccountCredential? {
        return if (credentialSetup) {
            Log.d(byteBotTag, "getGoogleAccountCredential: credentialSetup = true")
            googleAccountCredential
        } else {
            Log.d(byteBotTag, "getGoogleAccountCredential: credentialSetup = FALSE, retruning null")
            null
        }
    }

    fun signIn(
        activity: Activity,
        webClientId: String,
        filterAuthorized: Boolean,
        onSuccess: (Boolean) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // With filterAuthorized true, the picker only offers accounts that have already authorized
        // this client id. Auto-select lets a single matching account be chosen without a prompt.
        val googleIdOption: GetGoogleIdOption =
            GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(filterAuthorized)
                .setServerClientId(webClientId)
                .setAutoSelectEnabled(true)
                .build()

        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        coroutineScope.launch {
            try {
                val result = credentialManager.getCredential(activity, request)
                handleSignIn(result, onSuccess, onFailure)
            } catch (e: GetCredentialException) {
                Log.e(byteBotTag, "Sign-in failed with filterAuthorized=$filterAuthorized", e)
                // Allows at most one retry: the retry passes false, so a second failure goes to
                // onFailure. For example, signIn(filterAuthorized = true) with no authorized
                // accounts fails, retries with all accounts, and reports an error only if that
                // fails too.
                if (filterAuthorized) {
                    // Retry without filtering by authorized accounts
                    Log.d(byteBotTag, "Retrying sign-in with all accounts allowed.")
                    signIn(activity, webClientId, false, onSuccess, onFailure)
                } else {
                    onFailure("Sign-in failed: ${e.message}")
                }
            }
        }
    }

    private fun handleSignIn(
        result: GetCredentialResponse,
        onSuccess: (Boolean) -> Unit,
        onFailure: (String) -> Unit
    ) {
        when (val credential = result.credential) {
            is CustomCredential -> {
                // Only a Google ID token credential is accepted. Any other custom type, or a
                // non-custom credential, ends in onFailure.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val tokenCredential =
                            GoogleIdTokenCredential.createFrom(credential.data)
                        val email = tokenCredential.id
                        Log.d(byteBotTag, "User email: $email")
                        // An invalid email still calls onSuccess, but with false, and it leaves
                        // credentialSetup and the selected account unchanged.
                        val emailValid = isEmailValid(email)
                        if (emailValid) {
                            credentialSetup = true
                            // The account type "google.com" marks the email as a Google account
                            // for the Drive credential.
                            googleAccountCredential.selectedAccount =
                                Account(email, "google.com")
                        }
                        onSuccess(emailValid)
                    } catch (e: GoogleIdTokenParsingException) {
                        onFailure("GoogleIdTokenCredential failed: ${e.message}")
                    }
                } else {
                    onFailure("Unexpected Credential Type")
                }
            }

            else -> {
                onFailure("Unrecognized Credential")
            }
        }
    }

    fun signOut(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        // The Drive credential is dropped with the sign-out, so getGoogleAccountCredential
        // returns null again until the next sign-in.
        credentialSetup = false
        googleAccountCredential.selectedAccount = null
        // The local state is cleared before the coroutine runs. Because of that,
        // getGoogleAccountCredential returns null even if clearing the Credential Manager state
        // later fails.
        coroutineScope.launch {
            try {
                val clearRequest = ClearCredentialStateRequest()
                credentialManager.clearCredentialState(clearRequest)
                Log.d(byteBotTag, "Successfully signed out")
                onSuccess()
            } catch (e: Exception) {
                onFailure("Error signing out: ${e.message}")
            }
        }
    }

    private fun isEmailValid(email: String?): Boolean {
        return email != null && !email.isBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }


}
