package com.zenvobex.android;

import org.json.JSONObject;

class HorizonActivity$55 implements HorizonActivity.Work {
   private final JSONObject val$item;
   final HorizonActivity this$0;

   HorizonActivity$55(HorizonActivity activity, JSONObject item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public JSONObject run() throws Exception {
      HorizonActivity activity = this.this$0;
      HorizonActivity activity1 = this.this$0;
      JSONObject item = this.val$item;
      // The id is read from stream_id, then id, and passed through q before it enters the query
      // string.
      String streamId = activity1.q(activity1.value(item, "stream_id", "id"));
      // Asks the panel for the live play address, with the HorizonFlowUi suffix appended.
      return activity.request(activity.auth("play.php?type=live&id=" + streamId + HorizonFlowUi.suffix(this.this$0)), null, false);
   }
}
