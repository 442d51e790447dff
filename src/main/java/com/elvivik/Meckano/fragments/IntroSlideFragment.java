/*
 * A slider page is built by inflating one layout, then filling its image and two text views from
 * fields that onCreate reads out of the arguments Bundle. onCreate and both setters read or write
 * that Bundle, so one must be attached before the fragment is created or a setter is called. The
 * texts reach the views only in onCreateView, so a setter called after that updates the stored
 * values but not what is on screen.
 */
package com.elvivik.Meckano.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvivik.Meckano.R;

/**
 * One intro slider page. The image comes from the "resId" argument and both texts come from the
 * setters, which keep them in the arguments too, so a page the system recreates shows them again.
 */
public class IntroSlideFragment extends Fragment {
    private String introText;
    private String bodyText;
    private int resourceId;

    private ImageView meckanoIv;
    private TextView introTextView;
    private TextView bodyTextView;

    public IntroSlideFragment() {
        // Required empty public constructor
    }

    public static IntroSlideFragment newInstance() {
        return new IntroSlideFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when "resId" is absent, and that 0 is then passed to
        // setImageResource.
        resourceId = getArguments().getInt("resId");
        introText = getArguments().getString("introText");
        bodyText = getArguments().getString("bodyText");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        ImageView imageView = root.findViewById(R.id.imageView);
        meckanoIv = root.findViewById(R.id.meckanoIv);
        introTextView = root.findViewById(R.id.introTextView);
        bodyTextView = root.findViewById(R.id.bodyTextView);

        // Each text here is either the value from the arguments or the latest setter value,
        // whichever was written last before the view was created.
        introTextView.setText(introText);
        bodyTextView.setText(bodyText);

        imageView.setImageResource(resourceId);
        // The logo view is made visible on every page, whatever its visibility is in the layout.
        meckanoIv.setVisibility(View.VISIBLE);

        return root;
    }

    /**
     * Writing into the arguments as well as the field lets a recreated fragment read the new text
     * back in onCreate; the TextView itself is not touched.
     */
    public void setBodyText(String text) {
        bodyText = text;
        getArguments().putString("bodyText", text);
    }

    public void setIntroText(String text) {
        introText = text;
        getArguments().putString("introText", text);
    }
}
