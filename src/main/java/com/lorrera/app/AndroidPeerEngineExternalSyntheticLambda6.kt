/*
 * Runnable that holds an engine, four strings, an int and a future, and when run passes them all
 * unchanged, in the same order, to a static method on AndroidPeerEngine.
 */
package com.lorrera.app

import java.util.concurrent.CompletableFuture

class AndroidPeerEngineExternalSyntheticLambda6(
    @JvmField val engine: AndroidPeerEngine,
    @JvmField val text: String,
    @JvmField val number: Int,
    @JvmField val text2: String,
    @JvmField val text3: String,
    @JvmField val text4: String,
    @JvmField val future: CompletableFuture<*>,
) : Runnable {
    override fun run() {
        AndroidPeerEngine.`$r8$lambda$QvJP2UvPPibmHQO5XgRsf1Bh_c0`(engine, text, number, text2, text3, text4, future)
    }
}
