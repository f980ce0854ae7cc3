package com.zenvobex.android;

import android.media.MediaPlayer;

import org.json.JSONObject;

class HorizonActivity$56$2 implements MediaPlayer.OnErrorListener {
   private final JSONObject val$item;
   final HorizonActivity$56 this$1;

   HorizonActivity$56$2(HorizonActivity$56 reply, JSONObject item) {
      this.this$1 = reply;
      this.val$item = item;
   }

   public boolean onError(MediaPlayer player, int what, int extra) {
      // Uses the serial captured by the reply, so errors from an outdated stream are ignored.
      int liveRequestSerial = HorizonActivity$56.liveRequestSerial(this.this$1);
      if(liveRequestSerial == this.this$1.this$0.selectionSerial) {
         HorizonActivity.livePlaybackFailed(this.this$1.this$0);
      }

      // Returning true marks the error as handled, so the player does not also call its completion
      // listener.
      return true;
   }
}
