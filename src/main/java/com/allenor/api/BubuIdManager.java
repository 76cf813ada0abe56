/*
 * Holds a bubu ID per thread: setInstance stores a manager in a ThreadLocal, and getInstance
 * returns it only on that same thread, or null if none was set there.
 */
package com.allenor.api;

public class BubuIdManager {

	private static ThreadLocal<BubuIdManager> instance = new ThreadLocal<BubuIdManager>();
	private String bubuId;

	public BubuIdManager() {
	}

	public BubuIdManager(String bubuId) {
		this.bubuId = bubuId;
	}

	public void setBubuId(String bubuId) {
		this.bubuId = bubuId;
	}

	public static BubuIdManager getInstance() {
		return instance.get();
	}

	public static void setInstance(BubuIdManager bubu) {
		instance.set(bubu);
	}

	public String getBubuId() {
		return bubuId;
	}

}
