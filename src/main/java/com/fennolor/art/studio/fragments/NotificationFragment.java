/*
 * Shows the session user's notifications as rows of senders, walking the stored list from its last
 * entry to its first. Each notification becomes a stub User with only the sender's id and name,
 * plus a detail line of action text and relative time. The stub and its detail line sit at the
 * same index in two parallel lists that the adapter reads. A tap opens the sender's profile by id;
 * with no session user or no notifications, the empty view and its animation show instead.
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

import com.fennolor.art.studio.i.NotificationBinding;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.social.feed.UserAdapter;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.time.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's notifications, newest first; a tap opens who sent it.
 */
public class NotificationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NotificationBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_notification, container, false);
        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotifications();
            }
        });
        List<User> senders = new ArrayList<>();
        List<String> details = new ArrayList<>();
        // Without a signed-in user an empty list is used, so the screen shows its empty state
        // rather than reading a null user.
        List<Notification> notifications = AppSession.currentUser != null ? AppSession.currentUser.notificationsList : new ArrayList<Notification>();
        // Indexed by notification.type: 1 is a like, 2 a comment, 3 a follow.
        int[] texts = {0, R.string.notification_like, R.string.notification_comment, R.string.notification_follow};
        // Walks backward so the last stored notification becomes the first row.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification notification = notifications.get(i);
            User sender = new User();
            sender.userId = notification.fromUserId;
            sender.displayName = notification.fromUserName;
            senders.add(sender);
            // A detail line is the action text, a middle dot, then the time of
            // notification.getDateTime() relative to now; it goes in at the same index as its
            // sender.
            details.add(getString(texts[notification.type]) + " · " + TimeUtils.formatRelativeTime(getActivity(), notification.getDateTime()));
        }
        binding.notificationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.notificationList.setAdapter(new UserAdapter(senders, details, new UserAdapter.OnUserClickListener() {
            @Override
            public void onUserClick(User user, int position) {
                // Only the id is passed on, since the stub user holds nothing but the id and name.
                NavigationHelper.openProfile(getActivity(), null, user.userId, 0, 0, null, false, false, null);
            }
        }));
        // Shown only when the loop added no rows.
        binding.emptyView.setVisibility(senders.isEmpty() ? View.VISIBLE : View.GONE);
        if (senders.isEmpty()) {
            binding.emptyAnimation.setAnimation("em.json");
        }
        return binding.getRoot();
    }

    public void closeNotifications() {
        NavigationHelper.close(getActivity(), this);
    }
}
