package com.galdetor.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galdetor.R;

/**
 * One category page: a refresh layout around the app list; main fills it once it is selected.
 */
public class sort extends Fragment {
    /**
     * attachToRoot is false because the fragment manager adds the returned view to its container
     * itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sort, container, false);
    }
}
