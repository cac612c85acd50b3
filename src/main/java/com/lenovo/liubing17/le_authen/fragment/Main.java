/*
 * Inflates the welcome layout and wires its start button. The button clears
 * MainActivity.isDefaultFragment, then replaces the content_fragment container with a new sign-in
 * form.
 */
package com.lenovo.liubing17.le_authen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lenovo.liubing17.le_authen.MainActivity;
import com.lenovo.liubing17.le_authen.R;

/**
 * The home page of MainActivity; its button shows the sign-in form on the back stack.
 */
public class Main extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        view.findViewById(R.id.welcome_start).setOnClickListener(v -> {
            MainActivity.isDefaultFragment = false;
            // addToBackStack(null) lets Back undo the replace, which puts this home page back in
            // content_fragment.
            getFragmentManager().beginTransaction().replace(R.id.content_fragment, new Login()).addToBackStack(null).commit();
        });
        return view;
    }
}
