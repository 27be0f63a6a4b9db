/*
 * Checks ApplicationModuleFactory's lookup by name. getModule gives one shared empty module for
 * any name that was not added or could not be made, and returns the same instance on repeated
 * calls for a name that was added.
 */
package com.mirabex.tunekast3.modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** ApplicationModuleFactory: the module a name gives, on (added) and off. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationModuleFactoryTest {

	@Test
	public void anAddedModuleIsMadeOnceAndAnythingElseIsTheEmptyModule() {
		ApplicationModuleFactory factory = new ApplicationModuleFactory();
		ApplicationModule empty = factory.getModule("Empty");
		// The name is asked for before addModule, so it gets the very same empty instance.
		assertSame("off: not added", empty, factory.getModule("OneSignal"));

		factory.addModule("Flurry");
		ApplicationModule flurry = factory.getModule("Flurry");
		assertTrue(flurry instanceof FlurryModule);
		// The second lookup returns the instance made by the first instead of building a new one.
		assertSame("made once", flurry, factory.getModule("Flurry"));

		factory.addModule("ComScore");
		assertSame("its SDK's module is not in the build", empty, factory.getModule("ComScore"));
		factory.addModule("NoSuchModule");
		assertSame(empty, factory.getModule("NoSuchModule"));
		factory.addModule("OneSignal");
		// Shows that the first answer for a name is kept even when the name is added later.
		assertSame("asked for before it was added: stays empty", empty, factory.getModule("OneSignal"));
	}
}
