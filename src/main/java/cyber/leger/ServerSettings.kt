/*
 * The app's preferences: the server addresses that 切换服务器 edits, with BuildConfig's as
 * defaults, and the appearance.
 */
package cyber.leger

import android.content.Context
import android.content.SharedPreferences

fun ledgerPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("ledger-preferences", Context.MODE_PRIVATE)

fun apiUrl(context: Context): String =
    ledgerPreferences(context).getString("api", null) ?: BuildConfig.LEGER_API_URL

fun issuerUrl(context: Context): String =
    ledgerPreferences(context).getString("issuer", null) ?: BuildConfig.LEGER_OIDC_ISSUER
