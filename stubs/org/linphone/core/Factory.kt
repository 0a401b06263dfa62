/*
 * Stand-in for the Linphone SDK's Factory (org.linphone.core), the entry point of the native SIP
 * and media stack, which is not to be had here. It makes cores, addresses and credentials; the
 * stand-in keeps no log files.
 */
package org.linphone.core

import android.content.Context

enum class LogCollectionState { Disabled, Enabled }

class Factory private constructor() {
    fun setLogCollectionPath(path: String) {}

    fun enableLogCollection(state: LogCollectionState) {}

    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context): Core = Core(context)

    fun createAuthInfo(
        username: String, userid: String?, password: String?, ha1: String?, realm: String?, domain: String?
    ): AuthInfo = AuthInfo(username, password, domain)

    /** Parses `[Name <]sip:[user@]host[:port][>]`; null when there is no host. */
    fun createAddress(address: String): Address? {
        val named = Regex("""^\s*"?([^"<]*?)"?\s*<(.+)>\s*$""").find(address)
        val uri = (named?.groupValues?.get(2) ?: address).trim().removePrefix("sip:")
        val userHost = uri.substringBefore(';')
        val user = userHost.substringBeforeLast('@', "").ifEmpty { null }
        val hostPort = userHost.substringAfterLast('@')
        val host = hostPort.substringBefore(':')
        if (host.isEmpty()) return null
        return Address(user, host, hostPort.substringAfter(':', "").toIntOrNull() ?: 0).apply {
            displayName = named?.groupValues?.get(1)?.ifEmpty { null }
        }
    }

    companion object {
        private val factory = Factory()

        @JvmStatic
        fun instance(): Factory = factory
    }
}

enum class TransportType { Udp, Tcp, Tls }

class Address(val username: String?, val domain: String, val port: Int) {
    var displayName: String? = null
    var transport: TransportType? = null

    fun asStringUriOnly(): String =
        "sip:" + (username?.let { "$it@" } ?: "") + domain + (if (port > 0) ":$port" else "") +
            (transport?.let { ";transport=" + it.name.lowercase() } ?: "")
}

class AuthInfo(val username: String, val password: String?, val domain: String?)
