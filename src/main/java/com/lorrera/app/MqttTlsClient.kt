/*
 * One MQTT-over-TLS broker connection, handed to the Eclipse Paho client. Subscriptions are kept
 * in a set, so those made before start() or during an outage are renewed on every connect. start()
 * connects on a daemon thread and reconnects whenever the link is down; onMessage runs on Paho's
 * callback thread.
 */
package com.lorrera.app

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttTlsClient(val host: String, port: Int, private val onMessage: (String, ByteArray) -> Unit) {
    private val client = MqttAsyncClient("ssl://$host:$port", "zf-" + UUID.randomUUID().toString().take(18), MemoryPersistence())
    private val topics = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var stopped = false

    val connected: Boolean get() = client.isConnected

    init {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {}
            override fun messageArrived(topic: String, message: MqttMessage) {
                try { onMessage(topic, message.payload) } catch (_: Exception) {}
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
    }

    fun subscribe(topic: String) {
        topics.add(topic)
        if (connected) try { client.subscribe(topic, 0) } catch (_: Exception) {}
    }

    fun unsubscribe(topic: String) {
        topics.remove(topic)
        if (connected) try { client.unsubscribe(topic) } catch (_: Exception) {}
    }

    /** True when the message was handed to the broker connection. */
    fun publish(topic: String, payload: ByteArray): Boolean {
        if (!connected) return false
        return try { client.publish(topic, payload, 0, false); true } catch (_: Exception) { false }
    }

    fun start() {
        thread(isDaemon = true, name = "ZF-Mqtt-$host") {
            val opts = MqttConnectOptions().apply { isCleanSession = true; connectionTimeout = 8; keepAliveInterval = 30 }
            while (!stopped) {
                if (!client.isConnected) try {
                    client.connect(opts).waitForCompletion(10000)
                    for (t in topics) client.subscribe(t, 0)
                } catch (_: Exception) {}
                try { Thread.sleep(2000) } catch (_: InterruptedException) { break }
            }
        }
    }

    fun stopClient() {
        stopped = true
        try { if (client.isConnected) client.disconnectForcibly(0, 500) } catch (_: Exception) {}
        try { client.close(true) } catch (_: Exception) {}
    }
}
