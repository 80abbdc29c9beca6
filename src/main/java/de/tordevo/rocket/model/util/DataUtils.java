/*
 * Stateless static helpers for serializing Java objects to and from byte arrays, joining and
 * splitting string lists on a fixed separator, producing MD5 hex digests, Base64-plus-XOR decoding
 * with a repeating key, converting ddMMyyyy dates, removing a URL query parameter and tinting a
 * progress bar. Serialization, deserialization, hashing and date parsing do not throw on the
 * failures they catch. They log or swallow them and return null or an empty string.
 */
package de.tordevo.rocket.model.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;

import de.tordevo.rocket.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class.
 */

public class DataUtils {
    /**
     * Public and non-final, so reassigning it changes both join and split; split hands it to
     * String.split as a regex, which matches literally here because it holds no metacharacters.
     */
    public static String SEPARATOR = "__,__";

    /**
     * Closing the stream before toByteArray flushes buffered object data into out; an IOException
     * yields null instead of an exception.
     */
    public static byte[] serialize(Serializable obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutput so = new ObjectOutputStream(out);
            so.writeObject(obj);
            so.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("serializeObject", "error", e);
            return null;
        }
    }

    /**
     * Null input returns null, and every caught failure is logged and also mapped to null, so
     * callers cannot tell a missing value from unreadable data.
     */
    public static Serializable deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ObjectInputStream is = new ObjectInputStream(in);
            Serializable o = (Serializable) is.readObject();
            is.close();
            return o;
        } catch (ClassNotFoundException e) {
            Log.e("deserializeObject", "class not found error", e);
            return null;
        } catch (InvalidClassException e) {
            Log.e("deserializeObject", "invalid class error", e);
            return null;
        } catch (IOException e) {
            Log.e("deserializeObject", "io error", e);
            return null;
        } catch (Exception e) {
            // also catches a ClassCastException if the stored object is not Serializable
        	Log.e("deserializeObject", "class not found error", e);
            return null;
        }
    }

    /**
     * The separator goes only between elements, so ["a","b"] becomes a__,__b and an empty list
     * gives an empty string; a null element is appended as the text null.
     */
    public static String join(ArrayList list) {
        String joinedString = "";
        for (int i = 0; i < list.size(); i++) {
            joinedString += list.get(i);
            if (i < (list.size()-1)) {
                joinedString += SEPARATOR;
            }
        }
        return joinedString;
    }

    /**
     * Not an exact inverse of join: String.split drops trailing empty strings, so ["a",""] joined
     * and split returns just ["a"], and an empty string yields a one-element list holding "".
     */
    public static ArrayList<String> split(String string) {
        ArrayList list = new ArrayList();
        Collections.addAll(list, string.split(SEPARATOR));
        return list;
    }

    public static String md5(String string) {
        String checksum = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 (ff); the padding
                // loop turns 10 into 0a, so the 16 digest bytes give 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            checksum = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the trace is printed and the empty string is returned.
            e.printStackTrace();
        }
        return checksum;
    }

    /**
     * Base64-decodes the input and XORs it with the key bytes. Both String conversions use the
     * platform default charset.
     */
    public static String decrypt(String encryptedString, String key) {
        byte[] encryptedData = base64Decode(encryptedString);
        byte[] decData = xor(encryptedData, key.getBytes());
        return new String(decData);
    }

    private static byte[] xor(final byte[] input, final byte[] secret) {
        final byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; ++i) {
            // The key repeats cyclically: with a two-byte key, input byte 2 is combined with key
            // byte 0.
            output[i] = (byte) (input[i] ^ secret[i % secret.length]);
        }
        return output;
    }

    private static byte[] base64Decode(String encrypted) {
        return Base64.decode(encrypted, Base64.DEFAULT);
    }

    /**
     * Null or empty input returns null without parsing, and unparseable text also returns null. A
     * fresh formatter per call means no SimpleDateFormat instance is shared between threads.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.US);
        Date result = null;
        if (!TextUtils.isEmpty(date)) {
            try {
                result = formatter.parse(date);
            } catch (ParseException e) {
                // invalid date: null is returned
            }
        }
        return result;
    }

    /**
     * Writes the same two-digit day, two-digit month, four-digit year form that parseDate reads.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.US);
        return formatter.format(date);
    }

    /**
     * Needs at least three underscore-separated parts and returns part 2 then part 1, so x_A_B
     * becomes B/A; fewer parts throw ArrayIndexOutOfBoundsException.
     */
    public static String toMonthYear(String issueId){
        String[] parts = issueId.split("_");
        return parts[2] + "/" + parts[1];
    }

	/**
	 * paramToStrip must occur in params, since -1 from indexOf makes substring throw. Trace:
	 * stripping b=2 from ?a=1&b=2&c=3 keeps ?a=1&, appends &c=3 and then collapses && to give
	 * ?a=1&c=3.
	 */
	public static String removeParam(String params, String paramToStrip) {
		int from = params.indexOf(paramToStrip);
		String result = params.substring(0, from);
		from = params.indexOf("&", from);
		if (from > 0) {
			result += params.substring(from);
		}
		// Removes the trailing & left when the stripped parameter was the last one.
		if (result.endsWith("&")) {
			result = result.substring(0, result.length() - 1);
		}
		// Repairs ?& when the first parameter was stripped, and the doubled & when a middle one
		// was.
		result = result.replace("?&", "?");
		result = result.replace("&&", "&");
		return result;
	}

	/**
	 * A null bar or a missing indeterminate drawable is skipped. SRC_IN keeps the drawable's shape
	 * and replaces its colour with the accent colour.
	 */
	public static void tintProgressBar(ProgressBar progressBar) {
	    if (null != progressBar) {
	    	final Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
	    	if (indeterminateDrawable != null) {
				indeterminateDrawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(progressBar.getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
	    	}
	    }
	}
}
