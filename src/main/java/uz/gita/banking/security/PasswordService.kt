package uz.gita.banking.security

import org.mindrot.jbcrypt.BCrypt

/** Hashes PINs and CVVs with bcrypt and checks a plain value against a stored hash. */
class PasswordService {
    fun hash(plain: String): String = BCrypt.hashpw(plain, BCrypt.gensalt())

    fun verify(plain: String, hash: String): Boolean = runCatching { BCrypt.checkpw(plain, hash) }.getOrDefault(false)
}
