package com.zenvobex.android;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the sports agenda for one session and preload epoch, fetching each modality in turn. The
 * result is committed only if both still match.
 */
class HorizonActivity$86 implements Runnable {
   private final int val$epoch;
   private final JSONObject val$previous;
   private final String val$session;
   final HorizonActivity this$0;

   HorizonActivity$86(HorizonActivity activity, String session, int epoch, JSONObject previous) {
      this.this$0 = activity;
      this.val$session = session;
      this.val$epoch = epoch;
      this.val$previous = previous;
   }

   // Posts the rows gathered so far as a partial agenda, unless a previous agenda is still shown
   private void showAvailable(JSONArray items) throws JSONException {
      if(this.val$previous != null) {
         JSONArray previousItems = this.val$previous.optJSONArray("items");
         if(previousItems != null && previousItems.length() != 0) {
            return;
         }
      }

      // A copy is posted, so rows the loader appends later do not change the preview.
      JSONArray copy = new JSONArray();
      int length = items.length();

      for(int index = 0; index < length; ++index) {
         Object row = items.opt(index);
         copy.put(row);
      }

      JSONObject partial = new JSONObject();
      partial.put("items", copy);
      partial.put("partial", true);
      Handler handler = this.this$0.main;
      String session = this.val$session;
      int epoch = this.val$epoch;
      handler.post(new HorizonActivity$86$2(this, session, epoch, partial));
   }

   // Writes to a temporary file first and moves it over the target; failures are ignored
   private void storeAgenda(File file, JSONObject agenda) {
      try {
         byte[] bytes = agenda.toString().getBytes("UTF-8");
         StringBuilder builder = new StringBuilder();
         String path = file.getPath();
         StringBuilder pathBuilder = builder.append(path);
         String tempPath = pathBuilder.append(".tmp").toString();
         File tempFile = new File(tempPath);
         FileOutputStream stream = new FileOutputStream(tempFile);

         try {
            stream.write(bytes);
         } finally {
            stream.close();
         }

         // If the rename fails, the temporary file is deleted so it does not linger.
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
         String[] modalities = {"football", "basketball", "ufc"};
         // Default cache period in minutes. Only an allowed value from a response replaces it.
         int cacheMinutes = 60;
         boolean complete = true;

         // The bound 3 must match the length of modalities.
         for(int index = 0; index < 3; ++index) {
            String modality = modalities[index];
            JSONArray rows = new JSONArray();

            try {
               // Returns early when the session or epoch changed. The finally block still runs.
               if(!this.val$session.equals(this.this$0.token) || this.val$epoch != this.this$0.preloadEpoch) {
                  return;
               }

               JSONObject response = this.this$0.requestSports("sports.php?modality=" + this.this$0.q(modality) + "&token=" + this.this$0.q(this.val$session));
               int minutes = response.optInt("cache_minutes", cacheMinutes);
               // Only 5, 10, 15, 30 or 60 are accepted, and the last accepted value wins.
               if(minutes == 5 || minutes == 10 || minutes == 15 || minutes == 30 || minutes == 60) {
                  cacheMinutes = minutes;
               }

               // A missing success flag counts as success.
               if(response.optBoolean("success", true)) {
                  rows = this.this$0.rows(response);
               } else if(!this.this$0.value(response, "message", "error").toLowerCase(Locale.ROOT).contains("desativad")) {
                  throw new IOException("Agenda indispon\u00edvel");
               }
            } catch(Exception e) {
               // Fall back to the previously loaded sector for this modality
               warning = SportsFeed.error(e);
               if(this.val$previous != null) {
                  JSONObject previousSectors = this.val$previous.optJSONObject("sectors");
                  if(previousSectors != null && previousSectors.optJSONArray(modality) != null) {
                     rows = previousSectors.optJSONArray(modality);
                  }
               }

               // Any failed modality marks the whole agenda incomplete.
               complete = false;
            }

            // Every modality gets a sector, even an empty one, so a later load can fall back to
            // it.
            sectors.put(modality, rows);
            int count = 0;

            while(count < rows.length()) {
               // Items keep modality order: football, then basketball, then ufc.
               items.put(rows.optJSONObject(count));
               ++count;
            }

            // Previews are posted only after the first two modalities. The last one is covered by
            // the full result.
            if(count != 0 && index < 2) {
               this.showAvailable(items);
            }
         }

         JSONObject result = new JSONObject();
         result.put("success", true);
         result.put("items", items);
         result.put("sectors", sectors);
         result.put("warning", warning);
         // cache_minutes also ages incomplete results. With 60, fetched_at is now minus 3600000
         // plus 60000, leaving one minute before it expires.
         result.put("cache_minutes", cacheMinutes);
         // An empty or incomplete agenda is marked as almost expired so it is refreshed soon
         result.put("fetched_at", items.length() != 0 && complete ? HorizonSportsClock.nowMillis()
               : HorizonSportsClock.nowMillis() - cacheMinutes * 60000L + 60000L);

         // The check and the commit happen under catalogCommitLock, so a superseded load cannot
         // overwrite the file or sportsReady.
         synchronized(this.this$0.catalogCommitLock) {
            if(!this.val$session.equals(this.this$0.token) || this.val$epoch != this.this$0.preloadEpoch) {
               return;
            }

            this.storeAgenda(this.this$0.sportsFile(this.val$session), result);
            this.this$0.sportsReady = result;
            this.this$0.sportsReadySession = this.val$session;
         }

         this.this$0.main.post(new HorizonActivity$86$2(this, this.val$session, this.val$epoch, result));
         this.this$0.warmSportsImages(items, this.val$session, this.val$epoch);
      } catch(Exception e) {
         // Any unexpected failure is reported on the main thread for the same session.
         this.this$0.main.post(new HorizonActivity$86$3(this, this.val$session));
      } finally {
         // sportsWarming is cleared on every exit, including the early returns.
         this.this$0.sportsWarming = false;
         // A superseded load posts a reschedule check, which acts only if sports is still visible.
         if(!this.val$session.equals(this.this$0.token) || this.val$epoch != this.this$0.preloadEpoch) {
            this.this$0.main.post(new HorizonActivity$86$1(this));
         }
      }
   }
}
