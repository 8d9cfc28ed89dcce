/*
 * Callback through which a host receives a sensor selection Bundle.
 */
package com.velvalia.wizard;

import android.os.Bundle;

public interface SensorSelectListener {
	public void onSensorSelected(Bundle bundle);
}
