/*
 * Reads one HTTP-style message from the stream and returns it as ISO-8859-1 bytes, either rebuilt
 * as head plus body or as the body alone. Header lines are collected up to the blank separator
 * line, and Transfer-Encoding, Content-Length and Connection: close are noted along the way. The
 * body is then read either as hex-sized chunks or as a fixed-length or to-end-of-stream run of
 * characters. Three flags decide whether a chunked body is turned into a Content-Length body,
 * whether the head is dropped, and whether lines are logged.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.CommunicationException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProxyTcpTransport extends AbstractTcpTransport {

    /**
     * When true, a chunked reply loses its Transfer-Encoding header and gets a computed
     * Content-Length header; the body is the decoded chunk data instead of the raw chunk framing.
     */
    private boolean convertChunk = true;

    private boolean debug = false;

    /**
     * When true, only the body bytes are returned; in chunked mode these are the decoded chunk
     * data without size lines.
     */
    private boolean returnBodyOnly = false;

    protected Object readStream(InputStream input) throws CommunicationException, IOException {
        // ISO-8859-1 maps every byte to one char and back, so binary bodies survive the char-based
        // reader and chunk sizes counted in bytes equal char counts.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "8859_1"));
        StringBuffer httpHead = new StringBuffer();

        int contentLength = 0;
        boolean chunked = false;

        // read head
        while (true) {
            String line = reader.readLine();
            // A stream that ends before the blank line yields null rather than an exception, so
            // callers must handle null.
            if (line == null) {
                log.error("end of stream");
                return null;
            }

            if (line.length() == 0)
                break;

            String tmp = line.toUpperCase();
            if (tmp.startsWith("TRANSFER-ENCODING:")) {
                // indexOf > 0 only matches CHUNKED after the header name; with convertChunk the
                // header line is skipped, so it is neither logged nor kept in the head.
                if (tmp.indexOf("CHUNKED") > 0) {
                    chunked = true;

                    if (convertChunk)
                        continue;
                }
            } else if (tmp.startsWith("CONTENT-LENGTH:")) {
                // substring(16) skips the 16 characters of "Content-Length: ", so the value must
                // follow exactly one space; this and a Connection: close line both set
                // contentLength, and whichever comes last wins.
                contentLength = Integer.parseInt(line.substring(16));
                if (contentLength < 0)
                    throw new CommunicationException("invalid_content_length");
            } else if (tmp.startsWith("CONNECTION: CLOSE")) {
                // read until end of stream
                contentLength = -1;
            }

            if (debug)
                log.info(line);

            httpHead.append(line).append("\r\n");
        }

        StringBuffer response = new StringBuffer();
        if (chunked) {
            int length = 0;

            response.append(httpHead);
            // In convert mode the separator is added later, after the computed Content-Length
            // header.
            if (!convertChunk)
                response.append("\r\n");

            // In raw mode this also collects size lines and the empty lines after data, rebuilding
            // the framing, e.g. "1a\r\n" + 26 data chars + "\r\n".
            StringBuffer content = new StringBuffer();

            // read body
            while (true) {
                String line = reader.readLine();
                if (debug)
                    log.info(line);

                if (line == null) {
                    log.error("end of stream");
                    return null;
                }

                if ((!convertChunk) && (!returnBodyOnly)) {
                    content.append(line).append("\r\n");
                }

                // The CRLF after each chunk's data arrives here as an empty line and is skipped.
                if (line.length() == 0)
                    continue;

                // Sizes are hex: "1a" gives 26, and length keeps the running total, so chunks 1a
                // and 10 produce Content-Length: 42.
                int chunkLength = Integer.parseInt(line, 16);
                if (chunkLength < 0)
                    throw new CommunicationException("invalid_chunk_length");
                length += chunkLength;

                // The zero-size last chunk ends the body; any trailer lines after it are left
                // unread.
                if (chunkLength == 0) {
                    if (returnBodyOnly)
                        return content.toString().getBytes("8859_1");

                    if (convertChunk) {
                        // add content length header
                        response.append(new StringBuffer("Content-Length: ").append(length).toString());
                        response.append("\r\n");

                        // add head/body separator
                        response.append("\r\n");

                        // append body
                        response.append(content);
                    } else {
                        // append body
                        response.append(content);
                    }

                    break;
                }

                // read one chunk
                char[] chunk = new char[chunkLength];
                int count = 0;
                while (count < chunkLength) {
                    int result = reader.read(chunk, count, chunkLength - count);
                    if (result < 0) {
                        log.error("invalid content");
                        break;
                    }

                    count += result;
                }

                content.append(chunk, 0, count);
            }
        } else {
            // read body
            char[] content;
            int length = 0;

            // -1 comes only from Connection: close, and the body then runs to end of stream,
            // gathered 4000 chars at a time; with neither header, contentLength stays 0 and the
            // body is empty.
            if (contentLength == -1) {
                char[] buf = new char[4000];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // wait for EOF
                while (true) {
                    int result = reader.read(buf, 0, buf.length);
                    if (result < 0) {
                        break;
                    }

                    buffer.write(new String(buf, 0, result).getBytes("8859_1"));
                }
                log.error("reach end");

                // The ISO-8859-1 byte round trip turns the buffer back into the same chars.
                content = new String(buffer.toByteArray(), "8859_1").toCharArray();
                length = content.length;
            } else {
                content = new char[contentLength];
                // Fills up to contentLength chars; at an early end of stream the part read so far
                // is kept and length reflects it.
                while (length < contentLength) {
                    int result = reader.read(content, length, contentLength - length);
                    if (result < 0) {
                        log.error("invalid content");
                        break;
                    }

                    length += result;
                }
            }

            if (returnBodyOnly)
                return new String(content, 0, length).toString().getBytes("8859_1");

            // Head, blank separator line, then body, matching the chunked path's layout.
            response.append(httpHead);

            // add head/body separator
            response.append("\r\n");

            // append body
            response.append(content, 0, length);
        }

        return response.toString().getBytes("8859_1");
    }

    public void setConvertChunk(boolean convertChunk) {
        this.convertChunk = convertChunk;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setReturnBodyOnly(boolean returnBodyOnly) {
        this.returnBodyOnly = returnBodyOnly;
    }
}
