/*
 * Static helpers for an Android app: hiding the soft keyboard, the hex MD5 of a string, HTTP and
 * HTTPS GET requests, a sorted query string, downloading a bitmap and labelling a folder by topic
 * or by week. GET requests start at sendGetRequest or sendGetRequest2. These append the query and
 * pick a worker by URL scheme. On a 301, 302 or 303, each worker calls the worker that matches the
 * scheme of the Location header. The string workers read the whole body, and the stream workers
 * return the open response stream. Exceptions are printed and become a null result instead of
 * reaching the caller.
 */
package com.oblerex.acuconf9.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Tools {

    /**
     * The view only supplies a context and its window token, so any view in the same window has
     * the same effect.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of s, with s encoded in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    public static String md5(String s) {
        final String MD5 = "MD5";
        String hashtext = "";
        try {
            System.out.println(System.currentTimeMillis());
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger bi = new BigInteger(1, messageDigest);
            // Signum 1 makes the digest a positive number, so toString(16) gives hex with no sign,
            // but it also drops leading zero digits.
            hashtext = bi.toString(16);
            Log.i(MD5, hashtext);
            // Restores the dropped zeros: a digest whose first byte is 0x0a prints as 31 digits
            // starting with "a" and gets one "0" in front.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
        return hashtext;
    }

    public static String sendGetRequest(String url, String parameters) {

        StringBuffer sb = new StringBuffer();
        String response = null;

        // parameters is appended unchanged, so it must already be an encoded query without the
        // leading "?"; "a=1&b=2" on URL U gives "U?a=1&b=2".
        if (parameters != null && parameters.length() > 0) {
            url += "?" + parameters;
        }
        if (url.startsWith("http://")) {
            response = sendHttpGetRequest(url);
        } else if (url.startsWith("https://")) {
            response = sendHttpsGetRequest(url);
        }

        return response;
    }

    /**
     * Same dispatch as sendGetRequest, but returns the open response stream, which the caller must
     * read and close; it returns null in the same cases.
     */
    public static InputStream sendGetRequest2(String url, String parameters) {

        InputStream inputStream = null;

        if (parameters != null && parameters.length() > 0) {
            url += "?" + parameters;
        }
        if (url.startsWith("http://")) {
            inputStream = sendHttpGetRequest2(url);
        } else if (url.startsWith("https://")) {
            inputStream = sendHttpsGetRequest2(url);
        }

        return inputStream;
    }


    /**
     * Sends a plain HTTP GET with a 10 second connect timeout and a 30 second read timeout,
     * follows 301, 302 and 303 redirects, and returns the body or null.
     */
    public static String sendHttpGetRequest(String url) {
        String response = null;
        try {
            URL obj = new URL(url);
            HttpURLConnection conn;
            conn = (HttpURLConnection) obj.openConnection();

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);

            // getResponseCode sends the request, so both timeouts have to be set before this call.
            int responseCode = conn.getResponseCode();
            boolean redirect = false;
            // normally, 3xx is redirect
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Only these three codes count as redirects; any other non-200 code goes on to
                // read the body, where a code of 400 or above makes getInputStream throw and the
                // method returns null.
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = conn.getHeaderField("Location");
                // Each hop is a fresh call, so a redirect from HTTP to HTTPS is handled by the
                // HTTPS worker, and its result is returned from here.
                if (newUrl.startsWith("https://")) {
                    response = sendHttpsGetRequest(newUrl);
                } else if (newUrl.startsWith("http://")) {
                    response = sendHttpGetRequest(newUrl);
                }
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String inputLine;
                StringBuffer sb = new StringBuffer();
                try {
                    // readLine strips line terminators, so lines are joined with nothing between
                    // them: a body of "a\nb" comes back as "ab".
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                    }
                } finally {
                    // The finally block closes the reader even when a read fails; the exception
                    // then reaches the outer catch and the result stays null.
                    in.close();
                }

                response = sb.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Delegates every check to the default hostname verifier, captured when the class is loaded.
     */
    static final HostnameVerifier PLATFORM_VERIFIER = new HostnameVerifier() {
        private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        public boolean verify(String hostname, SSLSession session) {
            return platformVerifier.verify(hostname, session);
        }
    };

    public static String sendHttpsGetRequest(String url) {
        String response = null;
        try {

            HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();

            https.setConnectTimeout(10 * 1000);
            https.setReadTimeout(30 * 1000);

            int responseCode = https.getResponseCode();
            boolean redirect = false;
            // normally, 3xx is redirect
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = https.getHeaderField("Location");
                if (newUrl.startsWith("https://")) {
                    response = sendHttpsGetRequest(newUrl);
                } else if (newUrl.startsWith("http://")) {
                    response = sendHttpGetRequest(newUrl);
                }
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        https.getInputStream()));
                String inputLine;
                StringBuffer sb = new StringBuffer();
                try {
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                    }
                } finally {
                    in.close();
                }

                response = sb.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Stream counterpart of sendHttpGetRequest: the connection stays open and its input stream is
     * returned for the caller to read and close, or null on failure.
     */
    public static InputStream sendHttpGetRequest2(String url) {
        InputStream response = null;
        try {
            URL obj = new URL(url);
            HttpURLConnection conn;
            conn = (HttpURLConnection) obj.openConnection();

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);

            int responseCode = conn.getResponseCode();
            boolean redirect = false;
            // normally, 3xx is redirect
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = conn.getHeaderField("Location");
                if (newUrl.startsWith("https://")) {
                    response = sendHttpsGetRequest2(newUrl);
                } else if (newUrl.startsWith("http://")) {
                    response = sendHttpGetRequest2(newUrl);
                }
            } else {
                // An error code of 400 or above makes getInputStream throw here, so the caller
                // gets null rather than an error body.
                response = conn.getInputStream();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * HTTPS counterpart of sendHttpGetRequest2, with the same redirect handling and the same cast
     * rule as sendHttpsGetRequest.
     */
    public static InputStream sendHttpsGetRequest2(String url) {
        InputStream response = null;
        try {

            HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();

            https.setConnectTimeout(10 * 1000);
            https.setReadTimeout(30 * 1000);

            int responseCode = https.getResponseCode();
            boolean redirect = false;
            // normally, 3xx is redirect
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = https.getHeaderField("Location");
                if (newUrl.startsWith("https://")) {
                    response = sendHttpsGetRequest2(newUrl);
                } else if (newUrl.startsWith("http://")) {
                    response = sendHttpGetRequest2(newUrl);
                }
            } else {
                response = https.getInputStream();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds "key=value&" pairs in ascending key order and keeps the trailing "&": {b=2, a=1}
     * gives "a=1&b=2&", and an empty table gives "". Values are not encoded and are cast to
     * String, so any other value type throws ClassCastException.
     */
    public static String paramsToString(Hashtable<String, ?> params) {
        // sort keys
        Vector<String> v = new Vector<>(params.keySet());
        // Hashtable keeps no key order, so sorting makes equal tables always give the same string.
        Collections.sort(v);

        String paramString = "";

        for (Enumeration<String> e = v.elements(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            String val = (String) params.get(key);
            paramString += key + "=" + val + "&";
        }
        return paramString;
    }

    /**
     * Downloads an image over HTTP or HTTPS and decodes it, returning null for a malformed URL, an
     * I/O error, or data BitmapFactory cannot decode.
     */
    public static Bitmap returnBitMap(String url) {
        URL imageUrl = null;
        Bitmap bitmap = null;
        try {
            imageUrl = new URL(url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            // getInputStream would also connect; either way the timeouts above must be set before
            // the connection is made.
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns a folder label: "Topic <topicName>" for mode "topics", a date range for mode
     * "weeks", and "" for any other mode or for a bad date or week number.
     */
    public static String GetMoodelFolderName(Context context, String mode, String startdate, String topicName) {
        String folderName = "";

        if (mode.equalsIgnoreCase("topics")) {
            folderName = "Topic " + topicName;
        } else if (mode.equalsIgnoreCase("weeks")) {
            // startdate must be in yyyy-MM-dd form; any other form returns "".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date;
            try {
                date = format.parse(startdate);
            } catch (ParseException e1) {
                e1.printStackTrace();
                return "";
            }

            Calendar c = Calendar.getInstance();

            int nTopicName = 0;
            try {
                // In weeks mode, topicName is a 1-based week number and must parse as an integer.
                nTopicName = Integer.parseInt(topicName);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                return "";
            }

            c.setTime(date);

            // move to the first day of the given week
            c.add(Calendar.DATE, (nTopicName - 1) * 7);

            // Week 1 starts on startdate itself, and week 3 starts 14 days after it.
            long date_format = c.getTimeInMillis();
            String dateStr = DateUtils.formatDateTime(context, date_format, DateUtils.FORMAT_SHOW_DATE);
            // Six more days give the last day of the same week, so week 3 covers days 14 to 20
            // after startdate; both ends are formatted for the device locale.
            c.add(Calendar.DATE, 6);
            date_format = c.getTimeInMillis();
            String dateStr2 = DateUtils.formatDateTime(context, date_format, DateUtils.FORMAT_SHOW_DATE);
            folderName = String.format("%s - %s", dateStr, dateStr2);
        }

        return folderName;
    }

}
