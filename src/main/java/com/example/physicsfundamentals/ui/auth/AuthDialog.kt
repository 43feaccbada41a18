/*
 * One dialog that signs in, registers or asks for a password reset, switching between the three in
 * local state. submit checks that the fields the current mode needs are filled, marks the dialog
 * busy, and launches the matching helper in the dialog's coroutine scope, handing it the field and
 * message states. While busy, the fields, the submit button, Cancel and outside dismissal are all
 * disabled.
 */
package com.example.physicsfundamentals.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.physicsfundamentals.ui.SharedViewModel
import kotlinx.coroutines.launch

/**
 * Chooses which fields show, which are required and which helper submit calls.
 */
private enum class AuthMode { SIGN_IN, REGISTER, RESET }

/**
 * Sign in, registration and password reset in one dialog. The site calls go through loginUser,
 * registerUser and sendPasswordReset, which set the states below. onLoginSuccess runs after a
 * successful sign-in or registration, before onDismiss.
 */
@Composable
fun AuthDialog(
    viewModel: SharedViewModel,
    onDismiss: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    // All form state lives in remember, so it survives recomposition but starts fresh each time
    // the dialog enters composition.
    val mode = remember { mutableStateOf(AuthMode.SIGN_IN) }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // Tied to the dialog's composition: a request still running when the dialog leaves is
    // cancelled with it.
    val coroutineScope = rememberCoroutineScope()

    // Clears only the messages; typed fields stay, so an email entered for registration is still
    // there on the reset form.
    fun switchTo(next: AuthMode) {
        mode.value = next
        errorMessage.value = null
        successMessage.value = null
    }

    fun submit() {
        // Empty fields are caught here, before any site call.
        val required = when (mode.value) {
            // Each list matches the fields shown for that mode below.
            AuthMode.SIGN_IN -> listOf(username, password)
            AuthMode.REGISTER -> listOf(username, email, password)
            AuthMode.RESET -> listOf(email)
        }
        // Both messages are cleared first, so an earlier success note never sits beside a new
        // error.
        errorMessage.value = null
        successMessage.value = null
        // Worked case: on the reset form, an email of only spaces counts as blank, so the error
        // shows and no call is made.
        if (required.any { it.value.isBlank() }) {
            errorMessage.value = "Please fill in all fields"
            return
        }
        // Set before the launch so the button is disabled at once and a second tap can't start a
        // second request.
        isSubmitting.value = true
        coroutineScope.launch {
            when (mode.value) {
                AuthMode.SIGN_IN -> loginUser(
                    viewModel, onLoginSuccess, onDismiss, username, password, isSubmitting, errorMessage
                )
                AuthMode.REGISTER -> registerUser(
                    viewModel, onLoginSuccess, onDismiss, username, email, password, isSubmitting, errorMessage
                )
                // Reset gets no onLoginSuccess or onDismiss, so the dialog stays open to show its
                // outcome in successMessage or errorMessage.
                AuthMode.RESET -> sendPasswordReset(viewModel, email, isSubmitting, successMessage, errorMessage)
            }
        }
    }

    // Back presses and taps outside are ignored while a request runs.
    Dialog(onDismissRequest = { if (!isSubmitting.value) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            // Scrolls so the fields and buttons stay reachable when the keyboard leaves little
            // room.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = when (mode.value) {
                        AuthMode.SIGN_IN -> "Welcome Back"
                        AuthMode.REGISTER -> "Create Account"
                        AuthMode.RESET -> "Reset Password"
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // Sign-in shows username and password, registration shows all three fields, and
                // reset shows the email alone.
                if (mode.value != AuthMode.RESET) {
                    AuthField(
                        state = username,
                        label = if (mode.value == AuthMode.SIGN_IN) "Username or Email" else "Username",
                        enabled = !isSubmitting.value
                    )
                }
                if (mode.value != AuthMode.SIGN_IN) {
                    AuthField(state = email, label = "Email", enabled = !isSubmitting.value, keyboardType = KeyboardType.Email)
                }
                if (mode.value != AuthMode.RESET) {
                    AuthField(state = password, label = "Password", enabled = !isSubmitting.value, isPassword = true)
                }

                errorMessage.value?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                successMessage.value?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }

                Button(
                    onClick = { submit() },
                    enabled = !isSubmitting.value,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The spinner replaces the label while a request runs.
                    if (isSubmitting.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(
                            when (mode.value) {
                                AuthMode.SIGN_IN -> "Sign In"
                                AuthMode.REGISTER -> "Register"
                                AuthMode.RESET -> "Send Reset Link"
                            }
                        )
                    }
                }

                // Mode links: sign-in offers reset and registration, and the other two lead back
                // to sign-in.
                when (mode.value) {
                    AuthMode.SIGN_IN -> {
                        TextButton(onClick = { switchTo(AuthMode.RESET) }) { Text("Forgot password?") }
                        TextButton(onClick = { switchTo(AuthMode.REGISTER) }) { Text("Create an account") }
                    }
                    AuthMode.REGISTER, AuthMode.RESET -> {
                        TextButton(onClick = { switchTo(AuthMode.SIGN_IN) }) { Text("Back to sign in") }
                    }
                }
                // Cancel calls onDismiss directly, without onLoginSuccess.
                TextButton(onClick = onDismiss, enabled = !isSubmitting.value) { Text("Cancel") }
            }
        }
    }
}

/**
 * One text field bound straight to a state passed in, so typing writes through to the dialog's
 * form state.
 */
@Composable
private fun AuthField(
    state: MutableState<String>,
    label: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    // A password field masks its text and asks for a password keyboard whatever keyboardType says.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
