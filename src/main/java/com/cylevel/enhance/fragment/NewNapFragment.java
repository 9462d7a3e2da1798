/*
 * Shows the nap screen: five duration buttons that highlight one choice at a time, and a down
 * arrow that slides the panel away before leaving the screen. A tap passes its value, 1 to 5, to
 * selectedButton, which stores it in the static selectedButtonValue and recolours all five
 * buttons. Because that field is static, it outlives the fragment, so onCreateView re-highlights
 * the last choice when the screen is opened again; -1 means nothing has been chosen yet.
 */
package com.cylevel.enhance.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cylevel.enhance.R;

public class NewNapFragment extends Fragment implements View.OnClickListener {

    private Button fifteenButton;
    private Button thirtyminsButton;
    private Button sixtyminsButton;
    private Button nintyminsButton;
    private Button onetwentyminsButton;
    private Button offButton;
    /**
     * Shared by every instance of this fragment and public, so the last choice survives the view
     * being destroyed and recreated.
     */
    public static int selectedButtonValue = -1;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.new_nap_layout, container, false);
        final RelativeLayout napLayout = (RelativeLayout) mView.findViewById(R.id.napLayout);
        final Animation up = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        final Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

        fifteenButton = (Button) mView.findViewById(R.id.fifteenButton);
        thirtyminsButton = (Button) mView.findViewById(R.id.thirtyminsButton);
        sixtyminsButton = (Button) mView.findViewById(R.id.sixtyminsButton);
        nintyminsButton = (Button) mView.findViewById(R.id.nintyminsButton);
        onetwentyminsButton = (Button) mView.findViewById(R.id.onetwentyminsButton);

        fifteenButton.setOnClickListener(this);
        thirtyminsButton.setOnClickListener(this);
        sixtyminsButton.setOnClickListener(this);
        nintyminsButton.setOnClickListener(this);
        onetwentyminsButton.setOnClickListener(this);

        // The panel slides up on open. down is played only by the down arrow, and its end listener
        // pops the screen.
        napLayout.startAnimation(up);
        down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The back stack is popped only after the slide-down animation ends, so the exit
                // animation stays visible. A fragment already left by then (detached, getActivity()
                // null) pops nothing.
                if (isAdded()) getActivity().getFragmentManager().popBackStack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ImageView down_arrow = (ImageView) mView.findViewById(R.id.down_arrow);

        down_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the animation starts here; leaving happens in onAnimationEnd once the slide
                // has finished.
                napLayout.startAnimation(down);

            }
        });
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        int base_x = (width / 12);
        // This must come after the buttons are looked up, because selectedButton recolours all of
        // them.
        if (selectedButtonValue != -1)
            selectedButton(selectedButtonValue);

        return mView;
    }

    int oldVal = 0;
    int currentSleep = 1;
    @Override
    public void onClick(View view) {
        // Values start at 1 here, unlike the FM preset buttons, which start at 0; selectedButton
        // relies on this numbering.
        switch (view.getId()) {
            case R.id.fifteenButton:
                saveIndex = 1;
                selectedButton(1);
                break;
            case R.id.thirtyminsButton:
                saveIndex = 2;
                selectedButton(2);
                break;
            case R.id.sixtyminsButton:
                saveIndex = 3;
                selectedButton(3);
                break;
            case R.id.nintyminsButton:
                saveIndex = 4;
                selectedButton(4);
                break;
            case R.id.onetwentyminsButton:
                saveIndex = 5;
                selectedButton(5);
                break;
        }
    }

    int saveIndex;

    /**
     * Resets all five buttons to button_border, then gives the matching one
     * button_selected_border; a value outside 1 to 5, such as -1, leaves none highlighted. The
     * fragment must be attached, because the drawables are read through getActivity().
     */
    public void selectedButton(int buttonValue) {
        selectedButtonValue = buttonValue;
        fifteenButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        thirtyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        sixtyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        nintyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        onetwentyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));

        if (buttonValue == 1) {
            fifteenButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_selected_border));

        } else if (buttonValue == 2) {
            thirtyminsButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_selected_border));
        } else if (buttonValue == 3) {
            sixtyminsButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_selected_border));
        } else if (buttonValue == 4) {
            nintyminsButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_selected_border));
        } else if (buttonValue == 5) {
            onetwentyminsButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_selected_border));
        }
    }
}
