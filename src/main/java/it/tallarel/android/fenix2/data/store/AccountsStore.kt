/*
 * Reads and writes rows of the accounts table through the shared BriteDatabase, mapping them to
 * Account with AccountTable. One lookup by id and one list read return results right away and
 * close their cursors. The other list read returns an Observable that emits the account list again
 * whenever the accounts table changes.
 */
package it.tallarel.android.fenix2.data.store

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.AccountTable
import it.tallarel.android.fenix2.data.model.Account

import rx.Observable

class AccountsStore(db: BriteDatabase) : BaseStore(db) {

	private companion object {

		const val SELECT_ALL = "SELECT * FROM accounts"
		const val SELECT_ONE = "SELECT * FROM accounts WHERE id = ?"

	}

	fun add(account: Account) = db.insert("accounts", AccountTable.values(account))

	/**
	 * Returns null when id is null, when the query returns no cursor, or when no row matches. The
	 * cursor is closed before the mapped account is returned.
	 */
	operator fun get(id: Long?): Account? {
		id?.let {
			db.query(SELECT_ONE, it.toString())?.apply {

				var account: Account? = null
				if (moveToFirst()) {
					account = AccountTable.map(this)
				}

				close()
				return account

			}
		}
		return null
	}

	fun get(): Observable<List<Account>> {
		return db.createQuery("accounts", SELECT_ALL)
				.mapToList { AccountTable.map(it) }
	}

	/**
	 * Reads every account now rather than through an Observable, for background code such as
	 * ApplyFilter.
	 */
	fun getImmediate(): List<Account> {
		db.query(SELECT_ALL).apply {
			val accounts = ArrayList<Account>()
			while (moveToNext()) {
				accounts.add(AccountTable.map(this))
			}
			close()
			return accounts
		}
	}

	fun remove(accountId: Long) {
		db.delete("accounts", "id = ?", accountId.toString())
	}

	fun update(account: Account) {
		// With CONFLICT_REPLACE, a constraint clash during the update replaces the conflicting row
		// instead of failing.
		db.update("accounts", AccountTable.values(account), android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE, "id = ?", account.id.toString())
	}

}
