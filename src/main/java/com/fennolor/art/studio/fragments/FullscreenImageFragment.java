/*
 * Displays one image from a URL full screen in a zoomable view, with a back button that removes
 * the fragment. setImageUrl must be called before the view is created, since Picasso loads
 * imageUrl in onCreateView and shows a placeholder colour while loading or on failure. When hosted
 * by MainActivity the navigation bar is hidden on open and shown again by closeFullscreen.
 */
package com.fennolor.art.studio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.social.widget.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class FullscreenImageFragment extends Fragment {

	private String imageUrl;
	private MainActivity activity;
	private TouchImageView imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_social_fullscreen, container, false);
		imageView = (TouchImageView) view.findViewById(R.id.imv_fullscreen_social);
		RequestCreator imgRequest = Picasso.with(getActivity()).load(imageUrl);
		imgRequest.placeholder(R.color.place_holder_even);
		imgRequest.error(R.color.place_holder_even);
		imgRequest.into(imageView);
		view.findViewById(R.id.imb_fullscreen_social_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFullscreen();
			}
		});
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			activity = (MainActivity) getActivity();
			activity.hideNavigationBar();
		}
		return view;
	}

	public boolean closeFullscreen() {
		if (activity != null) activity.showNavigationBar();
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		transaction.remove(this);
		transaction.commitAllowingStateLoss();
		// Returns true in every case.
		return true;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void onPositionChanged(int position) {

	}
}
