// Stand-in for Play Core (served by no registry here): the update type that the project asks for,
// with Play Core's value.
package com.google.android.play.core.install.model;

public class AppUpdateType {

    /**
     * Play Core's FLEXIBLE type is absent here.
     */
    public static final int IMMEDIATE = 1;
}
