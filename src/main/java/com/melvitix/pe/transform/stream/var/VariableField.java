/*
 * Encodes a byte[] value as a variable-length field and decodes it back, using one of several wire
 * layouts picked by setType from the first character of the type string. The length-prefixed
 * layouts (L, P, B and their lowercase forms, which add one trailing byte) size their prefix from
 * the width field. The X, D, M and F layouts mark the end of the value with a terminator. R
 * carries no length in the bytes and relies on a length kept in the field map. Both format methods
 * and parse delegate to the chosen InnerTransformer, so setType must run first; until then
 * transformer is null.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformRuntimeException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class VariableField extends Field implements Format2Stream {

    /**
     * Prefix size shared by the inner transformers. setType sets it to the length of the whole
     * type string, leading letter included, and only for the L, l, P, p, B and b types; the other
     * types leave any earlier value in place.
     */
    private int width;

    public VariableField() {
        super();
    }

    /**
     * Reads up to length bytes and returns what was read; if the stream ends early, the result is
     * shorter than length rather than an error. A length of 0 skips the loop and returns an empty
     * array, and a negative length throws IOException, which callers wrap in a TransformException.
     */
    private static byte[] readContent(InputStream input, int length)
            throws IOException {
        if (length < 0) {
            throw new IOException("invalid content length: " + length);
        }
        // The chunk buffer is capped at 8192 bytes, so a large declared length grows the output
        // stream as data arrives instead of allocating the whole size up front.
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream content = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n == -1) {
                break;
            }
            content.write(buffer, 0, n);
            remaining -= n;
        }
        return content.toByteArray();
    }

    private int getWidth() {
        return width;
    }

    private void setWidth(int w) {
        width = w;
    }

    /**
     * Each layout supplies three operations: formatting to a new array, formatting straight to a
     * stream, and parsing from a stream. parse, format and the stream format call these through
     * the transformer field.
     */
    private interface InnerTransformer {
        public byte[] formatStream(Object obj, Map form) throws TransformException;

        public Object parseStream(InputStream input, Map parsed) throws TransformException;

        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException;
    }

    /**
     * Length prefix written as text: the length goes through Util.prefixZero with getWidth() and
     * is encoded with getEncoding(), followed by the raw bytes.
     */
    private class TypeLTransformer implements InnerTransformer {

        /**
         * A null value yields a prefix made from length 0 and no content, which parses back as an
         * empty array.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return Util.prefixZero(0L, getWidth()).getBytes(
                            getEncoding());
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    int length = binaryObj.length;
                    byte[] lengthBytes = Util
                            .prefixZero(length, getWidth())
                            .getBytes(getEncoding());
                    byte[] byteContentArray = new byte[length
                            + lengthBytes.length];
                    System.arraycopy(lengthBytes, 0, byteContentArray, 0,
                            lengthBytes.length);
                    System.arraycopy(binaryObj, 0, byteContentArray,
                            lengthBytes.length, binaryObj.length);
                    return byteContentArray;
                } else {
                    // This exception is raised inside the try, so the catch below wraps it. The
                    // caller sees the "format error" message, with the unsupported-type exception
                    // as its cause.
                    throw new TransformException(
                            "VariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), e);
            }
        }

        /**
         * Reads exactly getWidth() bytes as the prefix, decodes them as text with getEncoding(),
         * then reads that many content bytes through readContent.
         */
        public Object parseStream(InputStream input, Map parsed)
                throws TransformException {
            try {
                byte[] lengthBytes = new byte[getWidth()];
                int count = IOUtils.read(input, lengthBytes);
                // A read count of -1 or 0 means no prefix bytes were available, so the parse fails
                // instead of taking a length from an all-zero buffer.
                if (count == -1 || count == 0) {
                    throw new TransformException(getClass().getName() + ":"
                            + getName() + "end of stream is reached");
                }
                // The trim lets a prefix padded with spaces still parse. Any text that
                // Integer.parseInt rejects throws NumberFormatException, which the catch wraps.
                String lengthStr = new String(lengthBytes, getEncoding());
                return readContent(input, Integer.parseInt(lengthStr.trim()));
            } catch (Exception e) {
                throw new TransformException(getClass().getName() + ":"
                        + getName(), e);
            }
        }

        /**
         * Writes the same bytes as the array variant, prefix first and then content, without
         * building a combined array.
         */
        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException {
            try {
                if (obj == null) {
                    out.write(Util.prefixZero(0L, getWidth()).getBytes(
                            getEncoding()));
                    return;
                }
                if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    out.write(Util.prefixZero(binaryObj.length, getWidth())
                            .getBytes(getEncoding()));
                    out.write(binaryObj);
                } else {
                    throw new TransformException(
                            "VariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), e);
            }
        }
    }

    /**
     * Packed-decimal length prefix: the length is made into text with 2 * getWidth() positions and
     * passed to Util.packDecimal, and the raw bytes follow.
     */
    private class TypePTransformer implements InnerTransformer {

        /**
         * With getWidth() 3, the length goes to prefixZero with 6 positions before packing; this
         * matches the 3 bytes that parseStream reads only if packDecimal turns two digits into
         * each byte.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return Util.packDecimal(Util.prefixZero(0L, 2 * getWidth()));

                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    int length = binaryObj.length;
                    byte[] lengthBytes = Util.packDecimal(Util.prefixZero(
                            length, 2 * getWidth()));
                    byte[] byteContentArray = new byte[length
                            + lengthBytes.length];
                    System.arraycopy(lengthBytes, 0, byteContentArray, 0,
                            lengthBytes.length);
                    System.arraycopy(binaryObj, 0, byteContentArray,
                            lengthBytes.length, binaryObj.length);
                    return byteContentArray;
                } else {
                    throw new TransformException(
                            "VariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), e);
            }
        }

        /**
         * Reads getWidth() bytes, turns them into a digit string with Util.unPackDecimal, and
         * reads that many content bytes. No trim is applied here, unlike the L layout.
         */
        public Object parseStream(InputStream input, Map parsed)
                throws TransformException {
            try {
                byte[] lengthBytes = new byte[getWidth()];
                int count = IOUtils.read(input, lengthBytes);
                if (count == -1 || count == 0) {
                    throw new TransformException(getClass().getName() + ":"
                            + getName() + "end of stream is reached");
                }
                String lengthStr = Util.unPackDecimal(lengthBytes);
                return readContent(input, Integer.parseInt(lengthStr));
            } catch (Exception e) {
                throw new TransformException(getClass().getName() + ":"
                        + getName(), e);
            }
        }

        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException {
            try {
                if (obj == null) {
                    out.write(Util.packDecimal(Util.prefixZero(0L, 2 * getWidth())));
                    return;
                }
                if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    out.write(Util.packDecimal(Util.prefixZero(binaryObj.length,
                            2 * getWidth())));
                    out.write(binaryObj);
                } else {
                    throw new TransformException(
                            "VariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), e);
            }
        }
    }

    /**
     * Binary length prefix: the length is stored big-endian in getWidth() bytes, followed by the
     * raw bytes.
     */
    private class TypeBTransformer implements InnerTransformer {

        /**
         * Null yields getWidth() zero bytes, which decode as length 0.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return new byte[getWidth()];
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    byte[] byteOutputArray = new byte[getWidth()
                            + binaryObj.length];
                    int length = binaryObj.length;
                    // Byte i takes bits from the shift 8 * (width - i - 1). With width 2 and
                    // length 300 (0x012C), byte 0 is 0x01 and byte 1 is 0x2C. Only the low 8 *
                    // width bits are written, so with width 1 a 300-byte value gets the prefix
                    // 0x2C (44).
                    for (int i = 0; i < getWidth(); i++) {
                        byteOutputArray[i] = (byte) ((length >> (8 * (getWidth() - i - 1))) & 0xFF);
                    }
                    System.arraycopy(binaryObj, 0, byteOutputArray, getWidth(),
                            binaryObj.length);
                    return byteOutputArray;
                } else {
                    throw new TransformException(
                            "BinaryLengthVariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString.format error: " + getName(), e);
            }
        }

        public Object parseStream(InputStream input, Map parsed)
                throws TransformException {

            try {
                byte[] lengthBytes = new byte[getWidth()];

                // The prefix is read in full. Past the end of the stream, the array keeps its zero
                // bytes and decodes as length 0.
                IOUtils.read(input, lengthBytes);

                // Rebuilds the big-endian length. Prefix bytes 0x01 0x2C give (1 << 8) + 0x2C =
                // 300. Masking with 0xFF keeps bytes of 0x80 and above from sign-extending.
                int fieldLength = 0;
                for (int i = 0; i < lengthBytes.length; i++) {
                    fieldLength += (0xFF & lengthBytes[i]) << 8 * (getWidth() - i - 1);
                }
                return readContent(input, fieldLength);

            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString:" + getName(), e);
            }
        }

        /**
         * Builds only the prefix array and writes the content after it, so the bytes match the
         * array variant.
         */
        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException {
            try {
                if (obj == null) {
                    out.write(new byte[getWidth()]);
                    return;
                }
                if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    byte[] byteOutputArray = new byte[getWidth()];
                    int length = binaryObj.length;
                    for (int i = 0; i < getWidth(); i++) {
                        byteOutputArray[i] = (byte) ((length >> (8 * (getWidth() - i - 1))) & 0xFF);
                    }
                    out.write(byteOutputArray);
                    out.write(binaryObj);
                } else {
                    throw new TransformException(
                            "BinaryLengthVariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString.format error: " + getName(), e);
            }
        }
    }

    /**
     * Tag-wrapped layout: the value sits between tagOpen ('<') and tagClose ('>'), with no length
     * stored.
     */
    private class TypeXTransformer implements InnerTransformer {

        public TypeXTransformer() {
        }

        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    // Null becomes the two bytes "<>", which parses back as an empty array.
                    return emptyTagBytes;
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    byte[] byteOutput = new byte[binaryObj.length + 2];
                    System.arraycopy(binaryObj, 0, byteOutput, 1, binaryObj.length);
                    byteOutput[0] = tagOpen;
                    byteOutput[byteOutput.length - 1] = tagClose;
                    return byteOutput;
                } else {
                    throw new TransformException(
                            "TypeXTransformer.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "TypeXTransformer.format error: " + getName(), e);
            }
        }

        /**
         * Requires the first byte to be '<', then collects bytes up to the first '>'. A value that
         * holds a '>' byte reads back cut off at that byte, and the rest stays in the stream.
         */
        public Object parseStream(InputStream input, Map parsed)
                throws TransformException {
            int aByte;
            ByteArrayOutputStream byteHolder = new ByteArrayOutputStream();
            try {
                // A first byte other than '<', including end of stream (-1), fails the parse. The
                // catch below wraps this exception with the field name.
                if (input.read() != tagOpen) {
                    throw new TransformException("invalid_tag");
                }
                // The closing '>' is consumed and not kept. If the stream ends before it, the
                // bytes read so far are returned.
                while ((aByte = input.read()) != tagClose) {
                    if (aByte == -1) {
                        break; // end of input
                    }
                    byteHolder.write(aByte);
                }
                return byteHolder.toByteArray();
            } catch (Exception e) {
                throw new TransformException("TypeXTransformer:"
                        + getName(), e);
            }
        }

        /**
         * Writes '<', the content and '>' straight to the stream. A null value writes only the two
         * tag bytes.
         */
        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException {
            try {
                if (obj == null) {
                    out.write(tagOpen);
                    out.write(tagClose);
                    return;
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    out.write(tagOpen);
                    out.write(binaryObj);
                    out.write(tagClose);
                } else {
                    throw new TransformException(
                            "TypeXTransformer.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "TypeXTransformer.format error: " + getName(), e);
            }

        }
    }

    /**
     * Same as the P layout, plus one trailing byte that is 0 when formatting and skipped when
     * parsing.
     */
    private class TypePWithZeroEndTransformer extends TypePTransformer {
        public TypePWithZeroEndTransformer() {
        }

        /**
         * The added last slot is never assigned, so it keeps Java's default value of 0.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            byte[] formedData = super.formatStream(obj, form);
            byte[] newFormedData = new byte[formedData.length + 1];
            System.arraycopy(formedData, 0, newFormedData, 0, formedData.length);
            return newFormedData;
        }

        public Object parseStream(InputStream input, Map parsed)
                throws TransformException {
            Object result = super.parseStream(input, parsed);
            try {
                // The trailing byte is read and dropped without checking its value. An IOException
                // here fails the parse.
                input.read();
            } catch (IOException ioe) {
                throw new TransformException(getClass().getName() + ":"
                        + getName(), ioe);
            }
            return result;
        }

        /**
         * The zero byte goes out only after the P formatting succeeds, because a failure there
         * throws before this point.
         */
        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException {
            super.formatStream(out, obj, form);
            try {
                // An IOException on this trailing byte is reported to the caller.
                out.write(0);
            } catch (IOException ioe) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), ioe);
            }

        }
    }

    /**
     * Same as the L layout, plus a trailing zero byte on format that parseStream reads and drops
     * without checking its value.
     */
    private class TypeLWithZeroEndTransformer extends TypeLTransformer {
        public TypeLWithZeroEndTransformer() {
        }

        /**
         * Copies the L output into an array one byte longer; the last byte keeps its default value
         * of 0.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            byte[] formedData = super.formatStream(obj, form);
            byte[] newFormedData = new byte[formedData.length + 1];
            System.arraycopy(formedData, 0, newFormedData, 0, formedData.length);
            return newFormedData;
        }

        /**
         * Drops one byte after the content. If the stream has already ended, read() returns -1 and
         * the result is returned anyway.
         */
        public Object parseStream(InputStream input, Map parsed)
                throws TransformException {
            Object result = super.parseStream(input, parsed);
            try {
                input.read();
            } catch (IOException ioe) {
                throw new TransformException(getClass().getName() + ":"
                        + getName(), ioe);
            }
            return result;
        }

        /**
         * An IOException while writing the trailing zero byte is wrapped with the field name.
         */
        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException {
            super.formatStream(out, obj, form);
            try {
                out.write(0);
            } catch (IOException ioe) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), ioe);
            }

        }
    }

    /**
     * Same as the B layout, plus a trailing zero byte on format that parse reads and drops. The
     * format and parse methods below follow the same pattern as the P and L zero-end forms.
     */
    private class TypeBWithZeroEndTransformer extends TypeBTransformer {
        public TypeBWithZeroEndTransformer() {
        }

        public byte[] formatStream(Object obj, Map form) throws TransformException {
            byte[] formedData = super.formatStream(obj, form);
            byte[] newFormedData = new byte[formedData.length + 1];
            System.arraycopy(formedData, 0, newFormedData, 0, formedData.length);
            return newFormedData;
        }

        public Object parseStream(InputStream input, Map parsed)
                throws TransformException {
            Object result = super.parseStream(input, parsed);
            try {
                input.read();
            } catch (IOException ioe) {
                throw new TransformException(getClass().getName() + ":"
                        + getName(), ioe);
            }
            return result;
        }

        public void formatStream(OutputStream out, Object obj, Map form)
                throws TransformException {
            super.formatStream(out, obj, form);
            try {
                out.write(0);
            } catch (IOException ioe) {
                throw new TransformException(
                        "BinaryLengthVariableString.format error: " + getName(), ioe);
            }

        }
    }

    /**
     * Delimiter-terminated layout: the value is followed by one delimiter byte taken from the type
     * string after its first letter.
     */
    private class TypeDTransformer implements InnerTransformer {

        private byte[] delimiter;

        /**
         * A one-character spec uses that character, cast to a byte. A longer spec goes through
         * Byte.decode, which accepts forms such as "0x2C", "#2C", "44" or a leading-zero octal;
         * values outside -128..127 throw NumberFormatException. A bare "D" type passes an empty
         * spec, and Byte.decode rejects it with NumberFormatException.
         */
        public TypeDTransformer(String delimiterC) {
            delimiter = new byte[1];
            if (delimiterC.length() == 1) {
                delimiter[0] = (byte) delimiterC.charAt(0);
            } else {
                Byte b = Byte.decode(delimiterC);
                delimiter[0] = (byte) (b.byteValue() & 0xFF);
            }
        }

        /**
         * Null yields just the delimiter byte. The content is written unchanged, so a content byte
         * equal to the delimiter ends the value early when it is parsed back.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return delimiter;
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    byte[] byteOutputArray = new byte[binaryObj.length + 1];
                    System.arraycopy(binaryObj, 0, byteOutputArray, 0, binaryObj.length);
                    System.arraycopy(delimiter, 0, byteOutputArray, binaryObj.length, delimiter.length);
                    return byteOutputArray;
                } else {
                    throw new TransformException(
                            "BinaryLengthVariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString.format error: " + getName(), e);
            }
        }

        /**
         * Collects bytes up to the first delimiter byte, which is consumed and not kept, or up to
         * end of stream. It returns what it has collected in both cases, so a missing delimiter is
         * not an error.
         */
        public Object parseStream(InputStream input, Map parsed) throws TransformException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                while (true) {
                    int aByte = input.read();
                    // The int is cast to byte before comparing, so a delimiter of 0xFF also
                    // matches the -1 returned at end of stream. Both paths stop the loop, so the
                    // result is the same.
                    if ((byte) aByte == delimiter[0]) {
                        break;
                    } else if (aByte == -1) {
                        // end of stream;
                        break;
                    }
                    baos.write(aByte);
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString:" + getName(), e);
            }
            return baos.toByteArray();
        }

        /**
         * Writes the content and then the delimiter. A null value writes only the delimiter.
         */
        public void formatStream(OutputStream out, Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    out.write(delimiter);
                    return;
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    out.write(binaryObj);
                    out.write(delimiter);
                } else {
                    throw new TransformException(
                            "BinaryLengthVariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString.format error: " + getName(), e);
            }
        }
    }

    /**
     * Line-terminated layout: the value is followed by a line end, LF when the spec after 'F' is
     * exactly "UNIX" and CR LF for any other spec.
     */
    private class TypeFTransformer implements InnerTransformer {

        private byte[] lineEnd;

        /**
         * String.equals is case-sensitive, so "unix" or an empty spec selects CR LF.
         */
        public TypeFTransformer(String platform) {
            if (platform.equals("UNIX")) {
                lineEnd = unixNewline;
            } else {
                lineEnd = dosNewline;
            }
        }

        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return lineEnd;
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    byte[] byteOutputArray = new byte[binaryObj.length + lineEnd.length];
                    System.arraycopy(binaryObj, 0, byteOutputArray, 0, binaryObj.length);
                    System.arraycopy(lineEnd, 0, byteOutputArray, binaryObj.length, lineEnd.length);
                    return byteOutputArray;
                } else {
                    throw new TransformException(
                            "BinaryLengthVariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString.format error: " + getName(), e);
            }
        }

        /**
         * Reads up to LF or end of stream and drops every CR byte it meets, so lines ending in LF
         * or CR LF both parse. A CR inside the content is also removed. Example: "ab\r\ncd"
         * returns "ab" and leaves "cd" in the stream.
         */
        public Object parseStream(InputStream input, Map parsed) throws TransformException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                while (true) {
                    int aByte = input.read();
                    if ((byte) aByte == 0x0A) {
                        break;
                    } else if (aByte == -1) {
                        // end of stream;
                        break;
                    } else if ((byte) aByte == 0x0D) {
                        // ignore
                    } else {
                        baos.write(aByte);
                    }
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString:" + getName(), e);
            }
            return baos.toByteArray();
        }

        /**
         * Writes the content followed by the line end chosen in the constructor. A null value
         * writes only the line end.
         */
        public void formatStream(OutputStream out, Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    out.write(lineEnd);
                    return;
                }
                if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    out.write(binaryObj);
                    out.write(lineEnd);
                } else {
                    throw new TransformException(
                            "BinaryLengthVariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "BinaryLengthVariableString.format error: " + getName(), e);
            }
        }
    }

    /**
     * Value terminated by a multi-byte end tag, which defaults to "</>". Parsing needs a
     * mark-capable stream so it can step back after a partial tag match.
     */
    private class TypeMTransformer implements InnerTransformer {
        private byte[] endTag;

        /**
         * getBytes() with no charset uses the platform default encoding, so a non-ASCII end tag
         * can turn into different bytes on different hosts.
         */
        public TypeMTransformer(String endTagC) {
            if (endTagC.length() == 0) {
                endTag = "</>".getBytes();
            } else {
                endTag = endTagC.getBytes();
            }
        }

        /**
         * Null yields the end tag alone. Content is appended unchanged, so content holding the
         * full end tag parses back cut short.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return this.endTag;
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    byte[] byteArray = new byte[binaryObj.length + endTag.length];
                    System.arraycopy(binaryObj, 0, byteArray, 0, binaryObj.length);
                    System.arraycopy(endTag, 0, byteArray, binaryObj.length,
                            endTag.length);
                    return byteArray;
                } else {
                    throw new TransformException(
                            "TypedTransformer.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "TypedTransformer.format error: " + getName(), e);
            }
        }

        //not memory efficient
        public Object parseStream(InputStream input, Map parsed) throws TransformException {
            // This check sits outside the try, so its exception reaches the caller without the
            // field-name wrapper. A byte[] passed to parse is wrapped in a ByteArrayInputStream,
            // which supports mark.
            if (!input.markSupported()) {
                throw new TransformException(
                        "inputstream_should_be_marksupported");
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                while (true) {
                    int aByte = input.read();
                    if (aByte == -1) {
                        // end of stream;
                        break;
                    }

                    // On a byte equal to the first tag byte, the mark lets the code try the rest
                    // of the tag and rewind on a mismatch. The mark limit endTag.length covers the
                    // at most endTag.length - 1 bytes read after it.
                    if ((byte) aByte == endTag[0]) {
                        input.mark(endTag.length);
                        boolean fail = false;
                        for (int i = 1; i < endTag.length; i++) {
                            int aByte2 = input.read();
                            if (aByte2 == -1) {
                                // On a mismatch, the first tag byte is kept as content and the
                                // stream rewinds to just after it, so the bytes just tried are
                                // read again. Example with "</>" and input "a</b</>": the first
                                // '<' fails at 'b' and is kept, reading resumes at '/', and the
                                // result is "a</b".
                                baos.write(endTag[0]);
                                input.reset();
                                fail = true;
                                break;
                            } else if ((byte) aByte2 != endTag[i]) {
                                baos.write(endTag[0]);
                                input.reset();
                                fail = true;
                                break;
                            }
                        }
                        // A one-byte end tag skips the loop with fail still false, so its first
                        // match ends the value. If the stream ends before any full tag, every byte
                        // read is returned.
                        if (!fail) {
                            break;
                        }
                    } else {
                        baos.write(aByte);
                    }
                }
            } catch (Exception e) {
                throw new TransformException(
                        "TypedTransformer:" + getName(), e);
            }
            return baos.toByteArray();
        }

        /**
         * Writes the content and then the end tag. A null value writes only the end tag.
         */
        public void formatStream(OutputStream out, Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    out.write(this.endTag);
                    return;
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    out.write(binaryObj);
                    out.write(this.endTag);
                } else {
                    throw new TransformException(
                            "TypedTransformer.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "TypedTransformer.format error: " + getName(), e);
            }
        }
    }

    /**
     * Length held outside the bytes: formatting records the content length in the map under
     * referenceName, and parsing reads the length back from the parsed map. The referenced entry
     * must be in the map before this field is parsed.
     */
    private class TypeRTransformer implements InnerTransformer {
        private String referenceName;

        public TypeRTransformer(String referenceName) {
            this.referenceName = referenceName;
        }

        /**
         * Null writes nothing and leaves the map as it is.
         */
        public void formatStream(OutputStream out, Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return;
                }
                if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    int length = binaryObj.length;
                    // The content length is stored as an Integer, replacing any earlier entry
                    // under referenceName; the raw bytes follow with no prefix.
                    form.put(referenceName, new Integer(length));
                    out.write(binaryObj);
                } else {
                    throw new TransformException(
                            "VariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), e);
            }
        }

        /**
         * Accepts the referenced entry as a String of digits or as an Integer, and reads that many
         * bytes through readContent, so a short stream returns fewer bytes. A missing entry, any
         * other type, or a String that is not a number fails the parse, wrapped with the field
         * name.
         */
        public Object parseStream(InputStream input, Map parsed) throws TransformException {
            try {
                Object ref = parsed.get(referenceName);
                if (ref == null) {
                    throw new TransformException(getClass().getName()
                            + ".parse error: referred field can't be found"
                            + referenceName);
                }
                Integer refInt;
                if (ref instanceof String) {
                    refInt = new Integer((String) ref);
                } else if (ref instanceof Integer) {
                    refInt = (Integer) ref;
                } else {
                    throw new TransformException(getClass().getName()
                            + ".parse error: the type of referred field is invalid"
                            + referenceName);
                }
                return readContent(input, refInt.intValue());
            } catch (Exception e) {
                throw new TransformException("VariableString:" + getName(), e);
            }
        }

        /**
         * Array form of the stream variant: it stores the same length in form and returns the
         * content array itself, not a copy. Null returns an empty array.
         */
        public byte[] formatStream(Object obj, Map form) throws TransformException {
            try {
                if (obj == null) {
                    return new byte[0];
                } else if (obj instanceof byte[]) {
                    byte[] binaryObj = (byte[]) obj;
                    int length = binaryObj.length;
                    form.put(referenceName, new Integer(length));
                    return binaryObj;
                } else {
                    throw new TransformException(
                            "VariableString.format unsupported type: "
                                    + getName()
                                    + "Class: "
                                    + obj.getClass().getName());
                }
            } catch (Exception e) {
                throw new TransformException(
                        "VariableString.format error: " + getName(), e);
            }
        }
    }

    /**
     * Set by setType. format and parse need it, and until setType runs it is null.
     */
    private InnerTransformer transformer;
    private String type;

    private static byte tagOpen = '<';
    private static byte tagClose = '>';
    /**
     * Null X values return this shared static array directly from the array format method.
     */
    private static byte[] emptyTagBytes = new byte[]{tagOpen, tagClose};
    private static byte[] unixNewline = new byte[]{0x0A};
    private static byte[] dosNewline = new byte[]{0x0D, 0x0A};

    public String getType() {
        return type;
    }

    /**
     * Chooses the layout from the first character, which is case-sensitive; a lowercase letter
     * picks the variant with a trailing zero byte. For L, l, P, p, B and b, the width is the full
     * type length, so "BB" gives a 2-byte binary prefix. For D, M, R and F, the text after the
     * letter configures the transformer. An empty type throws StringIndexOutOfBoundsException, and
     * any other first letter throws TransformRuntimeException.
     */
    public void setType(String type) {
        this.type = type;
        if (this.type.charAt(0) == 'L') {
            transformer = new TypeLTransformer();
            setWidth(this.type.length());
        } else if (this.type.charAt(0) == 'l') {
            transformer = new TypeLWithZeroEndTransformer();
            setWidth(this.type.length());
        } else if (this.type.charAt(0) == 'P') {
            transformer = new TypePTransformer();
            setWidth(this.type.length());
        } else if (this.type.charAt(0) == 'p') {
            transformer = new TypePWithZeroEndTransformer();
            setWidth(this.type.length());
        } else if (this.type.charAt(0) == 'B') {
            transformer = new TypeBTransformer();
            setWidth(this.type.length());
        } else if (this.type.charAt(0) == 'b') {
            transformer = new TypeBWithZeroEndTransformer();
            setWidth(this.type.length());
        } else if (this.type.charAt(0) == 'X') {
            transformer = new TypeXTransformer();
        } else if (this.type.charAt(0) == 'D') {
            transformer = new TypeDTransformer(this.type.substring(1));
        } else if (this.type.charAt(0) == 'M') {
            transformer = new TypeMTransformer(this.type.substring(1));
        } else if (this.type.charAt(0) == 'R') {
            transformer = new TypeRTransformer(this.type.substring(1));
        } else if (this.type.charAt(0) == 'F') {
            transformer = new TypeFTransformer(this.type.substring(1));
        } else {
            throw new TransformRuntimeException(
                    "Unsupported Variable String Type ");
        }
    }

    /**
     * Returns the byte[] built by the current transformer. Every layout here formats from a byte[]
     * or from null; any other value throws TransformException.
     */
    public Object format(Object obj, Map form) throws TransformException {
        return transformer.formatStream(obj, form);
    }

    /**
     * A byte[] is wrapped in a new stream so each call parses from its first byte. Any other
     * object is cast to InputStream, and a non-stream value throws ClassCastException outside the
     * transformer's wrapping. A stream passed in is left just past this field, so the next field
     * can read from it.
     */
    public Object parse(Object obj, Map parsed) throws TransformException {
        InputStream input;
        if (obj instanceof byte[]) {
            byte[] binaryObj = (byte[]) obj;
            input = new ByteArrayInputStream(binaryObj);
        } else {
            input = (InputStream) obj;
        }
        return transformer.parseStream(input, parsed);
    }

    /**
     * Streaming form of format: writes the encoded bytes straight to out instead of returning an
     * array.
     */
    public void format(OutputStream out, Object obj, Map form)
            throws TransformException {
        transformer.formatStream(out, obj, form);
    }
}
