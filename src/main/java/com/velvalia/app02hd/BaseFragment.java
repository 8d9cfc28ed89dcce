package com.velvalia.app02hd;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A Fragment whose subclasses build their view from the inflater alone, and which keeps the
 * Context it is attached to in {@link #Z}.
 */
public abstract class BaseFragment extends Fragment {
    /** The Context the fragment is attached to; null while detached. */
    protected Context Z;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Z = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Z = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater);
    }

    /** Builds the fragment's view. */
    public abstract View onCreateView(LayoutInflater inflater);
}
