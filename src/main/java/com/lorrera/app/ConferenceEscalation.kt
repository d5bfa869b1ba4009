/*
 * When invoked with participant ids and a mode, it builds fresh room credentials and swaps out any
 * running conference for a new ZFConferenceSession.
 */
package com.lorrera.app

//  Sohbetten çok katılımcılı konferansa geçiş: önce oda anahtarı
//  üret → sohbeti kapat → önceki konferansı durdur → yeni
//  konferans oturumunu aç.
internal class ConferenceEscalation(private val activity: SessionActivity,
                            private val engine: AndroidPeerEngine) : (List<String>, String) -> Unit {
    override fun invoke(ids:List<String>, mode:String){
        val cr = ZFCrypto.createRoomCredentials()
        val roomId = cr.first; val roomKey = cr.second
        activity.chatPopup?.dismiss();activity.activeConf?.stop()
        val cs = ZFConferenceSession(activity, engine, roomId, roomKey,
            ZFSessionHolder.activeViewerName, engine.primaryBroker, mode,
            activity::requirePro)
        // The new session is stored as activeConf so that the next escalation can stop it.
        cs.show(ids); activity.activeConf = cs
    }
}
