package com.zenvobex.android;

import android.media.MediaPlayer;
import android.widget.VideoView;

import org.json.JSONObject;

class HorizonActivity$56$1 implements MediaPlayer.OnPreparedListener {
   private final int val$serial;
   private final JSONObject val$item;
   private final String val$watchedFolder;
   private final String val$watchedStateKey;
   final HorizonActivity$56 this$1;

   HorizonActivity$56$1(HorizonActivity$56 reply, int serial, JSONObject item, String watchedFolder, String watchedStateKey) {
      this.this$1 = reply;
      this.val$serial = serial;
      this.val$item = item;
      this.val$watchedFolder = watchedFolder;
      this.val$watchedStateKey = watchedStateKey;
   }

   public void onPrepared(MediaPlayer player) {
      // A newer selection changes selectionSerial, so a late prepare must neither start playback
      // nor record the channel.
      if(this.val$serial == this.this$1.this$0.selectionSerial) {
         VideoView view = this.this$1.this$0.mini;
         // mini may be gone by the time preparation finishes.
         if(view != null) {
            view.start();
            HorizonActivity activity = this.this$1.this$0;
            // Keys are passed as id then stream_id, the reverse of the order used for the play
            // request.
            String playingId = activity.value(this.val$item, "id", "stream_id");
            activity.livePlayingId = playingId;
            HorizonActivity activity1 = this.this$1.this$0;
            JSONObject item = this.val$item;
            String watchedFolder = this.val$watchedFolder;
            String watchedStateKey = this.val$watchedStateKey;
            // The folder is remembered only after playback has actually started.
            activity1.rememberLiveFolder(item, watchedFolder, watchedStateKey);
         }
      }
   }
}
