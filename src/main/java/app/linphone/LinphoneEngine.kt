/*
 * Runs a single Linphone SIP core for the app: it sets the core up, keeps one SIP account
 * registered, places, answers and controls calls and small conferences, and forwards every
 * registration, call and group change as a map to a Flutter event sink. Listener callbacks and
 * every event post are handed to the main-thread handler, so the scheduled retries and the
 * callbacks share the mutable fields in that order. Registration starts on TCP; after repeated
 * failures on a listed host it switches to TLS for five minutes and later retries TCP. A change of
 * default network clears that state and forces a fresh registration. initCore must run before any
 * other call; most other methods return early while the core is null.
 */
package app.linphone

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import calls.CallEventListener
import org.linphone.core.Account
import org.linphone.core.Address
import org.linphone.core.AudioDevice
import org.linphone.core.AuthInfo
import org.linphone.core.Call
import org.linphone.core.Conference
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.LogCollectionState
import org.linphone.core.MediaEncryption
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType
import io.flutter.plugin.common.EventChannel

// Motor SIP nativo usando Linphone Core.
object LinphoneEngine {

    /**
     * Null until initCore gets as far as core.start(), so a failed init leaves every
     * core-dependent method a no-op.
     */
    private var core: Core? = null
    /**
     * Set by setEventSink; events posted while it is null are dropped rather than queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Application context saved by initCore, so that registerAccount can rebuild the core and
     * incoming calls can launch the activity.
     */
    private var appContext: Context? = null

    /**
     * The account this engine created last; listener callbacks compare against it by identity so
     * that events from a replaced account are ignored.
     */
    private var account: Account? = null
    private var authInfo: AuthInfo? = null
    /**
     * elapsedRealtime value from when registerAccount first saw the account in Progress, or 0 when
     * it is not stuck; it uses a different clock from the wall-clock fields below.
     */
    private var progressStartMillis = 0L
    /**
     * Wall-clock time of the last forced re-registration after a network change; TCP failures
     * within 20 s of it are retried without being counted.
     */
    private var networkChangeMillis = 0L
    /**
     * Consecutive counted TCP registration failures; the third one moves a listed host to TLS.
     */
    private var tcpFailures = 0
    /**
     * True only while a retry has dropped back to TCP inside an open TLS window; shouldUseTls
     * returns false while it is set.
     */
    private var isTlsFallback = false
    /**
     * Last registerAccount arguments in a fixed order (domain, username, password, displayName,
     * port); every re-registration path casts them back by index, so the order must not change.
     */
    private var registerArgs: Array<Any?>? = null

    /**
     * toString of the last default network; null until the first onAvailable.
     */
    private var networkId: String? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Chamada ativa atual
    @Volatile private var activeCall: Call? = null

    // ── Conferencia (grupo) ──
    private var conference: Conference? = null
    /**
     * The call that started the group and was added first to the conference; outside a conference
     * it holds the first call that is not ending.
     */
    private var primaryCall: Call? = null

    // ── Gravacao ──
    // Marca que a chamada deve começar a gravar quando a mídia estiver ativa.
    @Volatile private var isRecording = false

    // ── Observer de estado de chamadas ──
    @Volatile var callEventListener: CallEventListener? = null

    /**
     * Every event dispatch, retry and delayed task runs through this main-looper handler, so those
     * steps never overlap with each other.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Hosts que usam TLS
    private val tlsHosts = setOf("sip.example")

    /**
     * Wall-clock time of the last switch between TCP and TLS; a new switch within 20 s of it is
     * ignored.
     */
    private var lastTlsSwitchMillis = 0L
    /**
     * Wall-clock end of the TLS window; 0 or a past time means registration goes over TCP.
     */
    private var tlsUntil = 0L
    /**
     * Transport of the account last built by registerAccount; handleRegistrationFailure uses it to
     * tell which transport failed.
     */
    private var isTlsEnabled = false  // estado atual do transporte da conta

    // Runnables especiais
    private var pendingRegister: Runnable? = null
    /**
     * Fixed Runnable instances so that removeCallbacks can cancel the pending copy before a new
     * one is posted.
     */
    private val reregisterTask = Runnable { reregisterAfterNetworkChange() }
    private val tlsRetryTask = Runnable { retryTlsFallback() }

    // Listener de mudança de rede
    private class NetworkChangeCallback : ConnectivityManager.NetworkCallback() {
        /**
         * The first network only records its id. A later, different id posts a re-registration 1.5
         * s ahead, and any newer change within that time pushes it back, so a burst of changes
         * leads to one re-registration.
         */
        override fun onAvailable(network: Network) {
            val newId = network.toString()
            val changed = networkId != null && networkId != newId
            networkId = newId
            if (changed) {
                mainHandler.removeCallbacks(reregisterTask)
                mainHandler.postDelayed(reregisterTask, 1500L)
            }
        }
    }

