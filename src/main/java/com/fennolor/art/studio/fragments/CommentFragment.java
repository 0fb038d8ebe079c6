/*
 * Shows the comments of one post in a scrolling list, lets the user add a comment or delete one
 * through a popup, and opens a commenter's profile. The host must call setPostAndUser, and any of
 * the highlight, source and editable setters, before the view is created, because onCreateView
 * reads post.commentList at once. CommentHelper loads, adds and deletes comments through
 * callbacks; while a call is pending, setInputLocked disables the input and shows the loading
 * indicator. The commentsChanged flag records edits so handleBackPress can report them when the
 * fragment removes itself.
 */
package com.fennolor.art.studio.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.common.DialogHelper;
import com.fennolor.art.studio.common.analytics.Analytics;
import com.fennolor.art.studio.social.feed.CommentAdapter;
import com.fennolor.art.studio.social.helper.CommentHelper;
import com.fennolor.art.studio.community.util.LoadingIndicator;
import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.util.ActivityUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommentFragment extends Fragment implements CommentAdapter.CommentListener {

	private Post post;
	private User user;
	private EditText commentInput;
	private ImageButton postButton;
	private Activity hostActivity;
	private CommentAdapter commentAdapter;
	/**
	 * Set when a post is attempted or a delete succeeds; handleBackPress returns it so the caller
	 * learns the list changed during this visit.
	 */
	private boolean commentsChanged;
	private LoadingIndicator loadingIndicator;
	private int sourceType;
	private MainActivity mainActivity;
	private boolean isEditable;
	/**
	 * Kept so handleBackPress can forward the back press to an open profile instead of closing the
	 * comments.
	 */
	private ProfileFragment2 profileFragment;
	private int sourceId;
	/**
	 * Comment ids to mark as highlighted once loading finishes; null or empty means no comment is
	 * marked.
	 */
	private List<String> highlightIds;
	private LinearLayoutManager layoutManager;

	public static CommentFragment newInstance() {
		return new CommentFragment();
	}

	/**
	 * Linear scan over the id list, so each comment costs one pass over highlightIds.
	 */
	private boolean isHighlighted(Comment comment, List<String> highlightIds) {
		for (String id : highlightIds) {
			if (id.equals(comment.commentId)) return true;
		}
		return false;
	}

	/**
	 * Used around every add and delete so the user cannot send a second request while one is
	 * pending.
	 */
	private void setInputLocked(boolean isLocked) {
		if (isLocked) {
			commentInput.setEnabled(false);
			postButton.setEnabled(false);
			loadingIndicator.show();
		} else {
			commentInput.setEnabled(true);
			postButton.setEnabled(true);
			loadingIndicator.hide();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_comment_social, container, false);
		hostActivity = getActivity();
		RecyclerView commentList = (RecyclerView) view.findViewById(R.id.rcv_comment_social_list);
		commentInput = (EditText) view.findViewById(R.id.edt_comment_social_comment);
		postButton = (ImageButton) view.findViewById(R.id.imv_comment_social_post_btn);
		// Input stays disabled until the load callback has built the adapter, since posting needs
		// commentAdapter and layoutManager.
		commentInput.setEnabled(false);
		postButton.setEnabled(false);
		loadingIndicator = new LoadingIndicator();
		loadingIndicator.attach(hostActivity, (ViewGroup) view, -1);
		loadingIndicator.show();
		CommentHelper commentGetter = new CommentHelper();
		// The callback builds the adapter, layout manager and divider only after the comments
		// arrive.
		commentGetter.loadComments(post.commentList, new CommentHelper.LoadCallback() {
			@Override
			public void onLoaded(List<Comment> comments) {
				// On a failed load the toast is shown and the method returns early, so the loading
				// indicator stays visible and the input stays disabled.
				if (comments == null) {
					Toast.makeText(hostActivity, getString(R.string.exception_unexpected), Toast.LENGTH_SHORT).show();
					return;
				}
				commentAdapter = new CommentAdapter(hostActivity);
				// Sort comments according to time
				Collections.sort(comments, new Comparator<Comment>() {
							@Override
							public int compare(Comment o1, Comment o2) {
								// The inner expression gives a descending order and the
								// multiplication by -1 flips it to ascending: with o1 at 5 and o2
								// at 10 the inner value is 1, times -1 is -1, so o1 (older) comes
								// first.
								return (o1.dateTime > o2.dateTime ? -1 :
										(o1.dateTime < o2.dateTime ? 1 : 0)) * -1;
							}
				});
				// Highlight flags are set on the comment objects before they reach the adapter.
				if (highlightIds != null && highlightIds.size() > 0) {
					for (Comment comment: comments) {
						if (isHighlighted(comment, highlightIds)) {
							comment.setHighlight(true);
						}
					}
				}
				commentAdapter.setComments(comments);
				commentAdapter.setListener(CommentFragment.this);
				layoutManager = new LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, false);
				commentList.setAdapter(commentAdapter);
				commentList.setLayoutManager(layoutManager);

				DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(commentList.getContext(), layoutManager.getOrientation());
				commentList.addItemDecoration(dividerItemDecoration);

				// Because the list is oldest first, scrolling to the last index shows the newest
				// comment; the size check avoids scrolling to -1 on an empty list.
				if (comments.size() > 0 ) {
					layoutManager.scrollToPosition(comments.size() - 1);
				}
				commentInput.setEnabled(true);
				postButton.setEnabled(true);
				loadingIndicator.hide();
			}
		});
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or null field shows the required-field error on the input instead of
				// sending anything.
				if (commentInput.getText() != null && !TextUtils.isEmpty(commentInput.getText().toString())) {
					// The flag is set before the result arrives, so it stays true even if the add
					// fails.
					commentsChanged = true;
					setInputLocked(true);
					CommentHelper.addComment(post, commentInput.getText().toString(), System.currentTimeMillis(), user, new CommentHelper.ResultCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								// The adapter is pointed at post.commentList and the last index is
								// reported as the inserted row.
								commentAdapter.setComments(post.commentList);
								commentAdapter.notifyItemInserted(post.commentList.size() - 1);
								if (post.commentList.size() > 0) {
									layoutManager.scrollToPosition(post.commentList.size() - 1);
								}
								Analytics.logEvent(hostActivity, "FeedTag", "Comment");
							} else {
								Toast.makeText(hostActivity, getString(R.string.exception_unexpected), Toast.LENGTH_SHORT).show();
							}
							setInputLocked(false);
						}
					});
					// The field is cleared and the keyboard hidden right after the request is
					// sent, without waiting for its result.
					commentInput.getText().clear();
					ActivityUtils.hideKeyboard(hostActivity);
				} else {
					commentInput.setError(getString(R.string.error_field_required));
					commentInput.requestFocus();
				}
			}
		});
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the post button enabled only while the field holds text.
				if (TextUtils.isEmpty(commentInput.getText())) {
					postButton.setEnabled(false);
				} else {
					postButton.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Disabling here leaves the button off after setup until the text watcher sees text,
		// unless the load callback later enables it.
		postButton.setEnabled(false);
		// The navigation bar is hidden only when the host is MainActivity; mainActivity stays null
		// otherwise and the show calls are skipped.
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			mainActivity = (MainActivity) hostActivity;
			mainActivity.hideNavigationBar();
		}
		return view;
	}

	/**
	 * With a visible profile the press goes to the profile and false is returned; otherwise the
	 * navigation bar is restored, this fragment is removed and commentsChanged is returned.
	 */
	public boolean handleBackPress() {
		if (profileFragment != null && profileFragment.isVisible()) {
			profileFragment.onBackPressed();
			return false;
		} else {
			if (mainActivity != null) mainActivity.showNavigationBar();
			FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commitAllowingStateLoss();
			if (commentsChanged) return true;
			return false;
		}
	}

	@Override
	public void onCommentAction(View anchor, final Comment comment, final int position) {
		PopupMenu editPopup = new PopupMenu(hostActivity, anchor);
		editPopup.getMenuInflater().inflate(R.menu.edit_post_menu, editPopup.getMenu());

		editPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the delete item is acted on, and only after the user confirms in the
				// dialog.
				if (item.getItemId() == R.id.menu_edit_post_delete) {
					// Confirm delete
					DialogHelper.showConfirmDialog(hostActivity,
							getString(R.string.confirm_dialog_button),
							getString(R.string.delete_comment_message_dialog_button),
							getString(R.string.delete_dialog_button), true, true, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Delete
									setInputLocked(true);
									CommentHelper.deleteComment(post, comment, new CommentHelper.ResultCallback() {
										@Override
										public void onResult(boolean success) {
											if (success) {
												if (commentAdapter != null) commentAdapter.removeComment(position);
												commentsChanged = true;
											} else {
												Toast.makeText(mainActivity, getString(R.string.cannot_delete_comment), Toast.LENGTH_LONG).show();
											}
											setInputLocked(false);
										}
									});
									// Logged when the user confirms, before the delete result is
									// known.
									Analytics.logEvent(hostActivity, "FeedTag", "DeleteComment");
								}
							});
				}
				return true;
			}
		});
		editPopup.show();
	}

	public void setPostAndUser(Post post, User user, int position) {
		this.post = post;
		this.user = user;
	}

	public void setEditable(boolean editable) {
		isEditable = editable;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setHighlightIds(List<String> highlightIds) {
		this.highlightIds = highlightIds;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	@Override
	public void onUserClicked(User user, int position) {
		// Opens a profile only when nobody is signed in or the tapped user differs from the
		// signed-in user.
		if (AppSession.currentUser == null || (user != null && !AppSession.currentUser.userId.equals(user.userId))) {
			if (mainActivity != null) {
				mainActivity.showNavigationBar();
				// The navigation bar is shown while the profile is open and hidden again in
				// onClose, which also removes the profile through the activity's fragment manager.
				profileFragment = NavigationHelper.openProfile(mainActivity, user, user.userId, sourceType, sourceId, null, false, isEditable, new ProfileFragment2.CloseListener() {
					@Override
					public void onClose() {
						if (mainActivity != null) {
							mainActivity.hideNavigationBar();
							// Close profile
							FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
							transaction.remove(profileFragment);
							transaction.commitAllowingStateLoss();
						}
					}
				});
			}
		}
	}

}
