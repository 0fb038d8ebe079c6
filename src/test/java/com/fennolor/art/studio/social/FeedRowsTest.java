/*
 * Drives SocialFeedAdapter inside a real RecyclerView and checks what each row type shows and
 * which listener calls its clicks produce. Every listener method appends a line to the events
 * list, so one string comparison checks both which callbacks fire and their order. show() measures
 * and lays the list out tall enough that every row gets a bound view holder.
 * AppSession.currentUser is static and decides ownership, liking and following, so tearDown clears
 * it after each test.
 */
package com.fennolor.art.studio.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.facebook.ads.NativeAd;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.AdLoadCallback;
import com.fennolor.art.studio.ads.facebook.FacebookNativeAds;
import com.fennolor.art.studio.social.feed.SocialFeedAdapter;
import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.google.android.gms.ads.AdView;
import com.startapp.sdk.ads.banner.Mrec;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.volokh.danylo.hashtaghelper.ClickableForegroundColorSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedRowsTest {
    /**
     * One list per test instance; JUnit makes a new instance for each test, so events never mix
     * between tests.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        // The current user is static and would otherwise decide follow and edit state in later
        // tests.
        AppSession.currentUser = null;
    }

    private static User user(String id, String name) {
        User user = new User();
        user.userId = id;
        user.displayName = name;
        return user;
    }

    /**
     * Each callback records its name and the position, or the tag text, so the order of clicks can
     * be checked as one string.
     */
    private SocialFeedAdapter.PostActionListener recorder() {
        return new SocialFeedAdapter.PostActionListener() {
            public void onLikeClicked(Post post, int position) { events.add("like " + position); }
            public void onAuthorClicked(Post post, int position) { events.add("author " + position); }
            public void onCommentClicked(Post post, int position) { events.add("comment " + position); }
            public void onFollowClicked(Post post, int position) { events.add("follow " + position); }
            public void onNoAuthorPost(Post post, int position) { events.add("no author " + position); }
            public void onHashTagClicked(String tag) { events.add("strip tag " + tag); }
            public void onNotFunnyClicked(List<String> tags, Post post, int position) { events.add("not funny " + position + " " + tags); }
            public void onEditPost(View view, Post post, int position, List<String> tags) { events.add("edit " + position); }
            public void onPostClicked(Post post, int position) { events.add("post " + position); }
            public void onLikesClicked(Post post, int position) { events.add("likes " + position); }
            public void onHashTagSelected(String tag) { events.add("caption tag " + tag); }
        };
    }

    private static RecyclerView show(FragmentActivity activity, SocialFeedAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // A fixed 480 by 20000 px size lays out every row. findViewHolderForAdapterPosition
        // returns null for rows that are not laid out, so row() depends on this.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Throws a NullPointerException if the position was not laid out by show().
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void postRowsShowTheirPostAndReportEachButton() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        User me = user("me", "Me");
        User dan = user("dan", "Dan");
        // Dan's followers include the current user, so his post shows "Following".
        dan.followerList.add("me");
        AppSession.currentUser = me;
        Post other = new Post();
        other.author = dan;
        other.caption = "Look #sunset";
        // Only non-empty date text is asserted, not its format.
        other.dateTime = -System.currentTimeMillis();
        // Two likers give "2 likes", and because one of them is the current user the button reads
        // "Unlike".
        other.likedList.addAll(Arrays.asList("me", "x"));
        other.commentList.add(new Comment());
        other.imagePath = "file:///android_asset/packs/s/Emoji/1.png";
        Post mine = new Post();
        mine.author = me;
        mine.imageType = 1;
        mine.imagePath = "file:///android_asset/packs/s/Emoji/2.png";

        SocialFeedAdapter adapter = new SocialFeedAdapter(new ArrayList<Object>(Arrays.asList(other, mine)), activity);
        adapter.setListener(recorder());
        adapter.setShowEditButton(true);
        RecyclerView list = show(activity, adapter);

        View row = row(list, 0);
        assertEquals("Dan", text(row, R.id.txt_item_social_title));
        assertEquals("Look #sunset", text(row, R.id.txt_item_social_caption));
        assertFalse(text(row, R.id.txt_social_date_time).isEmpty());
        assertEquals("2 likes", text(row, R.id.txt_item_social_like_total));
        assertEquals("1 comment", text(row, R.id.txt_item_social_comment));
        assertEquals("Unlike", text(row, R.id.txt_item_social_like_btn));
        assertEquals("Following", text(row, R.id.btn_item_social_follow));
        // Dan wrote this post, so the edit button stays hidden even though setShowEditButton(true)
        // was called.
        assertEquals(View.GONE, row.findViewById(R.id.imv_item_social_edit_post).getVisibility());
        View follow = row.findViewById(R.id.btn_item_social_follow);
        View header = (View) follow.getParent();
        // The follow button must end exactly at the header's right padding edge.
        assertEquals(header.getWidth() - header.getPaddingRight(), follow.getRight());
        // Clicks go in this order: like, comment, follow, avatar, preview, like total. They show
        // up in events as like, comment, follow, author, post, likes.
        for (int id : new int[]{R.id.btn_item_social_like, R.id.btn_item_social_comment, R.id.btn_item_social_follow,
                R.id.imv_social_avatar, R.id.imv_item_social_preview, R.id.txt_item_social_like_total}) {
            row.findViewById(id).performClick();
        }
        Spanned caption = (Spanned) ((TextView) row.findViewById(R.id.txt_item_social_caption)).getText();
        // Tapping the hashtag span in the caption reports the tag without its '#', here "sunset".
        caption.getSpans(0, caption.length(), ClickableForegroundColorSpan.class)[0].onClick(row);

        View own = row(list, 1);
        // The current user's own post offers no follow button.
        assertEquals(View.GONE, own.findViewById(R.id.btn_item_social_follow).getVisibility());
        own.findViewById(R.id.imv_item_social_edit_post).performClick();
        own.findViewById(R.id.imv_item_social_preview).performClick();
        // Tapping the preview of this post, with image type 1, shows the loading animation and
        // fires no listener call; the final events string has no "post 1".
        assertEquals(View.VISIBLE, own.findViewById(R.id.lav_item_social_loading).getVisibility());
        assertEquals("[like 0, comment 0, follow 0, author 0, post 0, likes 0, caption tag sunset, edit 1]", events.toString());
    }

    @Test
    public void hahaModeCountsNotFunnyAndAGuestIsOfferedFollow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Post post = new Post();
        post.author = user("dan", "Dan");
        post.caption = "#a";
        post.notFunnyList.add("x");
        // The second Post has no author, and binding it alone reports "no author 1". That is why
        // it comes before the click's event.
        SocialFeedAdapter adapter = new SocialFeedAdapter(new ArrayList<Object>(Arrays.asList(post, new Post())), activity);
        adapter.setListener(recorder());
        adapter.setHahaMode(true);
        RecyclerView list = show(activity, adapter);
        View row = row(list, 0);
        assertEquals("Haha", text(row, R.id.txt_item_social_like_btn));
        // One entry in notFunnyList is shown as the total "1".
        assertEquals("1", text(row, R.id.txt_item_social_not_funny_total));
        // No current user is set, so a guest sees "Follow" rather than "Following".
        assertEquals("Follow", text(row, R.id.btn_item_social_follow));
        row.findViewById(R.id.btn_item_social_not_funny).performClick();
        // The not-funny click passes the tags taken from the caption "#a", so the list is [a].
        assertEquals("[no author 1, not funny 0 [a]]", events.toString());
    }

    @Test
    public void adTagCategoryAndFooterRowsBind() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Object[] loaded = new Object[2];
        AdLoadCallback fill = new AdLoadCallback() {
            @Override
            public void onAdLoaded(Object item) {
                // The feed native ad goes into slot 0 and every other loaded item into slot 1, so
                // the two loads cannot overwrite each other.
                loaded[item instanceof NativeAd ? 0 : 1] = item;
            }

            @Override
            public void onAdFailed() {
            }
        };
        FacebookNativeAds.loadNative(activity, "fb_native_feed", fill);
        AdHelper.loadAd(activity, fill);
        // Both loads report only after the main looper runs.
        ShadowLooper.idleMainLooper();
        HashTagCategory category = new HashTagCategory();
        category.name = "Funny";
        // An inline NativeAdDetails is enough for the row binding. isApp returning true is what
        // turns the call-to-action text into "Install".
        NativeAdDetails startApp = new NativeAdDetails() {
            public String getTitle() { return "Start ad"; }
            public String getDescription() { return "Body"; }
            public String getImageUrl() { return "file:///android_asset/packs/previews/s_Emoji.png"; }
            public String getSecondaryImageUrl() { return "file:///android_asset/packs/previews/s_Hearts.png"; }
            public boolean isApp() { return true; }
            public void registerViewForInteraction(View view) { }
        };
        AdView banner = new AdView(activity);
        Mrec mrec = new Mrec(activity);
        // The adapter picks each row's type from the item: two loaded ads, a banner view, an Mrec
        // view, a native ad details object, a list of tag strings and a list of categories. With
        // the loading footer this gives positions 0 to 7.
        List<Object> items = new ArrayList<>(Arrays.asList(loaded[0], loaded[1], banner, mrec, startApp,
                new ArrayList<Object>(Arrays.asList("fun", "lol")), new ArrayList<Object>(Arrays.asList(category))));
        SocialFeedAdapter adapter = new SocialFeedAdapter(items, activity);
        adapter.setListener(recorder());
        adapter.setShowLoadingFooter(true);
        RecyclerView list = show(activity, adapter);

        assertEquals("Test ad", text(row(list, 0), R.id.native_ad_title));
        assertEquals("Test ad", text(row(list, 1), R.id.ad_headline));
        assertEquals(banner, ((LinearLayout) row(list, 2).findViewById(R.id.ll_item_social_ad_rectangle)).getChildAt(0));
        assertEquals(mrec, ((LinearLayout) row(list, 3).findViewById(R.id.ll_item_social_ad_rectangle)).getChildAt(0));
        assertEquals("Start ad", text(row(list, 4), R.id.ad_headline));
        assertEquals("Install", text(row(list, 4), R.id.ad_call_to_action));
        RecyclerView tags = (RecyclerView) row(list, 5);
        // The tag strip is a nested RecyclerView, so it gets its own measure and layout before its
        // children exist.
        tags.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        tags.layout(0, 0, 480, 100);
        // Child 1 is the second tag, "lol", and clicking it reports "strip tag lol".
        tags.getChildAt(1).performClick();
        // One category in the list gives the nested category row one item.
        assertEquals(1, ((RecyclerView) row(list, 6)).getAdapter().getItemCount());
        View footer = row(list, 7).findViewById(R.id.pgb_item_social_bottom);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("[strip tag lol]", events.toString());

        // A rectangle ad bound again into another holder moves there.
        for (int position : new int[]{2, 3}) {
            // A fresh holder of the same type is bound to the same position. A view can have only
            // one parent, so binding must move the ad view out of its old container.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            assertEquals(holder.itemView.findViewById(R.id.ll_item_social_ad_rectangle), ((View) items.get(position)).getParent());
        }

        // At the end the footer stays without its progress bar.
        adapter.markReachedEnd();
        // A second measure and layout pass rebinds the rows after markReachedEnd.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        // The footer stays a row after markReachedEnd: seven items plus the footer is still 8.
        assertEquals(8, adapter.getItemCount());
        assertEquals(View.GONE, row(list, 7).findViewById(R.id.pgb_item_social_bottom).getVisibility());
    }
}
