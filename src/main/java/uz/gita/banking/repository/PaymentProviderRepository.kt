/*
 * Reads payment providers from the PaymentProviders table and maps each row to a ProviderEntity.
 * Each call runs in its own transaction, and the listing returns only active providers.
 */
package uz.gita.banking.repository

import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import uz.gita.banking.models.tables.PaymentProviders

class PaymentProviderRepository {

    fun findAll(category: String?): List<ProviderEntity> = transaction {
        val query = PaymentProviders.selectAll()
            .where { PaymentProviders.isActive eq true }
            .let { q ->
                if (!category.isNullOrBlank()) q.andWhere { PaymentProviders.category eq category } else q
            }
        query.map { it.toEntity() }
    }

    /**
     * No isActive filter is applied here, so an inactive provider is still returned by id. The
     * stdlib singleOrNull gives null both when no row matches and when several rows do.
     */
    fun findById(id: UUID): ProviderEntity? = transaction {
        PaymentProviders.selectAll()
            .where { PaymentProviders.id eq id }
            .singleOrNull()
            ?.toEntity()
    }

    private fun ResultRow.toEntity() = ProviderEntity(
        id         = this[PaymentProviders.id],
        name       = this[PaymentProviders.name],
        category   = this[PaymentProviders.category],
        logoUrl    = this[PaymentProviders.logoUrl],
        fieldsJson = this[PaymentProviders.fieldsJson],
        isActive   = this[PaymentProviders.isActive],
    )
}
