/*
 * Shows the reply to an EPG request in the live panel, but only while the selection serial
 * captured at request time is still current and an epg view exists.
 */
package com.zenvobex.android;

import org.json.JSONObject;

class HorizonLiveEpgReply implements HorizonActivity.Reply {
   private final int serial;
   private final JSONObject item;
   final HorizonActivity activity;

   HorizonLiveEpgReply(HorizonActivity activity, int serial, JSONObject item) {
      this.activity = activity;
      this.serial = serial;
      this.item = item;
   }

   public void done(JSONObject response) {
      if(serial == activity.selectionSerial && activity.epg != null) {
         String title = activity.title(item);
         // A missing "now" falls back to the unavailable-programme text and a missing "next" to an
         // empty string, so all three lines keep their labels.
         String now = response.optString("now", "Programa\u00e7\u00e3o indispon\u00edvel");
         String next = response.optString("next", "");
         String text = title + "\nAgora: " + now + "\nA seguir: " + next;
         activity.setLiveEpg(text);
      }

   }
}
