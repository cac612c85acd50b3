/*
 * Inflates the welcome layout and wires welcome_start to LoginActivity.showLoginFragment. Because
 * of the cast, a host other than LoginActivity makes the click throw ClassCastException.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lenovo.otp.R;
import com.lenovo.otp.android.LoginActivity;

/**
 * The first page of LoginActivity; its button opens the sign-in form.
 */
public class WelcomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        view.findViewById(R.id.welcome_start).setOnClickListener(v -> ((LoginActivity) getActivity()).showLoginFragment());
        return view;
    }
}
