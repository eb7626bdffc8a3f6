/*
 * Stores and reads bank users in the Users table through Exposed and returns them as UserEntity
 * values. Each public method opens its own transaction, so separate calls are not atomic together.
 * Reads map rows with toEntity, inserts build the returned entity directly, and updates report how
 * many rows changed.
 */
package uz.gita.banking.repository

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.transaction

import uz.gita.banking.models.tables.Users

class UserRepository {

    /**
     * Returns null when no row matches, and also when more than one does, because singleOrNull
     * accepts only exactly one result.
     */
    fun findByPhone(phone: String): UserEntity? = transaction {
        Users.selectAll()
            .where { Users.phoneNumber eq phone }
            .singleOrNull()
            ?.toEntity()
    }

    fun findById(id: UUID): UserEntity? = transaction {
        Users.selectAll()
            .where { Users.id eq id }
            .singleOrNull()
            ?.toEntity()
    }

    fun create(phone: String): UserEntity = transaction {
        val now = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        // The insert returns the generated key, which is read back with get Users.id.
        val id = Users.insert {
            it[phoneNumber] = phone
            it[createdAt]   = now
            it[updatedAt]   = now
        } get Users.id

        // The result is built from literals, not by re-reading the row, so columns the insert
        // leaves unset are reported as these values rather than as stored.
        UserEntity(
            id          = id,
            phoneNumber = phone,
            fullName    = null,
            telegramChatId = null,
            profilePhotoUrl   = null,
            kycStatus   = "PENDING",
            pinCode     = null,
            isActive    = true,
            role        = "USER",
            createdAt   = now,
            updatedAt   = now
        )
    }

    /**
     * Returns the number of rows updated, so 0 means no user has that id; updatedAt is refreshed
     * in the same statement.
     */
    fun updatePin(userId: UUID, pinCode: String): Int = transaction {
        Users.update({ Users.id eq userId }) {
            it[Users.pinCode] = pinCode
            it[updatedAt] = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        }
    }

    fun updateProfile(userId: UUID, fullName: String?): Int = transaction {
        Users.update({ Users.id eq userId }) {
            it[Users.fullName] = fullName
            it[updatedAt]      = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        }
    }

    fun setActive(userId: UUID, active: Boolean): Int = transaction {
        Users.update({ Users.id eq userId }) {
            it[isActive]  = active
            it[updatedAt] = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        }
    }

    /**
     * With several users in the role, any one of them may come back, since the query sets no
     * order.
     */
    fun findByRole(role: String): UserEntity? = transaction {
        Users.selectAll()
            .where { Users.role eq role }
            .firstOrNull()
            ?.toEntity()
    }

    /** Berilgan rol bilan yangi foydalanuvchi yaratish */
    fun createWithRole(phone: String, role: String): UserEntity = transaction {
        val now = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val id = Users.insert {
            it[phoneNumber] = phone
            // this.role is the table column, because the role parameter shadows it inside the
            // insert block.
            it[this.role]   = role
            it[createdAt]   = now
            it[updatedAt]   = now
        } get Users.id

        UserEntity(
            id                = id,
            phoneNumber       = phone,
            fullName          = null,
            telegramChatId    = null,
            profilePhotoUrl   = null,
            kycStatus         = "PENDING",
            pinCode           = null,
            isActive          = true,
            role              = role,
            createdAt         = now,
            updatedAt         = now
        )
    }

    fun findAll(
        search: String?,
        limit: Int,
        offset: Long
    ): Pair<List<UserEntity>, Long> = transaction {
        var query = Users.selectAll()
        // A null or blank search means no filter; otherwise the text may appear anywhere in the
        // phone number, so "901" matches "+998901234567".
        if (!search.isNullOrBlank()) {
            query = query.where { Users.phoneNumber.like("%$search%") }
        }
        // Counted before limit and offset, so total is every match. With limit 20 and offset 40,
        // users holds at most 20 rows while total might be 57.
        val total = query.count()
        val users = query
            .limit(limit)
            .offset(offset)
            .map { it.toEntity() }
        users to total
    }

    /**
     * Copies every column of a row into a UserEntity; each read above relies on it.
     */
    private fun ResultRow.toEntity() = UserEntity(
        id              = this[Users.id],
        phoneNumber     = this[Users.phoneNumber],
        fullName        = this[Users.fullName],
        telegramChatId  = this[Users.telegramChatId],
        profilePhotoUrl = this[Users.profilePhotoUrl],
        kycStatus       = this[Users.kycStatus],
        pinCode         = this[Users.pinCode],
        isActive        = this[Users.isActive],
        role            = this[Users.role],
        createdAt       = this[Users.createdAt],
        updatedAt       = this[Users.updatedAt]
    )
}
