package com.zenvobex.android;

import org.json.JSONObject;

class HorizonActivity$57 implements HorizonActivity.Work {
   private final JSONObject val$item;
   final HorizonActivity this$0;

   HorizonActivity$57(HorizonActivity activity, JSONObject item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public JSONObject run() throws Exception {
      HorizonActivity activity = this.this$0;
      HorizonActivity activity1 = this.this$0;
      JSONObject item = this.val$item;
      // stream_id is preferred over id, as in the play request, and the id goes through q.
      String streamId = activity1.q(activity1.value(item, "stream_id", "id"));
      // Unlike the play request, no HorizonFlowUi suffix is added.
      String path = activity.auth("epg.php?stream_id=" + streamId);
      return activity.request(path, null, false);
   }
}
