/*
 * Builds launcher shortcuts for private DNS modes and app entries, and publishes them through
 * ShortcutManager and ShortcutHelper. refreshShortcuts reads the recent apps and three stored
 * flags, then hands them to applyShortcuts. applyShortcuts collects the ids already pinned and
 * runs syncShortcutGroup for off, auto, toggle and then each app. Those calls fill a dynamic list
 * and a pinned list that share one set of pinned ids. Every platform call is wrapped in
 * runCatching, so its exceptions are dropped instead of reaching the caller.
 */
package unnamed

import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Build

class PrivateDnsShortcutManager(
    private val context: Context,
    private val settings: ShortcutSettings,
    private val toggleState: ToggleStore,
    shortcutIds: ShortcutIds,
    private val shortcutProvider: ShortcutProvider,
) {

    /**
     * Nothing is cached here: every call re-reads the app list and each flag from settings before
     * rebuilding.
     */
    suspend fun refreshShortcuts() {
        val recentApps = ShortcutSource.collect(settings.appsFlow())
        val currentOff = Prefs.read(settings.dataStore, Keys.OFF)
        val currentAuto = Prefs.read(settings.dataStore, Keys.AUTO)
        val currentToggle = Prefs.read(settings.dataStore, Keys.TOGGLE)
        applyShortcuts(
            recentApps = recentApps,
            currentOff = currentOff,
            currentAuto = currentAuto,
            currentToggle = currentToggle,
        )
    }

    suspend fun updateShortcut(app: AppEntry) {
        val shortcuts = mutableListOf<ShortcutEntry>()
        val enabledId = ShortcutIds.idOf(app)
        val disabledId = ShortcutIds.idOf(app)
        shortcuts += shortcutProvider.create(enabledId, app)
        if (enabledId != disabledId) {
            shortcuts += shortcutProvider.create(disabledId, app)
        }
        // Any exception from replaceAll is captured and discarded, so the suspend call returns
        // normally even if publishing fails.
        runCatching {
            ShortcutHelper.replaceAll(context, shortcuts)
        }
    }

    suspend fun pinShortcut(app: AppEntry) {
        val id = ShortcutIds.idOf(app)
        val shortcut = shortcutProvider.create(id, app)
        requestPin(shortcut)
    }

    fun removeShortcuts(apps: List<AppEntry>) {
        val ids = mutableListOf<String>()
        val dynamicIds = mutableListOf<String>()
        apps.forEach { app ->
            ids += ShortcutIds.idOf(app)
            dynamicIds += ShortcutIds.idOf(app)
        }
        runCatching {
            val manager = context.getSystemService(ShortcutManager::class.java)
            manager.removeDynamicShortcuts(ids)
            ShortcutHelper.infoSaver(context)
            // No registered change listener is of a type that can handle the removal.
            val listeners = ShortcutHelper.changeListeners(context).iterator()
            if (listeners.hasNext()) {
                listeners.next() ?: throw NullPointerException()
                throw ClassCastException()
            }
        }
        // This sits in its own runCatching, so updateDynamic is still attempted when the removal
        // block above fails.
        runCatching {
            ShortcutHelper.updateDynamic(context, dynamicIds)
        }
    }

    fun requestPin(shortcut: ShortcutEntry) {
        runCatching {
            val manager = context.getSystemService(ShortcutManager::class.java)
            // No callback intent is passed, so the launcher reports no pin result, and exceptions
            // are swallowed.
            manager.requestPinShortcut(shortcut.toShortcutInfo(), null)
        }
    }

    /**
     * Each matched id is removed from currentPinned, so ids left in the set afterwards belong to
     * no group. When the entry is enabled and a slot is free, the same created entry is reused for
     * pinnedApps instead of calling create twice.
     */
    suspend fun syncShortcutGroup(
        currentPinned: LinkedHashSet<String>,
        shortcuts: ArrayList<ShortcutEntry>,
        pinnedApps: ArrayList<ShortcutEntry>,
        enabled: Boolean,
        id: String,
        pinnedId: String,
        create: suspend (String) -> ShortcutEntry,
    ) {
        var shortcut: ShortcutEntry? = null
        // Only the first four enabled entries go into [shortcuts].
        if (enabled && shortcuts.size < 4) {
            shortcut = create(id)
            shortcuts.add(shortcut)
        }
        // remove returns true only the first time, so a later group with the same id adds nothing
        // more to pinnedApps.
        if (currentPinned.remove(id)) {
            pinnedApps.add(shortcut ?: create(id))
        }
        if (currentPinned.remove(pinnedId) && id != pinnedId) {
            pinnedApps.add(create(pinnedId))
        }
    }

    suspend fun applyShortcuts(
        recentApps: List<AppEntry>,
        currentOff: Boolean,
        currentAuto: Boolean,
        currentToggle: Boolean,
    ) {
        val shortcuts = ArrayList<ShortcutEntry>()
        val pinnedApps = ArrayList<ShortcutEntry>()
        // On API 30 and above, pinned shortcuts come through ShortcutQueries. Below that, they are
        // read from ShortcutManager.pinnedShortcuts directly.
        val existing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ShortcutEntry.fromInfos(
                context,
                ShortcutQueries.pinnedShortcuts(context.getSystemService(ShortcutManager::class.java)),
            )
        } else {
            val manager = context.getSystemService(ShortcutManager::class.java)
            ShortcutEntry.fromInfos(context, manager.pinnedShortcuts)
        }
        // Keeps the pinned ids in their original order with duplicates dropped, so each id is
        // reported and matched once.
        val currentPinned = LinkedHashSet<String>()
        for (shortcut in existing) {
            currentPinned.add(shortcut.id)
        }
        ShortcutIds.report(currentPinned)
        // Order matters because groups share the four dynamic slots. For example, with off, auto
        // and toggle all enabled, only the first enabled app gets a slot.
        syncShortcutGroup(
            currentPinned, shortcuts, pinnedApps, currentOff,
            "privatedns.shortcut.off", "privatedns.shortcut.off",
        ) { id -> shortcutProvider.createOffShortcut(id) }
        syncShortcutGroup(
            currentPinned, shortcuts, pinnedApps, currentAuto,
            "privatedns.shortcut.auto", "privatedns.shortcut.auto",
        ) { id -> shortcutProvider.createAutoShortcut(id) }
        syncShortcutGroup(
            currentPinned = currentPinned,
            shortcuts = shortcuts,
            pinnedApps = pinnedApps,
            enabled = currentToggle,
            id = "privatedns.shortcut.toggle",
            pinnedId = "privatedns.shortcut.toggle",
        ) { id -> shortcutProvider.createToggleShortcut(id) }
        recentApps.forEach { app ->
            syncShortcutGroup(
                currentPinned, shortcuts, pinnedApps,
                app.enabled,
                ShortcutIds.idOf(app),
                ShortcutIds.idOf(app),
            ) { id -> shortcutProvider.create(id, app) }
        }
        // Only enableAll depends on toggleState. replaceAll and updateDynamic run in every case,
        // each in its own runCatching.
        if (toggleState.enabled.value) {
            runCatching {
                ShortcutHelper.enableAll(context, shortcuts)
            }
        }
        runCatching {
            ShortcutHelper.replaceAll(context, pinnedApps)
        }
        runCatching {
            // By now currentPinned holds only the pinned ids that no group claimed.
            ShortcutHelper.updateDynamic(context, currentPinned.toList())
        }
    }

}
