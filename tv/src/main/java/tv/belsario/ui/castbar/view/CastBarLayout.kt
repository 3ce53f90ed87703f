/*
 * Shows a cast bar with a title, a subtitle and a device thumbnail, redrawn whenever the cast
 * state or the priority device changes. Building the view runs init, which inflates the layout,
 * wires the tap to the cast bar entry point, reads the per-state label styles, initialises the
 * shared view model and then starts observing it. The state and device LiveData are merged, so
 * handleStates runs only once both hold values. It picks the styles and device for the state and
 * passes them to updateView.
 */
package tv.belsario.ui.castbar.view

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.castbar.viewmodel.CastBarLayoutViewModel
import tv.belsario.ui.castbar.viewmodel.CastBarState
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.Logger

class CastBarLayout(private val activity: Activity) : RelativeLayout(activity) {

    /**
     * Scoped to the activity, so the view model is shared with anything else in that activity that
     * asks for the same class. The cast throws a ClassCastException if the activity is not a
     * FragmentActivity.
     */
    private val viewModel: CastBarLayoutViewModel by lazy {
        ViewModelProviders.of(activity as FragmentActivity).get(CastBarLayoutViewModel::class.java)
    }

    lateinit var baseView: RelativeLayout
    lateinit var thumbnailView: ImageView
    lateinit var titleLabelView: TextView
    lateinit var subtitleLabelView: TextView

    /**
     * These fields hold -1 until applyAttributeSet runs. After that, 0 means the style omits the
     * attribute.
     */
    private var notConnectedTitleStyle: Int = -1
    private var notConnectedSubtitleStyle: Int = -1
    private var connectingTitleStyle: Int = -1
    private var connectingSubtitleStyle: Int = -1
    private var connectedTitleStyle: Int = -1
    private var connectedSubtitleStyle: Int = -1
    /**
     * Stays -1 if the style has no scale type. getScaleType in the view model decides what -1 maps
     * to.
     */
    private var scaleTypeIndex: Int = -1


    companion object {
        const val LOG_TAG = "VZBSDK_CastBarLayout"
    }

    /**
     * This block sits below the field initialisers, so they have already set -1 by the time init
     * overwrites them. If it were placed above them, the -1 values would replace the styles just
     * read.
     */
    init {
        init()
    }

