package com.zenvobex.android;

import android.view.MotionEvent;
import android.view.View;

class HorizonLiveTouch implements View.OnTouchListener {
   final HorizonActivity activity;

   HorizonLiveTouch(HorizonActivity activity) {
      this.activity = activity;
   }

   public boolean onTouch(View view, MotionEvent event) {
      // Reacts only to ACTION_UP. Returning true consumes every touch, so the view never sees a
      // click.
      if(event.getAction() == MotionEvent.ACTION_UP) {
         // Expansion needs a selected channel. Once expanded, further taps toggle the controls
         // instead.
         if(!activity.liveExpanded && activity.selected != null) {
            activity.expandLive();
         } else if(activity.liveExpanded) {
            activity.toggleLiveControls();
         }
      }

      return true;
   }
}
