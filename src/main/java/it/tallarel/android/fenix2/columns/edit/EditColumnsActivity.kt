/*
 * Lets the user edit the current account's columns: the list is shown in a RecyclerView that can
 * be reordered by dragging, rows are deleted through the adapter, and new columns are added
 * through dialogs. ColumnEditor acts as the presenter: the activity forwards user actions to it,
 * and it calls back through ColumnEditor.View (showColumns and the select* methods) to fill the
 * list or open the right picker dialog. Because showColumns writes into the adapter,
 * columnEditor.start() must run only after the adapter is built and attached. On destroy, a style
 * change is dispatched if anything was edited, and then the editor is stopped.
 */
package it.tallarel.android.fenix2.columns.edit

import android.graphics.Canvas
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.search.TrendsLocationDialog
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_edit_columns.*
import twitter4j.Location

class EditColumnsActivity : AppCompatActivity(), ColumnEditor.View {

  private lateinit var adapter: EditColumnAdapter
  /**
   * Built when the activity instance is created, so it reads the current account at that moment
   * and registers this activity as its view.
   */
  private val columnEditor = ColumnEditor(
      FenixApp.settings.currentAccount,
      FenixApp.database.columnStore, this
  )

  /**
   * Each dialog listener ignores the clicked position and forwards only the chosen value to the
   * editor.
   */
  private val addColumnListener = { _: Int, columnType: Column.Type ->
    columnEditor.addColumn(columnType)
  }

  private val addListColumnListener = { _: Int, list: TwitterList ->
    columnEditor.addListColumn(list)
  }

  private val addSearchColumnListener = { query: String ->
    columnEditor.addSearchColumn(query)
  }

  private val addTrendsColumn = { location: Location ->
    columnEditor.addTrendsColumn(location)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    applyCurrentTheme()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_edit_columns)
    setSupportActionBar(toolbar)
    supportActionBar?.title = getString(R.string.columns)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    addColumn.setOnClickListener {
      val dialog = AddColumnDialog()
      dialog.setClickListener(addColumnListener)
      dialog.show(supportFragmentManager, "add_column_dialog")
    }
    val helper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
      private var dragged: RecyclerView.ViewHolder? = null
      override fun getMovementFlags(recyclerView: RecyclerView,
                                    viewHolder: RecyclerView.ViewHolder): Int {
        // With a single column, no movement flags are returned, so that row cannot be dragged.
        if (adapter.size() == 1) {
          return 0
        }
        return makeMovementFlags(ItemTouchHelper.DOWN or ItemTouchHelper.UP, 0)
      }

      override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                               viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                               actionState: Int,
                               isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
          // fade the row out as it is swiped away
          val alpha = 1 - Math.abs(dX) / viewHolder.itemView.width
          viewHolder.itemView.alpha = alpha
          viewHolder.itemView.translationX = dX
        } else {
          super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
      }

      override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
      }

      override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                          target: RecyclerView.ViewHolder): Boolean {
        // Only the in-memory order changes on each step of a drag. Saving waits until the drop in
        // onSelectedChanged, so dragging across three rows calls move three times but saves once.
        adapter.move(viewHolder.adapterPosition, target.adapterPosition)
        return true
      }

      // A DRAG state remembers the held row. The later IDLE state is the drop, which sends the
      // adapter's whole new order to the editor. dragged is then cleared so that IDLE states not
      // preceded by a drag save nothing.
      override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        when (actionState) {
          ItemTouchHelper.ACTION_STATE_DRAG -> dragged = viewHolder
          ItemTouchHelper.ACTION_STATE_IDLE -> {
            if (dragged != null) {
              columnEditor.updatePositions(adapter.items())
              dragged = null
            }
          }
        }
      }
    })
    adapter = EditColumnAdapter(
        onStartDrag = {
          helper.startDrag(it)
        },
        onDelete = {
          delete(it)
        }
    )
    list.layoutManager = LinearLayoutManager(this)
    list.adapter = adapter
    helper.attachToRecyclerView(list)

    // Runs last so that any showColumns call it triggers finds the adapter already attached to the
    // list.
    columnEditor.start()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Checked before stop() so the edit flag is read while the editor is still active.
    if (columnEditor.changed) {
      FenixApp.settings.dispatchStyleChange()
    }
    columnEditor.stop()
  }

  override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
    // The toolbar's up arrow simply closes the screen.
    android.R.id.home -> {
      finish()
      true
    }
    else -> super.onOptionsItemSelected(item)
  }

  /**
   * Called by the editor when the chosen column type needs a list; the picked list goes back to
   * addListColumn.
   */
  override fun selectList() {
    val dialog = AddListColumnDialog()
    dialog.setClickListener(addListColumnListener)
    dialog.show(supportFragmentManager, "add_list_dialog")
  }

  override fun selectSearch() {
    val dialog = AddSearchColumnDialog()
    dialog.setClickListener(addSearchColumnListener)
    dialog.show(supportFragmentManager, "add_search_dialog")
  }

  override fun selectTrendsLocation() {
    val dialog = TrendsLocationDialog()
    dialog.setOnLocationSelected(addTrendsColumn)
    dialog.show(supportFragmentManager, "add_trends_dialog")
  }

  override fun selectUserTimeline() {
    val dialog = SearchUserDialog()
    dialog.onUserSelected = {
      columnEditor.addUserTimelineColumn(it)
    }
    dialog.show(supportFragmentManager, "add_user_timeline_dialog")
  }

  override fun showColumns(columns: List<Column>) {
    adapter.set(columns)
  }

  /**
   * Removes a row when its delete control is used. The column is read before the row is removed,
   * and the remaining items are passed along so the editor gets both the removed column and the
   * new order.
   */
  private fun delete(holder: RecyclerView.ViewHolder) {
    val position = holder.adapterPosition
    // NO_POSITION means the holder is no longer bound to a row, for example while a layout is
    // pending, so nothing is deleted.
    if (position == RecyclerView.NO_POSITION) {
      return
    }
    val column = adapter.get(position)
    adapter.remove(position)
    columnEditor.removeColumn(column, adapter.items())
  }
}
