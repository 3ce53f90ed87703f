/*
 * Sends infrared power-on and power-off codes for several TV brands through Android's
 * ConsumerIrManager. Callers check canBePoweredOn, then call powerOn or powerOff, which pass to
 * doTransmit. doTransmit reads the OS release and hands the shared mCIR manager either a count
 * array or a microsecond duration array, together with the brand's carrier frequency. The two
 * string helpers turn a hex code into a count list and a count list into durations. For example,
 * Samsung's 172-count pulse at 38028 Hz becomes 172 × 26 = 4472 µs, where 26 is 1000000/38028
 * truncated.
 */
package tv.belsario.model.controllers.services.power.infrared;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class IRController {
    public static final String LOG_TAG = "IRController";
    /**
     * Microseconds per second, used to turn a frequency into a whole-microsecond period and a hex
     * frequency code into hertz.
     */
    public static final int MILLION = 1000000;
    /**
     * Carrier frequency in hertz, the first argument to ConsumerIrManager.transmit; Samsung, Vizio
     * and LG share the same value.
     */
    public static final int SAMSUNG_FREQ = 38028;
    public static final int VIZIO_FREQ = 38028;
    /**
     * Gives a truncated period of 1000000/40638 = 24 µs, so Sony's 95 count becomes 2280 µs.
     */
    public static final int SONY_FREQ = 40638;
    public static final int LG_FREQ = 38028;
    /**
     * Set only by the constructor, and only when it gets a non-null context on API 19 or later;
     * otherwise it stays null.
     */
    public ConsumerIrManager mCIR;
    public static final int[] SAMSUNG_POWER_TOGGLE_COUNT = new int[]{96, 24, 48, 24, 24, 24, 48, 24, 24, 24, 48, 24, 24, 24, 24, 24, 48, 24, 24, 24, 24, 24, 24, 24, 24, 1035};

    /**
     * Count arrays list on and off lengths in turn, starting with on, in carrier periods; only
     * transmitOldVersion sends them.
     */
    public static final int[] SAMSUNG_POWER_OFF_COUNT = new int[]{
            172, 172, 21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21,
            21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21,
            21, 21, 21, 21, 21, 64, 21, 64, 21, 21, 21, 21, 21, 64, 21, 64, 21, 64,
            21, 64, 21, 21, 21, 21, 21, 64, 21, 64, 21, 21, 21, 1673};

    public static final int[] SAMSUNG_POWER_ON_COUNT = new int[]{
            172, 172, 21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21,
            21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 64,
            21, 21, 21, 21, 21, 64, 21, 64, 21, 21, 21, 21, 21, 64, 21, 21, 21, 64,
            21, 64, 21, 21, 21, 21, 21, 64, 21, 64, 21, 21, 21, 1673};

    public static final int[] VIZIO_POWER_ON_COUNT = new int[]{
            343, 172, 21, 22, 21, 22, 21, 65, 21, 22, 21, 22, 21, 22, 21, 22, 21, 22,
            21, 65, 21, 65, 21, 22, 21, 65, 21, 65, 21, 65, 21, 65, 21, 65, 21, 22,
            21, 65, 21, 22, 21, 65, 21, 22, 21, 65, 21, 22, 21, 22, 21, 65, 21, 22,
            21, 65, 21, 22, 21, 65, 21, 22, 21, 65, 21, 65, 21, 1673,
            343, 86, 21, 3732};

    public static final int[] VIZIO_POWER_OFF_COUNT = new int[]{
            343, 172, 21, 22, 21, 22, 21, 65, 21, 22, 21, 22, 21, 22, 21, 22, 21, 22,
            21, 65, 21, 65, 21, 22, 21, 65, 21, 65, 21, 65, 21, 65, 21, 65, 21, 65,
            21, 22, 21, 65, 21, 22, 21, 22, 21, 65, 21, 22, 21, 22, 21, 22, 21, 65,
            21, 22, 21, 65, 21, 65, 21, 22, 21, 65, 21, 65, 21, 1673, 343, 86, 21,
            3732};

    public static final int[] SONY_POWER_ON_COUNT = new int[]{
            95, 24, 25, 24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25,
            24, 25, 24, 25, 24, 25, 1014, 95, 24, 25, 24, 48, 24, 48, 24, 48, 24, 25,
            24, 48, 24, 25, 24, 48, 24, 25, 24, 25, 24, 25, 24, 25, 1014, 95, 24, 25,
            24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25, 24, 25,
            24, 25, 24, 25, 24};

    public static final int[] SONY_POWER_OFF_COUNT = new int[]{
            95, 24, 48, 24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24,
            25, 24, 25, 24, 25, 24, 25, 990, 95, 24, 48, 24, 48, 24, 48, 24, 48, 24,
            25, 24, 48, 24, 25, 24, 48, 24, 25, 24, 25, 24, 25, 24, 25, 990, 95, 24,
            48, 24, 47, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25, 24,
            25, 24, 25, 24, 25, 24};

    public static final int[] LG_POWER_ON_COUNT = new int[]{
            341, 170, 22, 21, 22, 21, 22, 64, 22, 21, 22, 21, 22, 21, 22, 20, 22, 21,
            22, 64, 22, 64, 22, 21, 22, 64, 22, 64, 22, 64, 22, 64, 22, 64, 22, 21,
            22, 21, 22, 64, 22, 21, 22, 21, 22, 21, 22, 64, 22, 64, 22, 64, 22, 64,
            22, 21, 22, 64, 22, 64, 22, 64, 22, 20, 22, 21, 22, 1547, 341, 85, 22,
            3672, 341, 85, 22, 170};

    public static final int[] LG_POWER_OFF_COUNT = new int[]{
            341, 170, 22, 21, 22, 21, 22, 64, 22, 21, 22, 21, 22, 20, 22, 21, 22, 21,
            22, 64, 22, 64, 22, 21, 22, 64, 22, 64, 22, 64, 22, 64, 22, 64, 22, 64,
            22, 20, 22, 64, 22, 21, 22, 21, 22, 20, 22, 64, 22, 64, 22, 20, 22, 64,
            22, 21, 22, 64, 22, 64, 22, 64, 22, 20, 22, 21, 22, 1547, 341, 85, 22,
            3672, 341, 85, 22, 170};

    /**
     * Duration arrays hold the same kind of on/off list in microseconds and are sent by
     * transmitNewVersion; e.g. LG's 341 count × 26 = 8866 µs.
     */
    public static final int[] SAMSUNG_POWER_TOGGLE_DURATION = new int[] {
            4420, 4420, 520, 1638, 520, 1638, 520, 1638, 520, 520, 520, 520, 520, 520,
            520, 520, 520, 520, 520, 1638, 520, 1638, 520, 1638, 520, 520, 520, 520,
            520, 520, 520, 520, 520, 520, 520, 520, 520, 1638, 520, 520, 520, 520,
            520, 520, 520, 520, 520, 520, 520, 520, 520, 1638, 520, 520, 520, 1638,
            520, 1638, 520, 1638, 520, 1638, 520, 1638, 520, 46748 };

    public static final int[] SAMSUNG_POWER_OFF_DURATION = new int[] {
            4472, 4472, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 546,
            546, 546, 546, 546, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546,
            546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 1664,
            546, 1664, 546, 546, 546, 546, 546, 1664, 546, 1664, 546, 1664, 546, 1664,
            546, 546, 546, 546, 546, 1664, 546, 1664, 546, 546, 546, 43498 };

    public static final int[] SAMSUNG_POWER_ON_DURATION = new int[] {
            4472, 4472, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 546,
            546, 546, 546, 546, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546,
            546, 546, 546, 546, 546, 546, 546, 1664, 546, 546, 546, 546, 546, 1664,
            546, 1664, 546, 546, 546, 546, 546, 1664, 546, 546, 546, 1664, 546, 1664,
            546, 546, 546, 546, 546, 1664, 546, 1664, 546, 546, 546, 43498 };

    public static final int[] VIZIO_POWER_ON_DURATION = new int[] {
            8918, 4472, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 572, 546, 572,
            546, 572, 546, 572, 546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 1690,
            546, 1690, 546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 572, 546, 1690,
            546, 572, 546, 1690, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 1690,
            546, 572, 546, 1690, 546, 572, 546, 1690, 546, 1690, 546, 43498, 8918,
            2236, 546, 97032 };

    public static final int[] VIZIO_POWER_OFF_DURATION = new int[] {
            8918, 4472, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 572, 546, 572,
            546, 572, 546, 572, 546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 1690,
            546, 1690, 546, 1690, 546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 572,
            546, 572, 546, 1690, 546, 572, 546, 572, 546, 572, 546, 1690, 546, 572,
            546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 1690, 546, 43498, 8918,
            2236, 546, 97032 };

    public static final int[] SONY_POWER_ON_DURATION = new int[] {
            2280, 576, 600, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576,
            600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 24336, 2280, 576,
            600, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576,
            1152, 576, 600, 576, 600, 576, 600, 576, 600, 24336, 2280, 576, 600, 576,
            1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576,
            600, 576, 600, 576, 600, 576, 600, 576 };

    public static final int[] SONY_POWER_OFF_DURATION = new int[] {
            2280, 576, 1152, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576,
            600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 23760, 2280, 576,
            1152, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576,
            1152, 576, 600, 576, 600, 576, 600, 576, 600, 23760, 2280, 576, 1152, 576,
            1128, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576,
            600, 576, 600, 576, 600, 576, 600, 576 };

    public static final int[] LG_POWER_ON_DURATION = new int[] {
            8866, 4420, 572, 546, 572, 546, 572, 1664, 572, 546, 572, 546, 572, 546,
            572, 520, 572, 546, 572, 1664, 572, 1664, 572, 546, 572, 1664, 572, 1664,
            572, 1664, 572, 1664, 572, 1664, 572, 546, 572, 546, 572, 1664, 572, 546,
            572, 546, 572, 546, 572, 1664, 572, 1664, 572, 1664, 572, 1664, 572, 546,
            572, 1664, 572, 1664, 572, 1664, 572, 520, 572, 546, 572, 40222, 8866,
            2210, 572, 95472, 8866, 2210, 572, 4420 };

    public static final int[] LG_POWER_OFF_DURATION = new int[] {
            8866, 4420, 572, 546, 572, 546, 572, 1664, 572, 546, 572, 546, 572, 520,
            572, 546, 572, 546, 572, 1664, 572, 1664, 572, 546, 572, 1664, 572, 1664,
            572, 1664, 572, 1664, 572, 1664, 572, 1664, 572, 520, 572, 1664, 572, 546,
            572, 546, 572, 520, 572, 1664, 572, 1664, 572, 520, 572, 1664, 572, 546,
            572, 1664, 572, 1664, 572, 1664, 572, 520, 572, 546, 572, 40222, 8866,
            2210, 572, 95472, 8866, 2210, 572, 4420 };

    /**
     * Holds the application context, so the controller keeps no reference to the shorter-lived
     * context it was built from.
     */
    public Context mContext;

    /**
     * Static and shared by every instance, filled once by the block below; canBePoweredOn answers
     * from this list, so adding or removing a type here changes that answer everywhere.
     */
    public static ArrayList<DeviceType> mSupportedDeviceTypes = new ArrayList<>();
    static {
        mSupportedDeviceTypes.add(DeviceType.SAMSUNGTV_SMART);
        mSupportedDeviceTypes.add(DeviceType.SAMSUNGTV_TIZEN);
        mSupportedDeviceTypes.add(DeviceType.VIZIO);
        mSupportedDeviceTypes.add(DeviceType.SONYTV_2014);
        mSupportedDeviceTypes.add(DeviceType.LG_NETCAST);
        mSupportedDeviceTypes.add(DeviceType.LG_WEBOS);
    }

    /**
     * A null context leaves both mContext and mCIR null.
     */
    public IRController(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mCIR = (ConsumerIrManager) mContext.getSystemService(
                        Context.CONSUMER_IR_SERVICE);
            }
        }
    }

    /**
     * Looks up the IR service again on each call instead of reading mCIR, and returns true only
     * when the API is at least 19, an emitter exists and the type is in mSupportedDeviceTypes.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean canBePoweredOn(DeviceType deviceType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return false;

        ConsumerIrManager infraredControl = (ConsumerIrManager) mContext.getSystemService(
                Context.CONSUMER_IR_SERVICE);

        if (infraredControl == null || !infraredControl.hasIrEmitter()) {
            Logger.v(LOG_TAG, "IMPORTANT: DO NOT SUPPORT IR");
            return false;
        } else {
            if (mSupportedDeviceTypes.contains(deviceType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The result reports only that an emitter was present and a send was attempted; it does not
     * consult mSupportedDeviceTypes, so a per-type answer comes from canBePoweredOn.
     */
    public boolean powerOn(DeviceType deviceType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                mCIR.hasIrEmitter()) {
            doTransmit(deviceType, true);
            return true;
        }
        return false;
    }

    /**
     * Mirrors powerOn with the off flag, so the same return rule applies.
     */
    public boolean powerOff(DeviceType deviceType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                mCIR.hasIrEmitter()) {
            doTransmit(deviceType, false);
            return true;
        }
        return false;
    }

    // Converts a Pronto hex code into a comma separated count pattern, led by the carrier frequency
    public final String hex2dec(String hexcode)
    {
        String patList = "";
        int  freqCode,frequency;
        // Words must be separated by single spaces; a double space yields an empty word that fails
        // parsing with NumberFormatException.
        List<String> words =new ArrayList<String>(Arrays.asList(hexcode.split(" ")));
        // The first four words are a header: the first is discarded, the second is the frequency
        // code and the next two are dropped. Input with fewer than four words throws
        // IndexOutOfBoundsException.
        words.remove(0);
        freqCode = Integer.parseInt(words.remove(0), 16);
        words.remove(0);
        words.remove(0);
        for(int i=0; i<words.size(); i++)
        {
            // Each remaining word is read as hex and rewritten as decimal in place, so the list
            // keeps its order and length.
            words.set(i, Integer.toString(Integer.parseInt(words.get(i), 16)));
        }
        // For code 0x006D (109): 109 × 0.241246 = 26.2958, and 1000000 / 26.2958 ≈ 38028.9, which
        // truncates to 38028.
        frequency = (int)(MILLION/(freqCode * 0.241246));
        words.add(0,Integer.toString(frequency));
        for(String p : words)
        {
            // The result always ends with a comma, e.g. "38028,341,170,"; count2duration accepts
            // that because String.split drops trailing empty strings.
            patList += p + ",";
        }
        Logger.d("TAG", "Count Pattern: " + patList);
        return patList;
    }

    // Converts a count pattern led by its frequency into a duration pattern in microseconds
    public final String count2duration(String countcode)
    {
        String patList = "";
        int bitdur=0, fre=0;
        List<String> counts =new ArrayList<String>(Arrays.asList(countcode.split(",")));
        // The first entry must be the frequency in hertz, as hex2dec writes it.
        fre = Integer.parseInt(counts.get(0));
        // Integer division truncates the period, e.g. 1000000/38028 = 26. A frequency of 0 throws
        // ArithmeticException, and one above 1000000 gives 0, which turns every duration into 0.
        bitdur = MILLION/fre;
        counts.remove(0);
        for(int i=0; i<counts.size(); i++)
        {
            // Each count is multiplied by the truncated period, so "38028,341,170," becomes
            // "8866,4420,".
            counts.set(i, Integer.toString(Integer.parseInt(counts.get(i))*bitdur));
        }
        for(String p : counts)
        {
            patList += p + ",";
        }
        Logger.d("TAG","Frequency: " + fre);
        Logger.d("TAG", "Duration Pattern: " + patList);
        return patList;
    }

    public final void doTransmit(DeviceType deviceType, boolean ON) {
        Logger.v(LOG_TAG, "doTransmit : " + ON);

        int currentapiVersion = Build.VERSION.SDK_INT;
        // Rechecks the API level and emitter, because doTransmit is public and can be called
        // without powerOn or powerOff.
        if (currentapiVersion >= Build.VERSION_CODES.KITKAT && mCIR.hasIrEmitter()) {
            String version = Build.VERSION.RELEASE;
            int lastDot = version.lastIndexOf(".");
            // Only the part after the last dot of the release string is read, when the string has
            // more than one dot. So "4.4.2" gives 2 and "4.4" gives 0, both taking the count path. A
            // last part that is not a plain integer makes Integer.valueOf throw NumberFormatException.
            int versionCode = version.indexOf(".") == lastDot ? 0
                    : Integer.valueOf(version.substring(lastDot + 1));

            // The count path applies only to API 19 with a release part below 3, e.g. "4.4" or
            // "4.4.2"; "4.4.4" gives 4 and uses durations, and any API above 19 always uses
            // durations.
            if (currentapiVersion == Build.VERSION_CODES.KITKAT && versionCode < 3) {
                //Use IR Count
                transmitOldVersion(deviceType, ON);
            } else {
                //Use IR Duration
                transmitNewVersion(deviceType, ON);
            }
        }
    }

    /**
     * ON is a Boolean object and is unboxed at the if, so a null value throws
     * NullPointerException. A device type with no case here falls to default and sends nothing.
     */
    public final void transmitOldVersion(DeviceType deviceType, Boolean ON) {
        switch(deviceType){
            // Both Samsung types share one pair of count codes.
            case SAMSUNGTV_SMART:
            case SAMSUNGTV_TIZEN:
                if (ON) {
                    mCIR.transmit(SAMSUNG_FREQ,
                            SAMSUNG_POWER_ON_COUNT);
                } else {
                    mCIR.transmit(SAMSUNG_FREQ,
                            SAMSUNG_POWER_OFF_COUNT);
                }
                break;
            case VIZIO:
                if (ON) {
                    mCIR.transmit(VIZIO_FREQ,
                            VIZIO_POWER_ON_COUNT);
                } else {
                    mCIR.transmit(VIZIO_FREQ,
                            VIZIO_POWER_OFF_COUNT);
                }
                break;
            // Sony uses its own carrier frequency, so its counts and durations are not
            // interchangeable with the 38028 Hz brands.
            case SONYTV_2014:
                if (ON) {
                    mCIR.transmit(SONY_FREQ,
                            SONY_POWER_ON_COUNT);
                } else {
                    mCIR.transmit(SONY_FREQ,
                            SONY_POWER_OFF_COUNT);
                }
                break;
            case LG_NETCAST:
                if (ON) {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_ON_COUNT);
                } else {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_OFF_COUNT);
                }
                break;
            // LG webOS sends the same count codes as LG NetCast.
            case LG_WEBOS:
                if (ON) {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_ON_COUNT);
                } else {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_OFF_COUNT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the microsecond arrays for each brand with the same frequencies as transmitOldVersion;
     * ON is unboxed here too, and unmatched types send nothing.
     */
    public final void transmitNewVersion(DeviceType deviceType, Boolean ON) {
        switch(deviceType){
            case SAMSUNGTV_SMART:
                if (ON) {
                    mCIR.transmit(SAMSUNG_FREQ,
                            SAMSUNG_POWER_ON_DURATION);
                } else {
                    mCIR.transmit(SAMSUNG_FREQ,
                            SAMSUNG_POWER_OFF_DURATION);
                }
                break;
            case VIZIO:
                if (ON) {
                    mCIR.transmit(VIZIO_FREQ,
                            VIZIO_POWER_ON_DURATION);
                } else {
                    mCIR.transmit(VIZIO_FREQ,
                            VIZIO_POWER_OFF_DURATION);
                }
                break;
            case SONYTV_2014:
                if (ON) {
                    mCIR.transmit(SONY_FREQ,
                            SONY_POWER_ON_DURATION);
                } else {
                    mCIR.transmit(SONY_FREQ,
                            SONY_POWER_OFF_DURATION);
                }
                break;
            case LG_NETCAST:
                if (ON) {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_ON_DURATION);
                } else {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_OFF_DURATION);
                }
                break;
            // LG webOS reuses the LG NetCast duration codes, just as the count path does.
            case LG_WEBOS:
                if (ON) {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_ON_DURATION);
                } else {
                    mCIR.transmit(LG_FREQ,
                            LG_POWER_OFF_DURATION);
                }
                break;
            default:
                break;
        }
    }
}
