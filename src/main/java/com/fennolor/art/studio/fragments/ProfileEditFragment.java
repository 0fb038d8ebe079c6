/*
 * Builds a profile editing screen that shows the current user's avatar, display name and gender,
 * lets the user pick and square-crop a new avatar, and saves the changes. Tapping the avatar opens
 * a content picker; onActivityResult passes a chosen image to startCrop, and the cropped result is
 * kept in croppedUri and previewed. The done button checks the name and then uploads the profile
 * with the new avatar, saves changed fields without an upload, or closes with nothing changed.
 * Every exit goes through finishWithResult, which tells the listener whether anything was updated
 * and then removes the fragment.
 */
package com.fennolor.art.studio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.social.feed.SpinnerAdapter;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.util.ActivityUtils;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileEditFragment extends Fragment {
    private EditText displayNameInput;
    private OnProfileEditResultListener resultListener;
    private ImageView avatarView;
    private FragmentActivity activity;

    /**
     * Set only by a successful crop; when it is non-null the done button takes the upload path
     * even if the name and gender are unchanged.
     */
    private Uri croppedUri;

    public interface OnProfileEditResultListener {
        void onResult(boolean updated);
    }

    public static ProfileEditFragment newInstance(int layoutID) {

        Bundle args = new Bundle();
        args.putSerializable("layoutid", layoutID);

        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9162: image picked, 6709: crop finished
        if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
            // Only URIs that ActivityUtils.isImageUri accepts go on to cropping; anything else is
            // dropped without a message.
            Uri uri = data.getData();
            if (ActivityUtils.isImageUri(uri, activity)) {
                this.startCrop(uri);
            }
        } else if (requestCode == 6709) {
            // The crop result is handled whatever its result code, so cancels and errors reach
            // handleCropResult too.
            this.handleCropResult(resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        activity = getActivity();

        int layoutId = this.getArguments().getInt("layoutid");

        String avatarUrl = AppSession.currentUser.avatarUrl;
        // With no avatar URL, the avatar view keeps the image set by the layout.
        if (avatarUrl != null && !avatarUrl.equals("")) {
            ImageView avatarImage = (ImageView) view.findViewById(R.id.imv_profile_edit_avatar);

            RequestCreator requestCreator = Picasso.with(this.getActivity()).load(AppSession.currentUser.avatarUrl);
            requestCreator.placeholder(R.color.place_holder_even);
            requestCreator.error(R.color.place_holder_even);
            requestCreator.fit();
            requestCreator.into(avatarImage);
        }

        this.displayNameInput = (EditText) view.findViewById(R.id.edt_profile_edit_display_name);
        if (AppSession.currentUser.getDisplayName() != null) {
            displayNameInput.setText(AppSession.currentUser.getDisplayName());
        }

        final Spinner spin = (Spinner) view.findViewById(R.id.spn_profile_edit_gender);
        List<String> list = new ArrayList<>();
        list.add("Male");
        list.add("Female");
        list.add("Gender");
        ArrayAdapter<String> dataAdapter = new SpinnerAdapter(activity, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);

        // Stored gender is the spinner position plus one for Male and Female, so gender 1 selects
        // 0, gender 2 selects 1, and any other value, 0 included, selects the final "Gender"
        // entry.
        if (AppSession.currentUser.gender == 1) {
            spin.setSelection(0);
        } else if (AppSession.currentUser.gender == 2) {
            spin.setSelection(1);
        } else {
            spin.setSelection(list.size() - 1);
        }

        View btn_done = view.findViewById(R.id.imb_profile_edit_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears an error left by an earlier attempt before checking again.
                displayNameInput.setError(null);
                String displayName = displayNameInput.getText().toString();

                if (TextUtils.isEmpty(displayName)) {
                    displayNameInput.setError(getString(R.string.error_field_required));
                    displayNameInput.requestFocus();
                } else {
                    // show loading
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity) activity).showProgress();
                    }

                    if (croppedUri != null) {
                        // The session user is changed before the upload is sent, so after a failed
                        // upload AppSession.currentUser already holds the new name and gender
                        // while the screen stays open.
                        AppSession.currentUser.displayName = displayName;
                        setGender(spin.getSelectedItemPosition());

                        FirebaseHelper.uploadProfile(activity,
                                AppSession.currentUser,
                                croppedUri,
                                new FirebaseHelper.ProfileUploadCallback() {
                                    @Override
                                    public void onUploadFailed() {
                                        // stop loading
                                        if (activity != null && activity instanceof MainActivity) {
                                            ((MainActivity) activity).hideProgress();
                                        }
                                        // The fragment stays open after a failure, with progress
                                        // hidden, so the user can press done again.
                                        Toast.makeText(activity, "Upload Failed. Please try again", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onUploadSuccess() {
                                        finishWithResult(true);
                                    }
                                });
                    } else {
                        // "Gender" (position 2) leaves the stored gender as it is, so it counts as
                        // unchanged.
                        if (displayName.equals(AppSession.currentUser.getDisplayName())
                                && (spin.getSelectedItemPosition() == 2
                                || AppSession.currentUser.gender == spin.getSelectedItemPosition() + 1)) {
                            // Example: an unchanged name, stored gender 2 and position 1 selected
                            // give 1 + 1 == 2, so nothing is saved and the listener gets false.
                            finishWithResult(false);
                        } else {
                            // Name or gender changed without a new avatar: the session user is
                            // updated and written out with updateProfile, and the screen closes
                            // without waiting for a result.
                            AppSession.currentUser.displayName = displayName;
                            setGender(spin.getSelectedItemPosition());
                            FirebaseHelper.updateProfile(AppSession.currentUser); // update profile explicitly
                            finishWithResult(true);
                        }
                    }
                }
            }
        });

        this.avatarView = (ImageView) view.findViewById(R.id.imv_profile_edit_avatar);
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker result comes back to onActivityResult, which checks the same request
                // code.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*");
                startActivityForResult(intent, 9162);
            }
        });

        View btn_back = view.findViewById(R.id.menu_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(false);
            }
        });

        return view;
    }

    /**
     * Position 2, "Gender", writes nothing, so the stored value is kept.
     */
    private void setGender(int selectedItemPosition) {
        if (selectedItemPosition == 0) {
            AppSession.currentUser.gender = 1;
        } else if (selectedItemPosition == 1) {
            AppSession.currentUser.gender = 2;
        }
    }

    /**
     * The listener is called before the fragment is removed; the result is always true, because
     * closeEditor returns true.
     */
    private boolean finishWithResult(boolean updated) {
        if (resultListener != null) {
            resultListener.onResult(updated);
        }

        return this.closeEditor();
    }

    private void startCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, so each one
        // replaces the last.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));

        Intent cropIntent = new Intent();
        cropIntent.setData(source);
        cropIntent.putExtra("output", destination);
        // Both aspect extras are 1, so the crop is square; the result returns to onActivityResult
        // with the request code checked there.
        cropIntent.putExtra("aspect_x", 1);
        cropIntent.putExtra("aspect_y", 1);
        cropIntent.setClass(activity, CropImageActivity.class);
        startActivityForResult(cropIntent, 6709);
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            croppedUri = Crop.getOutput(result);
            // Clearing the image first is needed because ImageView skips setImageURI when it is
            // given a URI equal to its current one, and the crop URI is the same file each time.
            avatarView.setImageURI(null);
            avatarView.setImageURI(croppedUri);
        } else if (resultCode == 404) {
            Toast.makeText(activity, "Cannot crop image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses a plain commit, so it must run before the activity has saved its state, or the commit
     * throws.
     */
    public boolean closeEditor() {
        ActivityUtils.hideKeyboard(activity);

        // stop loading
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).hideProgress();
        }

        FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
        return true;
    }

    /**
     * Optional; without a listener the fragment still closes, but nobody learns whether the
     * profile changed.
     */
    public void setResultListener(OnProfileEditResultListener listener) {
        this.resultListener = listener;
    }
}
