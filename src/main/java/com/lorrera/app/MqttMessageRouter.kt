/*
 * The checks run in a fixed order: own topic, active relays, custom topics, pending relays, then
 * pending answers. The first match returns, so a topic found in two maps only reaches the earlier
 * one.
 */
package com.lorrera.app

/** Routes an incoming MQTT message to the host offer handler, a relay, a custom topic or a pending answer. */
internal class MqttMessageRouter(
    private val myTopic: String,
    private val engine: AndroidPeerEngine,
) : (String, ByteArray) -> Unit {
    /** The client this router serves, set right after that client is built. */
    var client: MqttTlsClient? = null

    override fun invoke(topic: String, payload: ByteArray) {
        if (topic == myTopic) {
            engine.handleHostOffer(payload)
            return
        }
        val r = engine.activeRelays[topic]
        if (r != null) {
            r.feedMqtt(payload)
            return
        }
        val cb = engine.customTopics[topic]
        if (cb != null) {
            try {
                // An exception from a custom callback is swallowed so it cannot break routing for
                // later messages.
                cb(payload)
            } catch (e: Exception) {
            }
            return
        }
        val pr = engine.pendingRelays[topic]
        if (pr != null) {
            val mc = client
            // A relay is only promoted when the client is set and the call is not yet
            // accepted; otherwise the pending entry stays in place.
            if (mc != null && !engine.acceptedCalls.containsKey(pr.callId)) {
                // The topic is removed from pendingRelays before it is put in activeRelays, so
                // later messages on this topic take the active-relay branch.
                if (engine.pendingRelays.remove(topic) == null) return
                val rtr = MqttRelayTransport(mc, pr.txTopic, topic, pr.crypto, ActiveRelayRemover(engine))
                engine.activeRelays[topic] = rtr
                // Only the client that received the first message keeps this topic
                for (om in engine.mqtts) {
                    if (om !== mc && om.connected) {
                        om.unsubscribe(topic)
                    }
                }
                // The message that triggered promotion is fed to the new relay, so its first
                // payload is not lost.
                rtr.feedMqtt(payload)
                engine.awaitOpenAndAccept(rtr, pr.vname, pr.callId)
            }
            return
        }
        // Each pending answer whose reply topic matches is opened; a null result or a kind other
        // than answer is ignored, and a future that is already done keeps its value.
        for ((cid, fut) in engine.pendingAnswers) {
            if (topic == ZFCrypto.replyTopic(cid) && !fut.isDone) {
                val ans = ZFCrypto.openSignal(cid, payload)
                if (ans != null && ans.optString("kind") == "answer") {
                    fut.complete(ans)
                }
            }
        }
    }
}
