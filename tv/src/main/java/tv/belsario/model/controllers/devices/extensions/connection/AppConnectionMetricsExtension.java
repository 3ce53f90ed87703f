/*
 * Wraps each launch-and-connect hook so that it logs a metrics stage before delegating to the
 * parent. Each hook picks between the VTV and the app event family using mIsVTVExtension. A
 * Profiler is reset and marked at start. Each logged stage passes its since-mark and since-start
 * readings, and the profiler is re-marked after most stages. Every override checks the same guard
 * flags as the parent before logging, so a duplicate call that the parent will ignore records no
 * metric either. The parent call comes last in every override because it is what flips those
 * flags.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sdkutils.Profiler;
import tv.belsario.utils.BelsarioError;

/**
 * 
 * Extends app connection extension functionality and additionally records
 * metrics events
 * 
 */
public class AppConnectionMetricsExtension extends AppConnectionExtension {

	/**
	 * One profiler per instance, shared by all hooks and reset at the start of each
	 * launchAndConnect.
	 */
	public Profiler mProfiler = new Profiler();
			
	public AppConnectionMetricsExtension(DeviceController deviceClient) {
		super(deviceClient);
	}

	@Override
	public void launchAndConnect(
			HashMap<String, String> options, 
			boolean isReconnect,
			IAppConnectionController.IAppConnectionCallback connectionCallback) {
		
		// The STARTED stage is logged with zero durations right after the reset, then the profiler
		// is marked so the next stage is measured from here.
		mProfiler.reset();
		
		MetricsProperties properties = new MetricsProperties();
		// Taken from the argument, because mIsReconnect is only updated by the parent call at the
		// end of this method.
		properties.put(MetricsProperties.Key.RECONNECTION, isReconnect);

		if (mIsVTVExtension) {
			MetricsAdapter.logStage(MetricsEvent.VTV_LAUNCH_CONNECT_STARTED,
					0L,
					0L,
					properties);

		} else {
			MetricsAdapter.logStage(MetricsEvent.APP_LAUNCH_CONNECT_STARTED,
					0L,
					0L,
					properties);

		}
		
		mProfiler.mark();
		
		// Called last, so the flags are reset only after the STARTED stage has been logged.
		super.launchAndConnect(options, isReconnect, connectionCallback);
	}
	
	@Override
	public void disconnect(boolean isStopVideo, String disconnectReason) {
		// If both halves were up, the disconnect is logged as DISCONNECTED against the SUCCESS
		// stage; otherwise it is logged as CANCELLED against the STARTED stage. For example, if
		// the app launched but sync never connected, the CANCELLED event is recorded.
		if (mIsVTVExtension) {
			if (mIsAppLaunched && mIsSyncConnected) {
				MetricsAdapter.logStageCancelled(
						MetricsEvent.VTV_DISCONNECTED,
						MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS,
						mProfiler.getTimeSinceMark(), 
						mProfiler.getTimeSinceStart(), 
						disconnectReason,
						getDeviceInstance(), 
						getCommonAttributesToLogWithAllStages());
			} else {
				MetricsAdapter.logStageCancelled(
						MetricsEvent.VTV_LAUNCH_CONNECT_CANCELLED,
						MetricsEvent.VTV_LAUNCH_CONNECT_STARTED,
						mProfiler.getTimeSinceMark(), 
						mProfiler.getTimeSinceStart(),
						disconnectReason,
						getDeviceInstance(), 
						getCommonAttributesToLogWithAllStages());

			}
		} else {
			if (mIsAppLaunched && mIsSyncConnected) {
				MetricsAdapter.logStageCancelled(
						MetricsEvent.APP_DISCONNECTED,
						MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS, 
						mProfiler.getTimeSinceMark(), 
						mProfiler.getTimeSinceStart(),
						disconnectReason,
						getDeviceInstance(), 
						getCommonAttributesToLogWithAllStages());

			} else {
				MetricsAdapter.logStageCancelled(
						MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED,
						MetricsEvent.APP_LAUNCH_CONNECT_STARTED,
						mProfiler.getTimeSinceMark(), 
						mProfiler.getTimeSinceStart(),
						disconnectReason,
						getDeviceInstance(), 
						getCommonAttributesToLogWithAllStages());

			}
		}
		
		// Metrics are logged before the parent stops video, drops sync and unlaunches the app.
		super.disconnect(isStopVideo, disconnectReason);
	}
	
