/*
 * Error listener for the live mini player that reports a failure to the activity only while its
 * play reply's serial still matches the current selection.
 */
package com.zenvobex.android;

import android.media.MediaPlayer;

import org.json.JSONObject;

class HorizonLiveError implements MediaPlayer.OnErrorListener {
   private final JSONObject item;
   final HorizonLivePlayReply reply;

   HorizonLiveError(HorizonLivePlayReply reply, JSONObject item) {
      this.reply = reply;
      this.item = item;
   }

   public boolean onError(MediaPlayer player, int what, int extra) {
      if(HorizonLivePlayReply.liveRequestSerial(reply) == reply.activity.selectionSerial) {
         HorizonActivity.livePlaybackFailed(reply.activity);
      }

      // Returning true marks the error as handled, so the player does not go on to the completion
      // listener.
      return true;
   }
}
