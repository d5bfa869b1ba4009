/*
 * Starts playback of the remote computer's audio, turns the speaker button green and shows a short
 * confirmation toast.
 */
package com.lorrera.app

import android.widget.Toast

internal class StartSpeakerAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){
        activity.audio.start()
        activity.spkBtn.setBackground(activity.pillBg("#16A34A","#4ADE80",8f))
        Toast.makeText(activity,"Karşı bilgisayar sesi açıldı",Toast.LENGTH_SHORT).show()
    }
}
