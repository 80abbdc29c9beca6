package de.tordevo.rocket.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    @Test
    public void removeParamStripsOneParameterAndItsSeparator() {
        assertEquals("p?a=1&c=3", DataUtils.removeParam("p?a=1&b=2&c=3", "b="));
        assertEquals("p?a=1", DataUtils.removeParam("p?a=1&c=3", "c="));
        assertEquals("p?c=3", DataUtils.removeParam("p?a=1&c=3", "a="));
    }

    @Test
    public void joinAndSplitRoundTrip() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b", "c"));
        assertEquals("a__,__b__,__c", DataUtils.join(list));
        assertEquals(list, DataUtils.split(DataUtils.join(list)));
    }

    @Test
    public void serializeRoundTripAndBadData() {
        assertEquals("value", DataUtils.deserialize(DataUtils.serialize("value")));
        assertNull(DataUtils.deserialize(new byte[] {1, 2, 3}));
        assertNull(DataUtils.deserialize(null));
    }

    @Test
    public void datesMd5AndMonthYear() {
        Date date = DataUtils.parseDate("05032021");
        assertEquals("05032021", DataUtils.formatDate(date));
        assertNull(DataUtils.parseDate("not a date"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DataUtils.md5("abc"));
        assertEquals("7/2015", DataUtils.toMonthYear("sp_2015_7"));
    }

    @Test
    public void decryptXorsTheBase64DataWithTheRepeatedKey() {
        // "ab" xor "\u0003" repeated: 'a'^3 = 'b', 'b'^3 = 'a'
        assertEquals("ba", DataUtils.decrypt(android.util.Base64.encodeToString("ab".getBytes(), android.util.Base64.DEFAULT), "\u0003"));
    }
}
