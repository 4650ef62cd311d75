/*
 * Replacement for the scanner library's level-0 document scanner, written from this project's
 * calls (L0SAX2Parser). It scans the bytes of a document in an ASCII-compatible encoding: start,
 * end and empty-element tags, attributes, text, CDATA sections (as text), character references
 * and the five predefined entity references, and processing instructions. It passes over the XML
 * declaration, comments and a DOCTYPE. Line ends reach the handler as '\n', and white space in an
 * attribute value as ' '. A document that is not well-formed ends the scan with a SAXException,
 * thrown in a SAXExceptionWrapper.
 */
package com.ibm.xml.b2b.level0;

import com.ibm.xml.b2b.util.ErrorReporter;
import com.ibm.xml.b2b.util.SAXExceptionWrapper;

import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;

public class L0DocumentScanner {

    private final L0DocumentEventHandler fHandler;
    private final byte[] fBytes;
    private final int fEnd;
    private int fPos;

    /** Open elements: the offset and length of each name. */
    private int[] fStack = new int[32];
    private int fDepth;

    /** Whether the last reference read was a character reference. */
    private boolean fIsCharRef;

    private L0DocumentScanner(L0DocumentEventHandler handler, byte[] bytes, int offset, int end) {
        fHandler = handler;
        fBytes = bytes;
        fPos = offset;
        fEnd = end;
    }

    /**
     * Scans the document in bytes[offset..endOffset). Errors are thrown to the caller; this
     * replacement does not use the error reporter. Returns false when the handler stopped it.
     */
    public static boolean scanDocument(L0DocumentEventHandler handler, ErrorReporter reporter,
                                       byte[] bytes, int endOffset, int offset) {
        return new L0DocumentScanner(handler, bytes, offset, endOffset).scan();
    }

    private boolean scan() {
        if (startsWith("\u00EF\u00BB\u00BF")) {
            fPos += 3;
        }
        if (startsWith("<?xml") && isSpace(at(fPos + 5))) {
            skipPast("?>");
        }
        boolean rootSeen = false;
        while (fPos < fEnd) {
            byte c = fBytes[fPos];
            if (c == '<') {
                byte next = at(fPos + 1);
                if (next == '?') {
                    scanPI();
                }
                else if (startsWith("<!--")) {
                    fPos += 4;
                    skipPast("-->");
                }
                else if (startsWith("<![CDATA[")) {
                    if (fDepth == 0) {
                        error("CDATA section outside the root element");
                    }
                    fPos += 9;
                    int close = find("]]>");
                    if (!text(close)) {
                        return false;
                    }
                    fPos = close + 3;
                }
                else if (startsWith("<!DOCTYPE")) {
                    if (rootSeen) {
                        error("DOCTYPE after the root element");
                    }
                    skipDoctype();
                }
                else if (next == '/') {
                    if (!scanEndTag()) {
                        return false;
                    }
                }
                else {
                    if (fDepth == 0 && rootSeen) {
                        error("markup after the root element must be well-formed");
                    }
                    rootSeen = true;
                    scanStartTag();
                }
            }
            else if (c == '&') {
                if (fDepth == 0) {
                    error("reference outside the root element");
                }
                int character = scanReference();
                fHandler.character(character, fIsCharRef);
            }
            else {
                int start = fPos;
                while (fPos < fEnd && fBytes[fPos] != '<' && fBytes[fPos] != '&') {
                    fPos++;
                }
                if (fDepth == 0) {
                    for (int i = start; i < fPos; i++) {
                        if (!isSpace(fBytes[i])) {
                            error("content is not allowed outside the root element");
                        }
                    }
                }
                else {
                    int end = fPos;
                    fPos = start;
                    if (!text(end)) {
                        return false;
                    }
                }
            }
        }
        if (fDepth > 0) {
            error("the element type \"" + name(fDepth - 1)
                  + "\" must be terminated by the matching end-tag");
        }
        if (!rootSeen) {
            error("the document has no root element");
        }
        return true;
    }

    //
    // Markup
    //

