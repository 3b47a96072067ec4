/*
 * Supplies the custom entries for a text-selection action mode. Each item gets the id ITEM_ID_BASE
 * plus its list position. A click maps that id back to the position and emits the item's id
 * through the module.
 */
package com.evmetra

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

internal class MenuCallback(
    private val items: List<Pair<String, String>>,
    private val module: TextFormatMenuModule
) : ActionMode.Callback {

  override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
    // The menu is populated in both create and prepare, so the entries survive when the system
    // re-prepares the menu.
    populateMenu(menu)
    return true
  }

  override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
    populateMenu(menu)
    return true
  }

  override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
    item ?: return false
    // Example: id 1002 gives index 2, and items[2].first is emitted. System entries such as copy
    // fall outside the range and return false, so the system handles them.
    val index = item.itemId - TextFormatMenuModule.ITEM_ID_BASE
    if (index < 0 || index >= items.size) return false
    module.emitAction(items[index].first)
    // Closes the selection menu after a custom action is handled.
    mode?.finish()
    return true
  }

  override fun onDestroyActionMode(mode: ActionMode?) {}

  private fun populateMenu(menu: Menu?) {
    menu ?: return
    // Remove our own items first so repeated prepare calls don't duplicate them.
    for (i in items.indices) {
      menu.removeItem(TextFormatMenuModule.ITEM_ID_BASE + i)
    }
    items.forEachIndexed { index, item ->
      menu
          .add(Menu.NONE, TextFormatMenuModule.ITEM_ID_BASE + index,
              TextFormatMenuModule.ORDER_BASE + index, item.second)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
    }
  }
}
