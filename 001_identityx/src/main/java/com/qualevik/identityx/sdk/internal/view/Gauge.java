/*
 * Animated level meter built from thirty ImageViews looked up by resource name and driven by
 * Handler messages. start posts PROCESS, which turns rms (from update, or polled from the audio
 * queue) and threshold into a target bar count. DRAW then shows or hides one bar per message,
 * walking up or down. When it passes either end, PROCESS is posted again after 20 ms. stop hides
 * the bars and drops pending messages. The Handler uses the no-argument constructor, so it binds
 * to the looper of the thread that builds the Gauge.
 */
package com.qualevik.identityx.sdk.internal.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.platform.speech.Recognizer;

import java.util.concurrent.LinkedBlockingQueue;

public class Gauge {

  private final int MSG_START = 0;
  private final int MSG_STOP = 1;
  private final int MSG_PROCESS = 2;
  private final int MSG_DRAW = 3;

  private final int FRAME_DELAY_MS = 20;

  private ImageView bars[] = new ImageView[30];
  private int level = 0;
  private int rms = 0;
  private int threshold = 0;

  private LinkedBlockingQueue<Audio.AudioBuffer> audioQueue = null;

  public Gauge(Activity activity) {

    String barName = "";
    String band = "low";
    int barNumber = 0;
    for (int i = 0; i < bars.length; i++) {
      // Indices 0 to 3 map to bar_low_1 to bar_low_4, indices 4 to 11 map to bar_mid_1 to
      // bar_mid_8, and indices 12 to 29 map to bar_high_1 to bar_high_18. Any view that is not
      // found stays null, and setBarVisible skips it.
      if ((i >= 4) && (i < 12)) {
        barNumber = i - 4 + 1;
        band = "mid";
      } else if (i >= 12) {
        barNumber = i - 12 + 1;
        band = "high";
      } else {
        barNumber = i + 1;
        band = "low";
      }

      barName = "bar_" + band + "_" + barNumber;
      int id = activity.getResources().getIdentifier(barName, "id", activity.getPackageName());
      bars[i] = (ImageView) activity.findViewById(id);
    }
  }

  public Gauge(Activity activity, LinkedBlockingQueue<Audio.AudioBuffer> audioQueue) {
    this(activity);
    this.audioQueue = audioQueue;
  }

  /**
   * Returns the level drawn so far, not one computed from these arguments. With a queue, the next
   * buffer polled replaces rms.
   */
  public int update(int threshold, int rms) {
    this.threshold = threshold;
    this.rms = rms;
    return level;
  }

  public void start() {
    handler.sendEmptyMessage(MSG_START);
  }

  public void stop() {
    handler.sendEmptyMessage(MSG_STOP);
  }

  private Handler handler = new Handler() {

        // This state persists across messages. step is the target bar count, and i is the next bar
        // index DRAW will set.
        int step = 1;
        int i = 0;

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {

        case MSG_START:
          handler.sendEmptyMessage(MSG_PROCESS);
          break;

        // STOP hides all bars and drops pending DRAW and PROCESS messages.
        case MSG_STOP:
          level = 0;
          updateBars(0);
          handler.removeMessages(MSG_DRAW);
          handler.removeMessages(MSG_PROCESS);
          break;

        case MSG_PROCESS:
          // level takes the previous target, so comparing the new step against it decides whether
          // the bars grow or shrink.
          level = step;

          if (audioQueue != null) {
            Audio.AudioBuffer ab;
            try {
              // poll does not block this handler's (the UI) thread; with no audio yet, rms stays.
              ab = audioQueue.poll();
              if (ab != null) {
                rms = Recognizer.rms(ab.buffer);
              }
            } catch (Exception e) {
              // keep the rms value given by update()
            }
          }

          if (rms > 0) {
            // With threshold 500, stepSize is (2000-500)/30 = 50, and rms 800 gives pos
            // (800-500)/50 = 6. The second branch then makes it 19. The branch tests reach every
            // pos up to 7, including 0, 1 and negatives (1 becomes 4, -2 becomes -5). Values 8 to
            // 10 gain 10, and anything above 10 is kept as is. If threshold is 1970 or more,
            // stepSize is 0 or less, and pos keeps the previous step.
            int stepSize = (2000 - threshold) / 30;
            int pos = step;
            if (stepSize > 0) {
              pos = (rms - threshold) / stepSize;
            }

            if (pos >= 2 && pos < 5) {
              pos *= 3;
            } else if (pos <= 7 && pos < 10) {
              pos *= 3;
              pos++;
            } else if (pos <= 10 && pos < 15) {
              pos += 10;
            }
            step = pos;

          } else {
            step = 1;
          }

          // A shrinking meter is drawn from the top index down, and a growing one from index 0 up.
          if (step < level) {
            i = bars.length - 1;
          } else {
            i = 0;
          }

          // rms is cleared so that, without a new update or buffer, the next PROCESS sees 0 and
          // falls back to step 1.
          rms = 0;
          handler.sendEmptyMessage(MSG_DRAW);
          break;

        case MSG_DRAW:
          // Each DRAW sets one bar and posts the next DRAW at once, so a full sweep takes thirty
          // messages before the delayed PROCESS.
          if (i >= 0 && i < bars.length) {
            setBarVisible(step, i, bars[i]);
            if (step < level) {
              i--;
            } else {
              i++;
            }
            handler.sendEmptyMessage(MSG_DRAW);
          } else {
            handler.removeMessages(MSG_DRAW);
            handler.sendEmptyMessageDelayed(MSG_PROCESS, FRAME_DELAY_MS);
          }
          break;
      }
    }
  };

  private void updateBars(int newLevel) {
    int i = 0;
    if (newLevel < level) {
      for (i = bars.length-1; i > 0; i--) {
        setBarVisible(newLevel, i, bars[i]);
      }
    } else {
      for (ImageView bar : bars) {
        setBarVisible(newLevel, i, bar);
        i++;
      }
    }
    level = newLevel;
  }

  private void setBarVisible(int level, int index, ImageView iv) {
    if (iv == null) {
      return;
    }
    // Bars whose index is below the level are shown, so level 3 shows indices 0 to 2. A level of 0
    // or below hides all bars.
    if (index < level) {
      iv.setVisibility(View.VISIBLE);
    } else {
      iv.setVisibility(View.INVISIBLE);
    }
  }
}
