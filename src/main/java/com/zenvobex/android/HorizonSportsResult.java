/*
 * Applies a loaded sports agenda only if the session token and preload epoch captured with the
 * load still match the activity and the activity is not finishing. The result is drawn only when
 * the sports screen is showing. A full result schedules the next load even when the agenda is not
 * on screen.
 */
package com.zenvobex.android;

import org.json.JSONObject;

class HorizonSportsResult implements Runnable {
   private final int epoch;
   private final JSONObject result;
   private final String session;
   final HorizonSportsLoader loader;

   HorizonSportsResult(HorizonSportsLoader loader, String session, int epoch, JSONObject result) {
      this.loader = loader;
      this.session = session;
      this.epoch = epoch;
      this.result = result;
   }

   public void run() {
      if(session.equals(loader.activity.token) && epoch == loader.activity.preloadEpoch && !loader.activity.isFinishing()) {
         if(loader.activity.screen.equals("sports")) {
            loader.activity.renderSports(result);
         }

         // Partial results are only a preview; reschedule once the full agenda arrived
         if(!result.optBoolean("partial")) {
            loader.activity.scheduleSports();
         }
      }

   }
}
