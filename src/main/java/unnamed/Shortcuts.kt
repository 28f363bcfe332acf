/*
 * Builds launcher shortcuts and passes them to the system ShortcutManager. ShortcutProvider wraps
 * each ShortcutInfo in a ShortcutEntry, labelled with the app's label or a fixed word, and every
 * one reopens MainActivity. ShortcutHelper unwraps entries and calls updateShortcuts,
 * setDynamicShortcuts or disableShortcuts, while ShortcutQueries lists the pinned shortcuts.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.util.Log

object ShortcutIds {
    /**
     * App IDs are a fixed prefix plus the package, so package a.app gives
     * privatedns.shortcut.app.a.app, and two entries with one package share an ID.
     */
    fun idOf(app: AppEntry): String = "privatedns.shortcut.app." + app.packageName

    fun report(ids: Collection<String>) {
        Log.d("ShortcutIds", "pinned: $ids")
    }
}

/** Holds one launcher shortcut. */
class ShortcutEntry(private val info: ShortcutInfo) {
    val id: String
        get() = info.id

    fun toShortcutInfo(): ShortcutInfo = info

    companion object {
        fun fromInfos(context: Context, infos: List<ShortcutInfo>): List<ShortcutEntry> =
            infos.map(::ShortcutEntry)
    }
}

/** Builds the shortcuts; each opens MainActivity. */
class ShortcutProvider(private val context: Context) {
    fun create(id: String, app: AppEntry) = build(id, app.label)

    fun createOffShortcut(id: String) = build(id, "Off")

    fun createAutoShortcut(id: String) = build(id, "Auto")

    fun createToggleShortcut(id: String) = build(id, "Toggle")

    private fun build(id: String, label: String) = ShortcutEntry(
        ShortcutInfo.Builder(context, id)
            .setShortLabel(label)
            .setIntent(Intent(Intent.ACTION_VIEW, null, context, MainActivity::class.java))
            .build()
    )
}

object ShortcutQueries {
    fun pinnedShortcuts(manager: ShortcutManager): List<ShortcutInfo> =
        manager.getShortcuts(ShortcutManager.FLAG_MATCH_PINNED)
}

/** Passes shortcut changes to the context's ShortcutManager. */
object ShortcutHelper {
    fun replaceAll(context: Context, entries: List<ShortcutEntry>) {
        // updateShortcuts only changes shortcuts already published under the same IDs and leaves
        // the rest untouched.
        manager(context).updateShortcuts(entries.map { it.toShortcutInfo() })
    }

    fun enableAll(context: Context, entries: List<ShortcutEntry>) {
        // setDynamicShortcuts replaces the whole dynamic set, so IDs left out are dropped and an
        // empty list clears it.
        manager(context).setDynamicShortcuts(entries.map { it.toShortcutInfo() })
    }

    fun updateDynamic(context: Context, ids: List<String>) {
        // disableShortcuts also removes these IDs from the dynamic set and keeps disabled pins
        // from being pinned again.
        manager(context).disableShortcuts(ids)
    }

    /** This app keeps no copy of shortcut info. */
    fun infoSaver(context: Context): Any? = null

    /** This app registers no change listener. */
    fun changeListeners(context: Context): List<Any?> = emptyList()

    private fun manager(context: Context) = context.getSystemService(ShortcutManager::class.java)
}
