/*
 * Shows the users whose ids were set through setUserIds, taken from one read of the whole users
 * node, with each row showing that user's follower count. A tap opens that user's profile and
 * keeps a reference to it, so back closes that profile before the list itself. onBackPressed tells
 * its caller whether the list closed after a profile was opened from it while someone was signed
 * in.
 */
package com.fennolor.art.studio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.social.feed.UserAdapter;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of an id list (followers, following, likers); a tap opens a profile.
 */
public class UserListFragment extends Fragment {
    /**
     * Empty by default, so a list opened without ids still reads the users but shows no rows.
     */
    private List<String> userIds = new ArrayList<>();
    private boolean followsChanged;
    /**
     * The profile opened last from this list, checked on back.
     */
    private ProfileFragment2 profile;

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);
        ((TextView) view.findViewById(R.id.textView_header)).setText(R.string.users);
        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final RecyclerView list = view.findViewById(R.id.rcv_user_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        FirebaseHelper.users().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final List<User> users = new ArrayList<>();
                List<String> details = new ArrayList<>();
                // Rows keep the order of the id list; ids with no stored user are skipped, and
                // users and details stay index-aligned.
                for (String id : userIds) {
                    User user = snapshot.child(id).getValue(User.class);
                    if (user != null) {
                        users.add(user);
                        // The count is the size of the loaded user's followerList.
                        details.add(getString(R.string.followers_count, user.followerList.size()));
                    }
                }
                list.setAdapter(new UserAdapter(users, details, new UserAdapter.OnUserClickListener() {
                    @Override
                    public void onUserClick(User user, int position) {
                        profile = NavigationHelper.openProfile(getActivity(), user, user.userId, 0, 0, null, false, false, null);
                        // Set on any tap, whether or not a follow then changes.
                        followsChanged = true;
                    }
                }));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return view;
    }

    /**
     * Closes the profile opened from the list, else the list; true when the list closes and a
     * profile opened from it may have changed who the user follows.
     */
    public boolean onBackPressed() {
        // A visible profile opened from the list is closed first; the list stays and false is
        // returned.
        if (profile != null && profile.isVisible()) {
            profile.onBackPressed();
            return false;
        }
        NavigationHelper.close(getActivity(), this);
        // True only if a profile was opened from the list and a user is signed in.
        return followsChanged && AppSession.currentUser != null;
    }
}
