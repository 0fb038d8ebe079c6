package com.fennolor.art.studio.community.data;

/**
 * Listener types of the follow actions.
 */
public class FollowHelper {

    /**
     * Reports the end of a follow action; isSuccess says whether it worked.
     */
    public interface CompletionListener {
        void onComplete(boolean isSuccess);
    }
}
