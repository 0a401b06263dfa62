package calls

import org.linphone.core.Call

/** Observador dos estados de chamada do LinphoneEngine. */
interface CallEventListener {
    fun onCallState(call: Call, state: Call.State, message: String)
}
