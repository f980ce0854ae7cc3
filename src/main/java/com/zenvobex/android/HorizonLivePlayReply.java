/*
 * Handles the play response for a live channel once the selection serial still matches and the
 * mini view exists. A failed response or an empty address reports failure through
 * HorizonLiveStatus. Otherwise the mini view gets new prepare and error listeners and then the
 * stream address. The serial and the watched folder data go on to HorizonLivePrepared, and
 * HorizonLiveError reads the serial back through liveRequestSerial.
 */
package com.zenvobex.android;

import android.net.Uri;
import android.widget.VideoView;

import org.json.JSONObject;

class HorizonLivePlayReply implements HorizonActivity.Reply {
   private final int serial;
   private final JSONObject item;
   private final String watchedFolder;
   private final String watchedStateKey;
   final HorizonActivity activity;

   HorizonLivePlayReply(HorizonActivity activity, int serial, JSONObject item, String watchedFolder, String watchedStateKey) {
      this.activity = activity;
      this.serial = serial;
      this.item = item;
      this.watchedFolder = watchedFolder;
      this.watchedStateKey = watchedStateKey;
   }

   public void done(JSONObject response) {
      if(serial == activity.selectionSerial && activity.mini != null) {
         if(!activity.ok(response)) {
            HorizonLiveStatus.fail(activity);
         } else {
            // The address is looked up as stream_url, then url, then play_url, and an empty result
            // is treated as no address.
            String streamUrl = activity.value(response, "stream_url", "url", "play_url");
            if(streamUrl.length() == 0) {
               String message = activity.title(item) + "\nO painel n\u00e3o retornou o endere\u00e7o do canal";
               activity.setLiveEpg(message);
               HorizonLiveStatus.fail(activity);
            } else {
               VideoView view = activity.mini;
               // The listeners are set before the source, so callbacks for the new stream find
               // them already in place.
               view.setOnPreparedListener(new HorizonLivePrepared(this, serial, item, watchedFolder, watchedStateKey));
               view.setOnErrorListener(new HorizonLiveError(this, item));
               HorizonLiveStatus.source(activity, streamUrl);
               view.setVideoURI(Uri.parse(streamUrl));
            }
         }
      }
   }

   static int liveRequestSerial(HorizonLivePlayReply reply) {
      return reply.serial;
   }
}
