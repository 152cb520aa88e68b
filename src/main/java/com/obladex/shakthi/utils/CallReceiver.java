/*
 * Pauses the radio stream when a phone call starts and resumes it when the call ends or is missed.
 * The PhonecallReceiver callbacks all lead to one of two static helpers. Both helpers toggle the
 * player through RadioManager.playOrPause. The static pausedByCall flag links them, so only a
 * stream that this class paused is resumed.
 */
package com.obladex.shakthi.utils;

import android.content.Context;

import com.obladex.shakthi.Controller;
import com.obladex.shakthi.MainActivity;
import com.obladex.shakthi.R;
import com.obladex.shakthi.player.RadioManager;

import java.util.Date;

/** Pauses the stream while a call rings or runs, and resumes it afterwards if it paused it. */
public class CallReceiver extends PhonecallReceiver {

    /**
     * Static so the flag outlives each receiver object; it is set only by pauseForCall and cleared
     * only by resumeAfterCall.
     */
    private static boolean pausedByCall;

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        pauseForCall(ctx);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        pauseForCall(ctx);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        resumeAfterCall(ctx);
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        resumeAfterCall(ctx);
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        // A ring that ends unanswered resumes the stream the same way an ended call does.
        resumeAfterCall(ctx);
    }

    private static void pauseForCall(Context ctx) {
        RadioManager radioManager = RadioManager.with(ctx);
        // playOrPause toggles, so it is called only while the player really plays, which makes it
        // a pause. The flag check stops a second call from toggling again while the stream is
        // already paused.
        if (!pausedByCall && MainActivity.isStreamPlaying && radioManager.isPlaying()) {
            pausedByCall = true;
            // The flag is set before toggling, so the resume side knows this pause came from a
            // call.
            radioManager.playOrPause(streamUrl(ctx));
        }
    }

    private static void resumeAfterCall(Context ctx) {
        RadioManager radioManager = RadioManager.with(ctx);
        // Clearing the flag first means a repeated end event does nothing, and a stream the user
        // paused before the call is never started.
        if (pausedByCall) {
            pausedByCall = false;
            // The flag may be stale while no screen listens: ask the player itself.
            if (!radioManager.isPlaying()) {
                radioManager.playOrPause(streamUrl(ctx));
            }
        }
    }

    private static String streamUrl(Context ctx) {
        // Uses the stored medium-quality stream URL, or the URL in resources when no preference is
        // stored.
        return Controller.getPrefVal(R.string.pref_channel_streamingUrlMedium, ctx, ctx.getString(R.string.w_stream_audio_url));
    }
}
