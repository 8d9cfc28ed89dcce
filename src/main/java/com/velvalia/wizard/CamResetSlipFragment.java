/*
 * A four-step, swipe-driven guide for resetting a camera inside the setup wizard. onCreateView
 * picks one of three layout sets from FragmentActivityWizard.wizardMode, inflates step one as the
 * fragment's root view and attaches the swipe listener to it. Horizontal swipes call goToNextStep
 * or goToPreviousStep, which move currentLayout between the step fields and swap the step shown
 * inside that root view through showStep. Entering some steps restarts the frame animation. Only
 * the Next button on step four reports back, sending a Bundle with action 4 to
 * host.onSensorSelected.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

import java.util.Objects;

public class CamResetSlipFragment extends Fragment {

    /** resource id of the title showing on the title bar */
    private int titleRes = R.string.setting_wizard_title_setup_camera;

    /** calling activity to receive the user selection from this fragment */
    SensorSelectListener host = null;


    /** the parent container, which contains all the pages of connection wizard
     *
     */
    private ViewGroup rootContainer;

    /** current container displays multiple steps */
    private ViewGroup wizardContainer;

    /** frame animation of the reset image */
    private AnimationDrawable resetAnimation = null;

    /** layouts of the four reset steps, outdoor camera by default */
    private int step1Layout = R.layout.wizard_outdoor_cam_reset_slip1;
    private int step2Layout = R.layout.wizard_outdoor_cam_reset_slip2;
    private int step3Layout = R.layout.wizard_outdoor_cam_reset_slip3;
    private int step4Layout = R.layout.wizard_outdoor_cam_reset_slip4;
    /**
     * currentLayout is fixed to the outdoor step-one id here, before a PT layout set can replace
     * step1Layout; goToNextStep's outdoor slip1 case still advances to whichever step2Layout is
     * active.
     */
    private int currentLayout = step1Layout;

    /**
     * Set to 1 by any ACTION_MOVE and cleared on ACTION_UP, so only a gesture that moved can
     * change steps.
     */
    private int swipeState = 0;


    /** title bar button handler, returns to the start of the wizard */
    private View.OnClickListener startOverClickListener = (View v) -> {
        ((FragmentActivityWizard)Objects.requireNonNull(getActivity())).showWizardStart();
    };


    /** do action upon press on "Next" button in reset camera wizard */
    private View.OnClickListener actionClickListener = (View v) -> {

        Bundle info = new Bundle();
        // Sent only from the step-four Next button; host must already be set by onAttach.
        info.putInt("action", 4);
        host.onSensorSelected(info);
    };


    /** receive touch event from fragment, determine whether swipe happened */
    private View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {
        // Belongs to this single listener instance and is overwritten on every ACTION_DOWN, so
        // each gesture measures from its own start point.
        PointF touchStart = new PointF();
        public boolean onTouch(View v, MotionEvent event) {

            // ACTION_MASK strips the pointer-index bits, so multi-touch action codes still compare
            // against the plain constants.
            switch(event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    touchStart.set(event.getX(),event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    swipeState = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeState == 1)
                    {
                        // A positive distance means the finger moved left. For example, down at
                        // x=400 and up at x=250 gives 150, which is over 100, so the guide goes to
                        // the next step. Up at x=480 gives -80, which is ignored.
                        float swipeDistance = (touchStart.x - event.getX());
                        // Any exception thrown while switching steps is printed and dropped, and
                        // swipeState is still reset below.
                        try
                        {
                            if (Math.abs(swipeDistance) > 100) {
                                if (swipeDistance < 0) {
                                    goToPreviousStep();
                                } else {
                                    goToNextStep();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    swipeState = 0;
                    break;
            }

            // Returning true consumes ACTION_DOWN, which is what keeps the later MOVE and UP
            // events of the gesture coming to this listener.
            return true;
        }
    };


    private void goToNextStep(){
        // Cases hold concrete ids from all three layout sets. The next id always comes from the
        // step fields, so the active set decides which layout appears.
        switch (currentLayout) {
            case R.layout.wizard_indoor_pt_cam_reset_slip1:
                currentLayout = step2Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip2:
                currentLayout = step3Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip3:
            case R.layout.wizard_outdoor_cam_reset_slip3:
            case R.layout.wizard_outdoor_pt_cam_reset_slip3:
                currentLayout = step4Layout;
                // showStep returns the page root, so the button lookup searches the whole page.
                ViewGroup view = showStep(currentLayout, titleRes, null, startOverClickListener);

                Button next = view.findViewById(R.id.wizardOdCamResetSlipBtnNext);

                startResetAnimation();

                // The listener is wired only when the shown layout contains this button.
                if(next != null) next.setOnClickListener(actionClickListener);

                break;
            case R.layout.wizard_outdoor_cam_reset_slip1:
                currentLayout = step2Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_outdoor_cam_reset_slip2:
                currentLayout = step3Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip1:
                currentLayout = step2Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip2:
                currentLayout = step3Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                startResetAnimation();
                break;
        }
    }

    private void goToPreviousStep()
    {
        // No step-one id has a case here, so swiping right on the first step does nothing. Going
        // back from step four shows step three without restarting its animation, while going back
        // from step three does restart it.
        switch (currentLayout) {
            case R.layout.wizard_indoor_pt_cam_reset_slip2:
                currentLayout = step1Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip3:
                currentLayout = step2Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip4:
                currentLayout = step3Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_outdoor_cam_reset_slip2:
                currentLayout = step1Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_outdoor_cam_reset_slip3:
                currentLayout = step2Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_outdoor_cam_reset_slip4:
                currentLayout = step3Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip2:
                currentLayout = step1Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip3:
                currentLayout = step2Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip4:
                currentLayout = step3Layout;
                showStep(currentLayout, titleRes, null, startOverClickListener);
                break;
        }
    }

    /**
     * Must run before onCreateView inflates step1Layout, since all four fields are read from then
     * on.
     */
    private void useIndoorPtLayouts()
    {
        step1Layout = R.layout.wizard_indoor_pt_cam_reset_slip1;
        step2Layout = R.layout.wizard_indoor_pt_cam_reset_slip2;
        step3Layout = R.layout.wizard_indoor_pt_cam_reset_slip3;
        step4Layout = R.layout.wizard_indoor_pt_cam_reset_slip4;
    }

    private void useOutdoorPtLayouts()
    {
        step1Layout = R.layout.wizard_outdoor_pt_cam_reset_slip1;
        step2Layout = R.layout.wizard_outdoor_pt_cam_reset_slip2;
        step3Layout = R.layout.wizard_outdoor_pt_cam_reset_slip3;
        step4Layout = R.layout.wizard_outdoor_pt_cam_reset_slip4;
    }

    private void startResetAnimation()
    {
        // Searches wizardContainer, so showStep must have run first. If the image is absent,
        // resetAnimation keeps the earlier drawable and that one is restarted.
        ImageView resetAnimImg = wizardContainer.findViewById(R.id.resetAnimImg);
        if(resetAnimImg != null) resetAnimation = (AnimationDrawable) resetAnimImg.getDrawable();

        if(resetAnimation != null) resetAnimation.start();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // we need to save the root container for later
        // inflating sub layouts
         rootContainer = container;

        // pick the layout set matching the camera type of the wizard
        if (FragmentActivityWizard.wizardMode == 36){
            // wizardMode is read once, when the view is created; any other value keeps the outdoor
            // defaults.
            useOutdoorPtLayouts();
        } else if (FragmentActivityWizard.wizardMode == 37){
            useIndoorPtLayouts();
        }

        // The container supplies layout params only; the fragment manager attaches the returned
        // view.
        View startPage = inflater.inflate(step1Layout, container, false);

        showPage(startPage, titleRes, null,  startOverClickListener);

        // Later steps become children of this same view through showStep, so this listener keeps
        // receiving swipes on every step unless a child consumes the touch.
        startPage.setOnTouchListener(swipeTouchListener);

        return startPage;
    }


    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // A non-Activity context leaves host null. The cast throws ClassCastException if the
        // activity is not a FragmentActivityWizard.
        host = context instanceof Activity ? (FragmentActivityWizard) context : null;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Unlike the Context overload, this assignment has no type or API-level check.
        host = (FragmentActivityWizard) activity;
    }


    /**
     * Inflates with rootContainer only for layout params, then replaces all children of the
     * fragment's root view with the new step.
     */
    private ViewGroup showStep(int id, int titleRes, View.OnClickListener leftClick, View.OnClickListener rightClick){

        Activity context = getActivity();
        LayoutInflater inflater = Objects.requireNonNull(context).getLayoutInflater();
        View v = inflater.inflate(id, rootContainer, false);

        // getView() is the step-one view returned by onCreateView. It is null before that, and the
        // cast needs it to be a ViewGroup.
        wizardContainer = (ViewGroup)getView();

        wizardContainer.removeAllViews();
        wizardContainer.addView(v);

        // The title bar is set up again on each step because each step layout is a freshly
        // inflated view.
        showPage(v, titleRes, leftClick,rightClick);

        return wizardContainer;
    }


    /**
     *
     * @param view       the layout view displayed as wizard page
     * @param titleRes   the resource  id for the string shown on top of the page, on title bar
     * @param leftClick  onClick event handler for title bar back button
     * @param rightClick onClick event handler for title bar next button
     */
    private void showPage(View view, int titleRes, View.OnClickListener leftClick, View.OnClickListener rightClick){
        ((FragmentActivityWizard)Objects.requireNonNull(getActivity())).setupTitleBar(view, titleRes, leftClick, rightClick);
    }

}
