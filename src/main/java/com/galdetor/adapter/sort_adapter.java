/*
 * Pages a ViewPager2 through a list of sort instances, which are Fragments: createFragment returns
 * the list entry at the page position, and getItemCount is the list size.
 */
package com.galdetor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.galdetor.list.sort;

import java.util.List;

public class sort_adapter extends FragmentStateAdapter {
    private List<sort> sortList;
    public sort_adapter(@androidx.annotation.NonNull FragmentActivity fa, List<sort> list) {
        super(fa);
        this.sortList = list;
    }

    @androidx.annotation.NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the existing instance from the list rather than creating a new fragment.
        return sortList.get(position);
    }

    @Override
    public int getItemCount() {
        return sortList.size();
    }
}
