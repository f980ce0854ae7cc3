package com.zenvobex.android;

import org.json.JSONObject;

class HorizonLiveEpgRequest implements HorizonActivity.Work {
   private final JSONObject item;
   final HorizonActivity activity;

   HorizonLiveEpgRequest(HorizonActivity activity, JSONObject item) {
      this.activity = activity;
      this.item = item;
   }

   public JSONObject run() throws Exception {
      // stream_id is preferred over id, as in the play request, and the id goes through encode.
      String streamId = activity.encode(activity.value(item, "stream_id", "id"));
      // Unlike the play request, no HorizonFlowUi suffix is added.
      String path = activity.auth("epg.php?stream_id=" + streamId);
      return activity.request(path, null, false);
   }
}
