// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// finds the casting players that a run or test registers (add, remove). While discovery runs, the
// listeners hear of each player of the device type asked for, on the stand-in's thread: the
// registered ones when it starts, then each one added, replaced or removed.
package com.matter.casting.core;

import com.matter.casting.support.MatterError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MatterCastingPlayerDiscovery implements CastingPlayerDiscovery {

    private static final MatterCastingPlayerDiscovery INSTANCE = new MatterCastingPlayerDiscovery();

    private final Map<String, CastingPlayer> mPlayers = new LinkedHashMap<>();
    private final List<CastingPlayerChangeListener> mListeners = new ArrayList<>();
    private boolean mDiscovering;
    private Long mDeviceTypeFilter;

    private MatterCastingPlayerDiscovery() {
    }

    public static MatterCastingPlayerDiscovery getInstance() {
        return INSTANCE;
    }

    /** Stand-in registry: the player comes up on the network (replacing one of the same id). */
    public synchronized void add(CastingPlayer player) {
        boolean changed = mPlayers.put(player.getDeviceId(), player) != null;
        tell(player, changed ? Change.CHANGED : Change.ADDED);
    }

    /** Stand-in registry: the player goes away. */
    public synchronized void remove(CastingPlayer player) {
        if (mPlayers.remove(player.getDeviceId()) != null) {
            tell(player, Change.REMOVED);
        }
    }

    private enum Change { ADDED, CHANGED, REMOVED }

    private void tell(CastingPlayer player, Change change) {
        if (!mDiscovering || (mDeviceTypeFilter != null && mDeviceTypeFilter != player.getDeviceType())) {
            return;
        }
        for (CastingPlayerChangeListener listener : new ArrayList<>(mListeners)) {
            CastingApp.EXECUTOR.execute(() -> {
                if (change == Change.ADDED) {
                    listener.onAdded(player);
                } else if (change == Change.CHANGED) {
                    listener.onChanged(player);
                } else {
                    listener.onRemoved(player);
                }
            });
        }
    }

    @Override
    public synchronized MatterError addCastingPlayerChangeListener(CastingPlayerChangeListener listener) {
        if (listener == null) {
            return MatterError.CHIP_ERROR_INCORRECT_STATE;
        }
        mListeners.add(listener);
        return MatterError.NO_ERROR;
    }

    @Override
    public synchronized MatterError removeCastingPlayerChangeListener(CastingPlayerChangeListener listener) {
        mListeners.remove(listener);
        return MatterError.NO_ERROR;
    }

    @Override
    public synchronized MatterError startDiscovery(Long deviceTypeFilter) {
        if (!CastingApp.getInstance().isRunning()) {
            return MatterError.CHIP_ERROR_INCORRECT_STATE;
        }
        mDiscovering = true;
        mDeviceTypeFilter = deviceTypeFilter;
        for (CastingPlayer player : mPlayers.values()) {
            tell(player, Change.ADDED);
        }
        return MatterError.NO_ERROR;
    }

    @Override
    public synchronized MatterError stopDiscovery() {
        mDiscovering = false;
        return MatterError.NO_ERROR;
    }
}
