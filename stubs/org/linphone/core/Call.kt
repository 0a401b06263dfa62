/*
 * Stand-in for the Linphone SDK's calls (org.linphone.core). There is no media here: a call moves
 * through its SIP states on the Core, and recording only makes the record file.
 */
package org.linphone.core

import java.io.File
import java.util.UUID

enum class MediaEncryption { None }

class CallParams {
    var mediaEncryption = MediaEncryption.None
    var recordFile: String? = null
    internal val customHeaders = linkedMapOf<String, String>()

    fun addCustomHeader(name: String, value: String) {
        customHeaders[name] = value
    }

    fun getCustomHeader(name: String): String? = customHeaders[name]
}

class CallLog {
    val callId: String = UUID.randomUUID().toString()
}

class Call internal constructor(
    private val core: Core,
    val dir: Dir,
    val remoteAddress: Address,
    var params: CallParams,
    val remoteParams: CallParams?
) {
    enum class Dir { Outgoing, Incoming }

    enum class State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Pausing, Paused, Resuming, Error, End, Released
    }

    val callLog = CallLog()
    var state: State = if (dir == Dir.Incoming) State.IncomingReceived else State.OutgoingInit
        internal set
    internal var conference: Conference? = null
    var outputAudioDevice: AudioDevice? = null
        set(value) {
            field = value
            core.routeAudio(value)
        }

    fun acceptWithParams(params: CallParams?) {
        if (state != State.IncomingReceived) return
        params?.let { this.params = it }
        core.changeState(this, State.Connected, "Connected")
        core.changeState(this, State.StreamsRunning, "Streams running")
    }

    fun terminate() {
        if (state == State.End || state == State.Released || state == State.Error) return
        core.changeState(this, State.End, "Call terminated")
        core.changeState(this, State.Released, "Call released")
    }

    fun pause() {
        if (state != State.StreamsRunning) return
        core.sip("INVITE ${remoteAddress.asStringUriOnly()} a=sendonly")
        core.changeState(this, State.Pausing, "Pausing call")
        core.changeState(this, State.Paused, "Call paused")
    }

    fun resume() {
        if (state != State.Paused) return
        core.sip("INVITE ${remoteAddress.asStringUriOnly()} a=sendrecv")
        core.changeState(this, State.Resuming, "Resuming call")
        core.changeState(this, State.StreamsRunning, "Streams running")
    }

    fun sendDtmf(dtmf: Char) {
        core.sip("DTMF $dtmf to ${remoteAddress.asStringUriOnly()}")
    }

    /**
     * This only creates an empty record file and stopRecording does nothing, whereas the Linphone
     * SDK writes the call's audio into that file.
     */
    fun startRecording() {
        params.recordFile?.let { File(it).apply { parentFile?.mkdirs() }.createNewFile() }
    }

    fun stopRecording() {}
}

class ConferenceParams {
    /**
     * Both setters ignore their argument here, while the Linphone SDK applies them to the
     * conference it creates.
     */
    fun setVideoEnabled(enabled: Boolean) {}

    fun setLocalParticipantEnabled(enabled: Boolean) {}
}

/** A conference that the local side hosts: its participants are calls of the Core. */
class Conference internal constructor(private val core: Core) {
    /**
     * This only tags the call and returns 0; the SDK merges the call's media into the conference.
     */
    fun addParticipant(call: Call): Int {
        call.conference = this
        return 0
    }

    fun addParticipant(address: Address): Int {
        val call = core.invite(address, CallParams()) ?: return -1
        return addParticipant(call)
    }

    fun terminate() {
        core.calls.filter { it.conference === this }.forEach { it.terminate() }
    }

    fun leave() {
        core.sip("conference: local participant left")
    }

    fun enter() {
        core.sip("conference: local participant entered")
    }
}
