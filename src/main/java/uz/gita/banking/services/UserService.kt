/*
 * Builds the profile that a user sees from the user row and the KYC repository, and updates the
 * full name. It also lists a user's card ids, which UserRoutes uses to label transactions.
 * updateProfile answers by reading the profile again through getProfile.
 */
package uz.gita.banking.services

import java.util.UUID
import uz.gita.banking.models.requests.UpdateProfileRequest
import uz.gita.banking.models.responses.UserResponse
import uz.gita.banking.repository.CardRepository
import uz.gita.banking.repository.KycRepository
import uz.gita.banking.repository.UserRepository
import uz.gita.banking.utils.AppException

class UserService(
    private val userRepository: UserRepository,
    private val kycRepository: KycRepository,
    private val cardRepository: CardRepository,
) {
    fun getProfile(userId: UUID): UserResponse {
        val user = userRepository.findById(userId)
            ?: throw AppException("USER_NOT_FOUND", "User not found", 404)
        // A user without a photo gets the default avatar path. kycVerified comes from the KYC
        // repository, separately from the kycStatus stored on the user. hasPin only tells whether
        // a PIN hash is stored.
        return UserResponse(
            id          = user.id.toString(),
            phone       = user.phoneNumber,
            fullName    = user.fullName,
            photoUrl    = user.profilePhotoUrl ?: "/static/avatars/default.png",
            kycStatus   = user.kycStatus,
            kycVerified = kycRepository.isVerified(user.id),
            hasPin      = user.pinCode != null,
            createdAt   = user.createdAt.toString(),
        )
    }

    fun updateProfile(userId: UUID, req: UpdateProfileRequest): UserResponse {
        // Zero updated rows is taken to mean the user does not exist.
        if (userRepository.updateProfile(userId, req.fullName) == 0)
            throw AppException("USER_NOT_FOUND", "User not found", 404)
        return getProfile(userId)
    }

    /** The ids of the user's cards, to tell which side of a transaction is theirs. */
    fun cardIds(userId: UUID): Set<UUID> = cardRepository.findAllByUser(userId).map { it.id }.toSet()
}
