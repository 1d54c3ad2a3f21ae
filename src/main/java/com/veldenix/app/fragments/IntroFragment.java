package com.veldenix.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.veldenix.app.R;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.TextView_Hind;
import com.veldenix.app.util.TextView_Medium;

import java.util.Locale;

/**
 * Each page of the intro. Pages 0 to 3 have content and the dot row always has 4 dots, so a page
 * count change means changing both.
 */
public class IntroFragment extends Fragment {

    //the key for the position of the page
    private static final String PAGE = "page";
    //the key for the background color of the page
    private static final String BACKGROUND_COLOR = "backgroundColor";
    //the background color/position of the page
    private int mPage, mBackgroundColor;
    private static String language = "";

    /**
     * The background color and the page index go into the arguments, so they survive recreation.
     * The static language is refreshed on every call and all pages read the value set by the last
     * call.
     */
    public static IntroFragment newInstance(int backgroundColor, int page) {
        IntroFragment frag = new IntroFragment();
        Bundle b = new Bundle();
        b.putInt(BACKGROUND_COLOR, backgroundColor);
        b.putInt(PAGE, page);
        frag.setArguments(b);
        language = Locale.getDefault().getLanguage();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only set by newInstance. A fragment created any other way has none and
        // fails here.
        mPage = getArguments().getInt(PAGE);
        mBackgroundColor = getArguments().getInt(BACKGROUND_COLOR);
    }

    /**
     * Appends one dot per slide to layout. The layout must start empty, or dots pile up.
     */
    public void indicator(LinearLayout layout, int countSlides, int currentSlide) {
        //Set up the slide indicators background
        int dotSize = 10;
        // The dot size is converted from dp, but the 5 margin below is raw pixels.
        dotSize = Functions.dpToPx(dotSize, getActivity().getApplicationContext());
        for (int x = 0; x < countSlides; x++) {
            //Create one indicator (a little circle)
            View view = new View(getActivity().getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            layoutParams.setMargins(5, 0, 0, 0);
            view.setLayoutParams(layoutParams);
            //If currently on the Indicator's page, set it to be blue
            if (x == currentSlide) {
                view.setBackgroundResource(R.drawable.circle_indicator_blue);
            }
            //Otherwise, set it to be white
            else {
                view.setBackgroundResource(R.drawable.circle_indicator_white);
            }
            layout.addView(view);
        }
    }


    // Inflate the intro layout for this fragment
    // Set the associated text and image for the page
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater i = getActivity().getLayoutInflater();
        View root = i.inflate(R.layout.frame_layout_intro, container, false);
        ImageView image = root.findViewById(R.id.image);
        TextView_Medium title = root.findViewById(R.id.title);
        TextView_Hind description = root.findViewById(R.id.description);
        LinearLayout indicators = root.findViewById(R.id.indicatorIntro);
        // Any other index keeps the layout's default title, text and image.
        if (mPage == 0) {
            title.setText(getText(R.string.intro_header_1));
            description.setText(getText(R.string.intro_text_1));
            image.setImageResource(R.drawable.intro_team);
        } else if (mPage == 1) {

            title.setText(getText(R.string.intro_header_2));
            description.setText(getText(R.string.intro_text_2));
            image.setImageResource(R.drawable.intro_listen);
        } else if (mPage == 2) {
            title.setText(getText(R.string.intro_header_3));
            description.setText(getText(R.string.intro_text_3));
            image.setImageResource(R.drawable.intro_persons);
        } else if (mPage == 3) {
            title.setText(getText(R.string.intro_header_4));
            description.setText(getText(R.string.intro_text_4));
            image.setImageResource(R.drawable.intro_priority);
        }

        // For Arabic the views are mirrored and dots are counted from the right. Page 0 highlights
        // dot 3 and page 3 highlights dot 0.
        if (language.contains("ar")) {
            title.setRotationY(180f);
            description.setRotationY(180f);
            image.setRotationY(180f);
            // For example, mPage 1 gives test 2 and result 2.
            int test = mPage + 1;
            int result = 4 - test;
            indicator(indicators, 4, result);
        } else {
            indicator(indicators, 4, mPage);
        }
        root.setTag(mPage);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Set the background color of the root view within the PageFragment
        View root = view.findViewById(R.id.intro_background);
        root.setBackgroundColor(mBackgroundColor);
    }


}