    fun applyAttributeSet(context: Context) {
        // With no AttributeSet and no default style attribute, values come from the theme and the
        // default BelsarioCastBar style.
        val styledAttrs = context.obtainStyledAttributes(
                null,
                R.styleable.VZBCastBar,
                0,
                R.style.Widget_Belsario_Futura_BelsarioCastBar
        )

        this.notConnectedTitleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedTitleLabelStyle, 0)
        this.notConnectedSubtitleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedSubtitleLabelStyle, 0)
        this.connectingTitleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingTitleLabelStyle, 0)
        this.connectingSubtitleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingSubtitleLabelStyle, 0)
        this.connectedTitleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedTitleLabelStyle, 0)
        this.connectedSubtitleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedSubtitleLabelStyle, 0)
        this.scaleTypeIndex = styledAttrs.getInt(R.styleable.VZBCastBar_vzb_castBarDeviceIconImageScaleType, -1)

        styledAttrs.recycle()
    }

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
    }
    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
    }

    fun init() {
        Logger.d(LOG_TAG, "init")
        // Passing this as the root attaches the inflated children straight to this RelativeLayout,
        // which is why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.vzb_cast_bar_layout, this)

        baseView = findViewById(R.id.rl_cast_bar)
        thumbnailView = findViewById(R.id.thumbnail_view)
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)

        baseView.setOnClickListener {
            BelsarioUi.getWorkflowManager().entryPointManager.castBar(activity)
        }

        // Styles are read first, so a state delivered during observe renders with them. The view
        // model is initialised before its LiveData is observed.
        applyAttributeSet(context)
        viewModel.init(context)
        observeLiveData()
    }

    fun observeLiveData() {

        // The context is the constructor's activity. The cast throws if that activity is not a
        // LifecycleOwner.
        val lifeCycleOwner = context as LifecycleOwner

        // Combines the cast state and the priority device so both are handled together
        val mediatorLiveData = MediatorLiveData<Pair<CastBarState?, DeviceInstance?>?>()
        // Each source pairs its new value with the other source's current value. For example, if
        // CONNECTED arrives before any device, the pair is (CONNECTED, null) and is dropped by the
        // observer. When the device then arrives, the pair is complete and the view updates.
        mediatorLiveData.addSource(viewModel.stateLiveData) { castBarState: CastBarState? ->
            mediatorLiveData.setValue(Pair(castBarState, viewModel.priorityDeviceLiveData.value))
        }
        mediatorLiveData.addSource(viewModel.priorityDeviceLiveData) { deviceInstance: DeviceInstance? ->
            mediatorLiveData.setValue(Pair(viewModel.stateLiveData.value, deviceInstance))
        }
        // Bound to the activity lifecycle, so updates arrive only while it is at least started. A
        // pair with either half null is ignored.
        mediatorLiveData.observe(lifeCycleOwner, Observer { pair: Pair<CastBarState?, DeviceInstance?>? ->
            if (pair?.first != null && pair.second != null) {
                handleStates(pair.first!!, pair.second!!)

            }
        })
    }

    /**
     * Each state is gated by a UiConfigManager flag. When the flag is off, nothing is redrawn and
     * the bar keeps whatever it last showed. Any other state also leaves the view unchanged.
     */
    fun handleStates(state: CastBarState, deviceInstance: DeviceInstance) {

        when (state) {
            CastBarState.NOT_CONNECTED ->
                if (UiConfigManager.getInstance().flowCastBarNotConnectedVisibility) {
                    updateView(
                            viewModel.getTitle(state, deviceInstance, context),
                            viewModel.getSubTitle(state, deviceInstance, context),
                            deviceInstance,
                            notConnectedTitleStyle,
                            notConnectedSubtitleStyle
                    )
                }

            CastBarState.CONNECTING -> if (UiConfigManager.getInstance().flowCastBarConnectingVisibility) {
                // Connecting and connected use the currently selected device for the text and
                // thumbnail. The priority device passed in is only used by the not-connected
                // branch.
                val selectedDeviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                updateView(
                        viewModel.getTitle(state, selectedDeviceInstance, context),
                        viewModel.getSubTitle(state, selectedDeviceInstance, context),
                        selectedDeviceInstance, connectingTitleStyle,
                        connectingSubtitleStyle)
            }

            CastBarState.CONNECTED ->
                if (UiConfigManager.getInstance().flowCastBarConnectedVisibility) {
                    val selectedDeviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                    val title = viewModel.getTitle(state, selectedDeviceInstance, context)
                    val subTitle = viewModel.getSubTitle(state, selectedDeviceInstance, context)
                    updateView(
                            title,
                            subTitle,
                            selectedDeviceInstance,
                            connectedTitleStyle,
                            connectedSubtitleStyle
                    )
                }

            else -> {}
        }
    }

    fun updateView(
            title: String,
            subTitle: String,
            deviceInstance: DeviceInstance,
            titleStyle: Int,
            subTitleStyle: Int) {
        Logger.d(LOG_TAG,"updateView")
        // Text appearance is set before the text, so the style chosen for the state applies to the
        // new labels.
        TextViewCompat.setTextAppearance(titleLabelView, titleStyle)
        TextViewCompat.setTextAppearance(subtitleLabelView, subTitleStyle)


        titleLabelView.text = title
        subtitleLabelView.text = subTitle

        thumbnailView.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(deviceInstance))

        // Recomputed on every update from the same index, because applyAttributeSet reads the
        // index only once.
        thumbnailView.scaleType = viewModel.getScaleType(scaleTypeIndex)


    }
}
