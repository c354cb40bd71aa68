package com.milaria.child.enforcement

import java.security.MessageDigest

/** 부모가 정한 해제 비밀번호 확인. 저장 형식: "<salt>:<(salt + 비밀번호) UTF-8 의 SHA-256, 소문자 hex>" */
object PasswordHash {
    fun verify(input: String, stored: String): Boolean {
        // A value without the separator is malformed and never matches.
        val sep = stored.lastIndexOf(':')
        if (sep < 0) return false
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((stored.substring(0, sep) + input).toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        // isEqual takes the same time wherever the first difference is.
        return MessageDigest.isEqual(hex.toByteArray(), stored.substring(sep + 1).toByteArray())
    }
}
