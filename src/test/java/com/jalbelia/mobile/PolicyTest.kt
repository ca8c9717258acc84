/*
 * Plain JUnit tests of the policy objects, run without Robolectric. Each case pins an input to an
 * exact output: how typed company addresses become an origin and login URL or a specific error,
 * how stargo links are read, which URLs may be navigated to or get the microphone, which local
 * page URLs and message senders are accepted, and which sender may use the credential bridge.
 */
package com.jalbelia.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    private val acme = "https://acme.tenant-cloud.example"
    private val badFormat = "企业地址格式不正确，请重新输入。"
    private val httpsOnly = "只支持 https:// 开头的安全地址。"

    @Test
    fun companyInputBecomesAnOriginAndItsLoginPage() {
        // A bare label gets the tenant-cloud.example suffix and https; the result carries origin,
        // host and login URL.
        assertEquals(PolicyResult(true, acme, "acme.tenant-cloud.example", "$acme/__stargo/login"),
            CompanyPolicy.normalizeCompanyInput(" Acme "))
        // A non-default port stays and a trailing slash is dropped.
        assertEquals("https://work.corp.example:8443", CompanyPolicy.normalizeCompanyInput("work.corp.example:8443/").origin)
        // Scheme and host are lowercased and the default port 443 is removed.
        assertEquals("https://corp.example", CompanyPolicy.normalizeCompanyInput("HTTPS://Corp.Example:443").origin)
        // Plain http is accepted only with allowDevHttp.
        assertEquals("http://localhost:8080", CompanyPolicy.normalizeCompanyInput("localhost:8080", allowDevHttp = true).origin)
    }

    @Test
    fun companyInputRefusals() {
        mapOf(
            "http://corp.example" to httpsOnly,
            "javascript:alert(1)" to httpsOnly,
            "ftp://corp.example" to httpsOnly,
            "http://evil.example" to httpsOnly,
            "user@corp.example" to badFormat,
            "corp example" to badFormat,
            "-acme" to badFormat,
            "10.1.2.3" to badFormat,
            "corp.example/login" to "请只填写企业域名或标识，不要包含具体路径。",
            "corp.example?x=1" to "请只填写企业域名或标识，不要包含参数。",
            "appassets.androidplatform.net" to "请输入企业服务器地址，不能使用应用内部地址。",
        ).forEach { (input, error) ->
            val result = CompanyPolicy.normalizeCompanyInput(input, allowDevHttp = input == "http://evil.example")
            assertEquals(input, PolicyResult(false, error = error), result)
        }
        // Without dev mode, localhost over http is refused like any other http address.
        assertEquals(httpsOnly, CompanyPolicy.normalizeCompanyInput("http://localhost:8080").error)
    }

    @Test
    fun deepLinks() {
        assertEquals(acme, CompanyPolicy.parseDeepLink("stargo://connect/acme").origin)
        // Both the connect path and a bare host name a company.
        assertEquals(acme, CompanyPolicy.parseDeepLink("stargo://acme").origin)
        // A query parameter wins over the host, the first non-empty one over later ones.
        assertEquals("https://corp.example",
            CompanyPolicy.parseDeepLink("stargo://globex?Company=&company=corp.example&server=x.example").origin)
        assertEquals("不支持的协议链接。", CompanyPolicy.parseDeepLink("https://acme.example").error)
        // A 500-character label makes the whole link invalid.
        assertEquals("无效的启动链接。", CompanyPolicy.parseDeepLink("stargo://connect/" + "a".repeat(500)).error)
        // A connect link with nothing after it reports an empty address.
        assertEquals("请输入企业地址。", CompanyPolicy.parseDeepLink("stargo://connect").error)
        // userinfo in the host part is a format error.
        assertEquals(badFormat, CompanyPolicy.parseDeepLink("stargo://user@acme").error)
    }

    @Test
    fun navigationAndMicrophone() {
        // Deeper subdomains of the saved company are allowed.
        assertTrue(CompanyPolicy.isCompanyNavigationAllowed("https://a.b.acme.tenant-cloud.example/x", acme))
        // The setup page with a query is allowed even with no company saved.
        assertTrue(CompanyPolicy.isCompanyNavigationAllowed(LocalPagePolicy.SETUP_URL + "?company=x", null))
        // Other asset paths are refused.
        assertFalse(CompanyPolicy.isCompanyNavigationAllowed(LocalPagePolicy.ORIGIN + "/assets/other.html", acme))
        // userinfo before the host is refused.
        assertFalse(CompanyPolicy.isCompanyNavigationAllowed("https://user@acme.tenant-cloud.example/", acme))
        // With nothing saved, company URLs are refused.
        assertFalse(CompanyPolicy.isCompanyNavigationAllowed("$acme/", null))
        // A saved http dev origin allows its own pages.
        assertTrue(CompanyPolicy.isCompanyNavigationAllowed("http://localhost:8080/x", "http://localhost:8080"))

        val audio = arrayOf(CompanyPolicy.RESOURCE_AUDIO_CAPTURE)
        assertTrue(CompanyPolicy.isPermissionAllowed(audio, "$acme/", acme))
        // The microphone is refused to local pages and to an empty resource list.
        assertFalse(CompanyPolicy.isPermissionAllowed(audio, LocalPagePolicy.SETUP_URL, acme))
        assertFalse(CompanyPolicy.isPermissionAllowed(emptyArray(), "$acme/", acme))
    }

    @Test
    fun localPages() {
        // The offline page matches with an explicit :443 and a query.
        assertTrue(LocalPagePolicy.isTrustedPage("https://appassets.androidplatform.net:443/assets/offline.html?x=1"))
        // A fragment, another port, http and a differently cased path are all refused.
        assertFalse(LocalPagePolicy.isTrustedPage(LocalPagePolicy.SETUP_URL + "#top"))
        assertFalse(LocalPagePolicy.isTrustedPage("https://appassets.androidplatform.net:8443/assets/setup.html"))
        assertFalse(LocalPagePolicy.isTrustedPage("http://appassets.androidplatform.net/assets/setup.html"))
        assertFalse(LocalPagePolicy.isTrustedPage(LocalPagePolicy.ORIGIN + "/assets/Setup.html"))

        // allowsMessage needs the exact asset origin as sender, a local current page and the main
        // frame.
        assertTrue(LocalPagePolicy.allowsMessage(LocalPagePolicy.ORIGIN, LocalPagePolicy.OFFLINE_URL, true))
        assertFalse(LocalPagePolicy.allowsMessage(LocalPagePolicy.ORIGIN, LocalPagePolicy.OFFLINE_URL, false))
        // A full page URL as sender is not the origin and is refused.
        assertFalse(LocalPagePolicy.allowsMessage(LocalPagePolicy.SETUP_URL, LocalPagePolicy.SETUP_URL, true))
        assertFalse(LocalPagePolicy.allowsMessage(LocalPagePolicy.ORIGIN, "$acme/", true))

        // isAssetUrl checks only the host, ignoring case and scheme; a longer host that merely
        // starts the same is not it.
        assertTrue(LocalPagePolicy.isAssetUrl("ftp://AppAssets.androidplatform.net/x"))
        assertFalse(LocalPagePolicy.isAssetUrl("https://appassets.androidplatform.net.evil.example/"))
    }

    @Test
    fun credentialOrigin() {
        val login = "$acme/__stargo/login?next=/mobile"
        // A sender with :443 maps to the plain origin, and the login path may carry a query.
        assertEquals(acme, CredentialOriginPolicy.allowedOrigin("$acme:443", acme, login, true))
        assertEquals(acme, CredentialOriginPolicy.allowedOrigin(acme, acme, "$acme/login", true))
        // A subframe sender gets no origin.
        assertNull(CredentialOriginPolicy.allowedOrigin(acme, acme, login, false))
        // A trailing slash on the login path is refused, as are another port, a path in the sender
        // and http below.
        assertNull(CredentialOriginPolicy.allowedOrigin(acme, acme, "$acme/login/", true))
        assertNull(CredentialOriginPolicy.allowedOrigin("$acme:8443", acme, login, true))
        assertNull(CredentialOriginPolicy.allowedOrigin("$acme/x", acme, login, true))
        assertNull(CredentialOriginPolicy.allowedOrigin("http://acme.tenant-cloud.example", acme, login, true))
        // Canonical form lowercases the host and drops :443, path and query.
        assertEquals(acme, CredentialOriginPolicy.canonicalOrigin("https://ACME.tenant-cloud.example:443/x?y"))
        // An empty port after the colon yields null.
        assertNull(CredentialOriginPolicy.canonicalOrigin("https://acme.tenant-cloud.example:/x"))
    }
}