	@Override
	public void onAppLaunchSuccess() {

		// The parent sets mIsAppLaunched only after this block, so only the first success of a
		// launch logs a stage; repeated calls skip straight to the parent.
		if (!mIsAppLaunched) {
			// Do only once
	
			if (mIsVTVExtension) {
				MetricsAdapter.logStage(MetricsEvent.VTV_LAUNCH_SUCCESS, 
					mProfiler.getTimeSinceMark(), 
					mProfiler.getTimeSinceStart(),
					getCommonAttributesToLogWithAllStages());
	
			} else {
				MetricsAdapter.logStage(MetricsEvent.APP_LAUNCH_SUCCESS, 
					mProfiler.getTimeSinceMark(), 
					mProfiler.getTimeSinceStart(),
					getCommonAttributesToLogWithAllStages());
	
			}
			
			// Re-marked so the sync-connection stage is timed from the moment the app launched.
			mProfiler.mark();
		}
		
		super.onAppLaunchSuccess();
	}
	
	@Override
	public void onSyncConnectionSuccess() {
		// Same once-only check as above, relying on the parent to set mIsSyncConnected after this
		// block.
		if (!mIsSyncConnected) {
		
			// Do only once

			MetricsEvent event = MetricsEvent.APP_CONNECTION_SUCCESS;
			if (mIsVTVExtension) {
				event = MetricsEvent.VTV_CONNECTION_SUCCESS;
			}

			BaseSyncClient syncClient = mExtendedDeviceClient
					.getSyncVideoClient();

			// This stage builds its own properties, adding the sync channel id (empty when there
			// is no sync client) to the reconnect flag instead of using
			// getCommonAttributesToLogWithAllStages.
			MetricsProperties properties = new MetricsProperties();
			properties.put(MetricsProperties.Key.SYNC_CHANNEL_ID,
					syncClient != null ? syncClient.getSyncChannelId() : "");
			properties.put(MetricsProperties.Key.RECONNECTION, mIsReconnect);

			MetricsAdapter.logStage(event, mProfiler.getTimeSinceMark(),
					mProfiler.getTimeSinceStart(), properties);

			mProfiler.mark();
		}

		super.onSyncConnectionSuccess();		
	}
	
	@Override
	public void onAppAndSyncConnectionSuccess() {
		
		// Mirrors the parent's guard, so the combined success stage is logged only when the parent
		// will actually deliver success to the client.
		if (mConnectionCallback != null && !mSuccessOrFailureCallbackCalled) {
			if (mIsVTVExtension) {
				MetricsAdapter.logStage(
					MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS, 
					mProfiler.getTimeSinceMark(), 
					mProfiler.getTimeSinceStart(),
					getCommonAttributesToLogWithAllStages());
	
			} else {
				MetricsAdapter.logStage(
					MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS, 
					mProfiler.getTimeSinceMark(), 
					mProfiler.getTimeSinceStart(),
					getCommonAttributesToLogWithAllStages());
			}
						
			mProfiler.mark();
		}
			
		super.onAppAndSyncConnectionSuccess();
	}
		
	@Override
	public void onAppLaunchFailure(BelsarioError error) {
    	
		// Same guard as the parent's failure path; the failure is logged against the STARTED
		// stage, so a launch failure and a sync failure both close the whole operation.
		if (mConnectionCallback != null && !mSuccessOrFailureCallbackCalled) {
			if (mIsVTVExtension) {
				MetricsAdapter.logStageFailure(
					MetricsEvent.VTV_LAUNCH_FAILURE, 
					MetricsEvent.VTV_LAUNCH_CONNECT_STARTED, 
					mProfiler.getTimeSinceMark(),
        			mProfiler.getTimeSinceStart(),
					error,
					getDeviceInstance(),
					getCommonAttributesToLogWithAllStages());
				
			} else {
				MetricsAdapter.logStageFailure(
					MetricsEvent.APP_LAUNCH_FAILURE, 
					MetricsEvent.APP_LAUNCH_CONNECT_STARTED,
					mProfiler.getTimeSinceMark(),
        			mProfiler.getTimeSinceStart(),
        			error,
        			getDeviceInstance(),
					getCommonAttributesToLogWithAllStages());
				
			}
						
			// Marked here, though the parent's failure handling ends this launch.
			mProfiler.mark();
		}
        
		super.onAppLaunchFailure(error);
	}
	
