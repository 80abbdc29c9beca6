/*
 * Exercises the parsers for the server's XML envelopes and for the app's own deep links.
 * parseStatus maps the envelope onto a PageInfo by reusing its fields: the error code becomes the
 * page number, the payload's text the title and the long error message the name. parseLogin reads
 * the code, the token payload and fid into a LoginRequest. DeepLinkParser turns reader and show
 * links into PageView actions and returns null for other schemes or for links without parameters.
 * ReaderLinkConverter rewrites a magazine web path into a reader link.
 */
package de.tordevo.rocket.model.util.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.model.data2.LoginRequest;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.data2.PageView;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    @Test
    public void statusEnvelope() {
        PageInfo ok = SpiegelResponseParser.parseStatus("<response><errorCode>0</errorCode><errorMessage>ok</errorMessage>"
                + "<payload><![CDATA[<publication/>]]></payload></response>");
        assertEquals(0, ok.getPageNumber());
        // The CDATA wrapper is removed, and the inner markup is kept as a plain string.
        assertEquals("<publication/>", ok.getTitle());

        PageInfo failed = SpiegelResponseParser.parseStatus("<response><errorCode>7</errorCode><errorMessage>short</errorMessage>"
                + "<errorMessageLong>cheating</errorMessageLong></response>");
        assertEquals(7, failed.getPageNumber());
        // When both the short and the long message are present, the long one ends up in the name.
        assertEquals("cheating", failed.getName());
    }

    @Test
    public void loginEnvelope() {
        LoginRequest login = SpiegelResponseParser.parseLogin("<response><errorCode>0</errorCode><errorMessage>ok</errorMessage>"
                + "<payload>token-1</payload><fid>session-1</fid></response>");
        assertEquals(0, login.getErrorCode());
        assertEquals("token-1", login.getToken());
        assertEquals("session-1", login.getSid());
    }

    @Test
    public void readerAndShowDeepLinks() {
        Context context = RuntimeEnvironment.getApplication();
        PageView reader = DeepLinkParser.parseDeepLink(context, "publisher-app://reader#j=2024&h=1&a=100", "SP");
        assertEquals(PageView.ACTION_OPEN_ISSUE, reader.getAction());
        // The j and h values are joined with the publication passed as the third argument: j=2024
        // and h=1 with "SP" give SP_2024_1. The a value becomes the digas id.
        assertEquals("SP_2024_1", reader.getIssueId());
        assertEquals("100", reader.getDigasId());
        assertFalse(reader.isInstalled());

        // The url value is percent-decoded, and external=1 sets the external flag.
        PageView show = DeepLinkParser.parseDeepLink(context, "publisher-app://show#external=1&url=http%3A%2F%2F127.0.0.1%2Fshop", "SP");
        assertEquals(PageView.ACTION_OPEN_URL, show.getAction());
        assertEquals("http://127.0.0.1/shop", show.getUrl());
        assertTrue(show.isExternal());

        assertNull(DeepLinkParser.parseDeepLink(context, "https://example.org/", "SP"));
        // The path's publication, year and issue segments become p, j and h of the reader link.
        // The trailing segment is dropped.
        assertEquals("publisher-app://reader#j=2021&h=5&p=SP", ReaderLinkConverter.toReaderLink("https://magazin.publisher.example/SP/2021/5/x"));
    }

    @Test
    public void deepLinksWithoutParametersOrWithOddValuesParse() {
        Context context = RuntimeEnvironment.getApplication();
        // A reader link with no fragment and a show link with an empty fragment both give null
        // rather than a PageView.
        assertNull(DeepLinkParser.parseDeepLink(context, "publisher-app://reader", "SP"));
        assertNull(DeepLinkParser.parseDeepLink(context, "publisher-app://show#", "SP"));
        // An empty or non-numeric external value parses as not external instead of failing the
        // whole link.
        assertFalse(DeepLinkParser.parseDeepLink(context, "publisher-app://show#external=&url=http%3A%2F%2F127.0.0.1%2Fshop", "SP").isExternal());
        assertFalse(DeepLinkParser.parseDeepLink(context, "publisher-app://show#external=ja&url=http%3A%2F%2F127.0.0.1%2Fshop", "SP").isExternal());
        // A url that was never percent-encoded comes back unchanged, including the trailing "%"
        // that a strict decoder would reject.
        assertEquals("http://127.0.0.1/shop?rabatt=50%", DeepLinkParser.parseDeepLink(context, "publisher-app://show#url=http://127.0.0.1/shop?rabatt=50%", "SP").getUrl());
    }
}
