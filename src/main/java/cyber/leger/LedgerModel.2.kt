/*
 * Maps server error codes to the Chinese messages shown to the user. Several codes share one
 * message, and any unlisted code falls back to a generic message that includes the raw code.
 */
package cyber.leger

/**
 * Codes must match exactly, including case. LEDGER_LOCKED, ACCOUNT_DISABLED and APP_ACCESS_REVOKED
 * all return the same locked-ledger text, and an unlisted code such as "X" returns the fallback
 * with X in parentheses.
 */
fun errorLabel(code: String): String = when (code) {
    "PASSWORD_CREDENTIALS_INVALID" -> "邮箱或密码错误，请重试或通过验证码重设密码。"
    "LOGIN_ACCESS_DENIED" -> "此账号当前没有账本访问权限。"
    "APP_ACCESS_REVOKED" -> "账本已锁定。恢复授权后请使用原账号登录。"
    "FORM_STALE" -> "记录已更新。请关闭表单，打开最新版本后重试。"
    "SESSION_INVALID" -> "会话已失效，请重新登录。"
    "OIDC_TOKEN_INVALID" -> "会话已失效，请重新登录。"
    "WECHAT_REPLACE_REQUIRED" -> "账号已有微信绑定，请使用「换绑微信」。"
    "RATE_LIMITED" -> "操作过于频繁，请稍后同步。"
    "INVALID_REQUEST" -> "输入不符合账本规则，请检查后重试。"
    "REGISTRATION_CLOSED" -> "暂未开放注册，请联系管理员。"
    "EMAIL_CODE_INVALID" -> "验证码错误、已失效或已使用，请重新获取。"
    "EMAIL_RATE_LIMITED" -> "验证码请求过于频繁，请稍后再试。"
    "EMAIL_INVALID" -> "请输入有效的邮箱地址。"
    "PASSWORD_INVALID" -> "密码须为 8 至 128 位。"
    "ACTIVE_REPAYMENTS" -> "请先撤销关联还款。"
    "INSTALLMENT_NUMBER_IN_USE" -> "此期次已存在。"
    "INSTALLMENT_OUT_OF_RANGE" -> "期次超出贷款总期数。"
    "LEDGER_LOCKED", "ACCOUNT_DISABLED",
    -> "账本已锁定。恢复授权后请使用原账号登录。"
    "EMAIL_SEND_FAILED" -> "验证码暂时发送失败，请稍后重试。"
    else -> "操作未完成（$code）。"
}
