package com.zenvobex.android;

import org.json.JSONObject;

class HorizonActivity$58 implements HorizonActivity.Reply {
   private final int val$serial;
   private final JSONObject val$item;
   final HorizonActivity this$0;

   HorizonActivity$58(HorizonActivity activity, int serial, JSONObject item) {
      this.this$0 = activity;
      this.val$serial = serial;
      this.val$item = item;
   }

   public void done(JSONObject response) {
      // Drops replies that belong to an old selection or arrive after the EPG view is gone.
      if(this.val$serial == this.this$0.selectionSerial && this.this$0.epg != null) {
         String title = this.this$0.title(this.val$item);
         // A missing now falls back to an unavailable-programme text. A missing next leaves its
         // line empty.
         String now = response.optString("now", "Programa\u00e7\u00e3o indispon\u00edvel");
         String next = response.optString("next", "");
         String text = String.valueOf(title) + "\nAgora: " + now + "\nA seguir: " + next;
         this.this$0.setLiveEpg(text);
      }

   }
}
