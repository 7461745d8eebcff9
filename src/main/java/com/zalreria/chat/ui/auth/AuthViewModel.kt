/*
 * Holds the login form and runs login or registration through AuthRepository. Success needs no
 * navigation here: the stored tokens flip AuthRepository.isLoggedIn and the navigation graph moves
 * to the conversation list. A failure becomes the form's error text.
 */
package com.zalreria.chat.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.repository.AuthRepository
import com.zalreria.chat.ui.failureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The login form; busy while a request runs, error set after a failed one. */
data class AuthState(
    val username: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)

class AuthViewModel(private val authRepository: AuthRepository) : ViewModel() {
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    fun onUsernameChange(username: String) = _state.update { it.copy(username = username) }

    fun onPasswordChange(password: String) = _state.update { it.copy(password = password) }

    fun login() = submit("登录", authRepository::login)

    fun register() = submit("注册", authRepository::register)

    /** One request at a time; the error of the previous attempt is cleared when a new one starts. */
    private fun submit(action: String, call: suspend (String, String) -> Unit) {
        val form = _state.value
        if (form.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                call(form.username, form.password)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                _state.update { it.copy(error = failureMessage(error, action)) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
