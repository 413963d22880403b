/*
 * Keeps a reference to one MainActivity in a final field.
 */
package app.vpn;

import com.neo.neo_client.MainActivity;

public final class ActivityHolder {

    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
