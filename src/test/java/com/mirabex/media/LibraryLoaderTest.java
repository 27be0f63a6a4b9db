/*
 * Asks LibraryLoader whether its native libraries loaded under Robolectric. It expects no
 * throwable and a true flag in the returned pair; the throwable is checked first so that a failure
 * shows its cause.
 */
package com.mirabex.media;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryLoaderTest {

    @Test
    public void reportsTheNativesLoaded() {
        Pair<Boolean, Throwable> loaded = LibraryLoader.testIsNativeLibraryLoaded();
        assertNull(loaded.second);
        assertTrue(loaded.first);
    }
}
