package com.weltatro.totp.autofill

import java.net.URI

/**
 * Works out who asks for a fill (app package, browser page) and ranks saved passwords for it.
 */
object AutofillDomainResolver {
    /**
     * Sites of well-known apps, so that a password saved for the site is offered in the app.
     */
    val BUILT_IN_PACKAGE_DOMAINS: Map<String, String> = mapOf(
        "com.google.android.gm" to "google.com",
        "com.google.android.youtube" to "youtube.com",
        "com.github.android" to "github.com",
        "com.twitter.android" to "x.com",
        "com.facebook.katana" to "facebook.com",
        "com.instagram.android" to "instagram.com",
        "com.microsoft.office.outlook" to "live.com",
        "com.amazon.mshop.android.shopping" to "amazon.com",
        "com.taobao.taobao" to "taobao.com",
        "com.jingdong.app.mall" to "jd.com",
        "com.sina.weibo" to "weibo.com",
        "com.eg.android.alipaygphone" to "alipay.com",
    )

    /**
     * Browsers whose web domain is trusted for filling instead of their own package.
     */
    private val TRUSTED_BROWSERS = setOf(
        "com.android.chrome",
        "com.chrome.beta",
        "org.mozilla.firefox",
        "com.microsoft.emmx",
        "com.brave.browser",
        "com.opera.browser",
        "com.sec.android.app.sbrowser",
        "com.vivaldi.browser",
        "com.duckduckgo.mobile.android",
        "com.android.browser",
        "com.heytap.browser",
        "com.huawei.browser",
        "com.mi.globalbrowser",
        "com.tencent.mtt",
        "com.ucmobile",
    )

    private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "::1", "[::1]")

    fun normalizeHost(host: String): String = host.trim().lowercase().trim('.')

    @JvmOverloads
    fun resolveTarget(
        packageName: String,
        webDomain: String? = null,
        scheme: String? = null,
        originOrUrl: String? = null,
        rpId: String? = null,
    ): AutofillTarget {
        val callingPackage = packageName.trim().lowercase()
        val origin = originOrUrl?.trim()?.takeIf { it.isNotEmpty() }?.let(::parseUri)
        val domain = listOf(webDomain, origin?.host, rpId)
            .map { normalizeHost(it.orEmpty()) }
            .firstOrNull { it.isNotEmpty() }
        val webScheme = (scheme ?: origin?.scheme)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        return AutofillTarget(
            callingPackage = callingPackage,
            isTrustedBrowser = callingPackage in TRUSTED_BROWSERS,
            webDomain = domain,
            webScheme = webScheme,
            isInsecureHttp = webScheme == "http" && domain != null && domain !in LOOPBACK_HOSTS,
        )
    }

    /**
     * Scores: 100 the app is bound to the credential (never a browser, which its web domain
     * matches), 90 the web domain is one of its hosts, 80 the app's built-in site is, 70 either is
     * the same site at another level. Best first; no match is left out.
     */
    fun matchCredentials(
        target: AutofillTarget,
        credentials: List<PasswordCredentialPayload>,
    ): List<MatchedPasswordCredential> {
        val builtInSite = BUILT_IN_PACKAGE_DOMAINS[target.callingPackage]
        return credentials
            .map { MatchedPasswordCredential(it, score(target, builtInSite, it)) }
            .filter { it.score > 0 }
            .sortedByDescending { it.score }
    }

    private fun score(target: AutofillTarget, builtInSite: String?, credential: PasswordCredentialPayload): Int {
        if (!target.isTrustedBrowser && target.callingPackage.isNotEmpty() && target.callingPackage in credential.androidPackages) return 100
        val hosts = credential.urls.mapNotNull { url -> parseUri(url)?.host?.let(::normalizeHost) }
            .filter { it.isNotEmpty() }
        val webDomain = target.webDomain
        if (webDomain != null && webDomain in hosts) return 90
        if (builtInSite != null && builtInSite in hosts) return 80
        val related = listOfNotNull(webDomain, builtInSite).any { site ->
            hosts.any { it.endsWith(".$site") || site.endsWith(".$it") }
        }
        return if (related) 70 else 0
    }

    /**
     * A value without a scheme, such as "example.com/login", is read as an https URL.
     */
    private fun parseUri(value: String): URI? = runCatching {
        val text = value.trim()
        URI(if (text.contains("://")) text else "https://$text")
    }.getOrNull()
}
