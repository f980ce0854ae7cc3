/*
 * Starts the live mini player once its source is prepared, but only while the serial captured with
 * the play reply still matches the selection and the view exists. It then records the playing id
 * and passes the item with its watched folder and key to rememberLiveFolder.
 */
package com.zenvobex.android;

import android.media.MediaPlayer;
import android.widget.VideoView;

import org.json.JSONObject;

class HorizonLivePrepared implements MediaPlayer.OnPreparedListener {
   private final int serial;
   private final JSONObject item;
   private final String watchedFolder;
   private final String watchedStateKey;
   final HorizonLivePlayReply reply;

   HorizonLivePrepared(HorizonLivePlayReply reply, int serial, JSONObject item, String watchedFolder, String watchedStateKey) {
      this.reply = reply;
      this.serial = serial;
      this.item = item;
      this.watchedFolder = watchedFolder;
      this.watchedStateKey = watchedStateKey;
   }

   public void onPrepared(MediaPlayer player) {
      if(serial == reply.activity.selectionSerial) {
         VideoView view = reply.activity.mini;
         if(view != null) {
            view.start();
            HorizonActivity activity = reply.activity;
            // The id is read here as id, then stream_id, which is the reverse of the order the
            // requests use.
            activity.livePlayingId = activity.value(item, "id", "stream_id");
            activity.rememberLiveFolder(item, watchedFolder, watchedStateKey);
         }
      }
   }
}
