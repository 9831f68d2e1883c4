// Stand-in for Play Core (served by no registry here): the install status that the project checks,
// with Play Core's value.
package com.google.android.play.core.install.model;

public class InstallStatus {

    /**
     * Play Core's other install statuses are absent here.
     */
    public static final int DOWNLOADED = 11;
}
