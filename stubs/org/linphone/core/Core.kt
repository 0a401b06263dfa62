/*
 * Stand-in for the Linphone SDK's Core (org.linphone.core), the native SIP and media stack, which
 * is not to be had here. It keeps accounts, calls and a conference in memory with a plain registrar
 * (it accepts an account whose credentials carry a password) and a plain remote party (it answers
 * every call). Listeners are told on the main thread. The SIP requests it would send are logged
 * under the tag "Linphone", and the audio it would play shows in the host's AudioManager: ringing,
 * in call, speaker, microphone muted. callIn plays a remote party calling in.
 */
package org.linphone.core

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState?, message: String) {}

    open fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {}
}

class Config {
    private val values = mutableMapOf<String, Int>()

    fun setInt(section: String, key: String, value: Int) {
        values["$section/$key"] = value
    }
}

class Transports {
    var tlsPort = 0
}

class PayloadType(val mimeType: String) {
    var isEnabled = true
        private set

    fun enable(enabled: Boolean): Int {
        isEnabled = enabled
        return 0
    }
}

class AudioDevice(val type: Type) {
    enum class Type { Earpiece, Speaker }

    enum class Capabilities { CapabilityPlay }

    /**
     * This is always true here, whereas the Linphone SDK reports the capabilities of the actual
     * device.
     */
    fun hasCapability(capability: Capabilities): Boolean = true
}

