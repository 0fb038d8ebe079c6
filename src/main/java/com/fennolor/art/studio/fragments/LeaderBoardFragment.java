/*
 * Leaderboard tab that lists every user, ranked by follower count. reload reads the users node
 * once, sorts descending by followers, and builds a parallel list of rank texts that UserAdapter
 * shows beside each user. A tap opens that user's profile. closeLeaderBoard first closes any
 * screen opened over the board and otherwise switches the host to the home tab.
 */
package com.fennolor.art.studio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.i.LeaderBoardBinding;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.social.feed.UserAdapter;
import com.fennolor.art.studio.social.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The users ranked by their followers; a tap opens a profile.
 */
public class LeaderBoardFragment extends Fragment {
    private LeaderBoardBinding binding;
    private final List<User> users = new ArrayList<>();
    /**
     * Kept index-aligned with users: details.get(i) is the rank text of users.get(i).
     */
    private final List<String> details = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_leader_board, container, false);
        binding.leaderBoardList.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.leaderBoardList.setAdapter(new UserAdapter(users, details, new UserAdapter.OnUserClickListener() {
            @Override
            public void onUserClick(User user, int position) {
                NavigationHelper.openProfile(getActivity(), user, user.userId, 0, 0, null, false, false, null);
            }
        }));
        reload();
        return binding.getRoot();
    }

    public void reload() {
        FirebaseHelper.users().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The read may finish after the fragment has left its activity; getString below
                // needs it attached.
                if (!isAdded()) {
                    return;
                }
                users.clear();
                details.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    users.add(child.getValue(User.class));
                }
                Collections.sort(users, new Comparator<User>() {
                    @Override
                    public int compare(User a, User b) {
                        // Descending: if a has 2 followers and b has 5, the result is 3, so b
                        // comes first; Collections.sort is stable, so ties keep the database
                        // order.
                        return b.followerList.size() - a.followerList.size();
                    }
                });
                for (int i = 0; i < users.size(); i++) {
                    // Ranks start at 1 and skip nothing for ties: two users with equal counts get
                    // ranks 1 and 2.
                    details.add(getString(R.string.rank, i + 1, users.get(i).followerList.size()));
                }
                binding.leaderBoardList.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Redraws one row after its user changed; does nothing before the view exists.
     */
    public void updateItem(int position) {
        if (binding != null) {
            binding.leaderBoardList.getAdapter().notifyItemChanged(position);
        }
    }

    /** Closes the screen opened last over the board, or else leaves the tab for the home screen. */
    public void closeLeaderBoard() {
        // Switches to the home tab only when no screen was open to close and the host is
        // MainActivity.
        if (!ProfileFragment.closeTopScreen(getActivity()) && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHomeTab();
        }
    }
}
