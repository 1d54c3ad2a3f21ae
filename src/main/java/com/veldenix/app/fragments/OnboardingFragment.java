/*
 * Builds one onboarding page from texts and a color passed in at creation, and offers an image
 * picker on the profile page. newInstance stores the values in the argument bundle, onCreate reads
 * them back into fields, and onCreateView fills the inflated layout from those fields. Page 0
 * focuses the text field. Page 3 replaces the text field with a profile image whose click runs the
 * permission check and then the picker. Two getters give the host the text field and the profile
 * image view.
 */
package com.veldenix.app.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.veldenix.app.R;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.RoundedImageView;

import java.util.Locale;

public class OnboardingFragment extends Fragment {

    private static final String PAGE = "page";
    private static final String STEPTEXT = "StepText";
    private static final String BUTTONTEXT = "ButtonText";
    private static final String HEADLINE = "Headline";
    private static final String TEASER = "Teaser";
    private static final String STEPCOLOR = "StepColor";
    private static final String WATERMARK = "Watermark";

    int FILE_SELECT_CODE = 1002;
    /**
     * Request code sent with the storage permission request, so the permission result comes back
     * with code 1.
     */
    int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Static, so all instances share one value, and each newInstance call overwrites it with the
     * current default locale language.
     */
    private static String language = "";


    // the fragment initialization parameters
    private int mPage;
    private String stepText;
    private String buttonText;
    private String headline;
    private String teaser;
    private String stepColor;
    private String watermark;

    private int mBackgroundColor;

    private EditText editText;
    private RoundedImageView userProfilePicture;

    /**
     * The values are kept in the argument bundle, so the framework can recreate the fragment with
     * the same page after a configuration change or process restart.
     */
    public static OnboardingFragment newInstance( int page, String StepText, String ButtonText, String Headline, String Teaser, String StepColor, String Watermark) {
        OnboardingFragment fragment = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putString(STEPTEXT, StepText);
        args.putString(BUTTONTEXT, ButtonText);
        args.putString(HEADLINE, Headline);
        args.putString(TEASER, Teaser);
        args.putString(STEPCOLOR, StepColor);
        args.putString(WATERMARK, Watermark);
        args.putInt(PAGE, page);
        fragment.setArguments(args);

        language = Locale.getDefault().getLanguage();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(PAGE);
        stepText = getArguments().getString(STEPTEXT);
        buttonText = getArguments().getString(BUTTONTEXT);
        headline = getArguments().getString(HEADLINE);
        teaser = getArguments().getString(TEASER);
        stepColor = getArguments().getString(STEPCOLOR);
        watermark = getArguments().getString(WATERMARK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with the activity's inflater instead of the one passed in, and uses container
        // only for layout parameters.
        LayoutInflater myInflater = getActivity().getLayoutInflater();
        int layout = R.layout.frame_layout_onboarding;
        View view = myInflater.inflate(layout, container, false);
        TextView stepTextView = view.findViewById(R.id.stepText);
        TextView headlineView = view.findViewById(R.id.headline);
        TextView teaserView = view.findViewById(R.id.teaser);

        CardView stepCard = view.findViewById(R.id.stepCard);
        CardView cameraCardview = view.findViewById(R.id.cameraCardview);

        editText = view.findViewById(R.id.editText);
        userProfilePicture = view.findViewById(R.id.userProfilePicture);


        editText.setHint(watermark);
        if (mPage == 0) {
            editText.requestFocus();
        }

        stepTextView.setText(stepText);
        headlineView.setText(headline);
        teaserView.setText(teaser);


        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // anything else, so stepColor must be a valid color string.
        stepCard.setCardBackgroundColor(Color.parseColor(stepColor));
        cameraCardview.setCardBackgroundColor(Color.parseColor(stepColor));

        // Page 3 hides the text field and shows the profile image, whose click runs checkPer.
        if (mPage == 3) {
            editText.setVisibility(View.GONE);
            view.findViewById(R.id.profileImage).setVisibility(View.VISIBLE);
            view.findViewById(R.id.profileImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkPer();
                }
            });
        }


        view.setTag(mPage);
        return view;
    }

    /**
     * Opens the system document picker for a single image. The request is started on the activity
     * with code 1001, so the chosen image goes to the activity's onActivityResult, not to this
     * fragment.
     */
    public void uploadIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setType("image/*");
        getActivity().startActivityForResult(intent, 1001);
    }

    /**
     * Below Android M, storage access is granted at install, so the picker opens at once. On M and
     * later with a target SDK of at least M, a missing READ_EXTERNAL_STORAGE permission is
     * requested and the method returns, leaving the picker to whatever handles the permission
     * result. If the permission is already granted, the picker opens. With a target SDK below M on
     * such a device, neither branch runs.
     */
    private void checkPer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            uploadIntent();
        } else {
            if (Functions.targetSdkVersion(getContext()) >= Build.VERSION_CODES.M) {
                if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    return;
                } else if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    uploadIntent();
                }
            }
        }
    }


    /**
     * Both getters return views bound in onCreateView, so they are null until the view exists.
     */
    public EditText getEditText() {
        return editText;
    }
    public RoundedImageView getUserProfilePicture() {
        return userProfilePicture;
    }

}
