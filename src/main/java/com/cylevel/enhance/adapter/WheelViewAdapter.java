package com.cylevel.enhance.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets a wheel item
     * @param index the item index
     * @param cachedItem the old view item can be used
     *        to have better performance. It can be created
     *        the first time with {@link #getEmptyItem(View, ViewGroup)}.
     *        That can be null but not recommended.
     *        If that parameter is not null the View should be
     *        an instance that is returned by {@link #getEmptyItem(View, ViewGroup)}
     * @param parent the parent that that view will be attached to
     *        <i>(can be needed to inflate different layouts
     *        for different items)</i>
     * @return wheel item
     */
    View getItem(int index, View cachedItem, ViewGroup parent);

    /**
     * Gets a empty item
     * @param convertView the old view item can be used
     *        to have better performance. It can be created
     *        the first time with {@link #getEmptyItem(View, ViewGroup)}.
     *        That can be null but not recommended.
     *        If that parameter is not null the View should be
     *        an instance that is returned by {@link #getEmptyItem(View, ViewGroup)}
     * @param parent the parent that that view will be attached to
     * @return empty item
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Register an observer to for that data
     * @param observer {@link DataSetObserver}
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer
     * @param observer {@link DataSetObserver}
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
