/*
 * Defines the string error codes as compile-time constants, grouped by area, with each value
 * spelled exactly like its constant's name. These are the kind of value AppException carries in
 * its code field. Because they are const val, each use is inlined into the calling code when
 * compiled.
 */
package uz.gita.banking.utils

/**
 * Every entry keeps its value identical to its name, so a new code should follow the same pattern
 * and stay unique within the object.
 */
object ErrorCodes {
    // ── Auth ──
    const val INVALID_OTP            = "INVALID_OTP"
    const val OTP_EXPIRED            = "OTP_EXPIRED"
    const val OTP_MAX_ATTEMPTS       = "OTP_MAX_ATTEMPTS"
    const val INVALID_TOKEN          = "INVALID_TOKEN"
    const val TOKEN_EXPIRED          = "TOKEN_EXPIRED"
    const val UNAUTHORIZED           = "UNAUTHORIZED"
    const val FORBIDDEN              = "FORBIDDEN"

    // ── PIN ──
    const val INVALID_PIN            = "INVALID_PIN"
    const val PIN_NOT_SET            = "PIN_NOT_SET"

    // ── Telegram ──
    const val TELEGRAM_NOT_LINKED    = "TELEGRAM_NOT_LINKED"

    // ── User ──
    const val USER_NOT_FOUND         = "USER_NOT_FOUND"
    const val USER_INACTIVE          = "USER_INACTIVE"
    const val PHONE_ALREADY_EXISTS   = "PHONE_ALREADY_EXISTS"

    // ── Cards ──
    const val CARD_NOT_FOUND         = "CARD_NOT_FOUND"
    const val CARD_BLOCKED           = "CARD_BLOCKED"
    const val CARD_ALREADY_ATTACHED  = "CARD_ALREADY_ATTACHED"
    const val CARD_NOT_YOURS         = "CARD_NOT_YOURS"
    /**
     * This is a different string from CARD_NOT_FOUND, so the two cases can be told apart by code.
     */
    const val CARD_NUMBER_NOT_FOUND  = "CARD_NUMBER_NOT_FOUND"
    const val CARD_EXPIRED           = "CARD_EXPIRED"

    // ── Transfers ──
    const val INSUFFICIENT_BALANCE   = "INSUFFICIENT_BALANCE"
    const val TRANSFER_SAME_CARD     = "TRANSFER_SAME_CARD"
    const val TRANSFER_FAILED        = "TRANSFER_FAILED"
    const val CONFIRM_TOKEN_REQUIRED = "CONFIRM_TOKEN_REQUIRED"
    const val CONFIRM_TOKEN_EXPIRED  = "CONFIRM_TOKEN_EXPIRED"

    // ── Payments ──
    const val PROVIDER_NOT_FOUND     = "PROVIDER_NOT_FOUND"
    const val PAYMENT_FAILED         = "PAYMENT_FAILED"

    // ── Loans ──
    const val LOAN_NOT_FOUND         = "LOAN_NOT_FOUND"
    const val LOAN_NOT_ACTIVE        = "LOAN_NOT_ACTIVE"
    const val LOAN_ALREADY_ACTIVE    = "LOAN_ALREADY_ACTIVE"

    // ── KYC ──
    const val KYC_ALREADY_VERIFIED   = "KYC_ALREADY_VERIFIED"
    const val KYC_NOT_FOUND          = "KYC_NOT_FOUND"

    // ── General ──
    const val VALIDATION_ERROR       = "VALIDATION_ERROR"
    /**
     * This general code sits beside the area-specific not-found codes such as USER_NOT_FOUND and
     * LOAN_NOT_FOUND.
     */
    const val NOT_FOUND              = "NOT_FOUND"
    const val INTERNAL_ERROR         = "INTERNAL_ERROR"
    const val RATE_LIMIT_EXCEEDED    = "RATE_LIMIT_EXCEEDED"
}
