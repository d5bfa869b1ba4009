/*
 * Requests audio and camera permissions, then starts the microphone recorder.
 */
package com.lorrera.app

import android.widget.Toast

internal class StartMicrophoneAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){
        activity.ensureAudioCamPermissions()
        val e=activity.micRec.start(activity)
        // A non-null result from start is an error message shown as a long toast, and the button
        // keeps its look.
        if(e!=null) Toast.makeText(activity,e,Toast.LENGTH_LONG).show()
        else{ activity.micBtn.setBackground(activity.pillBg("#16A34A","#4ADE80",8f))
            Toast.makeText(activity,"Mikrofon karşı tarafa gönderiliyor",Toast.LENGTH_SHORT).show() }
    }
}