    // ── Listener do Linphone ──
    private val listener = object : CoreListenerStub() {

        // Maps the Linphone state to the string sent to Flutter; None, Cleared and any other value
        // all become "unregistered". For the current account only, a successful TCP registration
        // resets the failure count and closes any TLS window, and a failure goes into the
        // transport switching logic.
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState?,
            message: String
        ) {
            val stateStr = when (state) {
                RegistrationState.Progress -> "registering"
                RegistrationState.Ok -> "registered"
                RegistrationState.Failed -> "failed"
                RegistrationState.Cleared -> "unregistered"
                RegistrationState.None -> "unregistered"
                else -> "unregistered"
            }
            // Message cut to 50 characters with spaces turned into underscores, so that it fits in
            // a single query parameter.
            logDebug("regstate_${stateStr}_msg_${message.take(50).replace(' ', '_')}")

            // A success over TLS leaves the window and the retry timer alone; only success over
            // TCP clears them.
            if (state == RegistrationState.Ok && account === this@LinphoneEngine.account) {
                logDebug("registrado_via_${if (isTlsEnabled) "TLS" else "TCP"}")
                if (!isTlsEnabled) {
                    tcpFailures = 0
                    if (isTlsFallback || tlsUntil > 0) {
                        isTlsFallback = false
                        tlsUntil = 0L
                        mainHandler.removeCallbacks(tlsRetryTask)
                        logDebug("voltou_tcp")
                    }
                }
            }

            // Posted for every account, including a replaced one, because only the two side
            // effects are limited to the current account.
            postEvent(mapOf(
                "type" to "registration",
                "state" to stateStr,
                "message" to message
            ))


            // Runs after the event has been posted, so Flutter sees "failed" before any retry gets
            // scheduled.
            if (state == RegistrationState.Failed && account === this@LinphoneEngine.account) {
                handleRegistrationFailure()
            }
        }

