/*
 * Maps User objects to and from the user_data table of a Room database, and offers single-column
 * updates keyed by id. The constructor builds one insert adapter, one whole-row update adapter and
 * eight reusable SQL statements, all tied to the same RoomDatabase. Each write method acquires its
 * statement, binds arguments in the order of the SQL placeholders, runs it inside a transaction,
 * and releases the statement in a finally block. Each read takes a pooled query, looks at most at
 * the first row of the cursor, turns SQL NULL into Java null, and closes the cursor and releases
 * the query before returning. Every method runs its SQL synchronously on the calling thread.
 */
package edu.duke.alumni.dukealumni.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Implements UserDao with one RoomDatabase and the adapters and statements built from it in the
 * constructor. The unchecked-warning suppression applies to the whole class.
 */
@SuppressWarnings("unchecked")
public final class UserDao_Impl implements UserDao {
  /**
   * Database that every adapter, statement and query here runs against. It also supplies the
   * begin, success and end transaction calls that wrap each write.
   */
  private final RoomDatabase db;

  /**
   * Writes a complete User row with INSERT OR REPLACE and is used only by addUser.
   */
  private final EntityInsertionAdapter<User> insertionAdapterOfUser;

  /**
   * Rewrites every column of the row whose id equals the User's id and is used only by updateUser.
   */
  private final EntityDeletionOrUpdateAdapter<User> updateAdapterOfUser;

  /**
   * DELETE with no WHERE clause, so running it empties user_data rather than removing one user.
   */
  private final SharedSQLiteStatement preparedStmtOfDelete;

  /**
   * Rewrites twelve profile columns of one row by id. It leaves device_id, token, image_path and
   * events_filter as they were, which the single-column statements below handle.
   */
  private final SharedSQLiteStatement preparedStmtOfUpdateUserData;

  /**
   * Sets only show_rec_bal for one id.
   */
  private final SharedSQLiteStatement preparedStmtOfUpdateRecCenterVisibility;

  /**
   * Sets only location_opt_in for one id.
   */
  private final SharedSQLiteStatement preparedStmtOfUpdateLocationOptIn;

  /**
   * Sets only image_path for one id.
   */
  private final SharedSQLiteStatement preparedStmtOfSaveUserImagePath;

  /**
   * Sets only token for one id.
   */
  private final SharedSQLiteStatement preparedStmtOfSaveUserToken;

  /**
   * Sets only the integer events_filter column for one id.
   */
  private final SharedSQLiteStatement preparedStmtOfSetEventsFilterSelection;

  /**
   * Sets only device_id for one id; its method is the only writer that returns the affected-row
   * count.
   */
  private final SharedSQLiteStatement preparedStmtOfSaveDeviceId;

