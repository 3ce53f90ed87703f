package tv.belsario.repackaged;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.spi.MDCAdapter;

/**
 * Thread local based implementation of MDCAdapter in which child threads
 * inherit MDC data from their parent, by using an inheritable ThreadLocal.
 */
public class ThreadLocalMdcAdapter implements MDCAdapter {
	/**
     * An inheritable thread local which child class instances are given access to parent's data.
     * 
     */
	private InheritableThreadLocal<Map<String, String>> mdcMap = new InheritableThreadLocal<Map<String, String>>() {
		// Each child thread gets its own copy, so puts made in either thread after the child
		// starts are not seen by the other. A null parent map stays null.
		@Override
		protected Map<String, String> childValue(Map<String, String> parentValue) {
	        if (parentValue == null) return null;
	        return new HashMap<String, String>(parentValue);
	    }
	};

	/**
	 * @see MDCAdapter#put(String, String)
	 */
	public void put(String key, String val) {
		// Null keys are rejected; null values are stored as given.
		if (key == null) {
			throw new IllegalArgumentException("key cannot be null");
		}

		Map<String, String> map = mdcMap.get();
		// The map is created on first put.
		if (map == null) {
			map = new HashMap<String, String>();
			mdcMap.set(map);
		}
		map.put(key, val);
	}

	/**
	 * @see MDCAdapter#get(String)
	 */
	public String get(String key) {
		Map<String, String> map = mdcMap.get();
		if ((map != null) && (key != null)) {
			return map.get(key);
		} else {
			return null;
		}
	}

	/**
	 * @see MDCAdapter#remove
	 */
	public void remove(String key) {
		Map<String, String> map = mdcMap.get();
		if (map != null) {
			map.remove(key);
		}
	}

	/**
	 * @see MDCAdapter#clear()
	 */
	public void clear() {
		Map<String, String> map = mdcMap.get();
		if (map != null) {
			map.clear();
			// Dropping the entry means the next put starts a new map.
			mdcMap.remove();
		}
	}

	/**
	 * Return the keys of the current thread's context map. Returned value may be
	 * null.
	 * 
	 */
	public Set<String> getKeys() {
		Map<String, String> map = mdcMap.get();
		if (map != null) {
			// A live view of the keys, so later puts and removes on this thread show through it.
			return map.keySet();
		} else {
			return null;
		}
	}

	/**
	 * Return a copy of the current thread's context map. Returned value may be
	 * null.
	 */
	public Map<String, String> getCopyOfContextMap() {
		Map<String, String> oldMap = mdcMap.get();
		if (oldMap != null) {
			return new HashMap<String, String>(oldMap);
		} else {
			return null;
		}
	}

	public void setContextMap(Map<String, String> contextMap) {
		// Copied so later changes to the caller's map do not reach this thread's context. A null
		// map makes the HashMap constructor throw.
		mdcMap.set(new HashMap<String, String>(contextMap));
	}
}