        // Keeps the conference fields and activeCall consistent, opens the incoming-call screen,
        // starts or stops recording, and then emits the call event plus the observer callback.
        // Example: in a group of A (primary) and B, when A ends, B becomes primary and active, a
        // group event is sent, and the method returns before any call event goes out for A.
        override fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {
            val isEnding = state == Call.State.Released ||
                    state == Call.State.End ||
                    state == Call.State.Error

            // ── Suporte a grupos ──
            if (conference != null) {
                // The primary call ending hands the group to another call that is still live. If
                // none is left, the conference is cleared and the handler goes on to the ordinary
                // call event.
                if (call === primaryCall) {
                    if (isEnding) {
                        val others = getActiveCalls().filter { it !== call }
                        if (others.isNotEmpty()) {
                            primaryCall = others.first()
                            activeCall = primaryCall
                            sendGroupState()
                            return
                        }
                        conference = null
                        primaryCall = null
                    }
                } else {
                    // A non-primary member's change always refreshes the group list. Only when it
                    // ends and no calls are left does it fall through to clear the conference and
                    // emit its call event.
                    sendGroupState()
                    if (!isEnding || getActiveCalls().isNotEmpty()) return
                    conference = null
                }
            } else {
                // Outside a group, the first call that is not ending is remembered so that
                // addParticipant can build the conference around it.
                if (!isEnding && primaryCall == null) primaryCall = call
            }
            // The ending call has already left getActiveCalls here, so an empty list means the
            // whole session is over.
            if (isEnding && getActiveCalls().isEmpty()) {
                primaryCall = null
                conference = null
            }

            // A call that ends hands control to a call still going on; another one's end leaves it.
            activeCall = when {
                // Example: with calls X (active) and Y, when Y rings activeCall becomes Y; when X
                // then ends, activeCall moves to the first call still live.
                !isEnding -> call
                activeCall === call -> getActiveCalls().firstOrNull()
                else -> activeCall
            }

            val stateStr = state?.name ?: "Unknown"
            val direction = if (call.dir == Call.Dir.Incoming) "incoming" else "outgoing"
            val remoteAddr = call.remoteAddress
            val numero = remoteAddr?.asStringUriOnly() ?: ""
            val callerId = remoteAddr?.username ?: ""
            val callerName = remoteAddr?.displayName ?: callerId

            if (state == Call.State.IncomingReceived) {
                startIncomingActivity(callerName, callerId)
            }

            // Inicia gravacao ao confirmar chamada (se isRecording foi setado por placeCall)
            if (state == Call.State.StreamsRunning && isRecording) {
                // isRecording is set by placeCall together with params.recordFile, so only the
                // next call to reach StreamsRunning starts recording, and the flag is then
                // cleared.
                try {
                    call.startRecording()
                    Log.i("LinphoneEngine", "gravação iniciada")
                } catch (e: Exception) {
                    Log.w("LinphoneEngine", "startRecording: ${e}")
                }
                isRecording = false
            }
            if (isEnding) {
                // Stopping may throw when nothing was recorded; the exception is swallowed so that
                // the event is still emitted.
                try { call.stopRecording() } catch (_: Exception) {}
                isRecording = false
            }

            // Lê o header de entrega da chamada remota (se presente)
            var entrega = ""
            // remoteParams can be missing or can throw before media negotiation; in that case the
            // delivery field stays an empty string.
            try {
                val remoteParams = call.remoteParams
                entrega = remoteParams?.getCustomHeader("X-Ervox-Entrega") ?: ""
            } catch (_: Exception) {}

            postEvent(mapOf(
                "type" to "call",
                "state" to stateStr,
                "direction" to direction,
                "remote_uri" to numero,
                "remote_username" to callerId,
                "remote_display_name" to callerName,
                "entrega" to entrega,
                "message" to message
            ))

            // Notifica observer de chamada
            if (state != null) {
                // Listener exceptions are swallowed so that a faulty observer cannot break core
                // callback handling.
                try { callEventListener?.onCallState(call, state, message) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Posting keeps every sink call on the main thread; dispatch exceptions are swallowed.
     */
    private fun postEvent(data: Map<String, Any>) {
        mainHandler.post { dispatchEvent(data) }
    }

    private fun dispatchEvent(data: Map<String, Any>) {
        try { eventSink?.success(data) } catch (_: Exception) {}
    }

    // ── Inicialização do Core ──
    fun initCore(context: Context) {
        // Idempotent: a second call returns at once, so the listener and network callback are only
        // attached once per core.
        if (core != null) {
            logDebug("init_skip_already_inited")
            return
        }
        logDebug("init_start")
        appContext = context.applicationContext
        try {
            val factory = Factory.instance()
            factory.setLogCollectionPath(context.filesDir.absolutePath)
            factory.enableLogCollection(LogCollectionState.Enabled)
            val c = factory.createCore(null, null, context)
            c.addListener(listener)
            c.isKeepAliveEnabled = true

            // ── TLS hardening ──
            // 1) Garantir TLS transport habilitado (0 = desabilitado)
            // 2) verifyServerCertificates(true) — verifica o certificado do servidor
            // 3) verifyServerCn(true) — confere CN/SAN do cert contra o host SIP
            try {
                // A TLS port of 0 means the transport is off; -1 turns it on without fixing a port
                // number.
                val tport = c.transports
                if (tport.tlsPort == 0) {
                    tport.tlsPort = -1
                    c.transports = tport
                }
                c.verifyServerCertificates(true)
                c.verifyServerCn(true)
                // Registra se o root CA está configurado (não vazio)
                val rootCa = c.rootCa
                logDebug("tls_rootca_${if (rootCa.isNullOrEmpty()) "vazio" else "ok"}")
            } catch (e: Exception) {
                logDebug("tls_init_FAIL_${e.javaClass.simpleName}")
            }

            c.isPushNotificationEnabled = false
            c.isAutoIterateEnabled = true

            // Keepalive, SRV de DNS e janela de refresh do registro
            try {
                // A 15 s keepalive and a 30 to 60 s refresh window work with the 120 s expiry set
                // in registerAccount. Failures here are only logged, so the core still starts.
                c.config.setInt("sip", "keepalive_period", 15)
                c.config.setInt("net", "dns_srv_enable", 1)
                c.config.setInt("sip", "tcp_tls_keepalive", 1)
                c.config.setInt("sip", "refresh_window_min", 30)
                c.config.setInt("sip", "refresh_window_max", 60)
            } catch (e: Exception) {
                Log.w("LinphoneEngine", "Falha ao configurar keepalive avançado: $e")
            }

            // Audio: echo cancellation + ganho de playback + jitter buffer
            try {
                // Each audio setting sits in one try block, so a throw skips the settings after it
                // but not core start.
                c.isEchoCancellationEnabled = true
                c.setPlaybackGainDb(6f)      // +6dB no playback
                c.setAudioJittcomp(100)      // jitter buffer 100ms
                c.config.setInt("rtp", "audio_adaptive_jitt_comp_enabled", 1)
                // DTX desligado
                c.config.setInt("misc", "audio_dtx", 0)
            } catch (e: Exception) {
                Log.w("LinphoneEngine", "Falha ao config audio: $e")
            }

            // Codecs: habilita apenas opus, PCMA e PCMU.
            val preferOrder = listOf("opus", "PCMA", "PCMU")
            // Only membership in the list matters; each payload type is turned on or off by its
            // lowercased MIME name, not reordered. Example: "PCMU" becomes "pcmu" and stays on,
            // while any type not in the list is turned off.
            try {
                c.audioPayloadTypes.toList().forEach { pt ->
                    val mime = pt.mimeType.lowercase()
                    val isPreferred = preferOrder.any { it.lowercase() == mime }
                    pt.enable(isPreferred)
                }
                logDebug("codecs_set_opus_pcma_pcmu")
            } catch (e: Exception) {
                logDebug("codecs_FAIL_${e.javaClass.simpleName}")
                Log.w("LinphoneEngine", "Falha ao configurar codecs: $e")
            }

            // core is assigned only after start() returns, so a failed start leaves it null and a
            // later initCore tries again.
            c.start()
            core = c
            // The default-network callback is registered only after a successful start;
            // registerNetworkCallback itself skips when one already exists.
            registerNetworkCallback(context.applicationContext)
            logDebug("init_ok_v${c.version}")
            Log.i("LinphoneEngine", "Linphone Core iniciado — v${c.version}")
        } catch (e: Exception) {
            logDebug("init_FAIL_${e.javaClass.simpleName}")
            Log.e("LinphoneEngine", "Falha ao iniciar Core", e)
        }
    }

    /**
     * False when there is no account.
     */
    fun isRegistered(): Boolean = account?.state == RegistrationState.Ok

    /**
     * True even when registration has failed, as long as registerAccount created an account.
     */
    fun hasAccount(): Boolean = account != null

    // ── Registro ──
    @Volatile private var lastCacheAttempt = 0L

    /**
     * Asks the core to re-send REGISTER for the existing account; it does nothing without a core
     * or an account.
     */
    fun refreshRegisters() {
        val c = core ?: run { logDebug("refresh_FAIL_core_null"); return }
        account ?: run { logDebug("refresh_FAIL_no_account"); return }
        try {
            c.refreshRegisters()
            logDebug("refresh_called")
        } catch (e: Exception) {
            logDebug("refresh_error_${e.javaClass.simpleName}")
            Log.w("LinphoneEngine", "refreshRegisters falhou: $e")
        }
    }

    /**
     * Rebuilds the account from values stored by Flutter's shared preferences, which keeps them in
     * this file with a "flutter." prefix.
     */
    fun registerFromCache(ctx: Context) {
        val now = System.currentTimeMillis()
        if (account != null) return
        // At most one attempt every 5 s; the timestamp is stored before reading, so even a failed
        // read starts the wait.
        if (now - lastCacheAttempt < 5000) return
        lastCacheAttempt = now
        try {
            val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val ramal = prefs.getString("flutter.sip_ramal", null)
            val pwd = prefs.getString("flutter.sip_pwd", null)
            // Without both an extension and a password, nothing is registered.
            if (ramal.isNullOrEmpty() || pwd.isNullOrEmpty()) return

            // The domain falls back to a built-in host and the display name to an empty string.
            val domain = prefs.getString("flutter.sip_domain", null) ?: "sip.example"
            val display = prefs.getString("flutter.sip_display", null) ?: ""
            registerAccount(domain, ramal, pwd, display)
        } catch (e: Exception) {
            Log.w("LinphoneEngine", "registrarDoCache: $e")
        }
    }

    /**
     * Creates or replaces the single SIP account. Unless forced, an existing account for the same
     * user and domain that is registered or registering is left alone and its state is re-sent.
     * The transport and port come from shouldUseTls, and a 20 s stall check is scheduled for each
     * new account.
     */
    fun registerAccount(
        domain: String,
        username: String,
        password: String,
        displayName: String,
        port: Int = 5060,
        forced: Boolean = false
    ) {
        logDebug("register_called_${username}_at_${domain}_${port}${if (forced) "_forcado" else ""}")
        // The arguments are saved before any early return, so the retry paths reuse them even when
        // the core is missing.
        registerArgs = arrayOf(domain, username, password, displayName, port)
        // If the core is gone but a context is known, it is rebuilt first.
        if (core == null) appContext?.let {
            logDebug("register_reinit_core")
            initCore(it)
        }
        val c = core ?: run { logDebug("register_FAIL_core_null"); return }

        // Forced calls skip the stuck and no-op checks entirely because current is null.
        val now = SystemClock.elapsedRealtime()
        val current = if (forced) null else account
        if (current != null) {
            val st = current.state
            // Progress is timed from the first call that sees it. Example: seen at t = 10 s, a
            // call at t = 40 s is 30 s later, which is over 25 s, so it counts as stuck.
            if (st != RegistrationState.Progress) {
                progressStartMillis = 0L
            } else if (progressStartMillis == 0L) {
                progressStartMillis = now
            }
            // A stuck account toggles SIP reachability when no call is up and then goes on to be
            // rebuilt below; it does not return.
            if (st == RegistrationState.Progress && now - progressStartMillis > 25_000L) {
                logDebug("register_stuck_progress_reset")
                if (c.callsNb == 0) {
                    c.setSipNetworkReachable(false)
                    c.setSipNetworkReachable(true)
                }
            } else if (st == RegistrationState.Ok || st == RegistrationState.Progress) {
                // Same user and domain, already registered or within 25 s of registering: the
                // account is kept and only its state is re-sent, marked noop_resync.
                val curId = current.params.identityAddress
                if (curId != null && curId.username == username && curId.domain == domain) {
                    logDebug("register_noop_already_$st")
                    Log.i("LinphoneEngine", "register noop — conta $username@$domain já $st")
                    postEvent(mapOf(
                        "type" to "registration",
                        "state" to when (st) {
                            RegistrationState.Ok -> "registered"
                            RegistrationState.Progress -> "registering"
                            else -> "unregistered"
                        },
                        "message" to "noop_resync"
                    ))
                    return
                }
            }
        }

        // The old account and credentials are removed before new ones are added, so the core never
        // holds two identities from this engine.
        account?.let { c.removeAccount(it) }
        authInfo?.let { c.removeAuthInfo(it) }

        val info = Factory.instance().createAuthInfo(
            username, null, password, null, null, domain
        )
        c.addAuthInfo(info)
        authInfo = info

        val params = c.createAccountParams()
        val identity = Factory.instance().createAddress("sip:$username@$domain")
        identity?.displayName = displayName
        params.identityAddress = identity

        // TLS goes to port 5070 instead of the given port, and the proxy transport field carries
        // the choice.
        val useAwsTls = shouldUseTls(domain)

        val actualPort = if (useAwsTls) 5070 else port
        val proxyUri = Factory.instance().createAddress("sip:$domain:$actualPort")
        proxyUri?.transport = if (useAwsTls) TransportType.Tls else TransportType.Tcp
        params.serverAddress = proxyUri
        // Updated together with the proxy address, so the listener and the failure handler judge
        // the transport that was actually tried.
        isTlsEnabled = useAwsTls  // atualiza estado das flags

        params.setRegisterEnabled(true)
        // Registration expiry in seconds; the refresh window in initCore renews it before it runs
        // out.
        params.expires = 120
        params.isOutboundProxyEnabled = true

        // progressStartMillis is reset for the new account, so a new stall gets its own 25 s
        // allowance.
        val acc = c.createAccount(params)
        progressStartMillis = 0L
        c.addAccount(acc)
        c.defaultAccount = acc
        account = acc
        logDebug("register_account_created_${if (useAwsTls) "TLS" else "TCP"}_${actualPort}")
        // Each new account gets its own stall check; onRegistrationTimeout ignores checks whose
        // account has since been replaced.
        scheduleRegistrationCheck(acc)
        Log.i("LinphoneEngine", "Registro disparado: $username@$domain ${if (useAwsTls) "TLS" else "TCP"}:$actualPort")
    }

    /**
     * TLS only for a listed host, inside the TLS window, and not during a TCP retry; anything else
     * gets TCP.
     */
    private fun shouldUseTls(domain: String): Boolean {
        val host = domain.lowercase()
        return host in tlsHosts && System.currentTimeMillis() < tlsUntil && !isTlsFallback
    }

    /**
     * Turns off REGISTER on the current account by setting a changed clone of its parameters; the
     * account itself stays in place.
     */
    fun disableRegister() {
        if (core == null) return
        account?.let {
            val p = it.params.clone()
            p.setRegisterEnabled(false)
            it.params = p
        }
    }

    private fun scheduleRegistrationCheck(account: Account) {
        // Verifica após 20s se o registro ficou preso em Progress
        mainHandler.postDelayed({ onRegistrationTimeout(account) }, 20_000L)
    }

    /**
     * Acts only if this is still the current account, it is still in Progress after 20 s, and no
     * call is up.
     */
    private fun onRegistrationTimeout(account: Account) {
        if (account !== this.account) return
        if (account.state != RegistrationState.Progress) return
        if ((core?.callsNb ?: 0) > 0) return
        logDebug("registro_travado_recomeca")
        // Hosts com TLS seguem o fluxo de troca de transporte, sem o throttle
        val tlsCheckDomain = (registerArgs?.get(0) as? String)?.lowercase()
        // Listed hosts skip the 20 s switch throttle and go through the TCP/TLS logic as if the
        // registration had failed.
        if (tlsCheckDomain != null && tlsCheckDomain in tlsHosts) {
            lastTlsSwitchMillis = 0L  // bypass throttle
            handleRegistrationFailure()
            return
        }
        // Other hosts bounce SIP reachability and force a fresh registration on the same
        // transport.
        val args = registerArgs ?: return
        try {
            core?.setSipNetworkReachable(false)
            core?.setSipNetworkReachable(true)
        } catch (e: Exception) { }
        // Re-registra forçado (ignora o retorno antecipado)
        registerAccount(args[0] as String, args[1] as String, args[2] as String, args[3] as String, args[4] as Int, forced = true)
    }

    // ── Troca TCP–TLS ──
    private fun handleRegistrationFailure() {
        // Only hosts in tlsHosts are handled. On TCP it retries with growing delays before opening
        // a 5 min TLS window; on TLS it closes an open window and falls back to TCP. Switches are
        // at least 20 s apart, and each one ends with a re-registration 1.5 s later.
        val args = registerArgs ?: return
        val domStr = (args[0] as String).lowercase()
        if (domStr !in tlsHosts) return

        val now = System.currentTimeMillis()
        // A failure while isTlsFallback is set means the TCP retry inside the TLS window failed.
        // Clearing the flag makes the next registration use TLS again while the window lasts.
        if (isTlsFallback) {
            // A tentativa de voltar ao TCP falhou: se a janela TLS ainda vale, fica em TLS.
            isTlsFallback = false
            // Still in the window: TLS again in 1.5 s, and another TCP attempt is scheduled. Past
            // the window the method falls through to the TCP branch, because isTlsEnabled is false
            // during a TCP retry.
            if (tlsUntil > now) {
                logDebug("tls_volta_tcp_falhou_fica_tls")
                scheduleRegister(args, 1500L)
                scheduleTlsRetry()
                return
            }
        }

        // isTlsEnabled describes the account that just failed.
        if (!isTlsEnabled) {
            // TCP falhou
            // Até 20s após mudança de rede, não conta falhas
            val bonus = now - networkChangeMillis < 20_000L
            // A failure within 20 s of a network change is treated as the link settling: a TCP
            // retry after 3 s, with nothing counted.
            if (bonus) {
                logDebug("tcp_falhou_rede_mudou_tenta_tcp")
                scheduleRegister(args, 3000L)
                return
            }
            // Growing delay: the first counted failure retries after 3000 ms and the second after
            // 6000 ms; the third goes on to the switch below.
            tcpFailures++
            if (tcpFailures < 3) {
                logDebug("tcp_falhou_n_${tcpFailures}")
                scheduleRegister(args, 3000L * tcpFailures)
                return
            }
            // Within 20 s of the last switch the failure is dropped with no retry scheduled; the
            // failure count stays at 3, so the next failure tries again.
            if (now - lastTlsSwitchMillis < 20_000) return
            lastTlsSwitchMillis = now
            tcpFailures = 0
            // Opening the window makes shouldUseTls true for the 1.5 s re-registration below; the
            // TCP retry timer is then capped at 120 s.
            tlsUntil = now + 300_000L // janela TLS de 5min
            logDebug("tcp_falhou_vai_tls")
            scheduleTlsRetry()
        } else {
            // TLS falhou
            if (now - lastTlsSwitchMillis < 20_000) return
            // A TLS failure closes the window and goes back to TCP; if no window is open, nothing
            // is scheduled.
            lastTlsSwitchMillis = now
            if (tlsUntil > now) {
                tlsUntil = 0L
                mainHandler.removeCallbacks(tlsRetryTask)
                logDebug("tls_falhou_volta_tcp")
            } else return
        }
        // forced = true in scheduleRegister skips the early-return checks, so the new transport is
        // always applied.
        scheduleRegister(args, 1500L)
    }

    /**
     * Fires after the TLS window or the 120 s cap. It sets isTlsFallback, so the next registration
     * tries TCP. A success over TCP closes the window in the listener, and a failure goes back to
     * TLS in handleRegistrationFailure.
     */
    private fun retryTlsFallback() {
        val args = registerArgs ?: return
        // Nothing to retry when the current account is already on TCP.
        if (!isTlsEnabled) return
        val domStr = (args[0] as String).lowercase()
        if (domStr !in tlsHosts) return
        // A call in progress postpones the retry instead of dropping the connection.
        if ((core?.callsNb ?: 0) > 0) {
            scheduleTlsRetry()
            return
        }
        logDebug("tls_tenta_voltar_tcp")
        // Must be set before registering, because shouldUseTls reads it.
        isTlsFallback = true  // tentando voltar a TCP
        scheduleRegister(args, 0L)
    }

    /**
     * Keeps at most one pending re-registration; a newer request cancels the older one, so only
     * the latest delay takes effect.
     */
    private fun scheduleRegister(args: Array<Any?>, delay: Long) {
        // Removing the previous Runnable stops two retries from racing for the same account.
        pendingRegister?.let { mainHandler.removeCallbacks(it) }
        pendingRegister = Runnable {
            pendingRegister = null
            try {
                registerAccount(args[0] as String, args[1] as String,
                    args[2] as String, args[3] as String, args[4] as Int,
                    forced = true)
            } catch (e: Exception) {
                Log.w("LinphoneEngine", "re-registro após troca de transporte: $e")
            }
        }
        // Posted through the main handler like every other retry, so it runs in order with
        // listener events.
        mainHandler.postDelayed(pendingRegister!!, delay)
    }

    /**
     * Replaces any pending retry with a single one.
     */
    private fun scheduleTlsRetry() {
        mainHandler.removeCallbacks(tlsRetryTask)
        // Delay is the time left in the TLS window, clamped to 1 s to 120 s. Example: a fresh
        // 300000 ms window gives 120000 ms; 500 ms left gives 1000 ms.
        val delay = minOf(120_000L, maxOf(tlsUntil - System.currentTimeMillis(), 1000L))
        mainHandler.postDelayed(tlsRetryTask, delay)
    }

    // ── Reconexão após mudança de rede ──
    private fun reregisterAfterNetworkChange() {
        // Clears all transport state and forces a TCP registration on the new network, unless a
        // call is up, in which case the change is skipped.
        val c = core ?: return
        if (registerArgs == null) return
        if (c.callsNb > 0) {
            // ligação ativa — não derruba conexão SIP agora
            return
        }
        logDebug("rede_mudou_reregistra")
        // Resetting the window and throttle means the new network starts on TCP with a fresh
        // failure budget, and the 20 s grace period for TCP failures begins now.
        tlsUntil = 0L
        lastTlsSwitchMillis = 0L
        networkChangeMillis = System.currentTimeMillis()
        tcpFailures = 0
        isTlsFallback = false
        mainHandler.removeCallbacks(tlsRetryTask)

        // Cancela re-registro pendente
        pendingRegister?.let { mainHandler.removeCallbacks(it) }
        pendingRegister = null

        // Toggling reachability makes the core drop connections tied to the old network before the
        // new account is made.
        try {
            c.setSipNetworkReachable(false)
            c.setSipNetworkReachable(true)
        } catch (_: Exception) {}

        // forced = true, so an account that still reports Ok from the old network is replaced
        // anyway.
        registerAccount(
            registerArgs!![0] as String, registerArgs!![1] as String,
            registerArgs!![2] as String, registerArgs!![3] as String,
            registerArgs!![4] as Int, forced = true
        )
    }

    /**
     * Registers at most once per process; a failure is only logged, and network changes are then
     * not tracked.
     */
    private fun registerNetworkCallback(context: Context) {
        if (networkCallback != null) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkChangeCallback()
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: Exception) {
            logDebug("rede_callback_FAIL_${e.javaClass.simpleName}")
        }
    }

    // ── Chamadas SIP ──
    fun placeCall(target: String, recordFile: String? = null, withDelivery: Boolean = false) {
        val c = core ?: return
        // A bare extension gets the account domain. Example: "1001" with domain d becomes
        // "sip:1001@d". Without an account the call is silently not placed.
        val sipUri = if (target.contains("@")) {
            target
        } else {
            val domain = account?.params?.domain ?: return
            "sip:$target@$domain"
        }
        val addr = Factory.instance().createAddress(sipUri) ?: return
        val params = c.createCallParams(null) ?: return
        // Every outgoing call is set to no media encryption.
        params.mediaEncryption = MediaEncryption.None

        // Gravacao nativa: arquivo definido antes da chamada
        if (!recordFile.isNullOrBlank()) {
            try {
                params.recordFile = recordFile
                // Setting the flag marks the next call to reach StreamsRunning for recording.
                isRecording = true
            } catch (e: Exception) { Log.w("LinphoneEngine", "recordFile: $e") }
        }

        // Header SIP de entrega
        if (withDelivery) {
            try {
                // The delivery marker the listener reads back from incoming calls.
                params.addCustomHeader("X-Ervox-Entrega", "1")
            } catch (e: Exception) { Log.w("LinphoneEngine", "header entrega: $e") }
        }

        c.inviteAddressWithParams(addr, params)
        Log.i("LinphoneEngine", "call → $sipUri${if (isRecording) " (gravando)" else ""}")
    }

    fun answerCall() {
        // Uses the call the listener tracked, falling back to the core's current call; with
        // neither, nothing happens.
        val call = activeCall ?: core?.currentCall ?: return
        try {
            val params = core?.createCallParams(call)
            // The call is accepted with media encryption set to None, the same as for outgoing
            // calls.
            params?.mediaEncryption = MediaEncryption.None
            call.acceptWithParams(params)
        } catch (e: Exception) {
            Log.e("LinphoneEngine", "answer erro", e)
        }
    }

    fun hangUp() {
        // Se ha conferencia ativa, encerra a conferencia
        val conf = conference
        // The conference is ended before any calls, and the field is cleared even if terminate
        // throws.
        if (conf != null) {
            try { conf.terminate() } catch (_: Exception) {}
            conference = null
        }
        // Multi-chamada: encerra todas
        val calls = getActiveCalls()
        // With two or more calls up, every call is ended, not just the active one.
        if (calls.size > 1) {
            for (c in calls) { try { c.terminate() } catch (_: Exception) {} }
            return
        }
        // Chamada unica
        val call = activeCall ?: core?.currentCall ?: return
        // With one call or none, only the tracked or current call is ended.
        try { call.terminate() } catch (_: Exception) {}
    }

    // ── Controles de áudio ──
    fun setMicMuted(muted: Boolean) {
        // Mic state is set on the core, so it applies to every call.
        core?.isMicEnabled = !muted
    }

    /**
     * Changes both the core default and the active call. If no device of that type can play, the
     * output stays as it was.
     */
    fun setSpeakerphone(enabled: Boolean) {
        val c = core ?: return
        val target = if (enabled) AudioDevice.Type.Speaker else AudioDevice.Type.Earpiece
        val device = c.audioDevices.firstOrNull {
            it.type == target && it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
        } ?: return
        c.outputAudioDevice = device
        activeCall?.outputAudioDevice = device
    }

    /**
     * Only the first character of the string is sent as the tone.
     */
    fun sendDtmf(digit: String) {
        if (digit.isEmpty()) return
        activeCall?.sendDtmf(digit[0])
    }

    fun setCallPaused(paused: Boolean) {
        // In a group, pausing means the local user leaving the conference, and resuming means
        // entering it again.
        val conf = conference
        if (conf != null) {
            // Em conferencia: leave = pausa a conferencia
            try { if (paused) conf.leave() else conf.enter() } catch (_: Exception) {}
            return
        }
        val call = activeCall ?: core?.currentCall ?: return
        try { if (paused) call.pause() else call.resume() } catch (_: Exception) {}
    }

    // ── Metodos de grupo (conferencia Linphone) ──
    fun addParticipant(target: String): Boolean {
        // Builds the conference around the current call on first use, then invites the target.
        // Returns true only when the invite returns 0; any failure along the way returns false.
        val c = core ?: return false
        val pcall = primaryCall ?: activeCall ?: c.currentCall ?: return false

        // Same target-to-URI rule as placeCall; it fails with no account.
        val sipUri = if (target.contains("@")) {
            target
        } else {
            val domain = account?.params?.domain ?: return false
            "sip:$target@$domain"
        }
        val addr = Factory.instance().createAddress(sipUri) ?: return false

        var conf = conference
        return try {
            // The first participant turns the current call into the conference's first member and
            // makes it primaryCall.
            if (conf == null) {
                conf = c.createConferenceWithParams(
                    (c.createConferenceParams(null) ?: return false).apply {
                        setVideoEnabled(false)
                        setLocalParticipantEnabled(true)
                    }
                ) ?: return false
                conference = conf

                // Salva primeiro participante (chamada atual ja ativa)
                primaryCall = pcall
                conf.addParticipant(pcall)
            }

            val r = conf.addParticipant(addr)
            Log.i("LinphoneEngine", "grupo: convidou $sipUri (r=$r)")
            sendGroupState()
            // 0 from the core means the invite was sent; the group event is posted whatever the
            // result.
            r == 0
        } catch (e: Exception) {
            Log.e("LinphoneEngine", "grupo: erro ao adicionar", e)
            false
        }
    }

    // Chamadas que ainda não terminaram
    private fun getActiveCalls(): List<Call> {
        val calls = core?.calls ?: return emptyList()
        // Calls in End, Released or Error are left out, so an ending call drops out once the core
        // records its state.
        return calls.filter {
            it.state != Call.State.End && it.state != Call.State.Released && it.state != Call.State.Error
        }
    }

    /**
     * Sends the full member list every time rather than a diff, so Flutter can replace its view
     * each time.
     */
    private fun sendGroupState() {
        val calls = getActiveCalls()
        val members = calls.map { c ->
            mapOf(
                "numero" to (c.remoteAddress?.username ?: ""),
                "nome" to (c.remoteAddress?.displayName ?: c.remoteAddress?.username ?: ""),
                "estado" to (c.state?.name ?: "")
            )
        }
        postEvent(mapOf(
            "type" to "grupo",
            "ativo" to (conference != null),
            "membros" to members
        ))
    }

    // ── Ligacao com entrega ──
    fun callWithDelivery(ramal: String, recordFile: String?): Boolean {
        // Refuses to dial while busy or not set up. After placing, success means only that some
        // call is now up, which may be an older call.
        val reason = getBusyReason()
        if (reason != null) return false
        return try {
            placeCall(ramal, recordFile, withDelivery = true)
            getActiveCalls().isNotEmpty()
        } catch (e: Exception) {
            Log.w("LinphoneEngine", "ligarEntrega: $e")
            false
        }
    }

    // Motivo para não poder ligar agora, ou null se livre
    fun getBusyReason(): String? {
        // Returns "sem_core" without a core, "sem_conta" without an account domain, "ocupado"
        // while any call is up, and null when free.
        if (core == null) return "sem_core"
        if (account?.params?.domain == null) return "sem_conta"
        if (getActiveCalls().isNotEmpty()) return "ocupado"
        return null
    }

    // ── Armazenamento do EventSink com replay ──
    fun setEventSink(sink: EventChannel.EventSink?) {
        // A new sink receives the current registration state and active call, so a Flutter
        // listener attached late still gets in sync.
        eventSink = sink
        if (sink != null) {
            val accState = account?.state
            if (accState != null) {
                val replay = when (accState) {
                    RegistrationState.Ok -> "registered"
                    RegistrationState.Progress -> "registering"
                    RegistrationState.Failed -> "failed"
                    else -> "unregistered"
                }
                // Replays go to the given sink directly and are posted, so they arrive after the
                // current handler step finishes.
                mainHandler.post { replayRegistration(sink, replay) }
            }
            activeCall?.let { call ->
                mainHandler.post { replayCallState(call, sink) }
            }
        }
    }

    /**
     * Sends to the given sink rather than the field, so the replay still goes to the sink that
     * asked for it.
     */
    private fun replayRegistration(sink: EventChannel.EventSink, state: String) {
        try {
            sink.success(mapOf(
                "type" to "registration",
                "state" to state,
                "message" to "replay"
            ))
        } catch (_: Exception) {}
    }

    private fun replayCallState(call: Call, sink: EventChannel.EventSink) {
        try {
            val direction = if (call.dir == Call.Dir.Incoming) "incoming" else "outgoing"
            val remoteAddr = call.remoteAddress
            val numero = remoteAddr?.asStringUriOnly() ?: ""
            val callerId = remoteAddr?.username ?: ""
            val callerName = remoteAddr?.displayName ?: callerId
            var entrega = ""
            try {
                val rp = call.remoteParams
                entrega = rp?.getCustomHeader("X-Ervox-Entrega") ?: ""
            } catch (_: Exception) {}
            // The payload has the same keys as a live call event, with "replay" as the message; a
            // missing state is sent as IncomingReceived.
            sink.success(mapOf(
                "type" to "call",
                "state" to (call.state?.name ?: "IncomingReceived"),
                "direction" to direction,
                "remote_uri" to numero,
                "remote_username" to callerId,
                "remote_display_name" to callerName,
                "entrega" to entrega,
                "message" to "replay"
            ))
        } catch (_: Exception) {}
    }

    // ── Lifecycle ──
    private fun startIncomingActivity(callerName: String, callerId: String) {
        // Does nothing without a saved context. The heartbeat is sent on its own thread, so
        // network I/O never blocks the main thread.
        val ctx = appContext ?: return
        Thread { sendLaunchHeartbeat() }.start()
        mainHandler.post { launchMainActivity(ctx, callerId, callerName) }
    }

    /**
     * Brings the app's MainActivity to the front with the caller in the extras. SINGLE_TOP and
     * REORDER_TO_FRONT reuse an existing instance instead of stacking a new one.
     */
    private fun launchMainActivity(ctx: Context, callerId: String, callerName: String) {
        try {
            val intent = Intent(ctx, com.jallerex.ervox.MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                         Intent.FLAG_ACTIVITY_SINGLE_TOP or
                         Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtra("ervox_incoming_call", true)
                putExtra("ervox_caller_name", callerName)
                putExtra("ervox_caller_number", callerId)
            }
            ctx.startActivity(intent)
            Log.i("LinphoneEngine", "MainActivity lançada para chamada de $callerId")
        } catch (e: Exception) {
            Log.e("LinphoneEngine", "Falha ao lançar MainActivity: $e")
        }
    }

    /**
     * A single GET with a fixed message and 2 s timeouts; reading responseCode sends the request,
     * and every error is swallowed.
     */
    private fun sendLaunchHeartbeat() {
        try {
            val msg = java.net.URLEncoder.encode(
                "launch_mainactivity", "UTF-8"
            )
            val url = java.net.URL(
                "https://portal.example/api/v1/debug/heartbeat?src=linphone&msg=$msg"
            )
            (url.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 2000; readTimeout = 2000
                responseCode; disconnect()
            }
        } catch (_: Exception) {}
    }

    /**
     * Stops the core ringtone; a failure is only logged.
     */
    fun stopRinging() {
        try { core?.stopRinging() } catch (e: Exception) { Log.w("LinphoneEngine", "stopRinging: $e") }
    }



    /**
     * Each debug message gets its own thread, so logging never waits on the network; messages can
     * arrive out of order.
     */
    private fun logDebug(msg: String) {
        Thread { postHeartbeat(msg) }.start()
    }

    /**
     * The message is URL-encoded into the query string and sent as a GET with 3 s timeouts; the
     * response body is never read, and failures are dropped.
     */
    private fun postHeartbeat(msg: String) {
        try {
            val url = java.net.URL(
                "https://portal.example/api/v1/debug/heartbeat?src=linphone&msg=${
                    java.net.URLEncoder.encode(msg, "UTF-8")
                }"
            )
            (url.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 3000; readTimeout = 3000; responseCode; disconnect()
            }
        } catch (_: Exception) {}
    }
}
