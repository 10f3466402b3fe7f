/*
 * Robolectric tests of b_2's origin registration and event logging, and of the measurement
 * wrapper's forwarding to bd. setUp clears b_2's static field c before each test, so b_2.a builds
 * a new instance instead of reusing one left by another test. The first test captures every
 * handler the connector subscribes through the given d_2 and fires the first one to change what
 * gets logged. The second drives the wrapper and checks bd's recorded events and the stored
 * properties.
 */
package com.google.firebase.analytics.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import c.a.b.a.f.g.bd;

import com.google.android.gms.measurement.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics connector (b_2) and the measurement wrapper (measurement.a.a_2). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Before
	public void setUp() throws Exception {
		// c is static, so the field is set on null rather than on an instance.
		java.lang.reflect.Field instance = b_2.class.getDeclaredField("c");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void connectorRegistersListenersAndLogsCheckedEvents() {
		Context context = RuntimeEnvironment.getApplication();
		List<c.a.c.e.b_2<Object>> handlers = new ArrayList<>();
		c.a.c.e.d_2 subscriber = new c.a.c.e.d_2() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> void a(Class<T> type, java.util.concurrent.Executor executor, c.a.c.e.b_2<? super T> handler) {
				handlers.add((c.a.c.e.b_2<Object>) handler);
			}
		};
		a_2 connector = b_2.a(new c.a.c.c_2(true, false), context, subscriber);
		a_2.b_2 listener = new a_2.b_2() { };

		// Only "fiam" and "crash" are accepted, each once. The second "fiam" call returns null,
		// and so do "fcm" and "other".
		assertNotNull(connector.a("fiam", listener));
		assertNull(connector.a("fiam", listener));
		assertNotNull(connector.a("crash", listener));
		assertNull(connector.a("fcm", listener));
		assertNull(connector.a("other", listener));
		AppMeasurement measurement = ((b_2) connector).b.get("fiam").a;

		// Logged before the handler has fired, so nothing is recorded.
		connector.a("fiam", "picked", null);
		assertTrue(measurement.events.isEmpty());
		handlers.get(0).a(new c.a.c.e.a_2<Object>(new c.a.c.a_2(true)));
		connector.a("fiam", "picked", null);
		// After the handler fires, only the first fiam "picked" event is kept; the "other" origin
		// and the "first_open" name are both dropped.
		connector.a("other", "picked", new Bundle());
		connector.a("fiam", "first_open", new Bundle());
		assertEquals(1, measurement.events.size());
		assertEquals("picked", measurement.events.get(0).getString("name"));
	}

	@Test
	public void wrapperForwardsToTheClient() {
		com.google.android.gms.measurement.a.a_2 wrapper =
				com.google.android.gms.measurement.a.a_2.a(RuntimeEnvironment.getApplication());
		bd client = bd.a(RuntimeEnvironment.getApplication());
		Bundle property = new Bundle();
		property.putString("name", "level");

		wrapper.a("fcm", "opened", new Bundle());
		wrapper.c(property);
		// The lookup by "lev" finds the property named "level", so the name argument works as a
		// prefix.
		assertEquals(1, wrapper.a(null, "lev").size());
		wrapper.b("level", null, null);
		wrapper.a("fcm", "tier", (Object) "gold");

		assertEquals("opened", client.events.get(client.events.size() - 1).getString("name"));
		// Empty because b("level", null, null) removed the property that c(property) had set.
		assertTrue(wrapper.a(null, null).isEmpty());
		// The prefix "ti" again finds "tier", which the Object overload of a set for origin "fcm".
		assertEquals("gold", wrapper.a("fcm", "ti", false).get("tier"));
	}
}
