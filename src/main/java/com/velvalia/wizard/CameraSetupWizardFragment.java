/*
 * Runs a multi-page camera setup wizard inside a single fragment by swapping layouts into one
 * container rather than using separate fragments. currentLayout records the page on screen, and
 * the step, button and swipe listeners switch on it to pick the next page: begin, config, slip
 * pages 1 to 4, finish, and a demo page. The wizard mode read in onCreateView decides which layout
 * set the fields point to, before any page is shown. Outcomes that leave the wizard go to the host
 * as action codes through the callback, while titles and close handling go through the host's
 * title bar.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

import android.os.CountDownTimer;

import java.util.Objects;

public class CameraSetupWizardFragment extends Fragment {

    private ViewGroup rootContainer;
    /**
     * The fragment's own root view, captured by showLayout on first use and then reused as the
     * frame each page is swapped into.
     */
    private ViewGroup contentContainer;

    private ProgressBar autoSwipeProgress;
    private CountDownTimer autoSwipeTimer;
    /**
     * startAutoSwipe returns immediately while this is false, its initial value.
     */
    private boolean autoSwipeEnabled = false;

    SensorSelectListener callback = null;


    /**
     * Defaults are the outdoor camera set; useOutdoorPtLayouts and useIndoorPtLayouts overwrite
     * some of them, and any field they leave alone keeps its default here.
     */
    private int beginLayout = R.layout.wizard_outdoor_cam_begin;
    private int configLayout = R.layout.wizard_outdoor_cam_config;
    private int configureSlip1Layout = R.layout.wizard_outdoor_cam_configure_slip1;
    private int configureSlip2Layout = R.layout.wizard_outdoor_cam_configure_slip2;
    private int configureSlip3Layout = R.layout.wizard_outdoor_cam_configure_slip3;
    private int configureSlip4Layout = R.layout.wizard_outdoor_cam_configure_slip4;
    private int finishLayout = R.layout.wizard_outdoor_cam_configure_finish;
    private int demoLayout = R.layout.wizard_outdoor_cam_demo;

    private int setupTitle= R.string.setting_wizard_title_setup_camera;
    private int configTitle = R.string.setting_wizard_title_config;
    private int demoTitle = R.string.setting_wizard_title_demo;

    /**
     * Every navigation decision switches on this value, and showLayout updates it each time a page
     * is shown.
     */
    private int currentLayout = beginLayout;

    /**
     * Set to 1 by any ACTION_MOVE and reset on each ACTION_UP, so a tap without movement never
     * counts as a swipe.
     */
    private int touchState = 0;
    private Button finishButton;

    private int mode;
    /**
     * Set by the Watch Demo button and cleared by showBeginPage; it switches page titles to the
     * demo title and changes what the finish button does.
     */
    private boolean demoMode = false;

    /**
     * Passed as the title bar back action: from a config page it returns to the begin page, and
     * from any slip page to the config page.
     */
    private View.OnClickListener stepClickListener = v -> {
        switch (currentLayout) {
            case R.layout.wizard_indoor_pt_cam_config:
            case R.layout.wizard_outdoor_cam_config: {
                showBeginPage();
                break;
            }
            case R.layout.wizard_indoor_pt_cam_configure_slip2:
            case R.layout.wizard_indoor_pt_cam_configure_slip3:
            case R.layout.wizard_indoor_pt_cam_configure_slip4:
            case R.layout.wizard_outdoor_cam_configure_slip1:
            case R.layout.wizard_outdoor_cam_configure_slip2:
            case R.layout.wizard_outdoor_cam_configure_slip3:
            case R.layout.wizard_outdoor_cam_configure_slip4:
            case R.layout.wizard_outdoor_pt_cam_configure_slip3:
            case R.layout.wizard_outdoor_pt_cam_configure_slip4: {
                showConfigPage();
                break;
            }
        }
    };

    /**
     * Used as the close action on every page except begin, where showBeginPage passes null.
     */
    private View.OnClickListener closeClickListener = view -> {
        ((FragmentActivityWizard) Objects.requireNonNull(getActivity())).closeWizard();

    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's ID, so one listener serves every button on every
            // page; it is bound again to the buttons of each newly inflated page.
            switch (view.getId()) {
                case R.id.wizardBtnConfighre: {
                    showConfigPage();
                    break;
                }
                case R.id.wizardBtnConnectExitingCamera: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("action", 2);
                    callback.onSensorSelected(bundle);
                    break;
                }
                case R.id.wizardBtnWatchDemo: {
                    demoMode = true;
                    showConfigPage();
                    break;
                }
                case R.id.wizardOdCamDemoBtnNext: {
                    showBeginPage();
                    break;
                }
                case R.id.wizard_btn_previous: {
                    goToPreviousStep();
                    break;
                }
                case R.id.wizard_btn_next: {
                    goToNextStep();
                    break;
                }
                case R.id.wizardOdCamConnBtnNext: {
                    showSlipPage();
                    break;
                }
                case R.id.wizardOdCamConnFinishBtnNext: {
                    // In demo mode the flow ends locally, on the begin page for mode 37 and on the
                    // demo page otherwise; only a real setup reports action 4 to the host.
                    if ( demoMode ) {
                        if ( mode == 37 ) showBeginPage();
                        else showDemoPage();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action", 4);
                        callback.onSensorSelected(bundle);
                    }
                    break;
                }
            }
        }
    };

    private View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {
        PointF prePoint = new PointF();
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Masking removes the pointer index bits, leaving only the action type.
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;// 多点触摸
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    this.prePoint.set(motionEvent.getX(), motionEvent.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchState==1) {
                        // Positive means the finger moved left. Example: down at x=300 and up at
                        // x=150 gives 150, past the 100-pixel threshold, so the wizard advances;
                        // down at 150 and up at 300 gives -150 and goes back.
                        float swipeDistance = this.prePoint.x - motionEvent.getX();
                        try {
                            if (Math.abs(swipeDistance) > 100.0F) {
                                if (swipeDistance < 0.0F) {
                                    goToPreviousStep();
                                } else {
                                    goToNextStep();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    touchState=0;
                    break;
            }
            // Returning true consumes every event, which keeps the later MOVE and UP events of the
            // gesture coming to this listener.
            return true;
        }
    };

    private void showFinishPage() {
        // The finish page gets no back action, only close.
        showLayout(finishLayout, demoMode? demoTitle:configTitle, null, closeClickListener);
        ImageView animImage = contentContainer.findViewById(R.id.configAnimImg);
        AnimationDrawable animation = null;
        // The cast requires the finish layout's image drawable to be an AnimationDrawable; a
        // layout without configAnimImg skips the animation.
        if (animImage != null) animation = (AnimationDrawable)animImage.getDrawable();
        if (animation != null) animation.start();
        finishButton = contentContainer.findViewById(R.id.wizardOdCamConnFinishBtnNext);
        if ( finishButton!=null) finishButton.setOnClickListener(buttonClickListener);
    }

    private void goToNextStep() {
        // Cancelling first stops a pending timer from advancing a second time after a manual step.
        cancelAutoSwipe();
        switch (currentLayout) {
            case R.layout.wizard_indoor_pt_cam_configure_slip2: {
                currentLayout = configureSlip3Layout;
                break;
            }
            case R.layout.wizard_indoor_pt_cam_configure_slip4:
            case R.layout.wizard_outdoor_cam_configure_slip4:
            case R.layout.wizard_outdoor_pt_cam_configure_slip4:
                showFinishPage();
                break;
            // Example in mode 37: slip 1 is still the outdoor camera layout because
            // useIndoorPtLayouts leaves it unchanged, and this case moves on to the indoor PT slip
            // 2 layout.
            case R.layout.wizard_outdoor_cam_configure_slip1: {
                currentLayout = configureSlip2Layout;
                break;
            }
            case R.layout.wizard_outdoor_cam_configure_slip2: {
                currentLayout = configureSlip3Layout;
                break;
            }
            case R.layout.wizard_indoor_pt_cam_configure_slip3:
            case R.layout.wizard_outdoor_cam_configure_slip3:
            case R.layout.wizard_outdoor_pt_cam_configure_slip3: {
                // Reads the field rather than a fixed ID, so each mode's slip 3 advances to that
                // mode's slip 4 layout.
                currentLayout = configureSlip4Layout;
                break;
            }
            default:
                return;
        }
        // showFinishPage already set currentLayout to finishLayout, so this skips re-showing a
        // slip and restarting the auto swipe. A swipe on a page that is not a slip does nothing.
        if (currentLayout != finishLayout) {
            showLayout(currentLayout, configTitle, stepClickListener, closeClickListener);
            bindNavigationButtons();
            startAutoSwipe();
        }
    }

    private void goToPreviousStep() {
        // Cancels the timer and, unlike goToNextStep, does not restart it, so auto advance stops
        // once the user goes back.
        cancelAutoSwipe();
        switch (currentLayout) {
            case R.layout.wizard_indoor_pt_cam_configure_slip2: {
                showLayout(configureSlip1Layout, configTitle, stepClickListener, closeClickListener);
                break;
            }
            case R.layout.wizard_indoor_pt_cam_configure_slip3: {
                showLayout(configureSlip2Layout, configTitle, stepClickListener, closeClickListener);
                break;
            }
            case R.layout.wizard_indoor_pt_cam_configure_slip4:
            case R.layout.wizard_outdoor_cam_configure_slip4:
            case R.layout.wizard_outdoor_pt_cam_configure_slip4: {
                currentLayout = configureSlip3Layout;
                showLayout(currentLayout, configTitle, stepClickListener, closeClickListener);
                break;
            }
            // Slip 1 is the first slip page in every mode, so going back from it returns to the
            // config page.
            case R.layout.wizard_outdoor_cam_configure_slip1: {
                showConfigPage();
                break;
            }
            case R.layout.wizard_outdoor_cam_configure_slip2: {
                currentLayout = configureSlip1Layout;
                showLayout(currentLayout, configTitle, stepClickListener, closeClickListener);
                break;
            }
            case R.layout.wizard_outdoor_cam_configure_slip3:
            case R.layout.wizard_outdoor_pt_cam_configure_slip3: {
                currentLayout = configureSlip2Layout;
                showLayout(currentLayout, configTitle, stepClickListener, closeClickListener);
                break;
            }
        }
        // When currentLayout matches no case nothing is re-shown, and only the progress reset and
        // button binding below act on the current page.
        if ( contentContainer!=null)
            autoSwipeProgress = contentContainer.findViewById(R.id.pb_auto_swipe);
        if (autoSwipeProgress != null) autoSwipeProgress.setProgress(0);
        bindNavigationButtons();
    }

    private void bindNavigationButtons() {
        if (contentContainer != null) {
            ImageView previousBtn = contentContainer.findViewById(R.id.wizard_btn_previous);
            ImageView nextBtn = contentContainer.findViewById(R.id.wizard_btn_next);
            if ( previousBtn!=null) previousBtn.setOnClickListener(buttonClickListener);
            if ( nextBtn!=null) nextBtn.setOnClickListener(buttonClickListener);
        }
    }

    /**
     * Leaves configureSlip1Layout at the outdoor camera default, so indoor PT setup starts its
     * slips on that page.
     */
    private void useIndoorPtLayouts() {
        beginLayout = R.layout.wizard_indoor_pt_cam_begin;
        configLayout = R.layout.wizard_indoor_pt_cam_config;
        configureSlip2Layout = R.layout.wizard_indoor_pt_cam_configure_slip2;
        configureSlip3Layout = R.layout.wizard_indoor_pt_cam_configure_slip3;
        configureSlip4Layout = R.layout.wizard_indoor_pt_cam_configure_slip4;
        finishLayout = R.layout.wizard_indoor_pt_cam_configure_finish;
        demoLayout = R.layout.wizard_indoor_pt_cam_demo;
    }

    /**
     * Replaces only the begin, slip 3, slip 4, finish and demo layouts; config, slip 1 and slip 2
     * stay the outdoor camera defaults.
     */
    private void useOutdoorPtLayouts() {
        beginLayout = R.layout.wizard_outdoor_pt_cam_begin;
        configureSlip3Layout = R.layout.wizard_outdoor_pt_cam_configure_slip3;
        configureSlip4Layout = R.layout.wizard_outdoor_pt_cam_configure_slip4;
        finishLayout = R.layout.wizard_outdoor_pt_cam_configure_finish;
        demoLayout = R.layout.wizard_outdoor_pt_cam_demo;
    }

    private void startAutoSwipe() {
        if ( !autoSwipeEnabled) return;
        if ( contentContainer!=null)
            autoSwipeProgress = contentContainer.findViewById(R.id.pb_auto_swipe);
        // Reset to 0 so the ticks of each slip page count up from an empty bar.
        if ( autoSwipeProgress!=null )
            autoSwipeProgress.setProgress(0);
        // Each onTick(long) callback advances the bar by one, and onFinish() moves to the next step. Every
        // call replaces the reference, so cancelAutoSwipe reaches only the newest instance.
        autoSwipeTimer = new CountDownTimer(11000L, 1000L) {
            @Override
            public void onTick(long remaining) {
                if (autoSwipeProgress!=null)
                    autoSwipeProgress.setProgress(autoSwipeProgress.getProgress()+1);
            }

            @Override
            public void onFinish() {
                // goToNextStep shows the next slip and starts a new timer, so slips advance on
                // their own until a slip 4 page leads to the finish page.
                goToNextStep();
            }
        };
        autoSwipeTimer.start();
    }

    private void cancelAutoSwipe() {
        // Null until startAutoSwipe first creates a timer, so earlier calls do nothing.
        if ( autoSwipeTimer!=null)
            autoSwipeTimer.cancel();
    }

    private void showBeginPage() {
        // Reset here so that choosing Configure after a demo runs the real setup and ends by
        // reporting action 4.
        demoMode = false;
        showLayout(beginLayout, setupTitle, null, null);
        // Requires contentContainer to have been set by showLayout, which happens only when getActivity() is
        // non-null.
        Button watchDemoButton = contentContainer.findViewById(R.id.wizardBtnWatchDemo);
        Button configureButton = contentContainer.findViewById(R.id.wizardBtnConfighre);
        Button connectExistingButton = contentContainer.findViewById(R.id.wizardBtnConnectExitingCamera);
        // Each button is optional, so a mode's begin layout may omit any of them.
        if ( watchDemoButton != null) {
            watchDemoButton.setOnClickListener(buttonClickListener);
        }
        if ( configureButton != null) {
            configureButton.setOnClickListener(buttonClickListener);
        }
        if ( connectExistingButton != null) {
            connectExistingButton.setOnClickListener(buttonClickListener);
        }
    }

    private void showSlipPage() {
        showLayout(configureSlip1Layout, demoMode? demoTitle:configTitle, stepClickListener, closeClickListener);
        bindNavigationButtons();
        startAutoSwipe();
        // The touch listener stays on the shared container after the slip pages are left; on other
        // pages goToNextStep matches no case and returns.
        if ( contentContainer!=null) contentContainer.setOnTouchListener(swipeTouchListener);
    }

    private void showConfigPage() {
        showLayout(configLayout, demoMode? demoTitle:configTitle, stepClickListener, closeClickListener);
        // The config page's next button starts the slip sequence at slip 1 through showSlipPage.
        Button button = contentContainer.findViewById(R.id.wizardOdCamConnBtnNext);
        if ( button != null) {
            button.setOnClickListener(buttonClickListener);
        }
    }

    private void showDemoPage() {
        showLayout(demoLayout, demoTitle, null, closeClickListener);
        final View demoView = contentContainer.findViewById(R.id.wizardOutdoorCameraDemo);
        if (demoView != null) {
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item1);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item2);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item3);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item4);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item5);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item6);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item7);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item8);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_item9);

            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_tips1);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_tips2);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_tips3);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_tips4);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_tips5);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_tips6);
            applyLeadingMargin(demoView, R.id.wizard_odc_demo_tv_tips7);
            // Posted so it runs after the pending layout pass; with fading disabled the scrollbar
            // stays visible instead of fading out.
            demoView.post(() -> demoView.setScrollbarFadingEnabled(false));
        }
        finishButton = contentContainer.findViewById(R.id.wizardOdCamDemoBtnNext);
        if ( finishButton != null) {
            finishButton.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is shown here rather than in onCreateView because showLayout needs
        // getView() and getActivity() to return the view and host.
        showBeginPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used only as the parent for inflation layout params; pages are added to
        // contentContainer, not to it.
        rootContainer = container;
        // Mode 36 selects the outdoor PT layouts, 37 the indoor PT layouts, and any other value
        // keeps the outdoor camera set.
        mode = FragmentActivityWizard.getWizardMode();
        if ( mode == 36 ) {
            useOutdoorPtLayouts();
        } else if ( mode == 37 ) {
            useIndoorPtLayouts();
        }
        // The root of this first begin layout becomes contentContainer, so it must be a ViewGroup;
        // showBeginPage then clears it and adds a fresh begin page inside.
        return inflater.inflate(beginLayout, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is null for a non-Activity context, and any Activity is cast to
        // FragmentActivityWizard.
        if ( context instanceof Activity)
            callback = (FragmentActivityWizard) context;
        else
            callback = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigns the callback with no API-level check, so any host activity must be a
        // FragmentActivityWizard.
        callback = (FragmentActivityWizard)activity;
    }

    private void applyLeadingMargin(View view, int viewId) {
        if (view==null) return;
        TextView textView = view.findViewById(viewId);
        if (textView != null) { // apply following changes only if the textview is not null
            // Converting with toString drops any styling in the layout's text before the span is
            // added.
            textView.setText(createIndentedText(textView.getText().toString(), 0, 50));
        }
    }

    public static SpannableString createIndentedText(String text, int marginFirstLine, int marginNextLines) {
        SpannableString result = new SpannableString(text);
        // Example: with 0 and 50 the first line of each paragraph starts at the edge and every
        // wrapped line starts 50 pixels in, giving a hanging indent.
        result.setSpan(new LeadingMarginSpan.Standard(marginFirstLine, marginNextLines), 0, text.length(), 0);
        return result;
    }

    private void showLayout(int layoutId, int title, View.OnClickListener backActionListener, View.OnClickListener closeListener) {
        // Updated even when getActivity() is null and nothing is shown.
        currentLayout = layoutId;
        if (getActivity() != null) {
            View view = getActivity().getLayoutInflater().inflate(layoutId, rootContainer, false);
            // Captured only once; later calls reuse the same root and replace its single child.
            if (contentContainer==null) contentContainer = (ViewGroup) getView();
            contentContainer.removeAllViews();
            contentContainer.addView(view);
            this.showView(view, title, backActionListener, closeListener);
        }
    }

    /**
     * Hands the page view, title and the back and close listeners to the host, which builds the
     * title bar from them.
     */
    private void showView(View view, int title, View.OnClickListener backActionListener, View.OnClickListener closeListener) {
        ((FragmentActivityWizard)Objects.requireNonNull(getActivity())).setupTitleBar(view, title, backActionListener, closeListener);
    }

}
