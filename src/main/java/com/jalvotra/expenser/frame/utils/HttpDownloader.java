/*
 * Fetches content over HTTP with HttpURLConnection, either as text or saved to a file through
 * FileUtils. download() and getInputStreamFromURL() both store the parsed address in the shared
 * url field, so concurrent calls on one instance overwrite each other's value.
 */
package com.jalvotra.expenser.frame.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
    private URL url = null;

    public String download(String urlStr) {
        StringBuffer sb = new StringBuffer();
        String line = null;

        BufferedReader buffer = null;
        try {
            url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            // readLine() strips line endings, so lines are joined with no separator. Any failure
            // is only printed, and the text read so far is returned, possibly empty but never
            // null.
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != buffer) {
                try {
                    buffer.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    public int downFile(String urlStr, String path, String fileName) {
        int result = -1;

        InputStream inputStream = null;

        try {
            FileUtils fileUtils = new FileUtils();
            // path and fileName are joined as they are, so "/sdcard/app" and "a.txt" give
            // "/sdcard/appa.txt".
            fileUtils.removeFIle(path + fileName);
            inputStream = getInputStreamFromURL(urlStr);
            File file = fileUtils.write2SDFromInput(path, fileName, inputStream);
            if (null == file) {
                return result;
            } else {
                // The result is 0 when a file was written, and -1 when no file comes back or any
                // exception occurs.
                result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public InputStream getInputStreamFromURL(String urlStr) {
        HttpURLConnection urlConn = null;
        InputStream inputStream = null;
        try {
            url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts are 50000 ms each, that is 50 seconds; on a malformed
            // address or an I/O failure the error is printed and null is returned.
            urlConn.setConnectTimeout(50000);
            urlConn.setReadTimeout(50000);

            urlConn.connect();
            inputStream = urlConn.getInputStream();
            urlConn.getContentLength();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

}
