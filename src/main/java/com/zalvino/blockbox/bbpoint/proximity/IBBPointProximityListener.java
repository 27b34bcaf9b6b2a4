/*
 * Callback for proximity events, receiving the player, the point, and the point's activated and
 * triggered flags.
 */
package com.zalvino.blockbox.bbpoint.proximity;

import com.zalvino.blockbox.bbpoint.BBPlayer;
import com.zalvino.blockbox.bbpoint.BBPoint;

public interface IBBPointProximityListener {
    void onPointProximity(BBPlayer player, BBPoint point, boolean isActivated, boolean isTriggered);
}
