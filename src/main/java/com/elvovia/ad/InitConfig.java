package com.elvovia.ad;

import java.util.Collection;
import java.util.EnumSet;

/**
 * What the app gives AdManager.initialize: its id, the slot types it shows and the default sound.
 */
public final class InitConfig {
    public final String appId;
    /**
     * Starts empty; a slot whose type is not added here fails with AD_TYPE_NOT_ENABLED.
     */
    public final Collection<AdType> adTypes = EnumSet.noneOf(AdType.class);
    /**
     * Sound is on unless the app turns it off.
     */
    public boolean soundEnabled = true;

    public InitConfig(String appId) {
        this.appId = appId;
    }
}
