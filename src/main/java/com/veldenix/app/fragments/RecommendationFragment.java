/*
 * Shows a headline and a subheadline given to newInstance. The two strings travel in the argument
 * bundle, are read into fields in onCreate and are set on the layout's text views in onCreateView.
 */
package com.veldenix.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veldenix.app.R;

public class RecommendationFragment extends Fragment {

    private String Headline;
    private String Subheadline;

    /**
     * The bundle keys "someTitle" and "someSubheadline" must match the keys read in onCreate.
     */
    public static RecommendationFragment newInstance(String someTitle, String someSubheadline) {
        RecommendationFragment myFragment = new RecommendationFragment();

        Bundle args = new Bundle();
        args.putString("someTitle", someTitle);
        args.putString("someSubheadline", someSubheadline);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Headline = getArguments().getString("someTitle");
        Subheadline = getArguments().getString("someSubheadline");
    }

    /**
     * Inflates with the supplied inflater and container without attaching. A missing argument
     * gives a null string, which leaves that text view empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.upgrade_recommendations_fragment, container, false);
        TextView textView = view.findViewById(R.id.Headline);
        textView.setText(Headline);
        TextView subTextView = view.findViewById(R.id.Subheadline);
        subTextView.setText(Subheadline);
        return view;
    }

}
