/*
 * Part of a small working replacement of Flexbox's FlexboxLayoutManager
 * (com.google.android.flexbox), whose served releases are for androidx only while the app uses the
 * support RecyclerView: the main axis directions.
 */
package com.google.android.flexbox;

public interface FlexDirection {

    int ROW = 0;
}