    private void scanStartTag() {
        fPos++;
        int nameStart = fPos;
        int nameLength = scanName();
        push(nameStart, nameLength);
        int tagEnd = fPos;
        skipSpaces();
        byte c = at(fPos);
        if (c == '>' || c == '/') {
            boolean empty = closeTag();
            fHandler.startElement(fBytes, nameStart, nameLength, false, empty);
            if (empty) {
                fDepth--;
            }
            return;
        }
        fHandler.startElement(fBytes, nameStart, nameLength, true, false);
        while (true) {
            boolean spaced = fPos > tagEnd;
            c = at(fPos);
            if (c == '>' || c == '/') {
                break;
            }
            if (!spaced) {
                error("white space is required between attributes");
            }
            int attrStart = fPos;
            int attrLength = scanName();
            skipSpaces();
            expect('=');
            skipSpaces();
            byte quote = at(fPos);
            if (quote != '"' && quote != '\'') {
                error("the value of attribute \"" + string(attrStart, attrLength)
                      + "\" must be quoted");
            }
            fPos++;
            fHandler.attributeName(fBytes, attrStart, attrLength);
            scanAttributeValue(quote);
            tagEnd = fPos;
            skipSpaces();
        }
        boolean empty = closeTag();
        fHandler.endOfAttributes(empty);
        if (empty) {
            fDepth--;
        }
    }

    /** Reads the '>' or "/>" that ends a start tag; returns true for "/>". */
    private boolean closeTag() {
        boolean empty = at(fPos) == '/';
        if (empty) {
            fPos++;
        }
        expect('>');
        return empty;
    }

    private void scanAttributeValue(byte quote) {
        int run = fPos;
        while (true) {
            if (fPos >= fEnd) {
                error("unterminated attribute value");
            }
            byte c = fBytes[fPos];
            if (c == quote || c == '&' || c == '\t' || c == '\n' || c == '\r') {
                if (fPos > run) {
                    fHandler.attributeValueCharacters(fBytes, run, fPos - run);
                }
                if (c == quote) {
                    fPos++;
                    return;
                }
                if (c == '&') {
                    fHandler.attributeValueCharacter(scanReference(), fIsCharRef);
                }
                else {
                    fPos += (c == '\r' && at(fPos + 1) == '\n') ? 2 : 1;
                    fHandler.attributeValueCharacter(' ', false);
                }
                run = fPos;
            }
            else if (c == '<') {
                error("the value of an attribute must not contain '<'");
            }
            else {
                fPos++;
            }
        }
    }

    private boolean scanEndTag() {
        fPos += 2;
        int nameStart = fPos;
        int nameLength = scanName();
        skipSpaces();
        expect('>');
        if (fDepth == 0) {
            error("end tag \"" + string(nameStart, nameLength) + "\" without a start tag");
        }
        int open = fStack[(fDepth - 1) * 2];
        int openLength = fStack[(fDepth - 1) * 2 + 1];
        boolean same = openLength == nameLength;
        for (int i = 0; same && i < nameLength; i++) {
            same = fBytes[open + i] == fBytes[nameStart + i];
        }
        if (!same) {
            error("the element type \"" + name(fDepth - 1)
                  + "\" must be terminated by the matching end-tag");
        }
        fDepth--;
        return fHandler.endElement(fBytes, nameStart, nameLength, fDepth);
    }

    private void scanPI() {
        fPos += 2;
        int targetStart = fPos;
        int targetLength = scanName();
        if (targetLength == 3 && string(targetStart, 3).equalsIgnoreCase("xml")) {
            error("the XML declaration is allowed only at the start of the document");
        }
        int dataStart = fPos;
        if (!startsWith("?>")) {
            if (!isSpace(at(fPos))) {
                error("white space is required after a processing instruction's target");
            }
            skipSpaces();
            dataStart = fPos;
        }
        int close = find("?>");
        fPos = close + 2;
        fHandler.processingInstruction(fBytes, targetStart, targetLength,
                                       dataStart, close - dataStart);
    }

