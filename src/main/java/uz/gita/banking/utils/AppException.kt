package uz.gita.banking.utils

/**
 * Domain-level exception that carries:
 *  - [code]       machine-readable error code (e.g. "INVALID_OTP")
 *  - [message]    human-readable description
 *  - [httpStatus] HTTP status code to respond with
 */
class AppException(
    val code: String,
    message: String,
    val httpStatus: Int = 400,
) : Exception(message)
