// Stand-in for Play Core (served by no registry here): the update availabilities that the project
// checks, with Play Core's values.
package com.google.android.play.core.install.model;

public class UpdateAvailability {

    public static final int UNKNOWN = 0;
    public static final int UPDATE_NOT_AVAILABLE = 1;
    /**
     * Play Core's DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS is absent here.
     */
    public static final int UPDATE_AVAILABLE = 2;
}
