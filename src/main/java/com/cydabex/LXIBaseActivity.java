package com.cydabex;

/**
 * Marks the activity base that the plugins and delegates live in.
 */
public interface LXIBaseActivity {
}
