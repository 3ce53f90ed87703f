/*
 * A cast bar view that inflates its own layout, reads per-state text styles and an icon scale type
 * from the theme, and shows a title, subtitle and device icon supplied by a shared view model. The
 * view model's connection state and selected device are merged into one pair, and the bar redraws
 * only when both are known and LayoutConfigFacade enables that state. Tapping the bar hands the
 * activity to the card manager's click handler. The activity must be a FragmentActivity and the
 * context a LifecycleOwner, otherwise the casts throw ClassCastException.
 */
package tv.belsario.repackaged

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
import tv.belsario.utils.Logger

class CastBarLayout(private val activity: Activity) : RelativeLayout(activity) {

    private lateinit var baseView: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView

    /**
     * These style ids hold -1 only until applyStyleAttributes overwrites them during construction.
     */
    private var notConnectedTitleStyle: Int = -1
    private var notConnectedSubtitleStyle: Int = -1
    private var connectingTitleStyle: Int = -1
    private var connectingSubtitleStyle: Int = -1
    private var connectedTitleStyle: Int = -1
    private var connectedSubtitleStyle: Int = -1
    private var deviceIconScaleType: Int = -1

    /**
     * The view model is created lazily on first use in initViews. It is scoped to the activity, so
     * every cast bar in one activity shares the same instance.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(activity as FragmentActivity).get(CastBarLayoutViewModel::class.java)
    }

    init {
        initViews()
    }

    /**
     * Initialize Views
     */
    private fun initViews() {
        Logger.d(TAG, "init")

        // Passing this as the root attaches the inflated children to this layout, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.vzb_cast_bar_layout, this)

        baseView = findViewById(R.id.rl_cast_bar)
        thumbnailView = findViewById(R.id.thumbnail_view)
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)

        baseView.setOnClickListener {
            BelsarioCardManager.getInstance().getCastBarClickHandler().show(activity)
        }

        // Styles are read first, then the view model is started before observing.
        applyStyleAttributes(context)
        viewModel.start(context)
        // If the live data already hold values, observing can call updateView at once, and
        // updateView reads the style fields, so those fields must be set before this call.
        observeViewModel()

    }

    private fun observeViewModel() {
        // The observation ends with this owner's lifecycle.
        val owner = context as LifecycleOwner
        // Each source publishes a new pair made of its own new value and the other source's
        // current value, so a change in either one redraws the bar; until the other source has a
        // value, its half of the pair is null.
        var data = MediatorLiveData<Pair<CastBarState?, Device?>>().apply {
            addSource(viewModel.getConnectionState()) { value = Pair(it, viewModel.getSelectedDevice().value)}
            addSource(viewModel.getSelectedDevice()) { value = Pair(viewModel.getConnectionState().value, it)}
        }

        data.observe(owner, Observer {
            val state = it.first
            val device = it.second
            // Nothing is drawn until both the state and the device are non-null.
            if(state != null && device != null)
                updateForState(state, device)
        })
    }

    private fun updateForState(state: CastBarState, device: Device) {

        // NOT_CONNECTED shows the device passed in from the view model, while CONNECTING and
        // CONNECTED ignore it and use the device from CurrentDeviceHolder. A state that is
        // disabled in LayoutConfigFacade skips its branch, so the bar keeps whatever it showed
        // before.
        when(state) {
            CastBarState.NOT_CONNECTED -> {
                if(LayoutConfigFacade.getInstance().isCastBarNotConnectedEnabled()) {
                    val title = viewModel.getTitle(state, device, context)
                    val subtitle = viewModel.getSubtitle(state, device, context)
                    updateView(title, subtitle, device, notConnectedTitleStyle, notConnectedSubtitleStyle)
                }
            }

            CastBarState.CONNECTING -> {
                if(LayoutConfigFacade.getInstance().isCastBarConnectingEnabled()) {
                    val selectedDevice = CurrentDeviceHolder.getInstance().getSelectedDevice()
                    val title = viewModel.getTitle(state, selectedDevice, context)
                    val subtitle = viewModel.getSubtitle(state, selectedDevice, context)
                    updateView(title, subtitle, selectedDevice, connectingTitleStyle, connectingSubtitleStyle)
                }
            }

            CastBarState.CONNECTED -> {
                if(LayoutConfigFacade.getInstance().isCastBarConnectedEnabled()) {
                    val selectedDevice = CurrentDeviceHolder.getInstance().getSelectedDevice()
                    val title = viewModel.getTitle(state, selectedDevice, context)
                    val subtitle = viewModel.getSubtitle(state, selectedDevice, context)
                    updateView(title, subtitle, selectedDevice, connectedTitleStyle, connectedSubtitleStyle)
                }
            }
        }
    }

    private fun updateView(title: String, subtitle: String, device: Device, titleTextStyle: Int, subtitleTextStyle: Int) {
        Logger.d(TAG, "updateView")
        // Each state passes in its own pair of style ids, which applyStyleAttributes read from the
        // theme.
        TextViewCompat.setTextAppearance(titleLabelView, titleTextStyle)
        TextViewCompat.setTextAppearance(subtitleLabelView, subtitleTextStyle)
        titleLabelView.text = title
        subtitleLabelView.text = subtitle
        thumbnailView.setImageResource(ImageLoader.getDeviceIconResId(device))
        thumbnailView.scaleType = viewModel.toScaleType(deviceIconScaleType)
    }

    fun applyStyleAttributes(context: Context) {
        // No AttributeSet is given, so values come only from the theme or the
        // Widget_Belsario_Futura_BelsarioCastBar default style.
        val attrs = context.obtainStyledAttributes(null, R.styleable.VZBCastBar, 0, R.style.Widget_Belsario_Futura_BelsarioCastBar)

        // getResourceId returns 0 when the attribute is set in neither the theme nor the default
        // style.
        notConnectedTitleStyle = attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedTitleLabelStyle, 0)
        notConnectedSubtitleStyle = attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedSubtitleLabelStyle, 0)
        connectingTitleStyle = attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingTitleLabelStyle, 0)
        connectingSubtitleStyle = attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingSubtitleLabelStyle, 0)
        connectedTitleStyle = attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedTitleLabelStyle, 0)
        connectedSubtitleStyle = attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedSubtitleLabelStyle, 0)
        // -1 is the fallback when no scale type is set, and toScaleType receives that value
        // unchanged.
        deviceIconScaleType = attrs.getInt(R.styleable.VZBCastBar_vzb_castBarDeviceIconImageScaleType, -1)

        // The TypedArray must not be read after recycle, so every value is copied into the fields
        // above first.
        attrs.recycle()
    }

    /**
     * This only logs; the live data observation follows the owner's lifecycle, not these calls.
     */
    fun onStart() {
        Logger.d(TAG, "onStart")
    }

    fun onStop() {
        Logger.d(TAG, "onStop")
    }

    companion object {
        private const val TAG = "VZBSDK_CastBarLayout"
    }
}