    /** Passes over a DOCTYPE and its internal subset, with its comments and PIs. */
    private void skipDoctype() {
        int depth = 0;
        byte quote = 0;
        while (fPos < fEnd) {
            if (quote == 0 && (startsWith("<!--") || startsWith("<?"))) {
                boolean comment = startsWith("<!--");
                fPos += comment ? 4 : 2;
                skipPast(comment ? "-->" : "?>");
                continue;
            }
            byte c = fBytes[fPos++];
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            }
            else if (c == '"' || c == '\'') {
                quote = c;
            }
            else if (c == '[') {
                depth++;
            }
            else if (c == ']') {
                depth--;
            }
            else if (c == '>' && depth == 0) {
                return;
            }
        }
        error("unterminated DOCTYPE");
    }

    //
    // Text and references
    //

    /** Reports text from fPos to end with line ends as '\n'; returns the handler's answer. */
    private boolean text(int end) {
        while (fPos < end) {
            int run = fPos;
            while (fPos < end && fBytes[fPos] != '\r') {
                fPos++;
            }
            if (fPos > run && !fHandler.characters(fBytes, run, fPos - run)) {
                return false;
            }
            if (fPos < end) {
                fPos += at(fPos + 1) == '\n' ? 2 : 1;
                fHandler.character('\n', false);
            }
        }
        return true;
    }

    /** Reads a reference at '&'; returns its character. */
    private int scanReference() {
        fPos++;
        fIsCharRef = at(fPos) == '#';
        if (fIsCharRef) {
            fPos++;
            boolean hex = at(fPos) == 'x';
            if (hex) {
                fPos++;
            }
            int value = 0;
            int start = fPos;
            while (fPos < fEnd && fBytes[fPos] != ';' && value <= 0x10FFFF) {
                int digit = Character.digit(fBytes[fPos++], hex ? 16 : 10);
                if (digit < 0) {
                    error("invalid character reference");
                }
                value = value * (hex ? 16 : 10) + digit;
            }
            if (fPos == start || value > 0x10FFFF || value == 0) {
                error("invalid character reference");
            }
            expect(';');
            return value;
        }
        int nameStart = fPos;
        int nameLength = scanName();
        expect(';');
        String name = string(nameStart, nameLength);
        switch (name) {
        case "lt": return '<';
        case "gt": return '>';
        case "amp": return '&';
        case "apos": return '\'';
        case "quot": return '"';
        default:
            error("the entity \"" + name + "\" was referenced, but not declared");
            return 0;
        }
    }

    //
    // Lexical helpers
    //

    private int scanName() {
        int start = fPos;
        byte c = at(fPos);
        if (!isNameChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
            error("a name was expected");
        }
        while (isNameChar(at(fPos))) {
            fPos++;
        }
        return fPos - start;
    }

    private static boolean isNameChar(byte c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
            || c == '_' || c == ':' || c == '-' || c == '.' || c < 0;
    }

    private static boolean isSpace(byte c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private void skipSpaces() {
        while (fPos < fEnd && isSpace(fBytes[fPos])) {
            fPos++;
        }
    }

    private byte at(int pos) {
        return pos < fEnd ? fBytes[pos] : 0;
    }

    private boolean startsWith(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (at(fPos + i) != (byte)s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Returns the position of s at or after fPos. */
    private int find(String s) {
        for (int p = fPos; p < fEnd; p++) {
            int i = 0;
            while (i < s.length() && at(p + i) == (byte)s.charAt(i)) {
                i++;
            }
            if (i == s.length()) {
                return p;
            }
        }
        error("\"" + s + "\" was expected");
        return -1;
    }

    private void skipPast(String s) {
        fPos = find(s) + s.length();
    }

    private void expect(char c) {
        if (at(fPos) != c) {
            error("'" + c + "' was expected");
        }
        fPos++;
    }

    private void push(int nameStart, int nameLength) {
        if (fDepth * 2 == fStack.length) {
            int[] stack = new int[fStack.length << 1];
            System.arraycopy(fStack, 0, stack, 0, fStack.length);
            fStack = stack;
        }
        fStack[fDepth * 2] = nameStart;
        fStack[fDepth * 2 + 1] = nameLength;
        fDepth++;
    }

    private String name(int depth) {
        return string(fStack[depth * 2], fStack[depth * 2 + 1]);
    }

    private String string(int offset, int length) {
        return new String(fBytes, offset, length, StandardCharsets.ISO_8859_1);
    }

    private void error(String message) {
        throw new SAXExceptionWrapper(new SAXException(message));
    }

} // class L0DocumentScanner
