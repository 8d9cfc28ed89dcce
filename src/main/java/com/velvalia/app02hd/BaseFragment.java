/*
 * Seals onCreateView as final so subclasses implement only the one-argument form; the container
 * and saved state are never passed on.
 */
package com.velvalia.app02hd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A Fragment whose subclasses build their view from the inflater alone. */
public abstract class BaseFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater);
    }

    /** Builds the fragment's view. */
    public abstract View onCreateView(LayoutInflater inflater);
}
