/*
 * Builds the topic tab pager: one RoomListCommonFragment per topic in the given list, then one
 * fixed extra topic paired with a CommonWebFragment, so topics and pages stay the same length.
 * getItem passes each page its topic under "dollTopicBean", the key the fragment reads in
 * setArguments.
 */
package com.lanbedex.zww360.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.LazyBaseFragment;
import com.lanbedex.zww360.bean.TopicNewBean;

import java.util.ArrayList;
import java.util.List;

public class RoomListCommonPagerAdapter extends FragmentStatePagerAdapter {

    private final List<TopicNewBean> topics;

    public List<LazyBaseFragment> pages;

    private Fragment parentFragment;

    RoomListCommonPagerAdapter(Fragment fragment, List<TopicNewBean> list) {
        super(fragment.getChildFragmentManager());
        this.parentFragment = fragment;
        this.topics = list;
        pages = new ArrayList<>();
        for (int i = 0; i < topics.size(); i++) {
            pages.add(new RoomListCommonFragment());
        }
        // The caller's own list gains the extra topic, so getCount and the page titles include it.
        topics.add(new TopicNewBean("100001","2","这是测试呀","排行榜"));
        pages.add(new CommonWebFragment());
    }

    @Override public int getCount() {
        return topics.size();
    }

    @Override public CharSequence getPageTitle(int position) {
        return topics.get(position).getTopicName();
    }

    @Override public Fragment getItem(int position) {
        if (position > pages.size()) {
            return null;
        }
        Bundle args = new Bundle();
        args.putSerializable("dollTopicBean", topics.get(position));
        // The arguments are set again on every getItem call for that position, with the same
        // topic.
        pages.get(position).setArguments(args);
        return pages.get(position);
    }

    /**
     * 获取自定义Tab
     */
    public View createTabView(int position) {
        View tabView = null;
        // Positions past the last page return a null view instead of a tab.
        if (position <= pages.size() - 1) {
            tabView = LayoutInflater.from(parentFragment.getActivity()).inflate(
                    R.layout.item_custom_tab, null);
            TextView tabTitle = tabView.findViewById(R.id.tv_tab_item_title);
            tabTitle.setText(topics.get(position).getTopicName());
        }
        return tabView;
    }
}
