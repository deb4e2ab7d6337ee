/*
 * Feeds a ViewPager with pages built from fragment classes. addFragment records a title resource
 * and a class at the same index. getItem then instantiates that class by name with the Bundle
 * given to setFragmentArguments. The two lists must stay in step, because one position indexes
 * both.
 */
package pager;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragment classes, each created with the shared arguments and titled by a string
 * resource.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final List<Integer> titles = new ArrayList<>();
    private final List<Class> fragments = new ArrayList<>();
    private Bundle fragmentArguments;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        // With this behavior only the visible page reaches the resumed state; the other pages
        // created by the adapter stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    public void setFragmentArguments(Bundle fragmentArguments) {
        this.fragmentArguments = fragmentArguments;
    }

    public void addFragment(int titleRes, Class fragmentClass) {
        titles.add(titleRes);
        fragments.add(fragmentClass);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Every page receives the same Bundle object, or null if setFragmentArguments was never
        // called.
        return Fragment.instantiate(context, fragments.get(position).getName(), fragmentArguments);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles.get(position));
    }
}
