// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// discovery of casting players.
package com.matter.casting.core;

import com.matter.casting.support.MatterError;

public interface CastingPlayerDiscovery {

    abstract class CastingPlayerChangeListener {
        public abstract void onAdded(CastingPlayer castingPlayer);

        public abstract void onChanged(CastingPlayer castingPlayer);

        public abstract void onRemoved(CastingPlayer castingPlayer);
    }

    MatterError addCastingPlayerChangeListener(CastingPlayerChangeListener listener);

    MatterError removeCastingPlayerChangeListener(CastingPlayerChangeListener listener);

    /** Finds the players of that device type (all, for null). */
    MatterError startDiscovery(Long deviceTypeFilter);

    MatterError stopDiscovery();
}
