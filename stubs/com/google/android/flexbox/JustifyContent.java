/*
 * Part of a small working replacement of Flexbox's FlexboxLayoutManager
 * (com.google.android.flexbox), whose served releases are for androidx only while the app uses the
 * support RecyclerView: where the items of a line go.
 */
package com.google.android.flexbox;

public interface JustifyContent {

    int FLEX_START = 0;
}
