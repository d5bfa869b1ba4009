/*
 * Runnable that holds an engine, two strings, session crypto, a future and a list, and when run
 * passes them unchanged to a static method on AndroidPeerEngine.
 */
package com.lorrera.app

import java.util.concurrent.CompletableFuture

class AndroidPeerEngineExternalSyntheticLambda7(
    @JvmField val engine: AndroidPeerEngine,
    @JvmField val text: String,
    @JvmField val text2: String,
    @JvmField val crypto: ZFCrypto.SessionCrypto,
    @JvmField val future: CompletableFuture<*>,
    @JvmField val list: ArrayList<*>,
) : Runnable {
    override fun run() {
        AndroidPeerEngine.`$r8$lambda$uK3Uhc7r94MpOC_7wYo9T9a5uZo`(engine, text, text2, crypto, future, list)
    }
}
