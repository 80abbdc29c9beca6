/*
 * Delivers pushes through PushDelivery and checks what PushNotificationService posts. A push with
 * image_url has its image fetched from the local PublisherServer and shown as a big picture. A
 * message with neither title nor body posts nothing. A body given only under gcm.notification.body
 * is shown under the default title "Benachrichtigung".
 */
package de.tordevo.rocket.model.services;

import static de.tordevo.rocket.model.services.PushDelivery.deliver;
import static de.tordevo.rocket.model.services.PushDelivery.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    @Test
    public void pushWithImageUrlPostsTheFetchedBigPicture() throws Exception {
        // The server serves the cover image that image_url points to and stops as soon as deliver
        // returns, so the picture must be fetched during delivery.
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/push-server-state"));
        List<Notification> posted;
        try {
            posted = deliver(message("Titelbild", "Die neue Ausgabe",
                    "http://127.0.0.1:" + PublisherServer.PORT + "/api/cover/SP/2024/1?width=200"));
        } finally {
            server.stop();
        }
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // With a picture, the title lands in the big-title extra and the body in the summary text.
        assertEquals("Titelbild", notification.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Die neue Ausgabe", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void messageWithoutTitleAndBodyIsDroppedAndABodyAloneGetsTheDefaultTitle() {
        // With every optional key left out, nothing is posted.
        assertTrue(deliver(message(null, null, null)).isEmpty());

        Bundle notificationOnly = message(null, null, null);
        // Still no title key, so the default title is used; the body comes only from this key.
        notificationOnly.putString("gcm.notification.body", "Nur Text");
        List<Notification> posted = deliver(notificationOnly);
        assertEquals(1, posted.size());
        assertEquals("Benachrichtigung", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nur Text", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
