/*
 * Base for views that list users in a RecyclerView inside a BetterViewAnimator, which shows child
 * 0 while loading, child 1 when there are users and child 2 when the list is empty. The given
 * layout is inflated into this view and must contain a RecyclerView with id list. Subclasses call
 * loading() before fetching, then showUsers to replace the data or append to add to it.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.widget.BetterViewAnimator
import it.tallarel.android.fenix2.widget.Scrollable

abstract class BaseUsersView(context: Context,
                             @LayoutRes layout: Int = R.layout.view_base_users,
                             attributeSet: AttributeSet? = null) : BetterViewAnimator(context, attributeSet),
        Scrollable {
    protected val adapter = UserAdapter()
    protected val layoutManager: LinearLayoutManager
    protected val list: RecyclerView

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, R.layout.view_base_users, attributeSet)

    init {
        // Created before inflation so that the with block below can attach it.
        layoutManager = LinearLayoutManager(context)

        LayoutInflater.from(context).inflate(layout, this, true)

        list = findViewById(R.id.list) as RecyclerView

        with(list) {
            // The labels are needed because RecyclerView has its own layoutManager and adapter
            // properties, which would otherwise shadow these.
            layoutManager = this@BaseUsersView.layoutManager
            adapter = this@BaseUsersView.adapter
            addItemDecoration(UserDividerDecoration(context))
        }
    }

    protected fun append(users: List<User>) {
        adapter.append(users)
        // Tests the adapter's total after appending, so an empty page after earlier results keeps
        // the list visible.
        if (adapter.itemCount == 0) {
            displayedChild = 2
        } else {
            displayedChild = 1
        }
    }

    protected fun loading() {
        displayedChild = 0
        list.scrollToPosition(0)
    }

    override fun scrollToTop() {
        list.scrollToPosition(0)
    }

    protected fun showUsers(users: List<User>) {
        adapter.set(users)
        if (users.isEmpty()) {
            displayedChild = 2
        } else {
            displayedChild = 1
        }
    }
}
