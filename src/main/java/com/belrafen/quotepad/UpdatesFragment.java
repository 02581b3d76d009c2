/*
 * Shows the updates screen with its scrolling frame sized to the display and a contact button that
 * opens ActivityConfigFrame with the "feedback" action. onCreate() reads the display size from the
 * host, which it casts to ActivityConfigFrame, so onCreateView() can subtract a fixed offset from
 * the height. On each resume it clears the updates warning when
 * AppSettings.showUpdatesGreenWarning is set, and stops the parent scroll view from intercepting
 * touches.
 */
package com.belrafen.quotepad;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.belrafen.quotepad.utils.AppSettings;

public class UpdatesFragment extends Fragment {

    private ActivityConfigFrame activity;
    private int viewportHeight;
    private boolean isPortrait;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ActivityConfigFrame) getActivity();
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        viewportHeight = metrics.heightPixels;
        // A square display counts as landscape.
        isPortrait = viewportHeight > deviceWidth;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (AppSettings.showUpdatesGreenWarning) {
            // Saves false under setting 23 and hides the host's warningView, so the warning goes
            // away once this screen is seen.
            AppSettings.saveBooleanSetting(requireActivity(), 23, false);
            ((TabbedActivity) requireActivity()).warningView.setVisibility(View.GONE);
        }

        ScrollView scrollView = activity.findViewById(R.id.parent_scroll);
        // The parent scroll view may be absent; when present, it and its ancestors stop
        // intercepting touch events so the inner frame receives them.
        if (scrollView!=null) scrollView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_updates, container, false);

        FrameLayout scrollView = rootView.findViewById(R.id.scroll);
        // The scroll height is the display height less this offset. With sizeUnit 10 it is 200,
        // plus 70 when isPortrait, plus 10 below API 23, so up to 280 is subtracted.
        int offset = 20 * AppSettings.dp10Size;
        if (isPortrait) offset += 7 * AppSettings.dp10Size;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) offset += AppSettings.dp10Size;

        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        // A 1920-pixel-tall portrait display with dp10Size 30 on API 23 or later subtracts 810,
        // leaving a height of 1110.
        params.height = viewportHeight - offset;
        scrollView.setLayoutParams(params);


        rootView.findViewById(R.id.updates_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityConfigFrame.class);
                intent.setAction("feedback");
                // Same flags as the language screen's contact button: an existing instance is
                // brought to the front, without animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });



        return rootView;
    }
}
