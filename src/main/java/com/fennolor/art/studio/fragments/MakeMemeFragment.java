/*
 * Meme prompt screen with two buttons. Meme opens the chooser in caption mode and Troll opens it
 * in troll mode. Each opening reads assets/memes.json anew with Gson, keeps the entries of the
 * chosen kind, and marks each by whether its file is already stored. The chooser is added to the
 * same container as this fragment under TAG_CHOOSER, which lets closeMakeMeme find and remove it
 * together with the prompt.
 */
package com.fennolor.art.studio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.social.model.Meme;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The meme prompt: Meme (caption a picture) or Troll (put a troll face on a photo), each opening
 * the chooser with the memes of assets/memes.json.
 */
public class MakeMemeFragment extends Fragment {
    public static final String TAG_CHOOSER = "meme_chooser";

    /**
     * Matches the JSON's shape: an object whose "memes" array Gson fills in.
     */
    private static class MemeList {
        List<Meme> memes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_make_meme, container, false);
        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMakeMeme();
            }
        });
        view.findViewById(R.id.btn_make_meme_meme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChooser(true);
            }
        });
        view.findViewById(R.id.btn_make_meme_troll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChooser(false);
            }
        });
        return view;
    }

    /** The memes (or trolls) of the list, each marked as on disk or not. */
    private List<Meme> memes(boolean meme) {
        List<Meme> chosen = new ArrayList<>();
        // Any failure, such as a missing asset or bad JSON, ends the read, and the entries
        // collected so far are returned, possibly none.
        try (Reader reader = new InputStreamReader(getActivity().getAssets().open("memes.json"), "UTF-8")) {
            for (Meme each : new Gson().fromJson(reader, MemeList.class).memes) {
                if (each.isMeme() == meme) {
                    // 2 marks a meme whose file is already stored, 0 one that isn't.
                    each.setDownloadType(each.getStorageFile(getActivity()).isFile() ? 2 : 0);
                    chosen.add(each);
                }
            }
        } catch (Exception ignored) {
        }
        return chosen;
    }

    private void openChooser(boolean meme) {
        MemeChooserFragment chooser = new MemeChooserFragment();
        chooser.setMemeMode(meme);
        chooser.setMemes(memes(meme));
        // The chooser goes into this fragment's parent container, over the prompt; committing
        // while allowing state loss avoids a crash when state has already been saved.
        getParentFragmentManager().beginTransaction().add(((View) getView().getParent()).getId(), chooser, TAG_CHOOSER)
                .commitAllowingStateLoss();
    }

    /** Closes the prompt and the chooser opened from it. */
    public void closeMakeMeme() {
        // One transaction removes both, so the chooser never remains without its prompt.
        androidx.fragment.app.FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        Fragment chooser = getParentFragmentManager().findFragmentByTag(TAG_CHOOSER);
        if (chooser != null) {
            transaction.remove(chooser);
        }
        transaction.remove(this).commitAllowingStateLoss();
    }
}
