/*
 * Inflates the language screen and makes its contact button open ActivityConfigFrame with the
 * "feedback" action.
 */
package com.belrafen.quotepad;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LanguageFragment extends Fragment {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters.
        View rootView = inflater.inflate(R.layout.frag_lang, container, false);

        rootView.findViewById(R.id.lang_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityConfigFrame.class);
                intent.setAction("feedback");
                // REORDER_TO_FRONT brings a running ActivityConfigFrame forward instead of
                // starting another, and NO_ANIMATION skips the transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        return rootView;
    }
}
