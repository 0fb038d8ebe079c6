package com.fennolor.art.studio.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.common.prefs.Prefs;
import com.fennolor.art.studio.fragments.PostShareFragment;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.time.AppSession;

import java.io.File;

/**
 * Screen, file and network helpers shared by the activities and fragments.
 */
public class ActivityUtils {

    public static float dpToPx(int dp, Context context) {
        // Example: 8 dp at density 2.75 gives 22.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Tints the bar and the thumb in the app's colour. */
    public static void styleSeekBar(Context context, SeekBar seekBar) {
        int color = ContextCompat.getColor(context, R.color.red_main);
        // SRC_IN keeps each drawable's shape and alpha and replaces its colour.
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network gives false.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        // With no activity or no focused view, nothing is hidden.
        View focused = activity == null ? null : activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Whether the image can be shared: it exists and is not too big (8 MB for a gif, else 15 MB),
     * a user is signed in and the network is up. Otherwise it says why and returns false.
     */
    public static boolean checkPostRequirements(File image, Activity activity, boolean isGif) {
        int problem = 0;
        // The checks run in this order and only the first problem is shown. A missing or empty
        // file counts as no image.
        if (!image.isFile() || image.length() == 0) {
            problem = R.string.post_no_image;
        } else if (image.length() > (isGif ? 8L : 15L) * 1024 * 1024) {
            problem = R.string.post_image_too_big;
        } else if (AppSession.currentUser == null) {
            problem = R.string.post_sign_in_required;
        } else if (!isNetworkAvailable(activity)) {
            problem = R.string.connect_internet_problem;
        }
        if (problem != 0) {
            Toast.makeText(activity, problem, Toast.LENGTH_LONG).show();
        }
        return problem == 0;
    }

    /** Counts a photo the user changed, for the first-use tutorials. */
    public static void markChanged(Context context) {
        Prefs.setUsageCount(context, Prefs.getUsageCount(context) + 1);
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Gives 0 when the system dimension is not found.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The longer side of a saved image. */
    public static int getTargetSize(Context context, int maxSize) {
        return maxSize;
    }

    /** A file:// URI when asFile is set or before Android 7, otherwise the app's FileProvider URI. */
    public static Uri getShareUri(Context context, File file, boolean asFile) {
        if (asFile || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        // The authority must match the FileProvider declared for the app.
        return FileProvider.getUriForFile(context, "cas.car.photo.frames.fileprovider", file);
    }

    /** The spacing of a grid: dp density-independent pixels. */
    public static int getSpacing(FragmentActivity activity, int dp) {
        // Truncates: 5 dp at density 2.75 is 13.75 px, which becomes 13.
        return (int) dpToPx(dp, activity);
    }

    public static boolean isImageUri(Uri uri, Context context) {
        // A null URI gives false. When the resolver knows no type, the file extension decides,
        // ignoring case.
        String type = uri == null ? null : context.getContentResolver().getType(uri);
        if (type == null && uri != null) {
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(java.util.Locale.US);
            return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif") || path.endsWith(".webp");
        }
        return type != null && type.startsWith("image/");
    }

    /** Opens the share screen for an image, over everything else. */
    public static void openPostShare(FragmentActivity activity, String imagePath, int sourceType, int pageType, String message,
                                     String logEvent, PostShareFragment.OnPostSharedListener listener) {
        PostShareFragment share = PostShareFragment.newInstance(imagePath, logEvent, message);
        share.setOnPostSharedListener(listener);
        NavigationHelper.open(activity, share, NavigationHelper.POST_SHARE);
    }
}
