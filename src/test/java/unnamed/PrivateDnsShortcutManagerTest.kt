/*
 * Robolectric tests that drive PrivateDnsShortcutManager against the shadow ShortcutManager. Each
 * test writes the preferences as the settings would, and start() then builds MainActivity, whose
 * onCreate creates the manager and posts a refresh on MainScope. Idling the main looper lets that
 * refresh run before any check. Results are read back from the launcher's dynamic and pinned
 * lists, and a shortcut counts as disabled when pinning it again throws IllegalArgumentException.
 */
package unnamed

import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateDnsShortcutManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val launcher = context.getSystemService(ShortcutManager::class.java)
    /**
     * b is the only disabled app, while a, c and d are enabled.
     */
    private val a = AppEntry("a.app", "A", true)
    private val b = AppEntry("b.app", "B", false)
    private val c = AppEntry("c.app", "C", true)
    private val d = AppEntry("d.app", "D", true)

    /** Writes the settings as a user's input would. */
    private fun settings(apps: List<AppEntry>, vararg flags: String) {
        // Each app becomes an object with the field names appsFlow reads.
        val list = JSONArray(apps.map {
            JSONObject().put("package", it.packageName).put("label", it.label).put("enabled", it.enabled)
        })
        val editor = context.getSharedPreferences(ShortcutSettings.NAME, Context.MODE_PRIVATE).edit()
        // Only the named flags are written, as true, and the others stay absent and read as false.
        flags.forEach { editor.putBoolean(it, true) }
        // commit writes synchronously, so the manager sees these values within the same test.
        editor.putString(ShortcutSettings.APPS, list.toString()).commit()
    }

    private fun start(): PrivateDnsShortcutManager {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the refresh that onCreate posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.shortcutManager
    }

    /**
     * A set, so the checks ignore the order the launcher returns.
     */
    private fun dynamicIds() = launcher.dynamicShortcuts.map { it.id }.toSet()

    /** The launcher refuses to pin a disabled shortcut again. */
    private fun isDisabled(id: String) = runCatching {
        // Only the ID matters here, since the label of the probe shortcut is never checked.
        launcher.requestPinShortcut(ShortcutProvider(context).createOffShortcut(id).toShortcutInfo(), null)
    }.exceptionOrNull() is IllegalArgumentException

    @Test
    fun startPublishesTheFourDueShortcuts() {
        settings(listOf(a, b, c, d), Keys.OFF, Keys.TOGGLE)
        start()
        val apps = setOf(ShortcutIds.idOf(a), ShortcutIds.idOf(c))
        // Exactly four IDs are expected: the off and toggle ones plus those of a and c.
        assertEquals(setOf("privatedns.shortcut.off", "privatedns.shortcut.toggle") + apps, dynamicIds())
    }

    @Test
    fun pinShortcutPinsTheApp() {
        runBlocking { start().pinShortcut(a) }
        assertEquals(listOf(ShortcutIds.idOf(a)), launcher.pinnedShortcuts.map { it.id })
    }

    @Test
    fun updateShortcutGivesFreshInfo() {
        val manager = start()
        runBlocking {
            manager.pinShortcut(a)
            // The copy keeps a's package, and so its ID, and changes only the label.
            manager.updateShortcut(a.copy(label = "A2"))
        }
        // single() also checks that the update added no second pin.
        assertEquals("A2", launcher.pinnedShortcuts.single().shortLabel)
    }

    @Test
    fun removeShortcutsRemovesAndDisables() {
        // No flags are set, so only app shortcuts can be due.
        settings(listOf(a, c))
        val manager = start()
        runBlocking { manager.pinShortcut(c) }
        manager.removeShortcuts(listOf(a, c))
        assertEquals(emptySet<String>(), dynamicIds())
        assertTrue(isDisabled(ShortcutIds.idOf(c)))
    }

    @Test
    fun toggleOffPublishesNone() {
        settings(listOf(a), Keys.AUTO)
        // Set to false before the manager is built, unlike the fresh store MainActivity uses.
        val toggle = ToggleStore().apply { enabled.value = false }
        val manager = PrivateDnsShortcutManager(
            context, ShortcutSettings(context), toggle, ShortcutIds, ShortcutProvider(context),
        )
        runBlocking { manager.refreshShortcuts() }
        // Nothing is dynamic, even though the auto flag and an enabled app are set.
        assertEquals(emptySet<String>(), dynamicIds())
    }

    @Test
    fun refreshUpdatesClaimedPinsAndDisablesTheRest() {
        val manager = start()
        runBlocking {
            manager.pinShortcut(a)
            manager.pinShortcut(d)
        }
        // The stored list now holds only a, relabelled, and d is gone from it.
        settings(listOf(a.copy(label = "A2")))
        runBlocking { manager.refreshShortcuts() }
        assertEquals("A2", launcher.pinnedShortcuts.first { it.id == ShortcutIds.idOf(a) }.shortLabel)
        assertTrue(isDisabled(ShortcutIds.idOf(d)))
    }
}
