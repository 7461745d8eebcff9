/*
 * Persists encrypted-chat data in SQLite through a Room database: messages, conversations,
 * deletion markers, seen markers, an outbound send queue and string key/value settings. Each
 * entity type has one upsert adapter that first tries a plain INSERT and, on a key conflict, runs
 * an UPDATE keyed on the same column. Every public method opens its own connection through
 * performBlocking, or through createFlow for the two observers, prepares one statement, binds
 * arguments, steps it and closes it in a finally block. The RoomDatabase passed to the constructor
 * is the only shared state, and no call depends on an earlier one having run. Reads map rows back
 * to the row classes by column name, turning 0/1 integers into booleans and SQL NULL into Kotlin
 * null.
 */
package com.zalreria.chat.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements SecretDao by hand-written SQL over the supplied RoomDatabase; each method blocks its
 * calling thread except observeMessages and observeConversation, which return cold flows that
 * query on collection.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SecretDao_Impl(
  __db: RoomDatabase,
) : SecretDao {
  /**
   * Every query and write obtains its connection from this database, so thread confinement,
   * pooling and table-change notification for the flows all come from it.
   */
  private val __db: RoomDatabase

  /**
   * The constructor parameter and the property share the name __db, so the assignment has to go
   * through this.__db to reach the property.
   */
  init {
    this.__db = __db
  }

  /**
   * Upsert for secret_messages: the insert half runs first, and when it fails on the clientId key
   * the update half rewrites every column of the existing row. The column order in both SQL
   * strings must match the bind indices below, or values land in the wrong columns.
   */
  private val upsertAdapterOfSecretMessageRow: EntityUpsertAdapter<SecretMessageRow> =
      EntityUpsertAdapter<SecretMessageRow>(object : EntityInsertAdapter<SecretMessageRow>() {
    // No OR REPLACE or OR IGNORE clause, so inserting an existing clientId raises a constraint
    // error, which the upsert wrapper catches and turns into the UPDATE below.
    protected override fun createQuery(): String = "INSERT INTO `secret_messages` (`clientId`,`conversationId`,`senderId`,`kind`,`text`,`createdAt`,`orderNo`,`sentAt`,`status`,`read`,`ttlSeconds`,`expiresAt`,`localMediaPath`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Bind indices are 1-based and follow the column list above: clientId is 1 and error is 14.
    protected override fun bind(statement: SQLiteStatement, entity: SecretMessageRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
      statement.bindLong(3, entity.senderId)
      statement.bindText(4, entity.kind)
      // The message body goes in as raw bytes via bindBlob, so no text encoding is applied on the
      // way in or on the way out with getBlob.
      statement.bindBlob(5, entity.text)
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.orderNo)
      // A null sentAt has to be bound explicitly with bindNull, because bindLong only accepts a
      // non-null Long.
      if (entity.sentAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, entity.sentAt)
      }
      statement.bindText(9, entity.status)
      // SQLite has no boolean type, so read is stored as 1 for true and 0 for false; the readers
      // map any nonzero value back to true.
      val _tmp: Int = if (entity.read) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      // ttlSeconds is an Int in the row class and is widened to Long for binding, so a value such
      // as 86400 is stored unchanged.
      statement.bindLong(11, entity.ttlSeconds.toLong())
      // expiresAt stays NULL for messages without an expiry; expired() filters those rows out with
      // IS NOT NULL.
      if (entity.expiresAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, entity.expiresAt)
      }
      // localMediaPath and error are optional text and are bound as SQL NULL when absent.
      if (entity.localMediaPath == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, entity.localMediaPath)
      }
      if (entity.error == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, entity.error)
      }
    }
  }, object : EntityDeleteOrUpdateAdapter<SecretMessageRow>() {
    // Sets all 14 columns and matches the row by clientId in the WHERE clause, so one more
    // placeholder than the INSERT.
    protected override fun createQuery(): String =
        "UPDATE `secret_messages` SET `clientId` = ?,`conversationId` = ?,`senderId` = ?,`kind` = ?,`text` = ?,`createdAt` = ?,`orderNo` = ?,`sentAt` = ?,`status` = ?,`read` = ?,`ttlSeconds` = ?,`expiresAt` = ?,`localMediaPath` = ?,`error` = ? WHERE `clientId` = ?"

    // Binds the same 14 values as the insert half, in the same order, then the key for the WHERE
    // clause.
    protected override fun bind(statement: SQLiteStatement, entity: SecretMessageRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
      statement.bindLong(3, entity.senderId)
      statement.bindText(4, entity.kind)
      statement.bindBlob(5, entity.text)
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.orderNo)
      if (entity.sentAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, entity.sentAt)
      }
      statement.bindText(9, entity.status)
      val _tmp: Int = if (entity.read) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      statement.bindLong(11, entity.ttlSeconds.toLong())
      if (entity.expiresAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, entity.expiresAt)
      }
      if (entity.localMediaPath == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, entity.localMediaPath)
      }
      if (entity.error == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, entity.error)
      }
      // Index 15 is the WHERE key. It comes from the same entity.clientId as index 1, so the
      // update never moves a row to a different key.
      statement.bindText(15, entity.clientId)
    }
  })

  /**
   * Upsert for secret_conversations, keyed on the numeric id: an insert that collides on id falls
   * back to updating that row.
   */
  private val upsertAdapterOfSecretConversationRow: EntityUpsertAdapter<SecretConversationRow> =
      EntityUpsertAdapter<SecretConversationRow>(object : EntityInsertAdapter<SecretConversationRow>() {
    // Thirteen columns and thirteen placeholders, in the order the bind method below uses.
    protected override fun createQuery(): String = "INSERT INTO `secret_conversations` (`id`,`peerId`,`createdAt`,`peerJson`,`muted`,`endedAt`,`ttlSeconds`,`timerAt`,`timerId`,`lastReadClientId`,`peerReadOrder`,`initiatedByMe`,`safetyChanged`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SecretConversationRow) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.peerId)
      statement.bindLong(3, entity.createdAt)
      // peerJson is a required text column and is always bound with bindText, never as NULL.
      statement.bindText(4, entity.peerJson)
      val _tmp: Int = if (entity.muted) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      // endedAt is the only nullable Long here; NULL is read back as Kotlin null in
      // conversations() and conversation().
      if (entity.endedAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, entity.endedAt)
      }
      statement.bindLong(7, entity.ttlSeconds.toLong())
      // timerAt and timerId are non-null in this mapping and are bound directly, with no null
      // branch.
      statement.bindLong(8, entity.timerAt)
      statement.bindText(9, entity.timerId)
      // lastReadClientId may be absent and is then stored as SQL NULL.
      if (entity.lastReadClientId == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.lastReadClientId)
      }
      statement.bindLong(11, entity.peerReadOrder)
      // initiatedByMe and safetyChanged use the same 1/0 encoding as muted, each through its own
      // temporary.
      val _tmp_1: Int = if (entity.initiatedByMe) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.safetyChanged) 1 else 0
      statement.bindLong(13, _tmp_2.toLong())
    }
  }, object : EntityDeleteOrUpdateAdapter<SecretConversationRow>() {
    // Same 13 columns as the insert, matched on id, so the update half needs a fourteenth
    // placeholder.
    protected override fun createQuery(): String =
        "UPDATE `secret_conversations` SET `id` = ?,`peerId` = ?,`createdAt` = ?,`peerJson` = ?,`muted` = ?,`endedAt` = ?,`ttlSeconds` = ?,`timerAt` = ?,`timerId` = ?,`lastReadClientId` = ?,`peerReadOrder` = ?,`initiatedByMe` = ?,`safetyChanged` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SecretConversationRow) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.peerId)
      statement.bindLong(3, entity.createdAt)
      statement.bindText(4, entity.peerJson)
      val _tmp: Int = if (entity.muted) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      if (entity.endedAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, entity.endedAt)
      }
      statement.bindLong(7, entity.ttlSeconds.toLong())
      statement.bindLong(8, entity.timerAt)
      statement.bindText(9, entity.timerId)
      if (entity.lastReadClientId == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.lastReadClientId)
      }
      statement.bindLong(11, entity.peerReadOrder)
      val _tmp_1: Int = if (entity.initiatedByMe) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.safetyChanged) 1 else 0
      statement.bindLong(13, _tmp_2.toLong())
      // Binds the WHERE id at position 14, taken from the same entity.id as position 1.
      statement.bindLong(14, entity.id)
    }
  })

  /**
   * Upsert for secret_deleted, keyed on clientId; orderNo and senderId are optional and are stored
   * as SQL NULL when unknown.
   */
  private val upsertAdapterOfSecretDeletedRow: EntityUpsertAdapter<SecretDeletedRow> =
      EntityUpsertAdapter<SecretDeletedRow>(object : EntityInsertAdapter<SecretDeletedRow>() {
    // Four columns in clientId, conversationId, orderNo, senderId order, matching the bind indices
    // 1 to 4.
    protected override fun createQuery(): String = "INSERT INTO `secret_deleted` (`clientId`,`conversationId`,`orderNo`,`senderId`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SecretDeletedRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
      // Both nullable Longs need their own null branch, because bindLong takes only a non-null
      // value.
      if (entity.orderNo == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, entity.orderNo)
      }
      if (entity.senderId == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, entity.senderId)
      }
    }
  }, object : EntityDeleteOrUpdateAdapter<SecretDeletedRow>() {
    // Rewrites all four columns of the row whose clientId equals the fifth placeholder.
    protected override fun createQuery(): String =
        "UPDATE `secret_deleted` SET `clientId` = ?,`conversationId` = ?,`orderNo` = ?,`senderId` = ? WHERE `clientId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SecretDeletedRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
      if (entity.orderNo == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, entity.orderNo)
      }
      if (entity.senderId == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, entity.senderId)
      }
      // The WHERE key at index 5 is the same clientId bound at index 1.
      statement.bindText(5, entity.clientId)
    }
  })

  /**
   * Upsert for secret_seen, clientIds with their conversation. When the id already exists, the
   * update half rewrites the row with the same values, so putting a duplicate leaves the table
   * unchanged and does not throw.
   */
  private val upsertAdapterOfSecretSeenRow: EntityUpsertAdapter<SecretSeenRow> =
      EntityUpsertAdapter<SecretSeenRow>(object : EntityInsertAdapter<SecretSeenRow>() {
    // seen() only tests whether a row with the id exists.
    protected override fun createQuery(): String = "INSERT INTO `secret_seen` (`clientId`,`conversationId`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SecretSeenRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
    }
  }, object : EntityDeleteOrUpdateAdapter<SecretSeenRow>() {
    // The SET and WHERE placeholders receive the same clientId, making this UPDATE a no-op
    // write to the existing row.
    protected override fun createQuery(): String = "UPDATE `secret_seen` SET `clientId` = ?,`conversationId` = ? WHERE `clientId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SecretSeenRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
      statement.bindText(3, entity.clientId)
    }
  })

  /**
   * Upsert for secret_outbox, keyed on clientId. Unlike message text, ciphertext is stored as a
   * text column through bindText.
   */
  private val upsertAdapterOfSecretOutboxRow: EntityUpsertAdapter<SecretOutboxRow> =
      EntityUpsertAdapter<SecretOutboxRow>(object : EntityInsertAdapter<SecretOutboxRow>() {
    // Eight columns in the order the bind indices follow; the flags are attempted and retry, and
    // sentAt marks completion.
    protected override fun createQuery(): String = "INSERT INTO `secret_outbox` (`clientId`,`conversationId`,`recipientId`,`envelopeType`,`ciphertext`,`attempted`,`retry`,`sentAt`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SecretOutboxRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
      statement.bindLong(3, entity.recipientId)
      statement.bindText(4, entity.envelopeType)
      statement.bindText(5, entity.ciphertext)
      // attempted and retry become 1/0 integers; pending() compares retry against the literal 1,
      // so only true selects a row.
      val _tmp: Int = if (entity.attempted) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      val _tmp_1: Int = if (entity.retry) 1 else 0
      statement.bindLong(7, _tmp_1.toLong())
      // A null sentAt stores SQL NULL, which is the state pending() looks for with sentAt IS NULL.
      if (entity.sentAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, entity.sentAt)
      }
    }
  }, object : EntityDeleteOrUpdateAdapter<SecretOutboxRow>() {
    // Updates every outbox column of the row whose clientId matches the ninth placeholder.
    protected override fun createQuery(): String =
        "UPDATE `secret_outbox` SET `clientId` = ?,`conversationId` = ?,`recipientId` = ?,`envelopeType` = ?,`ciphertext` = ?,`attempted` = ?,`retry` = ?,`sentAt` = ? WHERE `clientId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SecretOutboxRow) {
      statement.bindText(1, entity.clientId)
      statement.bindLong(2, entity.conversationId)
      statement.bindLong(3, entity.recipientId)
      statement.bindText(4, entity.envelopeType)
      statement.bindText(5, entity.ciphertext)
      val _tmp: Int = if (entity.attempted) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      val _tmp_1: Int = if (entity.retry) 1 else 0
      statement.bindLong(7, _tmp_1.toLong())
      if (entity.sentAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, entity.sentAt)
      }
      // Position 9 feeds the WHERE clause and reuses entity.clientId, so the key of the row does
      // not change.
      statement.bindText(9, entity.clientId)
    }
  })

  /**
   * Upsert for signal_metadata, a string-to-string table keyed on id; metadata() reads the value
   * column back.
   */
  private val upsertAdapterOfSignalMetadata: EntityUpsertAdapter<SignalMetadata> =
      EntityUpsertAdapter<SignalMetadata>(object : EntityInsertAdapter<SignalMetadata>() {
    // Both columns are bound as text, and value is never bound as NULL here.
    protected override fun createQuery(): String = "INSERT INTO `signal_metadata` (`id`,`value`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SignalMetadata) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.value)
    }
  }, object : EntityDeleteOrUpdateAdapter<SignalMetadata>() {
    // On an id conflict only value effectively changes, since id is set to the key it is matched
    // on.
    protected override fun createQuery(): String = "UPDATE `signal_metadata` SET `id` = ?,`value` = ? WHERE `id` = ?"

    // The id is bound twice: once for SET at position 1 and once for WHERE at position 3.
    protected override fun bind(statement: SQLiteStatement, entity: SignalMetadata) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.value)
      statement.bindText(3, entity.id)
    }
  })

  /**
   * Writes a message row on a write connection; the flags say not read-only and inside a
   * transaction, so the insert and any fallback update commit or roll back together.
   */
  public override fun put(row: SecretMessageRow): Unit = performBlocking(__db, false, true)
      { _connection ->
    upsertAdapterOfSecretMessageRow.upsert(_connection, row)
  }

  /**
   * Same blocking transactional upsert for a conversation row; a failure other than the key
   * conflict propagates to the caller.
   */
  public override fun put(row: SecretConversationRow): Unit = performBlocking(__db, false,
      true) { _connection ->
    upsertAdapterOfSecretConversationRow.upsert(_connection, row)
  }

  /**
   * Records a deletion marker, replacing an existing marker that has the same clientId.
   */
  public override fun put(row: SecretDeletedRow): Unit = performBlocking(__db, false, true)
      { _connection ->
    upsertAdapterOfSecretDeletedRow.upsert(_connection, row)
  }

  /**
   * Adds a clientId to the seen set; calling it again for the same id is harmless, because the
   * update half writes the same value back.
   */
  public override fun put(row: SecretSeenRow): Unit = performBlocking(__db, false, true) {
      _connection ->
    upsertAdapterOfSecretSeenRow.upsert(_connection, row)
  }

  /**
   * Adds or replaces an outbox entry in one transaction, for example to set sentAt after a
   * successful send.
   */
  public override fun put(row: SecretOutboxRow): Unit = performBlocking(__db, false, true) {
      _connection ->
    upsertAdapterOfSecretOutboxRow.upsert(_connection, row)
  }

  /**
   * Stores or overwrites one metadata value under its id.
   */
  public override fun put(row: SignalMetadata): Unit = performBlocking(__db, false, true) {
      _connection ->
    upsertAdapterOfSignalMetadata.upsert(_connection, row)
  }

  /**
   * Returns all messages of one conversation sorted by orderNo, oldest order number first, on a
   * read-only connection without a transaction; an unknown conversation id yields an empty list.
   */
  public override fun messages(id: Long): List<SecretMessageRow> {
    val _sql: String = "SELECT * FROM secret_messages WHERE conversationId=? ORDER BY orderNo"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try/finally closes the statement even when a column lookup or row mapping throws, so a
      // failed read does not hold the statement open.
      try {
        var _argIndex: Int = 1
        // Only one placeholder exists, so the index stays at 1; the conversation id is bound as an
        // integer.
        _stmt.bindLong(_argIndex, id)
        // Columns are resolved by name because SELECT * leaves their order to the table schema; a
        // renamed or missing column throws here, before any row is read.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // The list starts empty and stays empty when step() finds no rows.
        val _result: MutableList<SecretMessageRow> = mutableListOf()
        // step() moves to the next result row and returns false after the last one, ending the
        // loop.
        while (_stmt.step()) {
          val _item: SecretMessageRow
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: ByteArray
          // The blob comes back as a fresh ByteArray holding exactly the bytes that put bound.
          _tmpText = _stmt.getBlob(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOrderNo: Long
          _tmpOrderNo = _stmt.getLong(_columnIndexOfOrderNo)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRead: Boolean
          val _tmp: Int
          // The stored 1/0 flag is read as a Long, narrowed to Int and compared with 0: a stored 1
          // gives true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          val _tmpTtlSeconds: Int
          // ttlSeconds is narrowed back to Int; values written through put began as Int, so they
          // round-trip unchanged.
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          // The constructor takes its arguments by position, so this order must match the
          // SecretMessageRow parameter list.
          _item =
              SecretMessageRow(_tmpClientId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpOrderNo,_tmpSentAt,_tmpStatus,_tmpRead,_tmpTtlSeconds,_tmpExpiresAt,_tmpLocalMediaPath,_tmpError)
          _result.add(_item)
        }
        // The list is the lambda's last expression and so becomes the return value of
        // performBlocking.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as messages(), but wrapped in a Flow: createFlow runs it on collection and again
   * whenever secret_messages is invalidated by a write, emitting a new full list each time.
   */
  public override fun observeMessages(id: Long): Flow<List<SecretMessageRow>> {
    val _sql: String = "SELECT * FROM secret_messages WHERE conversationId=? ORDER BY orderNo"
    // The table array names secret_messages as the only table whose changes trigger a re-query; a
    // write to any conversation's messages re-runs this query, even when the emitted list ends up
    // the same.
    return createFlow(__db, false, arrayOf("secret_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is captured when observeMessages is called and is reused on every re-run of the
        // query.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // A new list is built on each emission, so collectors never see an earlier list change
        // afterwards.
        val _result: MutableList<SecretMessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecretMessageRow
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: ByteArray
          _tmpText = _stmt.getBlob(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOrderNo: Long
          _tmpOrderNo = _stmt.getLong(_columnIndexOfOrderNo)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRead: Boolean
          val _tmp: Int
          // read flag decoding: any nonzero stored value is treated as true.
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          val _tmpTtlSeconds: Int
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item =
              SecretMessageRow(_tmpClientId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpOrderNo,_tmpSentAt,_tmpStatus,_tmpRead,_tmpTtlSeconds,_tmpExpiresAt,_tmpLocalMediaPath,_tmpError)
          // Rows are appended in orderNo order, as returned by the SQL.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single message by clientId and returns null when no row matches.
   */
  public override fun message(id: String): SecretMessageRow? {
    val _sql: String = "SELECT * FROM secret_messages WHERE clientId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is text, so it is bound with bindText, not bindLong.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: SecretMessageRow?
        if (_stmt.step()) {
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: ByteArray
          _tmpText = _stmt.getBlob(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOrderNo: Long
          _tmpOrderNo = _stmt.getLong(_columnIndexOfOrderNo)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          val _tmpTtlSeconds: Int
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result =
              SecretMessageRow(_tmpClientId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpOrderNo,_tmpSentAt,_tmpStatus,_tmpRead,_tmpTtlSeconds,_tmpExpiresAt,_tmpLocalMediaPath,_tmpError)
        } else {
          // No matching row leaves the result null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Computes the next message order number as one more than the highest orderNo across all
   * conversations: an empty table gives 0+1 = 1, and a largest orderNo of 41 gives 42.
   */
  public override fun nextOrder(): Long {
    // COALESCE turns the NULL that MAX returns on an empty table into 0, so the result is never
    // NULL.
    val _sql: String = "SELECT COALESCE(MAX(orderNo), 0)+1 FROM secret_messages"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // This read and any later put of a row with the returned number run as separate calls on
      // separate connections.
      try {
        val _result: Long
        // An aggregate query without GROUP BY yields exactly one row, so the 0L branch is taken
        // only if step produces no row.
        if (_stmt.step()) {
          val _tmp: Long
          // Index 0 is the single computed column, which has no name to look up.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists messages whose expiresAt is at or before the given time; rows without an expiry are
   * never returned. For at = 1000, a row expiring at 1000 is included and one at 1001 is not.
   */
  public override fun expired(at: Long): List<SecretMessageRow> {
    // There is no ORDER BY, so callers must not rely on the order of the returned rows.
    val _sql: String = "SELECT * FROM secret_messages WHERE expiresAt IS NOT NULL AND expiresAt<=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The time is compared numerically, so it must use the same unit as the stored expiresAt
        // values.
        _stmt.bindLong(_argIndex, at)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // An empty list means nothing has expired yet at the given time.
        val _result: MutableList<SecretMessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecretMessageRow
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: ByteArray
          _tmpText = _stmt.getBlob(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOrderNo: Long
          _tmpOrderNo = _stmt.getLong(_columnIndexOfOrderNo)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          val _tmpTtlSeconds: Int
          // The same Int narrowing of ttlSeconds as in messages().
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item =
              SecretMessageRow(_tmpClientId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpOrderNo,_tmpSentAt,_tmpStatus,_tmpRead,_tmpTtlSeconds,_tmpExpiresAt,_tmpLocalMediaPath,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every message of kind 'image' or 'voice' across all conversations, in no defined
   * order.
   */
  public override fun allMedia(): List<SecretMessageRow> {
    // The kinds are matched as exact literals with SQLite's default case-sensitive comparison, so
    // any other spelling or letter case is not returned.
    val _sql: String = "SELECT * FROM secret_messages WHERE kind IN ('image','voice')"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has no placeholders, so nothing is bound before the columns are resolved.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // Rows of every conversation end up in one flat list.
        val _result: MutableList<SecretMessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecretMessageRow
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: ByteArray
          _tmpText = _stmt.getBlob(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOrderNo: Long
          _tmpOrderNo = _stmt.getLong(_columnIndexOfOrderNo)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          val _tmpTtlSeconds: Int
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item =
              SecretMessageRow(_tmpClientId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpOrderNo,_tmpSentAt,_tmpStatus,_tmpRead,_tmpTtlSeconds,_tmpExpiresAt,_tmpLocalMediaPath,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every conversation row in no defined order, and an empty list when there are none.
   */
  public override fun conversations(): List<SecretConversationRow> {
    val _sql: String = "SELECT * FROM secret_conversations"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The conversation columns are resolved by name, so their physical order in the table does
        // not matter.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPeerJson: Int = getColumnIndexOrThrow(_stmt, "peerJson")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfTimerAt: Int = getColumnIndexOrThrow(_stmt, "timerAt")
        val _columnIndexOfTimerId: Int = getColumnIndexOrThrow(_stmt, "timerId")
        val _columnIndexOfLastReadClientId: Int = getColumnIndexOrThrow(_stmt, "lastReadClientId")
        val _columnIndexOfPeerReadOrder: Int = getColumnIndexOrThrow(_stmt, "peerReadOrder")
        val _columnIndexOfInitiatedByMe: Int = getColumnIndexOrThrow(_stmt, "initiatedByMe")
        val _columnIndexOfSafetyChanged: Int = getColumnIndexOrThrow(_stmt, "safetyChanged")
        val _result: MutableList<SecretConversationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecretConversationRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPeerId: Long
          _tmpPeerId = _stmt.getLong(_columnIndexOfPeerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPeerJson: String
          _tmpPeerJson = _stmt.getText(_columnIndexOfPeerJson)
          val _tmpMuted: Boolean
          val _tmp: Int
          // muted uses the same nonzero-is-true decoding as the message flags.
          _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp != 0
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpTtlSeconds: Int
          // ttlSeconds is narrowed to Int here as well.
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpTimerAt: Long
          _tmpTimerAt = _stmt.getLong(_columnIndexOfTimerAt)
          val _tmpTimerId: String
          // timerId is read without a null check, matching the non-null binding in put.
          _tmpTimerId = _stmt.getText(_columnIndexOfTimerId)
          val _tmpLastReadClientId: String?
          if (_stmt.isNull(_columnIndexOfLastReadClientId)) {
            _tmpLastReadClientId = null
          } else {
            _tmpLastReadClientId = _stmt.getText(_columnIndexOfLastReadClientId)
          }
          val _tmpPeerReadOrder: Long
          _tmpPeerReadOrder = _stmt.getLong(_columnIndexOfPeerReadOrder)
          val _tmpInitiatedByMe: Boolean
          val _tmp_1: Int
          // initiatedByMe and safetyChanged each decode their own 0/1 column.
          _tmp_1 = _stmt.getLong(_columnIndexOfInitiatedByMe).toInt()
          _tmpInitiatedByMe = _tmp_1 != 0
          val _tmpSafetyChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSafetyChanged).toInt()
          _tmpSafetyChanged = _tmp_2 != 0
          // Positional arguments follow the SecretConversationRow parameter order, which matches
          // the column list of the insert adapter.
          _item =
              SecretConversationRow(_tmpId,_tmpPeerId,_tmpCreatedAt,_tmpPeerJson,_tmpMuted,_tmpEndedAt,_tmpTtlSeconds,_tmpTimerAt,_tmpTimerId,_tmpLastReadClientId,_tmpPeerReadOrder,_tmpInitiatedByMe,_tmpSafetyChanged)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one conversation by its numeric id, returning null when no row matches.
   */
  public override fun conversation(id: Long): SecretConversationRow? {
    val _sql: String = "SELECT * FROM secret_conversations WHERE id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPeerJson: Int = getColumnIndexOrThrow(_stmt, "peerJson")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfTimerAt: Int = getColumnIndexOrThrow(_stmt, "timerAt")
        val _columnIndexOfTimerId: Int = getColumnIndexOrThrow(_stmt, "timerId")
        val _columnIndexOfLastReadClientId: Int = getColumnIndexOrThrow(_stmt, "lastReadClientId")
        val _columnIndexOfPeerReadOrder: Int = getColumnIndexOrThrow(_stmt, "peerReadOrder")
        val _columnIndexOfInitiatedByMe: Int = getColumnIndexOrThrow(_stmt, "initiatedByMe")
        val _columnIndexOfSafetyChanged: Int = getColumnIndexOrThrow(_stmt, "safetyChanged")
        val _result: SecretConversationRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPeerId: Long
          _tmpPeerId = _stmt.getLong(_columnIndexOfPeerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPeerJson: String
          _tmpPeerJson = _stmt.getText(_columnIndexOfPeerJson)
          val _tmpMuted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp != 0
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpTtlSeconds: Int
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpTimerAt: Long
          _tmpTimerAt = _stmt.getLong(_columnIndexOfTimerAt)
          val _tmpTimerId: String
          _tmpTimerId = _stmt.getText(_columnIndexOfTimerId)
          val _tmpLastReadClientId: String?
          if (_stmt.isNull(_columnIndexOfLastReadClientId)) {
            _tmpLastReadClientId = null
          } else {
            _tmpLastReadClientId = _stmt.getText(_columnIndexOfLastReadClientId)
          }
          val _tmpPeerReadOrder: Long
          _tmpPeerReadOrder = _stmt.getLong(_columnIndexOfPeerReadOrder)
          val _tmpInitiatedByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInitiatedByMe).toInt()
          _tmpInitiatedByMe = _tmp_1 != 0
          val _tmpSafetyChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSafetyChanged).toInt()
          _tmpSafetyChanged = _tmp_2 != 0
          _result =
              SecretConversationRow(_tmpId,_tmpPeerId,_tmpCreatedAt,_tmpPeerJson,_tmpMuted,_tmpEndedAt,_tmpTtlSeconds,_tmpTimerAt,_tmpTimerId,_tmpLastReadClientId,_tmpPeerReadOrder,_tmpInitiatedByMe,_tmpSafetyChanged)
        } else {
          // An unknown id gives null instead of an error.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes one conversation as a Flow that emits null while the row is missing, then the current
   * row. It re-queries whenever any row of secret_conversations changes, including after
   * deleteConversation.
   */
  public override fun observeConversation(id: Long): Flow<SecretConversationRow?> {
    val _sql: String = "SELECT * FROM secret_conversations WHERE id=?"
    // Only secret_conversations is watched; writes to messages or the outbox do not cause a new
    // emission here.
    return createFlow(__db, false, arrayOf("secret_conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is fixed for the lifetime of the returned flow.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPeerJson: Int = getColumnIndexOrThrow(_stmt, "peerJson")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "ttlSeconds")
        val _columnIndexOfTimerAt: Int = getColumnIndexOrThrow(_stmt, "timerAt")
        val _columnIndexOfTimerId: Int = getColumnIndexOrThrow(_stmt, "timerId")
        val _columnIndexOfLastReadClientId: Int = getColumnIndexOrThrow(_stmt, "lastReadClientId")
        val _columnIndexOfPeerReadOrder: Int = getColumnIndexOrThrow(_stmt, "peerReadOrder")
        val _columnIndexOfInitiatedByMe: Int = getColumnIndexOrThrow(_stmt, "initiatedByMe")
        val _columnIndexOfSafetyChanged: Int = getColumnIndexOrThrow(_stmt, "safetyChanged")
        val _result: SecretConversationRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPeerId: Long
          _tmpPeerId = _stmt.getLong(_columnIndexOfPeerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPeerJson: String
          _tmpPeerJson = _stmt.getText(_columnIndexOfPeerJson)
          val _tmpMuted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp != 0
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpTtlSeconds: Int
          _tmpTtlSeconds = _stmt.getLong(_columnIndexOfTtlSeconds).toInt()
          val _tmpTimerAt: Long
          _tmpTimerAt = _stmt.getLong(_columnIndexOfTimerAt)
          val _tmpTimerId: String
          _tmpTimerId = _stmt.getText(_columnIndexOfTimerId)
          val _tmpLastReadClientId: String?
          if (_stmt.isNull(_columnIndexOfLastReadClientId)) {
            _tmpLastReadClientId = null
          } else {
            _tmpLastReadClientId = _stmt.getText(_columnIndexOfLastReadClientId)
          }
          val _tmpPeerReadOrder: Long
          _tmpPeerReadOrder = _stmt.getLong(_columnIndexOfPeerReadOrder)
          val _tmpInitiatedByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInitiatedByMe).toInt()
          _tmpInitiatedByMe = _tmp_1 != 0
          val _tmpSafetyChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSafetyChanged).toInt()
          _tmpSafetyChanged = _tmp_2 != 0
          _result =
              SecretConversationRow(_tmpId,_tmpPeerId,_tmpCreatedAt,_tmpPeerJson,_tmpMuted,_tmpEndedAt,_tmpTtlSeconds,_tmpTimerAt,_tmpTimerId,_tmpLastReadClientId,_tmpPeerReadOrder,_tmpInitiatedByMe,_tmpSafetyChanged)
        } else {
          // A deleted or never-created conversation is emitted as null, not as an error.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the deletion marker stored for a message clientId, or null when the message was never
   * marked deleted.
   */
  public override fun deleted(id: String): SecretDeletedRow? {
    val _sql: String = "SELECT * FROM secret_deleted WHERE clientId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The clientId is bound as text, matching how the deleted adapter stores it.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _result: SecretDeletedRow?
        if (_stmt.step()) {
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpOrderNo: Long?
          if (_stmt.isNull(_columnIndexOfOrderNo)) {
            _tmpOrderNo = null
          } else {
            _tmpOrderNo = _stmt.getLong(_columnIndexOfOrderNo)
          }
          val _tmpSenderId: Long?
          if (_stmt.isNull(_columnIndexOfSenderId)) {
            _tmpSenderId = null
          } else {
            _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          }
          // The constructor arguments follow the table's column order: clientId, conversationId,
          // orderNo, senderId.
          _result = SecretDeletedRow(_tmpClientId,_tmpConversationId,_tmpOrderNo,_tmpSenderId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tests membership in the seen set and reads no row data.
   */
  public override fun seen(id: String): Boolean {
    // EXISTS always yields one row holding 1 when a match exists and 0 otherwise, so the result
    // never depends on how many rows match.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM secret_seen WHERE clientId=?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the EXISTS value: 1 maps to true and 0 to false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // This fallback is taken only if step yields no row; it answers false.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists outbox entries still waiting to be sent, meaning retry is set and sentAt is missing;
   * attempted is not part of the filter, and the order is undefined.
   */
  public override fun pending(): List<SecretOutboxRow> {
    // An entry with retry = 0 is never returned, even when sentAt is NULL; setting sentAt through
    // put removes an entry from this list.
    val _sql: String = "SELECT * FROM secret_outbox WHERE retry=1 AND sentAt IS NULL"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfEnvelopeType: Int = getColumnIndexOrThrow(_stmt, "envelopeType")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfAttempted: Int = getColumnIndexOrThrow(_stmt, "attempted")
        val _columnIndexOfRetry: Int = getColumnIndexOrThrow(_stmt, "retry")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        // An empty list means nothing is queued for resending.
        val _result: MutableList<SecretOutboxRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecretOutboxRow
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRecipientId: Long
          _tmpRecipientId = _stmt.getLong(_columnIndexOfRecipientId)
          val _tmpEnvelopeType: String
          _tmpEnvelopeType = _stmt.getText(_columnIndexOfEnvelopeType)
          val _tmpCiphertext: String
          // The ciphertext is read with getText, mirroring how the outbox adapter writes it.
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpAttempted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAttempted).toInt()
          // attempted decodes to true for any nonzero stored value.
          _tmpAttempted = _tmp != 0
          val _tmpRetry: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRetry).toInt()
          // retry is always true for rows returned here, because the WHERE clause requires
          // retry=1.
          _tmpRetry = _tmp_1 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _item =
              SecretOutboxRow(_tmpClientId,_tmpConversationId,_tmpRecipientId,_tmpEnvelopeType,_tmpCiphertext,_tmpAttempted,_tmpRetry,_tmpSentAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one outbox entry by clientId, whatever its retry or sent state, and returns null when
   * absent.
   */
  public override fun outbox(id: String): SecretOutboxRow? {
    val _sql: String = "SELECT * FROM secret_outbox WHERE clientId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // One text placeholder, the clientId.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfEnvelopeType: Int = getColumnIndexOrThrow(_stmt, "envelopeType")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfAttempted: Int = getColumnIndexOrThrow(_stmt, "attempted")
        val _columnIndexOfRetry: Int = getColumnIndexOrThrow(_stmt, "retry")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _result: SecretOutboxRow?
        if (_stmt.step()) {
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRecipientId: Long
          _tmpRecipientId = _stmt.getLong(_columnIndexOfRecipientId)
          val _tmpEnvelopeType: String
          _tmpEnvelopeType = _stmt.getText(_columnIndexOfEnvelopeType)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpAttempted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAttempted).toInt()
          _tmpAttempted = _tmp != 0
          val _tmpRetry: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRetry).toInt()
          _tmpRetry = _tmp_1 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _result =
              SecretOutboxRow(_tmpClientId,_tmpConversationId,_tmpRecipientId,_tmpEnvelopeType,_tmpCiphertext,_tmpAttempted,_tmpRetry,_tmpSentAt)
        } else {
          // A missing entry leaves the result null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one metadata value by id. It returns null both when no row exists and when the stored
   * value is NULL, so callers cannot tell these two cases apart.
   */
  public override fun metadata(id: String): String? {
    // Only the value column is selected, so it is read by index 0 and not by name.
    val _sql: String = "SELECT value FROM signal_metadata WHERE id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          // No row for the id also gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one message by clientId on a write connection inside a transaction; a missing id
   * deletes nothing and raises no error.
   */
  public override fun deleteMessage(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM secret_messages WHERE clientId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step executes the DELETE; no changed-row count is read or returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one conversation row by id in a transaction; this statement names only
   * secret_conversations, so outbox rows are removed separately by deleteOutboxFor.
   */
  public override fun deleteConversation(id: Long): Unit = performBlocking(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM secret_conversations WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // Stepping once runs the delete; an unknown id is a silent no-op.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one outbox entry by clientId, whether it was sent or not.
   */
  public override fun deleteOutbox(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM secret_outbox WHERE clientId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // The DELETE runs when the statement is stepped, and the statement is then closed in
      // finally.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every outbox entry belonging to a conversation, sent and pending alike, in one
   * statement and one transaction.
   */
  public override fun deleteOutboxFor(id: Long): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM secret_outbox WHERE conversationId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // One step deletes all matching rows at once; zero matches is not an error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every column above maps directly to Long, String, ByteArray or a 0/1 integer, so no type
   * converter classes are reported.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
