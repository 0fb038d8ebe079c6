/*
 * Provides a sign-in screen that takes a display name, signs in with it, then loads the account's
 * stored user by uid or writes a new one with that uid and name. That user becomes
 * AppSession.currentUser, the account and its id token are stored on MainApplication, the screen
 * removes itself, and onProfileReady follows. Back removes the screen and reports onProfileEmpty.
 * A failed user read only shows a toast and leaves the screen open.
 */
package com.fennolor.art.studio.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.util.ActivityUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Sign-in by display name. The account's user is loaded, or made on first sign-in, and becomes
 * the session's user; cancel reports that there is none.
 */
public class UserRepository extends Fragment {
    /**
     * Optional; every use checks it for null.
     */
    private ProfileCallback callback;

    public interface ProfileCallback {
        void onProfileReady();

        void onProfileEmpty();
    }

    public void setCallback(ProfileCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_repository, container, false);
        final EditText name = view.findViewById(R.id.edt_register_name);
        view.findViewById(R.id.btn_register_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name made only of spaces counts as empty and shows the
                // required-field error instead of signing in.
                String displayName = name.getText().toString().trim();
                if (TextUtils.isEmpty(displayName)) {
                    name.setError(getString(R.string.error_field_required));
                    name.requestFocus();
                } else {
                    signIn(displayName);
                }
            }
        });
        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is removed first, then the caller learns that no profile was made.
                closeRegister();
                if (callback != null) {
                    callback.onProfileEmpty();
                }
            }
        });
        return view;
    }

    private void signIn(final String displayName) {
        FirebaseAuth.getInstance().signInWithDisplayName(displayName, new FirebaseAuth.SignInCallback() {
            @Override
            public void onSignedIn(final FirebaseUser account) {
                FirebaseHelper.loadUser(account.getUid(), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        User user = snapshot.getValue(User.class);
                        // On first sign-in there is no stored user for the uid, so one is made
                        // with only the uid and the entered name and then written.
                        if (user == null) {
                            user = new User();
                            user.userId = account.getUid();
                            user.displayName = displayName;
                            FirebaseHelper.updateProfile(user);
                        }
                        // Set before closeRegister and the callback, so onProfileReady already
                        // finds the new session user.
                        AppSession.currentUser = user;
                        MainApplication application = MainApplication.get();
                        application.userSession = account;
                        application.userToken = account.getIdToken();
                        closeRegister();
                        if (callback != null) {
                            callback.onProfileReady();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // The screen stays open so the name can be tried again; the callback is
                        // not called.
                        Toast.makeText(getActivity(), R.string.connect_internet_problem, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    public void closeRegister() {
        // Without an activity the fragment is detached and there is nothing to remove.
        if (getActivity() != null) {
            ActivityUtils.hideKeyboard(getActivity());
            // commitAllowingStateLoss lets the removal go through even if the activity has already
            // saved its state, as can happen when it runs after an asynchronous sign-in.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
