package com.zenvobex.android;

import android.net.Uri;
import android.widget.VideoView;

import org.json.JSONObject;

/**
 * Handles the play response for the selection identified by serial. It does nothing once the user
 * has moved on or the player view is gone.
 */
class HorizonActivity$56 implements HorizonActivity.Reply {
   private final int val$serial;
   private final JSONObject val$item;
   private final String val$watchedFolder;
   private final String val$watchedStateKey;
   final HorizonActivity this$0;

   HorizonActivity$56(HorizonActivity activity, int serial, JSONObject item, String watchedFolder, String watchedStateKey) {
      this.this$0 = activity;
      this.val$serial = serial;
      this.val$item = item;
      this.val$watchedFolder = watchedFolder;
      this.val$watchedStateKey = watchedStateKey;
   }

   public void done(JSONObject response) {
      if(this.val$serial == this.this$0.selectionSerial && this.this$0.mini != null) {
         if(!this.this$0.ok(response)) {
            HorizonLiveStatus.fail(this.this$0);
         } else {
            String streamUrl = this.this$0.value(response, "stream_url", "url", "play_url");
            // A successful response that has none of the address keys shows a message under the
            // channel title.
            if(streamUrl.length() == 0) {
               HorizonActivity activity = this.this$0;
               String title = activity.title(this.val$item);
               String message = String.valueOf(title) + "\nO painel n\u00e3o retornou o endere\u00e7o do canal";
               activity.setLiveEpg(message);
               HorizonLiveStatus.fail(activity);
            } else {
               VideoView preparedView = this.this$0.mini;
               HorizonActivity$56 reply = this;
               int serial = this.val$serial;
               JSONObject item = this.val$item;
               String watchedFolder = this.val$watchedFolder;
               String watchedStateKey = this.val$watchedStateKey;
               HorizonActivity$56$1 preparedListener = new HorizonActivity$56$1(reply, serial, item, watchedFolder, watchedStateKey);
               // Both listeners are attached before setVideoURI, so this stream's preparation and
               // errors reach them.
               preparedView.setOnPreparedListener(preparedListener);
               VideoView view = this.this$0.mini;
               HorizonActivity$56$2 errorListener = new HorizonActivity$56$2(this, this.val$item);
               view.setOnErrorListener(errorListener);
               // The source is recorded before the player starts loading it.
               HorizonLiveStatus.source(this.this$0, streamUrl);
               view.setVideoURI(Uri.parse(streamUrl));
            }
         }
      }
   }

   /**
    * Lets the error listener compare this reply's serial with the current selection.
    */
   static int liveRequestSerial(HorizonActivity$56 reply) {
      return reply.val$serial;
   }
}
