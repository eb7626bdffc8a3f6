/*
 * Handles identity checks: users read their status and submit passport data, while approve, reject
 * and the pending list act on applications by their own id. A user with no stored record reads as
 * NOT_SUBMITTED.
 */
package uz.gita.banking.services

import java.util.UUID
import uz.gita.banking.models.responses.KycResponse
import uz.gita.banking.models.responses.KycStatusResponse
import uz.gita.banking.repository.KycRepository
import uz.gita.banking.utils.AppException

class KycService(private val kycRepo: KycRepository) {

    fun getStatus(userId: UUID): KycStatusResponse {
        val kyc = kycRepo.findByUser(userId) ?: return KycStatusResponse("NOT_SUBMITTED")
        return KycStatusResponse(kyc.status)
    }

    fun submit(
        userId: UUID,
        passportSeries: String,
        passportNumber: String,
        birthDate: String,
        selfieBase64: String?,
    ): KycStatusResponse {
        // Only a VERIFIED record blocks submission. No record, or any other status, lets a new
        // application be created, and PENDING is returned without reading it back.
        val existing = kycRepo.findByUser(userId)
        if (existing != null && existing.status == "VERIFIED")
            throw AppException("KYC_ALREADY_VERIFIED", "KYC is already verified", 400)

        // A null selfie is stored as the text no-photo in the file slot.
        kycRepo.create(userId, "PASSPORT", selfieBase64 ?: "no-photo", passportSeries, passportNumber, birthDate)
        return KycStatusResponse("PENDING")
    }

    fun approve(kycId: UUID) {
        // The lookup only turns an unknown id into a 404 before the status is changed, and reject
        // below works the same way.
        kycRepo.findById(kycId) ?: throw AppException("KYC_NOT_FOUND", "KYC application not found", 404)
        kycRepo.approve(kycId)
    }

    fun reject(kycId: UUID, reason: String) {
        kycRepo.findById(kycId) ?: throw AppException("KYC_NOT_FOUND", "KYC application not found", 404)
        kycRepo.reject(kycId, reason)
    }

    /**
     * Ids and the creation time are sent as strings, and the reason may be null.
     */
    fun getPending() = kycRepo.findPending().map {
        KycResponse(
            id           = it.id.toString(),
            userId       = it.userId.toString(),
            documentType = it.documentType,
            fileUrl      = it.fileUrl,
            status       = it.status,
            reason       = it.reason,
            createdAt    = it.createdAt.toString(),
            passportSeries = it.passportSeries,
            passportNumber = it.passportNumber,
            birthDate      = it.birthDate,
        )
    }
}
