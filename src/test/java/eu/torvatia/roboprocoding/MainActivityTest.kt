/*
 * Checks that setting up MainActivity starts a Capacitor bridge whose plugin registered as "File"
 * is a FilePlugin instance.
 */
package eu.torvatia.roboprocoding

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsTheBridgeWithTheFilePlugin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(FilePlugin::class.java, activity.bridge.getPlugin("File").instance.javaClass)
    }
}