class Core internal constructor(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<CoreListenerStub>()
    private val accounts = mutableListOf<Account>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val callList = mutableListOf<Call>()
    private var sipNetworkReachable = true

    var isKeepAliveEnabled = false
    var transports = Transports()
    var rootCa: String? = null
    var isPushNotificationEnabled = true
    var isAutoIterateEnabled = false
    val config = Config()
    var isEchoCancellationEnabled = false
    val audioPayloadTypes = arrayOf(PayloadType("opus"), PayloadType("speex"), PayloadType("PCMU"), PayloadType("PCMA"), PayloadType("G722"))
    /**
     * The SDK gives its own version string here, where this stub gives a fixed value.
     */
    val version = "stand-in"
    var defaultAccount: Account? = null
    val audioDevices = arrayOf(AudioDevice(AudioDevice.Type.Earpiece), AudioDevice(AudioDevice.Type.Speaker))
    var outputAudioDevice: AudioDevice? = null
        set(value) {
            field = value
            routeAudio(value)
        }
    var isMicEnabled = true
        set(value) {
            field = value
            audio.isMicrophoneMute = !value
        }

    val calls: Array<Call>
        get() = callList.toTypedArray()
    val callsNb: Int
        get() = callList.size
    val currentCall: Call?
        get() = callList.firstOrNull { it.state != Call.State.Paused && it.state != Call.State.End }

    fun addListener(listener: CoreListenerStub) {
        listeners += listener
    }

    /**
     * These four ignore their argument, whereas the Linphone Core applies server certificate
     * checks, CN checks, playback gain and jitter compensation.
     */
    fun verifyServerCertificates(yes: Boolean) {}

    fun verifyServerCn(yes: Boolean) {}

    fun setPlaybackGainDb(gain: Float) {}

    fun setAudioJittcomp(milliseconds: Int) {}

    /**
     * This only records the core so callIn can find it; the Linphone Core's start brings the core
     * up and begins its network activity.
     */
    fun start() {
        synchronized(started) { started += this }
    }

    fun stopRinging() {
        if (audio.mode == AudioManager.MODE_RINGTONE) audio.mode = AudioManager.MODE_NORMAL
    }

    fun setSipNetworkReachable(reachable: Boolean) {
        sipNetworkReachable = reachable
    }

    // ── Accounts and the registrar ──
    fun addAuthInfo(info: AuthInfo) {
        authInfos += info
    }

    fun removeAuthInfo(info: AuthInfo) {
        authInfos -= info
    }

    fun createAccountParams() = AccountParams()

    fun createAccount(params: AccountParams) = Account(this, params)

    fun addAccount(account: Account) {
        accounts += account
        if (account.params.registerEnabled) register(account)
    }

    fun removeAccount(account: Account) {
        accounts -= account
        if (defaultAccount === account) defaultAccount = null
        if (account.state == RegistrationState.Ok) unregister(account)
    }

    fun refreshRegisters() {
        accounts.filter { it.params.registerEnabled }.forEach { register(it) }
    }

    internal fun register(account: Account) {
        val identity = account.params.identityAddress
        sip("REGISTER ${account.params.serverAddress?.asStringUriOnly()} From: ${identity?.asStringUriOnly()}")
        val auth = authInfos.firstOrNull { it.username == identity?.username && it.domain == identity?.domain }
        // The outcome is decided here without any network exchange, whereas the Linphone SDK sends
        // the REGISTER and takes the state from the server's answer.
        val (state, message) = when {
            !sipNetworkReachable -> RegistrationState.Failed to "Network unreachable"
            auth == null || auth.password.isNullOrEmpty() -> RegistrationState.Failed to "Unauthorized"
            else -> RegistrationState.Ok to "Registration successful"
        }
        changeState(account, RegistrationState.Progress, "Registration in progress")
        changeState(account, state, message)
    }

    internal fun unregister(account: Account) {
        sip("REGISTER ${account.params.serverAddress?.asStringUriOnly()} Expires: 0")
        changeState(account, RegistrationState.Cleared, "Unregistration done")
    }

    private fun changeState(account: Account, state: RegistrationState, message: String) {
        main.post {
            account.state = state
            listeners.forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }
        }
    }

    private fun registered() = accounts.any { it.state == RegistrationState.Ok }

    // ── Calls ──
    fun createCallParams(call: Call?) = CallParams()

    fun inviteAddressWithParams(address: Address, params: CallParams): Call? = invite(address, params)

    internal fun invite(address: Address, params: CallParams): Call? {
        val headers = params.customHeaders.entries.joinToString("") { " ${it.key}: ${it.value}" }
        sip("INVITE ${address.asStringUriOnly()}$headers")
        val call = Call(this, Call.Dir.Outgoing, address, params, CallParams())
        callList += call
        changeState(call, Call.State.OutgoingInit, "Starting outgoing call")
        if (!registered()) {
            // The proxy refuses a caller that has not registered.
            changeState(call, Call.State.Error, "Forbidden")
            changeState(call, Call.State.Released, "Call released")
            return call
        }
        changeState(call, Call.State.OutgoingProgress, "Outgoing call in progress")
        changeState(call, Call.State.OutgoingRinging, "Remote ringing")
        changeState(call, Call.State.Connected, "Connected")
        changeState(call, Call.State.StreamsRunning, "Streams running")
        return call
    }

    internal fun changeState(call: Call, state: Call.State, message: String) {
        main.post {
            val ended = call.state == Call.State.End || call.state == Call.State.Error
            if (ended && state != Call.State.Released || call.state == Call.State.Released) return@post
            call.state = state
            when (state) {
                Call.State.IncomingReceived -> audio.mode = AudioManager.MODE_RINGTONE
                Call.State.Connected -> audio.mode = AudioManager.MODE_IN_COMMUNICATION
                Call.State.Released -> {
                    callList -= call
                    if (callList.isEmpty()) audio.mode = AudioManager.MODE_NORMAL
                }
                else -> {}
            }
            listeners.forEach { it.onCallStateChanged(this, call, state, message) }
        }
    }

    fun createConferenceParams(conference: Conference?) = ConferenceParams()

    fun createConferenceWithParams(params: ConferenceParams) = Conference(this)

    internal fun routeAudio(device: AudioDevice?) {
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = device?.type == AudioDevice.Type.Speaker
    }

    internal fun sip(request: String) {
        Log.i("Linphone", request)
    }

    companion object {
        private val started = mutableListOf<Core>()

        /**
         * Plays a remote party calling in (`[Name <]sip:user@host`, with SIP headers) to the
         * started core that has a registered account; null when no core has one.
         */
        @JvmStatic
        fun callIn(from: String, headers: Map<String, String>): Call? {
            val core = synchronized(started) { started.lastOrNull { it.registered() } } ?: return null
            val address = Factory.instance().createAddress(from) ?: return null
            val remote = CallParams().apply { customHeaders += headers }
            val call = Call(core, Call.Dir.Incoming, address, CallParams(), remote)
            core.main.post { core.callList += call }
            core.changeState(call, Call.State.IncomingReceived, "Incoming call")
            return call
        }
    }
}
