/*
 * Fetches the sports agenda for three modalities in a fixed order, merging their rows into one
 * items list and a per-modality sectors map. Rows gathered so far are posted to the activity's
 * main handler as partial results, and the final agenda is saved to the session file and published
 * on the activity under catalogCommitLock. The session token and preload epoch are checked before
 * each request and again before committing, so a stale run stops without publishing. The finally
 * block clears sportsWarming and posts a reschedule when the run has gone stale.
 */
package com.zenvobex.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HorizonSportsLoader implements Runnable {
   private final int epoch;
   private final JSONObject previous;
   private final String session;
   final HorizonActivity activity;

   HorizonSportsLoader(HorizonActivity activity, String session, int epoch, JSONObject previous) {
      this.activity = activity;
      this.session = session;
      this.epoch = epoch;
      this.previous = previous;
   }

   // Posts the rows gathered so far as a partial agenda, unless a previous agenda is still shown
   private void showAvailable(JSONArray items) throws JSONException {
      // A previous agenda with rows stays on screen rather than being replaced by a shorter
      // partial list.
      if(previous != null) {
         JSONArray previousItems = previous.optJSONArray("items");
         if(previousItems != null && previousItems.length() != 0) {
            return;
         }
      }

      // Copying means later appends to items do not change the snapshot already posted.
      JSONArray copy = new JSONArray();
      int length = items.length();

      for(int index = 0; index < length; ++index) {
         Object row = items.opt(index);
         copy.put(row);
      }

      JSONObject partial = new JSONObject();
      partial.put("items", copy);
      partial.put("partial", true);
      activity.main.post(new HorizonSportsResult(this, session, epoch, partial));
   }

   // Writes to a temporary file first and moves it over the target; failures are ignored
   private void storeAgenda(File file, JSONObject agenda) {
      try {
         byte[] bytes = agenda.toString().getBytes("UTF-8");
         File tempFile = new File(file.getPath() + ".tmp");
         FileOutputStream stream = new FileOutputStream(tempFile);

         try {
            stream.write(bytes);
         } finally {
            stream.close();
         }

         // If the rename fails, the temporary file is deleted and the existing agenda file is left
         // as it was.
         if(!tempFile.renameTo(file)) {
            tempFile.delete();
         }

      } catch(Exception e) {
      }
   }

   public void run() {
      try {
         JSONArray items = new JSONArray();
         JSONObject sectors = new JSONObject();
         String warning = "";
         // The order matters: partial results are posted only after the first two modalities, and
         // the final item order follows this array.
         String[] modalities = {"football", "basketball", "ufc"};
         int cacheMinutes = 60;
         boolean complete = true;

         for(int index = 0; index < modalities.length; ++index) {
            String modality = modalities[index];
            JSONArray rows = new JSONArray();

            try {
               // A run whose session or epoch is no longer current returns before any further
               // request, and the finally block then posts a reschedule.
               if(!session.equals(activity.token) || epoch != activity.preloadEpoch) {
                  return;
               }

               JSONObject response = activity.requestSports("sports.php?modality=" + activity.encode(modality) + "&token=" + activity.encode(session));
               // Only 5, 10, 15, 30 or 60 are accepted; any other value keeps the current one. The
               // last accepted value across the modalities wins.
               int minutes = response.optInt("cache_minutes", cacheMinutes);
               if(minutes == 5 || minutes == 10 || minutes == 15 || minutes == 30 || minutes == 60) {
                  cacheMinutes = minutes;
               }

               if(response.optBoolean("success", true)) {
                  rows = activity.rows(response);
               } else if(!activity.value(response, "message", "error").toLowerCase(Locale.ROOT).contains("desativad")) {
                  throw new IOException("Agenda indispon\u00edvel");
               }
            } catch(Exception e) {
               // Fall back to the previously loaded sector for this modality
               warning = SportsFeed.error(e);
               if(previous != null) {
                  JSONObject previousSectors = previous.optJSONObject("sectors");
                  if(previousSectors != null && previousSectors.optJSONArray(modality) != null) {
                     rows = previousSectors.optJSONArray(modality);
                  }
               }

               // A single failed modality makes fetched_at backdated, even when its rows came from
               // the previous agenda.
               complete = false;
            }

            sectors.put(modality, rows);
            int count = 0;

            while(count < rows.length()) {
               items.put(rows.optJSONObject(count));
               ++count;
            }

            // The last modality posts no partial result, because the full result follows right
            // after it.
            if(count != 0 && index < 2) {
               this.showAvailable(items);
            }
         }

         JSONObject result = new JSONObject();
         result.put("success", true);
         result.put("items", items);
         result.put("sectors", sectors);
         result.put("warning", warning);
         result.put("cache_minutes", cacheMinutes);
         // An empty or incomplete agenda is marked as almost expired so it is refreshed soon
         result.put("fetched_at", items.length() != 0 && complete ? HorizonSportsClock.nowMillis()
               : HorizonSportsClock.nowMillis() - cacheMinutes * 60000L + 60000L);

         // Holding the lock makes the stale check, the file write and the publish happen together
         // with respect to other holders of catalogCommitLock.
         synchronized(activity.catalogCommitLock) {
            if(!session.equals(activity.token) || epoch != activity.preloadEpoch) {
               return;
            }

            this.storeAgenda(activity.sportsFile(session), result);
            activity.sportsReady = result;
            activity.sportsReadySession = session;
         }

         activity.main.post(new HorizonSportsResult(this, session, epoch, result));
         activity.warmSportsImages(items, session, epoch);
      } catch(Exception e) {
         // Reached by failures outside the per-modality handler, such as JSON or file-path errors.
         activity.main.post(new HorizonSportsFailure(this, session));
      } finally {
         // This runs on every exit, including the early stale returns.
         activity.sportsWarming = false;
         if(!session.equals(activity.token) || epoch != activity.preloadEpoch) {
            activity.main.post(new HorizonSportsReschedule(this));
         }
      }
   }
}