  /**
   * Builds all adapters and statements up front against the given database, so every method below
   * relies on these final fields being set here. Each SharedSQLiteStatement hands out its compiled
   * SQL through acquire and takes it back through release.
   */
  public UserDao_Impl(RoomDatabase __db) {
    this.db = __db;
    // The column list in the INSERT and the bind indexes 1 to 17 below must stay in the same
    // order. A new User field needs a new column name, a new placeholder and a new bind at the
    // matching index.
    this.insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL in id when the bound id is 0 and the id itself otherwise, so
        // getId() 0 gives NULL and getId() 7 gives 7. Because of OR REPLACE, inserting a User
        // whose key matches an existing row replaces that row instead of raising a constraint
        // error.
        return "INSERT OR REPLACE INTO `user_data` (`id`,`device_id`,`entityId`,`affiliations`,`group_ids`,`displayName`,`location`,`industry`,`title`,`company`,`show_rec_bal`,`rec_balance`,`rec_exp`,`token`,`image_path`,`events_filter`,`location_opt_in`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // id is bound as a number with no null check. Each String getter below is tested first and
        // binds SQL NULL when it returns null, because a null value cannot be passed to
        // bindString.
        stmt.bindLong(1, value.getId());
        if (value.getStrDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStrDeviceId());
        }
        if (value.getStrEntityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStrEntityId());
        }
        if (value.getStrAffiliations() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStrAffiliations());
        }
        if (value.getStrGroupIds() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStrGroupIds());
        }
        if (value.getStrDisplayName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getStrDisplayName());
        }
        if (value.getStrLocation() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStrLocation());
        }
        if (value.getStrIndustry() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStrIndustry());
        }
        if (value.getStrTitle() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStrTitle());
        }
        if (value.getStrCompany() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStrCompany());
        }
        if (value.getStrShowRecBal() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getStrShowRecBal());
        }
        if (value.getStrRecBalance() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getStrRecBalance());
        }
        if (value.getStrRecExp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getStrRecExp());
        }
        if (value.getStrUsrToken() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getStrUsrToken());
        }
        if (value.getImagePath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getImagePath());
        }
        // events_filter is numeric, so it is bound directly with no null branch, like id.
        stmt.bindLong(16, value.getEventsFilterSelection());
        if (value.getLocationOptIn() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLocationOptIn());
        }
      }
    };
    // Uses the same 17 columns in the same order as the insert, plus an 18th placeholder for the
    // WHERE key.
    this.updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure stop this statement with an error. A User whose id
        // matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `user_data` SET `id` = ?,`device_id` = ?,`entityId` = ?,`affiliations` = ?,`group_ids` = ?,`displayName` = ?,`location` = ?,`industry` = ?,`title` = ?,`company` = ?,`show_rec_bal` = ?,`rec_balance` = ?,`rec_exp` = ?,`token` = ?,`image_path` = ?,`events_filter` = ?,`location_opt_in` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        stmt.bindLong(1, value.getId());
        if (value.getStrDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStrDeviceId());
        }
        if (value.getStrEntityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStrEntityId());
        }
        if (value.getStrAffiliations() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStrAffiliations());
        }
        if (value.getStrGroupIds() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStrGroupIds());
        }
        if (value.getStrDisplayName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getStrDisplayName());
        }
        if (value.getStrLocation() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStrLocation());
        }
        if (value.getStrIndustry() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStrIndustry());
        }
        if (value.getStrTitle() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStrTitle());
        }
        if (value.getStrCompany() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStrCompany());
        }
        if (value.getStrShowRecBal() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getStrShowRecBal());
        }
        if (value.getStrRecBalance() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getStrRecBalance());
        }
        if (value.getStrRecExp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getStrRecExp());
        }
        if (value.getStrUsrToken() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getStrUsrToken());
        }
        if (value.getImagePath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getImagePath());
        }
        stmt.bindLong(16, value.getEventsFilterSelection());
        if (value.getLocationOptIn() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLocationOptIn());
        }
        // Index 18 fills the WHERE clause with the same id already bound at index 1, so the
        // matched row keeps its key.
        stmt.bindLong(18, value.getId());
      }
    };
    // Removes all rows. The SQL takes no arguments, so nothing is bound before it runs.
    this.preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user_data";
        return _query;
      }
    };
    this.preparedStmtOfUpdateUserData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 12 follow this column order, and 13 is the WHERE id. updateUserData
        // binds in exactly this order, so changing one side without the other would write values
        // into the wrong columns.
        final String _query = "UPDATE user_data SET entityId = ?, affiliations = ?, "
                + " group_ids = ?, "
                + " displayName = ?, "
                + " location = ?, "
                + " industry = ?, "
                + " title = ?, "
                + " company = ?, "
                + " rec_balance = ?, "
                + " rec_exp = ?, "
                + " show_rec_bal = ?, "
                + " location_opt_in = ? "
                + " WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfUpdateRecCenterVisibility = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new value and placeholder 2 the id. The single-column statements
        // below share this layout.
        final String _query = "UPDATE user_data SET show_rec_bal = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfUpdateLocationOptIn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE user_data SET location_opt_in = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfSaveUserImagePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE user_data SET image_path = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfSaveUserToken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE user_data SET token = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfSetEventsFilterSelection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both placeholders take integers, bound with bindLong by setEventsFilterSelection.
        final String _query = "UPDATE user_data SET events_filter = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfSaveDeviceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE user_data SET device_id = ? WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one row in its own transaction. setTransactionSuccessful is reached only
   * if the insert does not throw, so endTransaction commits on success and rolls back otherwise.
   */
  @Override
  public void addUser(final User user) {
    // Room's guard against this blocking call being made while a suspending transaction is open.
    // Every method here begins with it.
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.insertionAdapterOfUser.insert(user);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * handle binds the User into the UPDATE and runs it. The number of rows changed is not passed
   * back to the caller.
   */
  @Override
  public void updateUser(final User user) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.updateAdapterOfUser.handle(user);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Clears the whole table. The statement is acquired before the transaction and released only
   * after endTransaction in the finally block, so it is never handed back while it is still
   * executing.
   */
  @Override
  public void delete() {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfDelete.acquire();
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * id comes first in the parameter list but fills the last placeholder, 13, in the WHERE clause.
   * The twelve strings fill placeholders 1 to 12 in the order they are declared, and each null
   * becomes SQL NULL. The columns not named in the SQL keep their old values.
   */
  @Override
  public void updateUserData(final int id, final String strEntityId, final String strAffiliations,
      final String strGroupIds, final String strDisplayName, final String strLocation,
      final String strIndustry, final String strTitle, final String strCompany,
      final String strRecBalance, final String strRecExp, final String strShowRecBal,
      final String locationOptIn) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfUpdateUserData.acquire();
    // _argIndex is set explicitly before each bind, so every value lands on its placeholder no
    // matter which branch ran before it.
    int _argIndex = 1;
    if (strEntityId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strEntityId);
    }
    _argIndex = 2;
    if (strAffiliations == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strAffiliations);
    }
    _argIndex = 3;
    if (strGroupIds == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strGroupIds);
    }
    _argIndex = 4;
    if (strDisplayName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strDisplayName);
    }
    _argIndex = 5;
    if (strLocation == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strLocation);
    }
    _argIndex = 6;
    if (strIndustry == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strIndustry);
    }
    _argIndex = 7;
    if (strTitle == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strTitle);
    }
    _argIndex = 8;
    if (strCompany == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strCompany);
    }
    _argIndex = 9;
    if (strRecBalance == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strRecBalance);
    }
    _argIndex = 10;
    if (strRecExp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strRecExp);
    }
    _argIndex = 11;
    if (strShowRecBal == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, strShowRecBal);
    }
    _argIndex = 12;
    if (locationOptIn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, locationOptIn);
    }
    // Placeholder 13 is the WHERE key. An id with no matching row updates nothing and reports no
    // error, because the count is discarded.
    _argIndex = 13;
    _stmt.bindLong(_argIndex, id);
    // All binding happens before beginTransaction, so a failure while binding leaves no
    // transaction open. Only execution and commit sit inside the try.
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfUpdateUserData.release(_stmt);
    }
  }

  /**
   * Writes show_rec_bal only. The value is stored as the given string, and null stores SQL NULL.
   */
  @Override
  public void updateRecCenterVisibility(final String showRecBal, final int id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfUpdateRecCenterVisibility.acquire();
    int _argIndex = 1;
    if (showRecBal == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, showRecBal);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfUpdateRecCenterVisibility.release(_stmt);
    }
  }

  /**
   * Writes location_opt_in only. A null argument clears the column, and an unknown id changes no
   * row.
   */
  @Override
  public void updateLocationOptIn(final String locationOptIn, final int id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfUpdateLocationOptIn.acquire();
    int _argIndex = 1;
    if (locationOptIn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, locationOptIn);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfUpdateLocationOptIn.release(_stmt);
    }
  }

  /**
   * Stores a path string in image_path for one id, which getUserImagePath reads back. null clears
   * the stored path.
   */
  @Override
  public void saveUserImagePath(final String imagePath, final int id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfSaveUserImagePath.acquire();
    int _argIndex = 1;
    if (imagePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, imagePath);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfSaveUserImagePath.release(_stmt);
    }
  }

  /**
   * Writes the token column for one id. A null token binds SQL NULL, and the row count is not
   * reported.
   */
  @Override
  public void saveUserToken(final String token, final int id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfSaveUserToken.acquire();
    int _argIndex = 1;
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfSaveUserToken.release(_stmt);
    }
  }

  /**
   * Both arguments are ints, so there is no null branch. The value is read back by
   * getEventsFilterSelection.
   */
  @Override
  public void setEventsFilterSelection(final int selection, final int id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfSetEventsFilterSelection.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, selection);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfSetEventsFilterSelection.release(_stmt);
    }
  }

  /**
   * The only write method that returns the count from executeUpdateDelete. It returns 0 when no
   * row has that id, and otherwise the number of rows whose device_id was set.
   */
  @Override
  public int saveDeviceId(final String deviceId, final int id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfSaveDeviceId.acquire();
    int _argIndex = 1;
    if (deviceId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      // The result is captured before marking success. Returning from inside the try still runs
      // the finally block, so the transaction ends and the statement is released before the value
      // reaches the caller.
      final int _result = _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfSaveDeviceId.release(_stmt);
    }
  }

  /**
   * Returns the first row of user_data, or null when the table is empty. The query has no ORDER
   * BY, so when several rows exist, which one comes back is left to SQLite.
   */
  @Override
  public User getUser() {
    final String _sql = "SELECT * FROM user_data LIMIT 1";
    // Takes a pooled query with zero bind arguments. It must be released in the finally block
    // below so it returns to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    // Runs the query directly on the database with no cancellation signal.
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read, because SELECT *
      // returns columns in table order. getColumnIndexOrThrow throws if the table lacks a column
      // that User expects.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStrDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfStrEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
      final int _cursorIndexOfStrAffiliations = CursorUtil.getColumnIndexOrThrow(_cursor, "affiliations");
      final int _cursorIndexOfStrGroupIds = CursorUtil.getColumnIndexOrThrow(_cursor, "group_ids");
      final int _cursorIndexOfStrDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfStrLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfStrIndustry = CursorUtil.getColumnIndexOrThrow(_cursor, "industry");
      final int _cursorIndexOfStrTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStrCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
      final int _cursorIndexOfStrShowRecBal = CursorUtil.getColumnIndexOrThrow(_cursor, "show_rec_bal");
      final int _cursorIndexOfStrRecBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "rec_balance");
      final int _cursorIndexOfStrRecExp = CursorUtil.getColumnIndexOrThrow(_cursor, "rec_exp");
      final int _cursorIndexOfStrUsrToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfEventsFilterSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "events_filter");
      final int _cursorIndexOfLocationOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "location_opt_in");
      final User _result;
      // moveToFirst returns false when the cursor has no rows, and that case yields null instead
      // of an empty User.
      if(_cursor.moveToFirst()) {
        _result = new User();
        // id is read with getInt and no null check, so it always arrives as a plain int.
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        final String _tmpStrDeviceId;
        // Each text column is checked with isNull first, so SQL NULL becomes Java null. The same
        // pattern repeats for every String field below.
        if (_cursor.isNull(_cursorIndexOfStrDeviceId)) {
          _tmpStrDeviceId = null;
        } else {
          _tmpStrDeviceId = _cursor.getString(_cursorIndexOfStrDeviceId);
        }
        _result.setStrDeviceId(_tmpStrDeviceId);
        final String _tmpStrEntityId;
        if (_cursor.isNull(_cursorIndexOfStrEntityId)) {
          _tmpStrEntityId = null;
        } else {
          _tmpStrEntityId = _cursor.getString(_cursorIndexOfStrEntityId);
        }
        _result.setStrEntityId(_tmpStrEntityId);
        final String _tmpStrAffiliations;
        if (_cursor.isNull(_cursorIndexOfStrAffiliations)) {
          _tmpStrAffiliations = null;
        } else {
          _tmpStrAffiliations = _cursor.getString(_cursorIndexOfStrAffiliations);
        }
        _result.setStrAffiliations(_tmpStrAffiliations);
        final String _tmpStrGroupIds;
        if (_cursor.isNull(_cursorIndexOfStrGroupIds)) {
          _tmpStrGroupIds = null;
        } else {
          _tmpStrGroupIds = _cursor.getString(_cursorIndexOfStrGroupIds);
        }
        _result.setStrGroupIds(_tmpStrGroupIds);
        final String _tmpStrDisplayName;
        if (_cursor.isNull(_cursorIndexOfStrDisplayName)) {
          _tmpStrDisplayName = null;
        } else {
          _tmpStrDisplayName = _cursor.getString(_cursorIndexOfStrDisplayName);
        }
        _result.setStrDisplayName(_tmpStrDisplayName);
        final String _tmpStrLocation;
        if (_cursor.isNull(_cursorIndexOfStrLocation)) {
          _tmpStrLocation = null;
        } else {
          _tmpStrLocation = _cursor.getString(_cursorIndexOfStrLocation);
        }
        _result.setStrLocation(_tmpStrLocation);
        final String _tmpStrIndustry;
        if (_cursor.isNull(_cursorIndexOfStrIndustry)) {
          _tmpStrIndustry = null;
        } else {
          _tmpStrIndustry = _cursor.getString(_cursorIndexOfStrIndustry);
        }
        _result.setStrIndustry(_tmpStrIndustry);
        final String _tmpStrTitle;
        if (_cursor.isNull(_cursorIndexOfStrTitle)) {
          _tmpStrTitle = null;
        } else {
          _tmpStrTitle = _cursor.getString(_cursorIndexOfStrTitle);
        }
        _result.setStrTitle(_tmpStrTitle);
        final String _tmpStrCompany;
        if (_cursor.isNull(_cursorIndexOfStrCompany)) {
          _tmpStrCompany = null;
        } else {
          _tmpStrCompany = _cursor.getString(_cursorIndexOfStrCompany);
        }
        _result.setStrCompany(_tmpStrCompany);
        final String _tmpStrShowRecBal;
        if (_cursor.isNull(_cursorIndexOfStrShowRecBal)) {
          _tmpStrShowRecBal = null;
        } else {
          _tmpStrShowRecBal = _cursor.getString(_cursorIndexOfStrShowRecBal);
        }
        _result.setStrShowRecBal(_tmpStrShowRecBal);
        final String _tmpStrRecBalance;
        if (_cursor.isNull(_cursorIndexOfStrRecBalance)) {
          _tmpStrRecBalance = null;
        } else {
          _tmpStrRecBalance = _cursor.getString(_cursorIndexOfStrRecBalance);
        }
        _result.setStrRecBalance(_tmpStrRecBalance);
        final String _tmpStrRecExp;
        if (_cursor.isNull(_cursorIndexOfStrRecExp)) {
          _tmpStrRecExp = null;
        } else {
          _tmpStrRecExp = _cursor.getString(_cursorIndexOfStrRecExp);
        }
        _result.setStrRecExp(_tmpStrRecExp);
        final String _tmpStrUsrToken;
        if (_cursor.isNull(_cursorIndexOfStrUsrToken)) {
          _tmpStrUsrToken = null;
        } else {
          _tmpStrUsrToken = _cursor.getString(_cursorIndexOfStrUsrToken);
        }
        _result.setStrUsrToken(_tmpStrUsrToken);
        final String _tmpImagePath;
        if (_cursor.isNull(_cursorIndexOfImagePath)) {
          _tmpImagePath = null;
        } else {
          _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        }
        _result.setImagePath(_tmpImagePath);
        // events_filter is read with getInt and no null check, like id.
        _result.setEventsFilterSelection(_cursor.getInt(_cursorIndexOfEventsFilterSelection));
        final String _tmpLocationOptIn;
        if (_cursor.isNull(_cursorIndexOfLocationOptIn)) {
          _tmpLocationOptIn = null;
        } else {
          _tmpLocationOptIn = _cursor.getString(_cursorIndexOfLocationOptIn);
        }
        _result.setLocationOptIn(_tmpLocationOptIn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same column-to-User mapping as getUser, but only rows whose entityId equals the
   * argument qualify. A null strEntityId binds NULL, and entityId = NULL is never true in SQL, so
   * the method then returns null even if some rows have a NULL entityId.
   */
  @Override
  public User getUserByEntityId(final String strEntityId) {
    final String _sql = "SELECT * FROM user_data WHERE entityId = ? LIMIT 1";
    // The 1 is the number of bind arguments, matching the single placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (strEntityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, strEntityId);
    }
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStrDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfStrEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
      final int _cursorIndexOfStrAffiliations = CursorUtil.getColumnIndexOrThrow(_cursor, "affiliations");
      final int _cursorIndexOfStrGroupIds = CursorUtil.getColumnIndexOrThrow(_cursor, "group_ids");
      final int _cursorIndexOfStrDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfStrLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfStrIndustry = CursorUtil.getColumnIndexOrThrow(_cursor, "industry");
      final int _cursorIndexOfStrTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStrCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
      final int _cursorIndexOfStrShowRecBal = CursorUtil.getColumnIndexOrThrow(_cursor, "show_rec_bal");
      final int _cursorIndexOfStrRecBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "rec_balance");
      final int _cursorIndexOfStrRecExp = CursorUtil.getColumnIndexOrThrow(_cursor, "rec_exp");
      final int _cursorIndexOfStrUsrToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfEventsFilterSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "events_filter");
      final int _cursorIndexOfLocationOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "location_opt_in");
      final User _result;
      // LIMIT 1 caps the cursor at one row. If several rows share the entityId, which one is
      // returned is not fixed.
      if(_cursor.moveToFirst()) {
        _result = new User();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        final String _tmpStrDeviceId;
        if (_cursor.isNull(_cursorIndexOfStrDeviceId)) {
          _tmpStrDeviceId = null;
        } else {
          _tmpStrDeviceId = _cursor.getString(_cursorIndexOfStrDeviceId);
        }
        _result.setStrDeviceId(_tmpStrDeviceId);
        final String _tmpStrEntityId;
        if (_cursor.isNull(_cursorIndexOfStrEntityId)) {
          _tmpStrEntityId = null;
        } else {
          _tmpStrEntityId = _cursor.getString(_cursorIndexOfStrEntityId);
        }
        _result.setStrEntityId(_tmpStrEntityId);
        final String _tmpStrAffiliations;
        if (_cursor.isNull(_cursorIndexOfStrAffiliations)) {
          _tmpStrAffiliations = null;
        } else {
          _tmpStrAffiliations = _cursor.getString(_cursorIndexOfStrAffiliations);
        }
        _result.setStrAffiliations(_tmpStrAffiliations);
        final String _tmpStrGroupIds;
        if (_cursor.isNull(_cursorIndexOfStrGroupIds)) {
          _tmpStrGroupIds = null;
        } else {
          _tmpStrGroupIds = _cursor.getString(_cursorIndexOfStrGroupIds);
        }
        _result.setStrGroupIds(_tmpStrGroupIds);
        final String _tmpStrDisplayName;
        if (_cursor.isNull(_cursorIndexOfStrDisplayName)) {
          _tmpStrDisplayName = null;
        } else {
          _tmpStrDisplayName = _cursor.getString(_cursorIndexOfStrDisplayName);
        }
        _result.setStrDisplayName(_tmpStrDisplayName);
        final String _tmpStrLocation;
        if (_cursor.isNull(_cursorIndexOfStrLocation)) {
          _tmpStrLocation = null;
        } else {
          _tmpStrLocation = _cursor.getString(_cursorIndexOfStrLocation);
        }
        _result.setStrLocation(_tmpStrLocation);
        final String _tmpStrIndustry;
        if (_cursor.isNull(_cursorIndexOfStrIndustry)) {
          _tmpStrIndustry = null;
        } else {
          _tmpStrIndustry = _cursor.getString(_cursorIndexOfStrIndustry);
        }
        _result.setStrIndustry(_tmpStrIndustry);
        final String _tmpStrTitle;
        if (_cursor.isNull(_cursorIndexOfStrTitle)) {
          _tmpStrTitle = null;
        } else {
          _tmpStrTitle = _cursor.getString(_cursorIndexOfStrTitle);
        }
        _result.setStrTitle(_tmpStrTitle);
        final String _tmpStrCompany;
        if (_cursor.isNull(_cursorIndexOfStrCompany)) {
          _tmpStrCompany = null;
        } else {
          _tmpStrCompany = _cursor.getString(_cursorIndexOfStrCompany);
        }
        _result.setStrCompany(_tmpStrCompany);
        final String _tmpStrShowRecBal;
        if (_cursor.isNull(_cursorIndexOfStrShowRecBal)) {
          _tmpStrShowRecBal = null;
        } else {
          _tmpStrShowRecBal = _cursor.getString(_cursorIndexOfStrShowRecBal);
        }
        _result.setStrShowRecBal(_tmpStrShowRecBal);
        final String _tmpStrRecBalance;
        if (_cursor.isNull(_cursorIndexOfStrRecBalance)) {
          _tmpStrRecBalance = null;
        } else {
          _tmpStrRecBalance = _cursor.getString(_cursorIndexOfStrRecBalance);
        }
        _result.setStrRecBalance(_tmpStrRecBalance);
        final String _tmpStrRecExp;
        if (_cursor.isNull(_cursorIndexOfStrRecExp)) {
          _tmpStrRecExp = null;
        } else {
          _tmpStrRecExp = _cursor.getString(_cursorIndexOfStrRecExp);
        }
        _result.setStrRecExp(_tmpStrRecExp);
        final String _tmpStrUsrToken;
        if (_cursor.isNull(_cursorIndexOfStrUsrToken)) {
          _tmpStrUsrToken = null;
        } else {
          _tmpStrUsrToken = _cursor.getString(_cursorIndexOfStrUsrToken);
        }
        _result.setStrUsrToken(_tmpStrUsrToken);
        final String _tmpImagePath;
        if (_cursor.isNull(_cursorIndexOfImagePath)) {
          _tmpImagePath = null;
        } else {
          _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        }
        _result.setImagePath(_tmpImagePath);
        _result.setEventsFilterSelection(_cursor.getInt(_cursorIndexOfEventsFilterSelection));
        final String _tmpLocationOptIn;
        if (_cursor.isNull(_cursorIndexOfLocationOptIn)) {
          _tmpLocationOptIn = null;
        } else {
          _tmpLocationOptIn = _cursor.getString(_cursorIndexOfLocationOptIn);
        }
        _result.setLocationOptIn(_tmpLocationOptIn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Selects only image_path, so column index 0 is that column. It returns null both when no row
   * has the id and when the stored path is NULL, and callers cannot tell these two cases apart.
   */
  @Override
  public String getUserImagePath(final int id) {
    final String _sql = "SELECT image_path FROM user_data WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        // A NULL column is mapped to null explicitly rather than relying on getString.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the stored events_filter for one id. It returns 0 when no row matches, which looks the
   * same as a stored 0. For example, an unknown id 42 and a row holding 0 both give 0.
   */
  @Override
  public int getEventsFilterSelection(final int id) {
    final String _sql = "SELECT events_filter FROM user_data WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Reads the only selected column at index 0 as an int. A WHERE match on several rows would
        // still return only the first.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every column here maps directly to a String or an int, so this
   * DAO needs no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
