/*
 * Stand-in for the Linphone SDK's accounts (org.linphone.core): an account's parameters and its
 * registration state, which the Core's in-memory registrar moves along.
 */
package org.linphone.core

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }

class AccountParams {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var expires = 3600
    var isOutboundProxyEnabled = false
    var registerEnabled = false
        private set

    val domain: String?
        get() = identityAddress?.domain

    fun setRegisterEnabled(enabled: Boolean) {
        registerEnabled = enabled
    }

    fun clone(): AccountParams = AccountParams().also {
        it.identityAddress = identityAddress
        it.serverAddress = serverAddress
        it.expires = expires
        it.isOutboundProxyEnabled = isOutboundProxyEnabled
        it.registerEnabled = registerEnabled
    }
}

class Account internal constructor(private val core: Core, params: AccountParams) {
    var state = RegistrationState.None
        internal set

    /** New parameters register the account, or unregister it when registering is turned off. */
    var params: AccountParams = params
        set(value) {
            val wasEnabled = field.registerEnabled
            field = value
            if (value.registerEnabled) core.register(this)
            else if (wasEnabled) core.unregister(this)
        }
}
