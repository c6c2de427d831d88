/*
 * Drives a text-prompted voice step. The first layout item's label is parsed as comma-separated
 * integers, which are shown one at a time in a counter view while the rest slide left in a strip
 * as audio is recorded. The record button starts a countdown (recording plus a repeating
 * ValueAnimator), or restarts it through retryRecording while the animator runs. When the animator
 * finishes, silence handling runs; a speech result is either dropped after a retry or submitted,
 * and a rejected submission resets the strip and button and shows an error. numberIndex,
 * layoutOffset and scrollOffset are shared by the animator callbacks and reset by resetScroll
 * before each countdown.
 */
package com.qualevik.identityx.sdk.script;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.network.RequestAdapter;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorLayoutItem;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.common.Events;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextPromptScriptFactor extends VoiceScriptFactor {

    /**
     * Both delays are in milliseconds. Each is used as the duration of one countdown step and as
     * the start delay before the first step.
     */
    private int verificationDelay = 800;
    private int enrollmentDelay = 800;

    /**
     * Pixel sizes read from dimension resources in populateNumbers; they must be set before
     * createNumberView runs.
     */
    private int numberViewWidth;
    private int numberViewHeight;
    private int numberViewPadding;

    /**
     * Distance in pixels the strip moves per number: one view width plus its right margin.
     */
    private int scrollStep;

    private Animator numberAnimator;
    private List<Integer> numberList = new ArrayList<>();
    private LeftNumberScrollView leftScrollView;
    private LinearLayout numberLayout;
    private TextView currentNumberView;

    /**
     * Index into numberList of the next number to show in currentNumberView;
     * createCountdownAnimator and onAnimationRepeat advance it.
     */
    private int numberIndex;
    /**
     * X position of the number strip at the start of the current step; each repeat lowers it by
     * scrollStep.
     */
    private float layoutOffset;
    /**
     * Offset handed to leftScrollView, growing by scrollStep per repeat.
     */
    private float scrollOffset;
    private Button recordButton;

    private LinearLayout.LayoutParams numberLayoutParams;

    private final String logTag = "DAON";
    /**
     * Static, so the count is shared by every instance in the process. It starts at 1 and rises on
     * each accepted submission, and the coach mark is shown only while it is still 1.
     */
    private static int successfulSubmissions = 1;

    @Override
    public void updateLayout(IXFactorLayout factorLayout) {

        // Every label is added to phrases, but only the first label is parsed into numbers.
        Vector<IXFactorLayoutItem> items = factorLayout.getItems();

        if (items != null) {
            for (IXFactorLayoutItem item : items) {
                phrases.add(item.getLabel());
            }
        }

        if (items != null && items.size() > 0) {
            String phrase = items.get(0).getLabel();
            // Each token must be an integer after trimming: "3, 7, 1" yields [3, 7, 1], while a
            // non-numeric token makes Integer.valueOf throw.
            StringTokenizer tokens = new StringTokenizer(phrase, ",");
            numberList.clear();
            while (tokens.hasMoreTokens()) {
                numberList.add(Integer.valueOf(tokens.nextToken().trim()));

            }
        }

        recordButton = (Button) activity.findViewById(R.id.identityx_script_record_btn);
        // A tap while the countdown animator runs restarts the attempt; otherwise it starts a new
        // one.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (numberAnimator != null && numberAnimator.isRunning()) {
                    restartCountdown();
                } else {
                    startCountdown();
                }
            }
        });

        leftScrollView = (LeftNumberScrollView) activity.findViewById(R.id.tp_left_scroll_view);
        numberLayout = (LinearLayout) activity.findViewById(R.id.tp_right_linear_layout);

        HorizontalScrollView hsv = (HorizontalScrollView) activity.findViewById(R.id.tp_horizontal_sv);
        // Consuming every touch leaves the scroll position driven only by the animator.
        hsv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // disable manual scrolling
                return true;
            }
        });

        currentNumberView = (TextView) activity.findViewById(R.id.tp_counter_view);

        // Total text-prompted factors in the script, used as the denominator of the enrollment
        // counter.
        final int numFactors = script.getScript().getNumberOfFactors("text-prompted");

        final TextView counterView = (TextView) activity.findViewById(R.id.tp_script_counter);
        if (counterView != null){
            try{
                // isEnrollment may throw; any exception here leaves the counter untouched.
                if(isEnrollment()){
                    counterView.post(new Runnable() {
                        @Override
                        public void run() {
                            // factor.getIndex() is zero-based, so the first of three factors reads
                            // "1/3".
                            counterView.setText((factor.getIndex() + 1) + "/" + numFactors);
                        }
                    });
                }
                else{
                    counterView.setVisibility(View.GONE);
                }
            }
            catch(Exception ignore){}
        }

        // Posted to the main looper because these steps change views.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                populateNumbers(numberList);
                recordButton.setText(R.string.voice_record_start);
                try{
                    // Exceptions from isEnrollment or the coach mark are logged rather than
                    // stopping layout setup.
                    if(isEnrollment() && successfulSubmissions == 1){
                        showCoachMark();
                    }
                }catch(Exception ex){
                    Log.e(logTag, ex.getMessage());
                }
            }
        });
    }

    private void showCoachMark(){
        // A full-screen dialog with a transparent window overlays the prompt; tapping its master
        // view or outside it dismisses it.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.text_prompted_coach_mark);
        dialog.setCanceledOnTouchOutside(true);

        View masterView = dialog.findViewById(R.id.coach_mark_master_view);
        masterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void restartCountdown() {
        // While a retry is pending, further taps are ignored until speechResultAvailable clears
        // retry.
        if (retry) {
            return;
        }

        if (numberAnimator != null && numberAnimator.isRunning()) {
            numberAnimator.cancel();
            // The strip goes back to its first number, as in startCountdown. A fresh animator is
            // then started and immediately cancelled. This applies its first frame (the first
            // number and the layout at its start) without running the countdown. The cancel also
            // reaches onAnimationEnd.
            resetScroll();
            numberAnimator = createCountdownAnimator();
            numberAnimator.start();
            numberAnimator.cancel();
        }
        // Runs whether or not the animator was running.
        retryRecording();
    }

    @Override
    public void speechResultAvailable() {
        // A result that arrives after a retry belongs to the abandoned attempt, so it is dropped
        // and only the button label is reset; otherwise the result is submitted.
        if (retry) {
            retry = false;
            // reset button
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recordButton.setText(R.string.voice_record_start);
                }
            });
        } else {
            submitVoiceData();
        }
    }

    private void handleSilence() {
        if (numberAnimator != null && numberAnimator.isRunning()) {
            numberAnimator.cancel();
            resetScroll();
        }
        silenceDetected();
    }

    private void resetScroll() {
        // Returns to the first number; leftScrollView gets null and 0 until the next animator
        // update.
        numberIndex = 0;
        layoutOffset = 0;
        scrollOffset = 0;
        leftScrollView.setValues(null, 0);
    }

    private void startCountdown() {
        // No second recording or animator is started while one is in progress.
        if (isRecording()) {
            return;
        }

        resetScroll();

        if (numberAnimator == null || (numberAnimator != null && !numberAnimator.isRunning())) {
            startRecording();
            numberAnimator = createCountdownAnimator();
            // The strip waits one step delay before moving, e.g. 800 ms.
            numberAnimator.setStartDelay(getStepDelay());
            numberAnimator.start();
            // The button now reads as retry; a tap while the animator runs goes to
            // restartCountdown.
            recordButton.setText(R.string.voice_record_retry);
            recordButton.setEnabled(true); // enable button after initial recording
        }
    }

    private int getStepDelay() {
        // If isEnrollment throws, the verification delay is used.
        try {
            return (isEnrollment() ? enrollmentDelay : verificationDelay);
        } catch (Exception ignore) {
        }

        return verificationDelay;
    }

    private Animator createCountdownAnimator() {
        // Shows numberList[numberIndex] and advances the index, so numberList must not be empty;
        // after resetScroll this shows the first number and leaves numberIndex at 1.
        currentNumberView.setText(Integer.toString(numberList.get(numberIndex++).intValue()));

        // One cycle slides the strip one scrollStep. With repeatCount equal to the list size, the
        // animator runs size + 1 cycles: three numbers at 800 ms give 4 × 800 = 3200 ms after the
        // 800 ms start delay, 4000 ms in all.
        ValueAnimator anim = ValueAnimator.ofFloat(0, scrollStep);

        anim.setRepeatCount(numberList.size());
        anim.setDuration(getStepDelay());
        anim.setInterpolator(new AccelerateInterpolator());

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Within a step the strip moves from layoutOffset to layoutOffset - scrollStep.
                numberLayout.setX(layoutOffset - value);

                if (numberIndex > 0) {
                    leftScrollView.setValues(numberList, scrollOffset + value);
                }
            }
        });

        AnimatorListenerAdapter animEndListener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reaching the end with no retry pending means the whole prompt elapsed, so it is
                // treated as silence; cancels made by this class also land here.
                if (!retry) {
                    handleSilence();
                }

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Commits the finished step, so the next step starts one scrollStep further left.
                layoutOffset -= scrollStep;

                if (numberIndex > 0) {
                    scrollOffset += scrollStep;
                }

                // Trace for [3, 7, 1]: the first repeat shows 7 (index 2), and the second shows 1
                // (index 3). The third finds the index equal to the size and changes nothing while
                // the strip slides through the final cycle.
                if (numberIndex < numberList.size()) {
                    currentNumberView.setText(Integer.toString(numberList.get(numberIndex)));
                    currentNumberView.invalidate();
                    numberIndex++;
                } else {
                    return;
                }
            }
        };
        anim.addListener(animEndListener);
        return anim;
    }

    @SuppressLint("InflateParams")
    private void populateNumbers(List<Integer> numbers) {
        int size = numbers.size();

        Resources r = activity.getResources();
        numberViewWidth = r.getDimensionPixelSize(R.dimen.number_view_width);
        numberViewHeight = r.getDimensionPixelSize(R.dimen.number_view_height);
        numberViewPadding = r.getDimensionPixelSize(R.dimen.number_view_padding);

        // For example, a width of 60 px and padding of 10 px give a step of 70 px, matching the
        // right margin set below.
        scrollStep = numberViewWidth + numberViewPadding;

        numberLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        numberLayoutParams.setMargins(0, 0, numberViewPadding, 0);

        // Starts at 1 because the first number goes in currentNumberView, so the strip holds only
        // the numbers still to come.
        for (int i = 1; i < size; i++) {
            numberLayout.addView(createNumberView(i));
        }
        // Uses numberIndex as it stands (0 for a fresh instance) and advances it.
        currentNumberView.setText(Integer.toString(numbers.get(numberIndex++)));
    }

    private TextView createNumberView(int index) {
        // Inflated with no parent, so the layout params are set explicitly below.
        TextView numberView = (TextView) activity.getLayoutInflater().inflate(R.layout.number_view, null);

        numberView.setText(Integer.toString(numberList.get(index)));
        numberView.setWidth(numberViewWidth);
        numberView.setHeight(numberViewHeight);
        numberView.setLayoutParams(numberLayoutParams);

        return numberView;
    }

    @Override
    protected void submitVoiceData() {
        Events.send(activity, Events.Action.VOICE, Events.State.START);

        showProgressMessage(R.string.script_voice_verify, true);

        // View changes are posted to the main looper; the button stays hidden until
        // handleVoiceFailure shows it again.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                currentNumberView.setText("");
                recordButton.setVisibility(View.GONE);
            }
        });

        // invoke submit data
        script.submitData(new RequestAdapter() { // use a request
            // listener to receive
            // callbacks

            @Override
            public void requestFailed(Response networkResponse) {
                // A negative code sends only a script failure event, with no reset of the strip or
                // button here.
                if (networkResponse.getCode() < 0) {
                    Events.send(activity, Events.Action.SCRIPT, Events.State.FAIL);
                } else {
                    IXResponse response = new IXResponse(networkResponse);
                    handleVoiceFailure(response);
                }
            }

            @Override
            public void requestSucceeded(Response networkResponse) {
                IXResponse response = new IXResponse(networkResponse);
                // A successful request can still carry a rejected processing result, which takes
                // the same path as a failed request.
                if (response.isValidProcessingResult()) {
                    factor.clearResult("audio");

                    Events.send(activity, Events.Action.VOICE, Events.State.OK);
                    state.voiceAccepted(); // update script state to indicate
                    // success

                    script.next();
                    // Raising the shared count keeps the coach mark from showing for later
                    // factors.
                    successfulSubmissions++;

                } else { // invalid processing result
                    handleVoiceFailure(response);
                }
            }


        });
    }

    private void handleVoiceFailure(IXResponse response) {
        // Drops the stored audio result before the next attempt.
        factor.clearResult("audio");

        // Reset audio button
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The strip goes back to its first number, as in startCountdown; then, as in
                // restartCountdown, start followed by cancel redraws the first frame so the number
                // strip is shown again before the next attempt.
                resetScroll();
                // Restores the strip, then re-enables and shows the button with its start label,
                // so the next tap calls startCountdown.
                numberAnimator = createCountdownAnimator();
                numberAnimator.start();
                numberAnimator.cancel();
                recordButton.setEnabled(true);
                recordButton.setText(R.string.voice_record_start);
                recordButton.setVisibility(View.VISIBLE);
            }
        });

        showProcessingError(response);
    }

    private void showProcessingError(IXResponse response) {
        int processingResult = response.getProcessingResult();

        // The processing result code feeds both the failure event and the choice of error message.
        Events.send(activity, Events.Action.VOICE, Events.State.FAIL, processingResult);

        showErrorMessage(processingResult, R.string.script_voice_verify_failed);
    }
}