	@Override
	public void onSyncConnectionFailure(BelsarioError error) {
    	
		// Sync-side counterpart of onAppLaunchFailure, logging the connection-failure event
		// instead of the launch-failure event.
		if (mConnectionCallback != null && !mSuccessOrFailureCallbackCalled) {
			if (mIsVTVExtension) {
				MetricsAdapter.logStageFailure(
						MetricsEvent.VTV_CONNECTION_FAILURE,
						MetricsEvent.VTV_LAUNCH_CONNECT_STARTED, 
						mProfiler.getTimeSinceMark(),
						mProfiler.getTimeSinceStart(),
						error,
						getDeviceInstance(),
						getCommonAttributesToLogWithAllStages());
				
			} else {
				MetricsAdapter.logStageFailure(
					MetricsEvent.APP_CONNECTION_FAILURE,
					MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 
					mProfiler.getTimeSinceMark(),
        			mProfiler.getTimeSinceStart(),
        			error,
        			getDeviceInstance(),
					getCommonAttributesToLogWithAllStages());
				
			}
						
			mProfiler.mark();
		}
        
		super.onSyncConnectionFailure(error);
	}
	
	@Override
	public void onAppLaunchDisconnection(BelsarioError error) {
		// Uses the parent's disconnection guard, so only the first disconnection of a launch is
		// logged; the reason string records which side went away.
		if (mConnectionCallback != null && !mDisconnectCallbackCalled) {			
			if (mIsVTVExtension) {
				MetricsAdapter.logStageCancelledOrFailure(
						MetricsEvent.VTV_DISCONNECTED, 
						MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS,
						mProfiler.getTimeSinceMark(), 
						mProfiler.getTimeSinceStart(),
						"SCREEN_APP_UNLAUNCHED",
						error,
						getDeviceInstance(), getCommonAttributesToLogWithAllStages());
				
			} else {
				MetricsAdapter.logStageCancelledOrFailure(
						MetricsEvent.APP_DISCONNECTED,
						MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS, 
						mProfiler.getTimeSinceMark(),
			            mProfiler.getTimeSinceStart(),
			            "SCREEN_APP_UNLAUNCHED",
			            error,
			            getDeviceInstance(), getCommonAttributesToLogWithAllStages());
				
			}
			
		}
		
		// No re-mark after a disconnection stage, unlike the success and failure hooks.
		super.onAppLaunchDisconnection(error);
	}
	
	@Override
	public void onSyncDisconnection(BelsarioError error) {
		// Logs the same reason string that the parent passes to unLaunchApp for a sync
		// disconnection.
		if (mConnectionCallback != null && !mDisconnectCallbackCalled) {
			if (mIsVTVExtension) {
				MetricsAdapter.logStageCancelledOrFailure(
					MetricsEvent.VTV_DISCONNECTED, 
					MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS,
					mProfiler.getTimeSinceMark(),
			        mProfiler.getTimeSinceStart(),
			        "SCREEN_APP_DISCONNECTED",
			        error,
			        getDeviceInstance(), getCommonAttributesToLogWithAllStages());
				
			} else {
				MetricsAdapter.logStageCancelledOrFailure(
					MetricsEvent.APP_DISCONNECTED, 
					MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS,
					mProfiler.getTimeSinceMark(),
			        mProfiler.getTimeSinceStart(),
			        "SCREEN_APP_DISCONNECTED",
			        error,
			        getDeviceInstance(), getCommonAttributesToLogWithAllStages());
				
			}
			
		}
		
		super.onSyncDisconnection(error);
	}
	
	/**
	 * Builds a new properties object on every call, so a caller can add keys without affecting
	 * other stages.
	 */
	public MetricsProperties getCommonAttributesToLogWithAllStages() {
		MetricsProperties properties = new MetricsProperties();
		properties.put(MetricsProperties.Key.RECONNECTION, mIsReconnect);
		return (properties);
	}
	
	
}
