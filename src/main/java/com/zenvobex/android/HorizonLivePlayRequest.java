package com.zenvobex.android;

import org.json.JSONObject;

class HorizonLivePlayRequest implements HorizonActivity.Work {
   private final JSONObject item;
   final HorizonActivity activity;

   HorizonLivePlayRequest(HorizonActivity activity, JSONObject item) {
      this.activity = activity;
      this.item = item;
   }

   public JSONObject run() throws Exception {
      // The id is read from stream_id, then id, and passed through encode before it enters the
      // query string.
      String streamId = activity.encode(activity.value(item, "stream_id", "id"));
      // Asks the panel for the live play address, with the HorizonFlowUi suffix appended.
      return activity.request(activity.auth("play.php?type=live&id=" + streamId + HorizonFlowUi.suffix(activity)), null, false);
   }
}
