// Stand-in for the TVs and streaming devices of a home network: brings up the devices that a small
// JSON description names (type, name, address, installed apps, PIN), each on its own 127.0.0.x, and
// the discovery responders they share on 127.0.0.1 (SSDP, MSF).
package tv.belsario.stubs.tv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.cast.CastDevice;

import tv.belsario.stubs.dial.DialTv;
import tv.belsario.stubs.lg.NetcastTv;
import tv.belsario.stubs.msf.MsfTv;
import tv.belsario.stubs.roku.RokuTv;
import tv.belsario.stubs.smartcast.SmartCastTv;
import tv.belsario.stubs.sony.SonyTv;
import tv.belsario.stubs.webos.WebOsTv;

public class StandIns {

    /** The description's "type" -> the device it brings up. Each stand-in device adds its line. */
    public static final Map<String, BiFunction<StandIns, JSONObject, StandInTv>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("ROKU", RokuTv::new);
        TYPES.put("DIAL", DialTv::new);
        TYPES.put("FIRETV", DialTv::new);
        TYPES.put("XBOX_ONE", DialTv::new);
        TYPES.put("LG_NETCAST", NetcastTv::new);
        TYPES.put("LG_WEBOS", WebOsTv::new);
        TYPES.put("SAMSUNG_TIZEN", MsfTv::new);
        TYPES.put("SAMSUNG_SMART", MsfTv::new);
        TYPES.put("VIZIO_SMARTCAST", SmartCastTv::new);
        TYPES.put("SONY", SonyTv::new);
        // A Google Cast device: the Cast stand-in's receiver, whose receiver apps are its apps.
        TYPES.put("CHROMECAST", (host, description) -> new StandInTv(host, description) {
            @Override
            public void start() {
                onStop(CastDevice.addStandIn(deviceId, name, "Chromecast", address, installedApps(), app())::remove);
            }
        });
    }

    private static final List<StandIns> RUNNING = new CopyOnWriteArrayList<>();

    public final String syncServiceUrl;
    public final String externalIp;

    private final List<StandInTv> mDevices = new ArrayList<>();
    private final Map<Class<?>, Closeable> mShared = new LinkedHashMap<>();

    private StandIns(String syncServiceUrl, String externalIp) {
        this.syncServiceUrl = syncServiceUrl;
        this.externalIp = externalIp;
    }

    /** Brings up every device that description (a JSON array of device objects) names. */
    public static StandIns start(Reader description, String syncServiceUrl, String externalIp) throws IOException {
        StandIns standIns = new StandIns(syncServiceUrl, externalIp);
        try {
            StringWriter text = new StringWriter();
            description.transferTo(text);
            JSONArray devices = new JSONArray(text.toString());
            for (int i = 0; i < devices.length(); i++) {
                String type = devices.getJSONObject(i).optString("type");
                BiFunction<StandIns, JSONObject, StandInTv> factory = TYPES.get(type);
                if (factory == null) {
                    throw new IllegalArgumentException("No stand-in device of type " + type);
                }
                StandInTv device = factory.apply(standIns, devices.getJSONObject(i));
                standIns.mDevices.add(device);
                device.start();
            }
        } catch (JSONException | IOException | RuntimeException e) {
            standIns.stop();
            throw e instanceof IOException ? (IOException) e : new IOException("Stand-ins did not start", e);
        }
        RUNNING.add(standIns);
        return standIns;
    }

    public List<StandInTv> devices() {
        return new ArrayList<>(mDevices);
    }

    /** A device of any running StandIns by its name, for in-process stand-ins (e.g. an app store). */
    public static StandInTv find(String name) {
        for (StandIns standIns : RUNNING) {
            for (StandInTv device : standIns.mDevices) {
                if (device.name.equalsIgnoreCase(name)) {
                    return device;
                }
            }
        }
        return null;
    }

    /** The SSDP responder on 127.0.0.1:1900 that the devices share. */
    public SsdpResponder ssdp() throws IOException {
        return shared(SsdpResponder.class, SsdpResponder::new);
    }

    /** A responder that the devices share, made on first use and closed by stop(). */
    public synchronized <T extends Closeable> T shared(Class<T> kind, Callable<T> make) throws IOException {
        Closeable shared = mShared.get(kind);
        if (shared == null) {
            try {
                shared = make.call();
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
            mShared.put(kind, shared);
        }
        return kind.cast(shared);
    }

    public synchronized void stop() {
        RUNNING.remove(this);
        for (StandInTv device : mDevices) {
            device.stop();
        }
        for (Closeable shared : mShared.values()) {
            try {
                shared.close();
            } catch (IOException e) {
                // Going away anyway.
            }
        }
        mShared.clear();
    }
}
