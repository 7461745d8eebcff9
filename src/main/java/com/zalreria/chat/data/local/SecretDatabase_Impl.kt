/*
 * Defines the on-disk schema behind SecretDatabase: seven key-record tables prefixed signal_ and
 * five secret_ tables for messages, conversations, deletions, seen markers and an outbox. Room
 * calls createOpenDelegate to get the hooks it drives while opening the file. On a new file it
 * runs createAllTables, which also stamps the identity hash into room_master_table. On every open
 * onOpen starts change tracking, and onValidateSchema compares each expected table with the live
 * one and stops at the first difference. The same twelve table names appear in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so a table added
 * or renamed must change in all five places.
 */
package com.zalreria.chat.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read as readTableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "UNCHECKED_CAST", "LocalVariableName", "REMOVAL"])
public class SecretDatabase_Impl : SecretDatabase() {
  /**
   * Built on the first secretDao call and reused afterwards; Kotlin's default lazy is
   * synchronized, so two threads asking at once still get the same SecretDao_Impl, which receives
   * this database instance.
   */
  private val _secretDao: Lazy<SecretDao> = lazy {
    SecretDao_Impl(this)
  }

  /**
   * Returns the object Room uses to create, drop, migrate and verify the schema; nothing runs
   * against the database until Room invokes one of its hooks with an open connection.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 1, and the second hash must equal the literal
    // written into room_master_table in createAllTables; Room compares the stored hash with these
    // on open to notice a schema that changed without a version change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "23d1e5f6ba7871bf0b2b5330cf1121bc", "975781aff47375b288e59859ced93912") {
      // Runs on a file with no schema yet; every statement uses IF NOT EXISTS, so a table that
      // already exists is left untouched instead of raising an error, and the statements run in
      // the order written.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The signal_ tables share one shape: a TEXT id as primary key and a NOT NULL BLOB record,
        // so storing a second record under the same id conflicts with the key rather than adding a
        // row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_identity` (`id` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_prekeys` (`id` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_signed_prekeys` (`id` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_kyber_prekeys` (`id` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_sessions` (`id` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
        // Unlike its neighbours this table stores a TEXT value, not a BLOB record; the expected
        // column in onValidateSchema must say TEXT too or validation fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_metadata` (`id` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Holds only the id column, so a row's presence is the whole stored fact and inserting the
        // same id twice conflicts with the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_kyber_used` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Messages are keyed by the client-side clientId, not by a number; sentAt, expiresAt,
        // localMediaPath and error are the only nullable columns, and the message body lives in
        // the BLOB column text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secret_messages` (`clientId` TEXT NOT NULL, `conversationId` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `text` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, `orderNo` INTEGER NOT NULL, `sentAt` INTEGER, `status` TEXT NOT NULL, `read` INTEGER NOT NULL, `ttlSeconds` INTEGER NOT NULL, `expiresAt` INTEGER, `localMediaPath` TEXT, `error` TEXT, PRIMARY KEY(`clientId`))")
        // Column order matters: with conversationId first, a query filtering on one conversation
        // and sorting by orderNo can read rows straight from this index, while a filter on orderNo
        // alone cannot use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_secret_messages_conversationId_orderNo` ON `secret_messages` (`conversationId`, `orderNo`)")
        // Lets queries that compare expiresAt against a time find rows by range; rows whose
        // expiresAt is NULL are indexed as well and sort before every number.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_secret_messages_expiresAt` ON `secret_messages` (`expiresAt`)")
        // One row per conversation keyed by its INTEGER id; endedAt and lastReadClientId are the
        // only nullable columns, and the flags muted, initiatedByMe and safetyChanged are stored
        // as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secret_conversations` (`id` INTEGER NOT NULL, `peerId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `peerJson` TEXT NOT NULL, `muted` INTEGER NOT NULL, `endedAt` INTEGER, `ttlSeconds` INTEGER NOT NULL, `timerAt` INTEGER NOT NULL, `timerId` TEXT NOT NULL, `lastReadClientId` TEXT, `peerReadOrder` INTEGER NOT NULL, `initiatedByMe` INTEGER NOT NULL, `safetyChanged` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Shares clientId as key with secret_messages but leaves orderNo and senderId nullable, so
        // a row can be stored here with only its clientId and conversationId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secret_deleted` (`clientId` TEXT NOT NULL, `conversationId` INTEGER NOT NULL, `orderNo` INTEGER, `senderId` INTEGER, PRIMARY KEY(`clientId`))")
        // Stores a clientId with its conversation and nothing else; a repeated clientId conflicts
        // with the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secret_seen` (`clientId` TEXT NOT NULL, `conversationId` INTEGER NOT NULL, PRIMARY KEY(`clientId`))")
        // Each outgoing item is keyed by clientId, so one message has at most one row here;
        // ciphertext is TEXT rather than BLOB, and sentAt stays NULL until set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secret_outbox` (`clientId` TEXT NOT NULL, `conversationId` INTEGER NOT NULL, `recipientId` INTEGER NOT NULL, `envelopeType` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, `attempted` INTEGER NOT NULL, `retry` INTEGER NOT NULL, `sentAt` INTEGER, PRIMARY KEY(`clientId`))")
        // Bookkeeping table Room reads on later opens; it is absent from dropAllTables,
        // clearAllTables and the tracked tables, so clearing data never removes the stored hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one row however often this runs; the
        // hash literal must stay equal to the first hash given to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '23d1e5f6ba7871bf0b2b5330cf1121bc')")
      }

      // Removes the twelve tables, and SQLite removes their indexes with them; Room calls this
      // before createAllTables when it is set to discard data instead of migrating, and
      // room_master_table is left for createAllTables to overwrite.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `signal_identity`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_signed_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_kyber_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_kyber_used`")
        connection.execSQL("DROP TABLE IF EXISTS `secret_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `secret_conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `secret_deleted`")
        connection.execSQL("DROP TABLE IF EXISTS `secret_seen`")
        connection.execSQL("DROP TABLE IF EXISTS `secret_outbox`")
      }

      // Runs once after createAllTables on a new file and adds nothing, so a fresh database starts
      // with every table empty apart from the one hash row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Must run on every open, not just the first, so that the tracker set up below is attached
      // to this connection and table changes reach observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's full-text-search sync triggers before any migration runs; this schema
      // declares no full-text tables, which matches the empty shadow-table map in
      // createInvalidationTracker.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the connection and
      // returns a failure naming the first table that differs, so with two differing tables only
      // the earlier one in this order is reported. Example: if secret_outbox lacked the sentAt
      // column, all earlier tables would pass and the result would be false with secret_outbox's
      // expected and found descriptions; when every table matches the result is true with no
      // message.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Keyed by column name, so the order of the put calls does not matter; the comparison is
        // between maps, not between column lists in file order.
        val _columnsSignalIdentity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // primaryKeyPosition 1 marks id as the first and only key column, and 0 on the other
        // columns means not part of the key; type, nullability and key position must all match the
        // CREATE statement.
        _columnsSignalIdentity.put("id", TableInfo.Column(
            name = "id",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSignalIdentity.put("record", TableInfo.Column(
            name = "record",
            type = "BLOB",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Empty sets state that this table is expected to carry no foreign keys and no indexes.
        val _foreignKeysSignalIdentity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalIdentity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalIdentity: TableInfo = TableInfo(
            name = "signal_identity", columns = _columnsSignalIdentity, foreignKeys =
                _foreignKeysSignalIdentity, indices = _indicesSignalIdentity
        )
        // Reads the live table's columns, foreign keys and indexes from the connection so they can
        // be compared field by field with the expectation just built.
        val _existingSignalIdentity: TableInfo = readTableInfo(connection, "signal_identity")
        // Any difference in name, column type, nullability, key position, foreign key or index
        // makes this branch return false, and Room then refuses to open the database instead of
        // running on a mismatched schema.
        if (!_infoSignalIdentity.equals(_existingSignalIdentity)) {
          // trimMargin strips each line up to its leading bar, giving a message of the table name,
          // the row class in parentheses, then the expected description and the found one on their
          // own lines.
          return ValidationResult(false,
              """
              |signal_identity(com.zalreria.chat.data.local.IdentityRow).
              | Expected:
              |""".trimMargin() + _infoSignalIdentity + """
              |
              | Found:
              |""".trimMargin() + _existingSignalIdentity)
        }
        // Same id and record shape as signal_identity; an edit to one of these near-identical
        // blocks has to be mirrored in the matching CREATE statement, not in the block beside it.
        val _columnsSignalPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalPrekeys.put("id", TableInfo.Column(
            name = "id",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSignalPrekeys.put("record", TableInfo.Column(
            name = "record",
            type = "BLOB",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSignalPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalPrekeys: TableInfo = TableInfo(
            name = "signal_prekeys", columns = _columnsSignalPrekeys, foreignKeys =
                _foreignKeysSignalPrekeys, indices = _indicesSignalPrekeys
        )
        // Reading a table that does not exist yields a description with no columns, which differs
        // from the expectation and fails here.
        val _existingSignalPrekeys: TableInfo = readTableInfo(connection, "signal_prekeys")
        if (!_infoSignalPrekeys.equals(_existingSignalPrekeys)) {
          return ValidationResult(false,
              """
              |signal_prekeys(com.zalreria.chat.data.local.PreKeyRow).
              | Expected:
              |""".trimMargin() + _infoSignalPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSignalPrekeys)
        }
        // Expectation for signal_signed_prekeys, again a TEXT key plus a NOT NULL BLOB record.
        val _columnsSignalSignedPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalSignedPrekeys.put("id", TableInfo.Column(
            name = "id",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSignalSignedPrekeys.put("record", TableInfo.Column(
            name = "record",
            type = "BLOB",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSignalSignedPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalSignedPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalSignedPrekeys: TableInfo = TableInfo(
            name = "signal_signed_prekeys", columns = _columnsSignalSignedPrekeys, foreignKeys =
                _foreignKeysSignalSignedPrekeys, indices = _indicesSignalSignedPrekeys
        )
        val _existingSignalSignedPrekeys: TableInfo = readTableInfo(connection,
            "signal_signed_prekeys")
        if (!_infoSignalSignedPrekeys.equals(_existingSignalSignedPrekeys)) {
          return ValidationResult(false,
              """
              |signal_signed_prekeys(com.zalreria.chat.data.local.SignedPreKeyRow).
              | Expected:
              |""".trimMargin() + _infoSignalSignedPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSignalSignedPrekeys)
        }
        // Expectation for signal_kyber_prekeys, with the same two-column shape as the other
        // signal_ key tables.
        val _columnsSignalKyberPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalKyberPrekeys.put("id", TableInfo.Column(
            name = "id",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSignalKyberPrekeys.put("record", TableInfo.Column(
            name = "record",
            type = "BLOB",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSignalKyberPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalKyberPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalKyberPrekeys: TableInfo = TableInfo(
            name = "signal_kyber_prekeys", columns = _columnsSignalKyberPrekeys, foreignKeys =
                _foreignKeysSignalKyberPrekeys, indices = _indicesSignalKyberPrekeys
        )
        val _existingSignalKyberPrekeys: TableInfo = readTableInfo(connection,
            "signal_kyber_prekeys")
        if (!_infoSignalKyberPrekeys.equals(_existingSignalKyberPrekeys)) {
          return ValidationResult(false,
              """
              |signal_kyber_prekeys(com.zalreria.chat.data.local.KyberPreKeyRow).
              | Expected:
              |""".trimMargin() + _infoSignalKyberPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSignalKyberPrekeys)
        }
        // Expectation for signal_sessions, same two-column shape.
        val _columnsSignalSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalSessions.put("id", TableInfo.Column(
            name = "id",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSignalSessions.put("record", TableInfo.Column(
            name = "record",
            type = "BLOB",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSignalSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalSessions: TableInfo = TableInfo(
            name = "signal_sessions", columns = _columnsSignalSessions, foreignKeys =
                _foreignKeysSignalSessions, indices = _indicesSignalSessions
        )
        val _existingSignalSessions: TableInfo = readTableInfo(connection, "signal_sessions")
        if (!_infoSignalSessions.equals(_existingSignalSessions)) {
          return ValidationResult(false,
              """
              |signal_sessions(com.zalreria.chat.data.local.SessionRow).
              | Expected:
              |""".trimMargin() + _infoSignalSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSignalSessions)
        }
        // Expects value as TEXT NOT NULL, matching the CREATE statement for signal_metadata rather
        // than the BLOB record of the other signal_ tables.
        val _columnsSignalMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalMetadata.put("id", TableInfo.Column(
            name = "id",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSignalMetadata.put("value", TableInfo.Column(
            name = "value",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSignalMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalMetadata: TableInfo = TableInfo(
            name = "signal_metadata", columns = _columnsSignalMetadata, foreignKeys =
                _foreignKeysSignalMetadata, indices = _indicesSignalMetadata
        )
        val _existingSignalMetadata: TableInfo = readTableInfo(connection, "signal_metadata")
        if (!_infoSignalMetadata.equals(_existingSignalMetadata)) {
          return ValidationResult(false,
              """
              |signal_metadata(com.zalreria.chat.data.local.SignalMetadata).
              | Expected:
              |""".trimMargin() + _infoSignalMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingSignalMetadata)
        }
        // Only one expected column; adding a column to signal_kyber_used means adding it both here
        // and in its CREATE statement.
        val _columnsSignalKyberUsed: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalKyberUsed.put("id", TableInfo.Column(
            name = "id",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSignalKyberUsed: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalKyberUsed: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalKyberUsed: TableInfo = TableInfo(
            name = "signal_kyber_used", columns = _columnsSignalKyberUsed, foreignKeys =
                _foreignKeysSignalKyberUsed, indices = _indicesSignalKyberUsed
        )
        val _existingSignalKyberUsed: TableInfo = readTableInfo(connection, "signal_kyber_used")
        if (!_infoSignalKyberUsed.equals(_existingSignalKyberUsed)) {
          return ValidationResult(false,
              """
              |signal_kyber_used(com.zalreria.chat.data.local.KyberUsed).
              | Expected:
              |""".trimMargin() + _infoSignalKyberUsed + """
              |
              | Found:
              |""".trimMargin() + _existingSignalKyberUsed)
        }
        // Fourteen expected columns for secret_messages, with clientId as the sole key column; the
        // nullable ones here must stay the same four as in the CREATE statement.
        val _columnsSecretMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecretMessages.put("clientId", TableInfo.Column(
            name = "clientId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("senderId", TableInfo.Column(
            name = "senderId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("kind", TableInfo.Column(
            name = "kind",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // The message body is expected as BLOB; declaring it TEXT in either place alone would fail
        // validation.
        _columnsSecretMessages.put("text", TableInfo.Column(
            name = "text",
            type = "BLOB",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("createdAt", TableInfo.Column(
            name = "createdAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("orderNo", TableInfo.Column(
            name = "orderNo",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Nullable, matching the CREATE statement, so a row can be stored before it has a send
        // time.
        _columnsSecretMessages.put("sentAt", TableInfo.Column(
            name = "sentAt",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("status", TableInfo.Column(
            name = "status",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("read", TableInfo.Column(
            name = "read",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("ttlSeconds", TableInfo.Column(
            name = "ttlSeconds",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Nullable, so rows without an expiry still validate; the index on this column is checked
        // below.
        _columnsSecretMessages.put("expiresAt", TableInfo.Column(
            name = "expiresAt",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("localMediaPath", TableInfo.Column(
            name = "localMediaPath",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretMessages.put("error", TableInfo.Column(
            name = "error",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // No foreign keys are expected, so rows here are not tied by the database to
        // secret_conversations.
        val _foreignKeysSecretMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecretMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index name, uniqueness, column list and ASC orders must all equal the CREATE INDEX
        // statement; renaming the index in only one of the two places fails validation.
        _indicesSecretMessages.add(TableInfo.Index(name =
            "index_secret_messages_conversationId_orderNo", unique = false, columns =
            listOf("conversationId", "orderNo"), orders = listOf("ASC", "ASC")))
        // Expectation for the single-column expiresAt index, non-unique and ascending.
        _indicesSecretMessages.add(TableInfo.Index(name = "index_secret_messages_expiresAt",
            unique = false, columns = listOf("expiresAt"), orders = listOf("ASC")))
        val _infoSecretMessages: TableInfo = TableInfo(
            name = "secret_messages", columns = _columnsSecretMessages, foreignKeys =
                _foreignKeysSecretMessages, indices = _indicesSecretMessages
        )
        val _existingSecretMessages: TableInfo = readTableInfo(connection, "secret_messages")
        // Fails if either index is missing, renamed or built on different columns, as well as on
        // any column difference.
        if (!_infoSecretMessages.equals(_existingSecretMessages)) {
          return ValidationResult(false,
              """
              |secret_messages(com.zalreria.chat.data.local.SecretMessageRow).
              | Expected:
              |""".trimMargin() + _infoSecretMessages + """
              |
              | Found:
              |""".trimMargin() + _existingSecretMessages)
        }
        // Thirteen expected columns for secret_conversations, keyed by the INTEGER id.
        val _columnsSecretConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecretConversations.put("id", TableInfo.Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("peerId", TableInfo.Column(
            name = "peerId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("createdAt", TableInfo.Column(
            name = "createdAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("peerJson", TableInfo.Column(
            name = "peerJson",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("muted", TableInfo.Column(
            name = "muted",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Nullable, the same as in the CREATE statement.
        _columnsSecretConversations.put("endedAt", TableInfo.Column(
            name = "endedAt",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("ttlSeconds", TableInfo.Column(
            name = "ttlSeconds",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("timerAt", TableInfo.Column(
            name = "timerAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("timerId", TableInfo.Column(
            name = "timerId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Nullable as well, so a conversation row can exist with no lastReadClientId.
        _columnsSecretConversations.put("lastReadClientId", TableInfo.Column(
            name = "lastReadClientId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("peerReadOrder", TableInfo.Column(
            name = "peerReadOrder",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("initiatedByMe", TableInfo.Column(
            name = "initiatedByMe",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretConversations.put("safetyChanged", TableInfo.Column(
            name = "safetyChanged",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // No foreign keys or indexes are expected on secret_conversations.
        val _foreignKeysSecretConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecretConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSecretConversations: TableInfo = TableInfo(
            name = "secret_conversations", columns = _columnsSecretConversations, foreignKeys =
                _foreignKeysSecretConversations, indices = _indicesSecretConversations
        )
        val _existingSecretConversations: TableInfo = readTableInfo(connection,
            "secret_conversations")
        if (!_infoSecretConversations.equals(_existingSecretConversations)) {
          return ValidationResult(false,
              """
              |secret_conversations(com.zalreria.chat.data.local.SecretConversationRow).
              | Expected:
              |""".trimMargin() + _infoSecretConversations + """
              |
              | Found:
              |""".trimMargin() + _existingSecretConversations)
        }
        // Expectation for secret_deleted, where clientId is the key and conversationId is
        // required.
        val _columnsSecretDeleted: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecretDeleted.put("clientId", TableInfo.Column(
            name = "clientId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretDeleted.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // orderNo and senderId are expected nullable here, unlike in secret_messages, so they must
        // not be marked NOT NULL in either place.
        _columnsSecretDeleted.put("orderNo", TableInfo.Column(
            name = "orderNo",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretDeleted.put("senderId", TableInfo.Column(
            name = "senderId",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSecretDeleted: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecretDeleted: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSecretDeleted: TableInfo = TableInfo(
            name = "secret_deleted", columns = _columnsSecretDeleted, foreignKeys =
                _foreignKeysSecretDeleted, indices = _indicesSecretDeleted
        )
        val _existingSecretDeleted: TableInfo = readTableInfo(connection, "secret_deleted")
        if (!_infoSecretDeleted.equals(_existingSecretDeleted)) {
          return ValidationResult(false,
              """
              |secret_deleted(com.zalreria.chat.data.local.SecretDeletedRow).
              | Expected:
              |""".trimMargin() + _infoSecretDeleted + """
              |
              | Found:
              |""".trimMargin() + _existingSecretDeleted)
        }
        // Expectation for secret_seen: a TEXT key and a required INTEGER conversationId.
        val _columnsSecretSeen: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecretSeen.put("clientId", TableInfo.Column(
            name = "clientId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretSeen.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSecretSeen: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecretSeen: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSecretSeen: TableInfo = TableInfo(
            name = "secret_seen", columns = _columnsSecretSeen, foreignKeys =
                _foreignKeysSecretSeen, indices = _indicesSecretSeen
        )
        val _existingSecretSeen: TableInfo = readTableInfo(connection, "secret_seen")
        if (!_infoSecretSeen.equals(_existingSecretSeen)) {
          return ValidationResult(false,
              """
              |secret_seen(com.zalreria.chat.data.local.SecretSeenRow).
              | Expected:
              |""".trimMargin() + _infoSecretSeen + """
              |
              | Found:
              |""".trimMargin() + _existingSecretSeen)
        }
        // Expectation for secret_outbox, eight columns keyed by clientId.
        val _columnsSecretOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecretOutbox.put("clientId", TableInfo.Column(
            name = "clientId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretOutbox.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretOutbox.put("recipientId", TableInfo.Column(
            name = "recipientId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretOutbox.put("envelopeType", TableInfo.Column(
            name = "envelopeType",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Expected as TEXT to match the CREATE statement; storing the ciphertext as BLOB would
        // need both places changed.
        _columnsSecretOutbox.put("ciphertext", TableInfo.Column(
            name = "ciphertext",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretOutbox.put("attempted", TableInfo.Column(
            name = "attempted",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSecretOutbox.put("retry", TableInfo.Column(
            name = "retry",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // The only nullable outbox column.
        _columnsSecretOutbox.put("sentAt", TableInfo.Column(
            name = "sentAt",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysSecretOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecretOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSecretOutbox: TableInfo = TableInfo(
            name = "secret_outbox", columns = _columnsSecretOutbox, foreignKeys =
                _foreignKeysSecretOutbox, indices = _indicesSecretOutbox
        )
        val _existingSecretOutbox: TableInfo = readTableInfo(connection, "secret_outbox")
        if (!_infoSecretOutbox.equals(_existingSecretOutbox)) {
          return ValidationResult(false,
              """
              |secret_outbox(com.zalreria.chat.data.local.SecretOutboxRow).
              | Expected:
              |""".trimMargin() + _infoSecretOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingSecretOutbox)
        }
        // Reached only when all twelve tables matched, so the result carries no message.
        return ValidationResult(true, null)
      }
    }
    // Room keeps this delegate and calls its hooks itself; nothing here runs until then.
    return _openDelegate
  }

  /**
   * Registers the twelve tables whose changes the tracker watches; the shadow-table and view maps
   * stay empty because the schema has no full-text tables and no views, and room_master_table is
   * left out so its hash row is never reported as a data change.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "signal_identity",
        "signal_prekeys", "signal_signed_prekeys", "signal_kyber_prekeys", "signal_sessions",
        "signal_metadata", "signal_kyber_used", "secret_messages", "secret_conversations",
        "secret_deleted", "secret_seen", "secret_outbox")
  }

  /**
   * Deletes the rows of the twelve listed tables but not room_master_table, so the schema and its
   * hash survive; the false argument tells performClear there are no foreign keys, which fits the
   * empty foreign-key sets expected above.
   */
  public override fun clearAllTables(): Unit = performClear(false, "signal_identity",
      "signal_prekeys", "signal_signed_prekeys", "signal_kyber_prekeys", "signal_sessions",
      "signal_metadata", "signal_kyber_used", "secret_messages", "secret_conversations",
      "secret_deleted", "secret_seen", "secret_outbox")

  /**
   * Maps each DAO class to the converter classes its implementation asks for; with one DAO the map
   * holds a single entry whose list comes from SecretDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SecretDao::class, SecretDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec class has to be supplied when the database is
   * built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list because no automatic migrations are declared for this version-1
       * schema, so the map passed in is not read.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same DAO on every call, creating it on the first one through the lazy field.
   */
  public override fun secretDao(): SecretDao = _secretDao.value
}
