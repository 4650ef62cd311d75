/*
 * Replacement for the scanner library's document scanner, written from this project's calls.
 * It reads a document in any encoding the JDK knows, decoded to chars with its line ends
 * normalized, and reports it to its owner's handlers:
 * - content: start tags (names interned, namespaces resolved, declared attribute types and
 *   defaults applied), end tags, text, references, PIs, comments and CDATA sections;
 * - the XML declaration, the DOCTYPE and the declarations of its internal subset, and of the
 *   external subset and external parameter entities when its owner has them read;
 * - entity references: predefined ones as characters, internal ones through the owner's
 *   scanContent, external ones likewise or as skipped (see setScanExternalGeneralEntities).
 * A well-formedness error goes to the ErrorReporter (to standard error when there is none) and
 * stops the scan.
 */
package com.ibm.xml.b2b.scan;

import com.ibm.xml.b2b.util.ErrorReporter;
import com.ibm.xml.b2b.util.MessageProvider;
import com.ibm.xml.b2b.util.MessageProviderRegistry;
import com.ibm.xml.b2b.util.QName;
import com.ibm.xml.b2b.util.SymbolTable;
import com.ibm.xml.b2b.util.XMLName;
import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;
import com.ibm.xml.b2b.util.entity.ParsedEntityFactory;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

public class DocumentScanner extends DocumentEntityState {

    //
    // Messages
    //

    /** The domain of the scanner's messages. */
    public static final String DOMAIN = "http://www.w3.org/TR/REC-xml";

    /** The code of "The entity {0} could not be read." */
    public static final int ENTITY_NOT_READ = 0;

    private static final int EXPECTED = 1;
    private static final int CONTENT_OUTSIDE_ROOT = 2;
    private static final int NO_ROOT = 3;
    private static final int END_TAG_MISMATCH = 4;
    private static final int ENTITY_STRUCTURE = 5;
    private static final int UNDECLARED_ENTITY = 6;
    private static final int UNPARSED_ENTITY = 7;
    private static final int EXTERNAL_ENTITY_IN_ATTRIBUTE = 8;
    private static final int RECURSIVE_ENTITY = 9;
    private static final int DUPLICATE_ATTRIBUTE = 10;
    private static final int UNBOUND_PREFIX = 11;
    private static final int LT_IN_ATTRIBUTE = 12;
    private static final int INVALID_CHARACTER_REFERENCE = 13;
    private static final int RESERVED_PI_TARGET = 14;
    private static final int HYPHENS_IN_COMMENT = 15;

    static {
        MessageProviderRegistry.registerMessageProvider(DOMAIN, new MessageProvider(new String[] {
            "The entity \"{0}\" could not be read.",
            "{0} was expected.",
            "Content is not allowed outside the root element.",
            "The document has no root element.",
            "The element type \"{0}\" must be terminated by the matching end-tag \"</{0}>\".",
            "An element must start and end within the same entity.",
            "The entity \"{0}\" was referenced, but not declared.",
            "The unparsed entity \"{0}\" may not be referenced.",
            "The external entity \"{0}\" may not be referenced in an attribute value.",
            "The entity \"{0}\" refers to itself.",
            "Attribute \"{0}\" was already specified for element \"{1}\".",
            "The prefix \"{0}\" is not bound.",
            "The character ''<'' may not appear in an attribute value.",
            "Invalid character reference.",
            "The processing instruction target \"{0}\" is reserved.",
            "The string \"--\" is not permitted within comments.",
        }));
    }

    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";

    /** Thrown to stop the scan after a fatal error. */
    private static final class FatalError extends RuntimeException {
        FatalError() {
            super(null, null, false, false);
        }
    }

    //
    // Data
    //

    /** The DTD of the document, or null when it has no DOCTYPE. */
    public DTDGrammar grammar;

    /** Receives the declarations and builds the grammar from them. */
    public DTDEventHandler dtdHandler;

    /** The external subset the DOCTYPE names, its system id absolute; or null. */
    public String externalSubsetPublicId;
    public String externalSubsetSystemId;

    private final SymbolTable fSymbolTable;
    private final ParsedEntityFactory fEntityFactory;
    private final ErrorReporter fErrorReporter;
    private final DocumentEventHandler fHandler;
    private final DocumentLexicalHandler fLexicalHandler;
    private final ExternalEntityHandler fEntityHandler;

    private boolean fScanExternalGeneralEntities = true;
    private boolean fScanExternalParameterEntities = true;

    // the entity being read

    private char[] fBuffer;
    private int fPosition;
    private int fEnd;
    private String fSystemId;

    // the document

    /** The grammar that declarations go to. */
    private DTDGrammar fDeclarationGrammar;

    /** Whether the document is standalone. */
    private boolean fStandalone;

    /** Whether declarations may stand outside the internal subset (WFC: Entity Declared). */
    private boolean fExternalDeclarations;

    /**
     * Whether the declarations being read stand in the external subset or an external parameter
     * entity, where references may stand inside declarations and conditional sections may too.
     */
    private boolean fExternalEntity;

    /** The names of the entities being read, to catch recursion. */
    private final ArrayList<String> fOpenEntities = new ArrayList<String>();

    /** Open elements and the firstMapping of each. */
    private QName[] fElements = new QName[16];
    private int[] fFirstMappings = new int[16];
    private int fDepth;

    /** Per attribute: whether a declaration has typed it. */
    private boolean[] fTyped = new boolean[8];

    /** Prefix and local part of each name, by symbol handle. */
    private String[] fPrefixes = new String[256];
    private String[] fLocalParts = new String[256];

    // scratch objects

    private final XMLString fText = new XMLString();
    private final XMLName fName = new XMLName();
    private final XMLString fContent = new XMLString();
    private char[] fValue = new char[64];
    private int fValueLength;
    private String fPublicId;
    private String fLiteralSystemId;

    //
    // Constructors
    //

    /**
     * Constructs a scanner. handler takes the content events, and the lexical ones when it is a
     * DocumentLexicalHandler; errorReporter may be null.
     */
    public DocumentScanner(SymbolTable symbolTable, ParsedEntityFactory entityFactory,
                           ErrorReporter errorReporter, DocumentEventHandler handler,
                           ExternalEntityHandler entityHandler) {
        fSymbolTable = symbolTable;
        fEntityFactory = entityFactory;
        fErrorReporter = errorReporter;
        fHandler = handler;
        fLexicalHandler = handler instanceof DocumentLexicalHandler
                          ? (DocumentLexicalHandler)handler : null;
        fEntityHandler = entityHandler;
    }

    //
    // Entity manager settings
    //

    public boolean getScanExternalGeneralEntities() {
        return fScanExternalGeneralEntities;
    }

    /** Whether external general entities in content are read, or reported skipped. */
    public void setScanExternalGeneralEntities(boolean scan) {
        fScanExternalGeneralEntities = scan;
    }

    public boolean getScanExternalParameterEntities() {
        return fScanExternalParameterEntities;
    }

    /** Whether the external subset and external parameter entities may be read. */
    public void setScanExternalParameterEntities(boolean scan) {
        fScanExternalParameterEntities = scan;
    }

    //
    // Scanning
    //

    /** Starts a document: reads the entity and its XML declaration. */
    public boolean scanXMLDecl(ParsedEntity documentEntity) {
        try {
            fDepth = elementDepth = attrCount = firstMapping = lastMapping = 0;
            grammar = null;
            externalSubsetPublicId = externalSubsetSystemId = null;
            fStandalone = fExternalDeclarations = fExternalEntity = false;
            fOpenEntities.clear();
            fSystemId = null;
            load(documentEntity);
            if (startsWith("<?xml") && isSpace(at(fPosition + 5))) {
                int end = find("?>");
                String decl = new String(fBuffer, fPosition, end - fPosition);
                // Only the standalone pseudo-attribute is read here, by a regular expression over
                // the whole declaration, and the version and encoding are not checked. A
                // conforming XML processor, such as the library's scanner, reports a malformed XML
                // declaration as a fatal error.
                fStandalone = decl.matches("(?s).*standalone\\s*=\\s*[\"']yes[\"'].*");
                fPosition = end + 2;
                fHandler.xmlDeclEvent();
            }
            return true;
        }
        catch (FatalError e) {
            return false;
        }
    }

    /** Scans the rest of the document after scanXMLDecl of the same entity. */
    public boolean scanDocument(ParsedEntity documentEntity) {
        try {
            boolean doctype = false;
            boolean root = false;
            while (true) {
                skipSpaces();
                if (fPosition >= fEnd) {
                    break;
                }
                if (startsWith("<?")) {
                    scanPI();
                }
                else if (startsWith("<!--")) {
                    scanComment();
                }
                else if (!doctype && !root && startsWith("<!DOCTYPE")) {
                    scanDoctype();
                    doctype = true;
                }
                else if (!root && at(fPosition) == '<' && isNameStart(at(fPosition + 1))) {
                    root = true;
                    if (!scanStartTag()) {
                        scanContent(0, false);
                    }
                }
                else {
                    error(CONTENT_OUTSIDE_ROOT);
                }
            }
            if (!root) {
                error(NO_ROOT);
            }
            return true;
        }
        catch (FatalError e) {
            return false;
        }
    }

    /** Scans the replacement text of an entity referenced in content. */
    public boolean scanContent(ParsedEntity entity) {
        ExternalEntityState saved = save();
        if (load(entity)) {
            scanTextDecl();
        }
        scanContent(fDepth, true);
        restore(saved);
        return true;
    }

    /** Reads the external subset into a new grammar linked as grammar.external. */
    public boolean scanExternalSubset() {
        ParsedEntity entity = openExternalEntity(externalSubsetPublicId, externalSubsetSystemId);
        grammar.external = new DTDGrammar();
        grammar.external.document = grammar;
        fDeclarationGrammar = grammar.external;
        scanExternalDeclarations(entity);
        fDeclarationGrammar = grammar;
        grammar.external.document = null;
        return true;
    }

    //
    // Content
    //

    /**
     * Scans content: up to the end of the element at stopDepth in the document entity, or to
     * the end of an entity's text, where elements must balance.
     */
    private void scanContent(int stopDepth, boolean inEntity) {
        while (true) {
            if (fPosition >= fEnd) {
                if (!inEntity) {
                    error(END_TAG_MISMATCH, fElements[fDepth - 1].str);
                }
                if (fDepth != stopDepth) {
                    error(ENTITY_STRUCTURE);
                }
                return;
            }
            char c = fBuffer[fPosition];
            if (c == '<') {
                char next = at(fPosition + 1);
                if (next == '/') {
                    if (fDepth == stopDepth) {
                        error(ENTITY_STRUCTURE);
                    }
                    scanEndTag();
                    if (!inEntity && fDepth == stopDepth) {
                        return;
                    }
                }
                else if (next == '?') {
                    scanPI();
                }
                else if (startsWith("<!--")) {
                    scanComment();
                }
                else if (startsWith("<![CDATA[")) {
                    scanCDATA();
                }
                else {
                    scanStartTag();
                }
            }
            else if (c == '&') {
                scanReferenceInContent();
            }
            else {
                // Character data is passed on without checking each character against the XML Char
                // production and without looking for "]]>". A conforming XML processor reports
                // either case as a well-formedness error.
                int start = fPosition;
                while (fPosition < fEnd && fBuffer[fPosition] != '<'
                       && fBuffer[fPosition] != '&') {
                    fPosition++;
                }
                fText.setValues(fBuffer, start, fPosition);
                fHandler.characters(fText);
            }
        }
    }

    /** Scans a start tag at '<'; returns true for an empty-element tag. */
    private boolean scanStartTag() {
        fPosition++;
        if (fDepth == fElements.length) {
            fElements = Arrays.copyOf(fElements, fDepth << 1);
            fFirstMappings = Arrays.copyOf(fFirstMappings, fDepth << 1);
        }
        if (fElements[fDepth] == null) {
            fElements[fDepth] = new QName();
        }
        QName element = fElements[fDepth];
        scanName(element);
        attrCount = 0;
        while (true) {
            boolean spaced = skipSpaces();
            char c = at(fPosition);
            if (c == '>' || c == '/') {
                break;
            }
            if (!spaced) {
                error(EXPECTED, "White space");
            }
            int index = addAttribute();
            QName name = attrNames[index];
            scanName(name);
            for (int i = 0; i < index; i++) {
                if (attrNames[i].str == name.str) {
                    error(DUPLICATE_ATTRIBUTE, name.str, element.str);
                }
            }
            skipSpaces();
            expect('=');
            skipSpaces();
            scanAttributeValue(index);
        }
        boolean empty = at(fPosition) == '/';
        if (empty) {
            fPosition++;
        }
        expect('>');

        // declarations: types and defaults, the internal subset's first
        if (grammar != null) {
            if (fTyped.length < attrNames.length) {
                fTyped = new boolean[attrNames.length];
            }
            Arrays.fill(fTyped, 0, attrCount, false);
            applyDeclarations(grammar, element);
            if (grammar.external != null) {
                applyDeclarations(grammar.external, element);
            }
        }

        // namespaces
        firstMapping = lastMapping;
        int count = 0;
        for (int i = 0; i < attrCount; i++) {
            String qname = attrNames[i].str;
            if (qname == "xmlns" || qname.startsWith("xmlns:")) {
                split(attrNames[i]);
                addMapping(qname, qname == "xmlns" ? "" : attrNames[i].localPart,
                           attValues[i].toString().intern());
            }
            else {
                swapAttributes(i, count++);
            }
        }
        attrCount = count;
        resolve(element, false);
        for (int i = 0; i < attrCount; i++) {
            resolve(attrNames[i], true);
        }

        fFirstMappings[fDepth] = firstMapping;
        currentElement = element;
        elementDepth = fDepth++;
        fHandler.startElementEvent(empty);
        if (empty) {
            fDepth--;
            lastMapping = firstMapping;
        }
        return empty;
    }

    /** Applies one grammar's attribute declarations to the current start tag. */
    private void applyDeclarations(DTDGrammar declarations, QName element) {
        ArrayList<DTDGrammar.Attribute> list = declarations.getAttributes(element.str);
        if (list == null) {
            return;
        }
        for (DTDGrammar.Attribute declared : list) {
            int index = 0;
            while (index < attrCount && attrNames[index].str != declared.name) {
                index++;
            }
            if (index == attrCount) {
                if (declared.value == null) {
                    continue;
                }
                index = addAttribute();
                if (fTyped.length < attrNames.length) {
                    fTyped = Arrays.copyOf(fTyped, attrNames.length);
                }
                attrNames[index].setValues(declared.nameChars, 0, declared.nameChars.length);
                fSymbolTable.addSymbol(attrNames[index]);
                attValues[index].setValues(declared.value, 0, declared.value.length);
            }
            else if (fTyped[index]) {
                continue;
            }
            fTyped[index] = true;
            attTypes[index] = declared.type;
            attValueNormalized[index] = declared.type == "CDATA";
        }
    }

    /** Sets a name's prefix, local part and namespace URI. */
    private void resolve(QName name, boolean attribute) {
        split(name);
        if (attribute && name.prefix == "") {
            name.namespaceURI = "";
            return;
        }
        for (int i = lastMapping - 1; i >= 0; i--) {
            if (prefixes[i] == name.prefix) {
                name.namespaceURI = namespaceURIs[i];
                return;
            }
        }
        if (name.prefix == "xml") {
            name.namespaceURI = XML_URI;
        }
        else if (name.prefix == "") {
            name.namespaceURI = "";
        }
        else {
            error(UNBOUND_PREFIX, name.prefix);
        }
    }

    /** Sets a name's prefix and local part. */
    private void split(QName name) {
        int handle = name.handle;
        if (handle >= fLocalParts.length) {
            fLocalParts = Arrays.copyOf(fLocalParts, Math.max(handle + 1, fLocalParts.length << 1));
            fPrefixes = Arrays.copyOf(fPrefixes, fLocalParts.length);
        }
        if (fLocalParts[handle] == null) {
            String qname = name.str;
            int colon = qname.indexOf(':');
            fPrefixes[handle] = colon < 0 ? "" : qname.substring(0, colon).intern();
            fLocalParts[handle] = colon < 0 ? qname : qname.substring(colon + 1).intern();
        }
        name.prefix = fPrefixes[handle];
        name.localPart = fLocalParts[handle];
    }

    /** Scans a quoted attribute value into an attribute slot, normalized as CDATA. */
    private void scanAttributeValue(int index) {
        char quote = at(fPosition);
        if (quote != '"' && quote != '\'') {
            error(EXPECTED, "A quote");
        }
        int start = ++fPosition;
        while (fPosition < fEnd) {
            char c = fBuffer[fPosition];
            if (c == quote) {
                attValues[index].setValues(fBuffer, start, fPosition++);
                return;
            }
            if (c == '&' || c == '<' || c == '\t' || c == '\n' || c == '\r') {
                break;
            }
            fPosition++;
        }
        fValueLength = 0;
        for (int i = start; i < fPosition; i++) {
            appendValue(fBuffer[i]);
        }
        appendAttributeValue(quote);
        char[] buffer = valueBuffer(index, fValueLength);
        System.arraycopy(fValue, 0, buffer, 0, fValueLength);
        attValues[index].setValues(buffer, 0, fValueLength);
    }

    /**
     * Appends an attribute value up to the closing quote, or to the end of an entity's text
     * when quote is 0: white space as ' ', references expanded.
     */
    private void appendAttributeValue(char quote) {
        while (true) {
            if (fPosition >= fEnd) {
                if (quote == 0) {
                    return;
                }
                error(EXPECTED, "A closing quote");
            }
            char c = fBuffer[fPosition];
            if (c == quote) {
                fPosition++;
                return;
            }
            if (c == '<') {
                error(LT_IN_ATTRIBUTE);
            }
            if (c != '&') {
                appendValue(c == '\t' || c == '\n' || c == '\r' ? ' ' : c);
                fPosition++;
            }
            else if (at(fPosition + 1) == '#') {
                appendCodePoint(scanCharacterReference());
            }
            else {
                fPosition++;
                scanName(fName);
                expect(';');
                int predefined = predefined(fName.str);
                if (predefined != 0) {
                    appendValue((char)predefined);
                    continue;
                }
                DTDGrammar.Entity entity = declaredEntity(fName.str, false);
                if (entity == null) {
                    continue;
                }
                if (entity.value == null) {
                    error(EXTERNAL_ENTITY_IN_ATTRIBUTE, fName.str);
                }
                String name = fName.str;
                ExternalEntityState saved = enter(name, entity.value);
                appendAttributeValue((char)0);
                leave(saved);
            }
        }
    }

    private void scanEndTag() {
        fPosition += 2;
        scanName(fName);
        skipSpaces();
        expect('>');
        QName element = fElements[fDepth - 1];
        if (fName.str != element.str) {
            error(END_TAG_MISMATCH, element.str);
        }
        fDepth--;
        currentElement = element;
        elementDepth = fDepth;
        firstMapping = fFirstMappings[fDepth];
        fHandler.endElementEvent();
        lastMapping = firstMapping;
    }

    /** Scans a reference in content at '&'. */
    private void scanReferenceInContent() {
        if (at(fPosition + 1) == '#') {
            fHandler.character(scanCharacterReference(), true);
            return;
        }
        fPosition++;
        scanName(fName);
        expect(';');
        int handle = fName.handle;
        String name = fName.str;
        int predefined = predefined(name);
        if (predefined != 0) {
            fEntityHandler.character(handle, predefined, false);
            return;
        }
        DTDGrammar.Entity entity = declaredEntity(name, false);
        if (entity == null) {
            fEntityHandler.skippedEntityInContent(handle);
            return;
        }
        if (entity.notation != null) {
            error(UNPARSED_ENTITY, name);
        }
        if (fOpenEntities.contains(name)) {
            error(RECURSIVE_ENTITY, name);
        }
        ParsedEntity parsed;
        if (entity.value != null) {
            EntityInputSource source = new EntityInputSource();
            fContent.setValues(entity.value, 0, entity.value.length);
            source.setContent(fContent);
            parsed = fEntityFactory.createParsedEntity(source, false);
        }
        else if (fScanExternalGeneralEntities) {
            parsed = openExternalEntity(entity.publicId, entity.systemId);
        }
        else {
            fEntityHandler.skippedEntityInContent(handle);
            return;
        }
        fOpenEntities.add(name);
        fEntityHandler.scanContent(handle, parsed);
        fOpenEntities.remove(fOpenEntities.size() - 1);
        parsed.release();
    }

    /**
     * Returns a declared general entity, or null for an undeclared one where that is no error
     * (declarations may stand in a part of the DTD that was not read).
     */
    private DTDGrammar.Entity declaredEntity(String name, boolean parameter) {
        DTDGrammar.Entity entity = grammar != null ? grammar.getEntity(name, parameter) : null;
        if (entity == null && (fStandalone || !fExternalDeclarations)) {
            error(UNDECLARED_ENTITY, parameter ? "%" + name : name);
        }
        return entity;
    }

    private static int predefined(String name) {
        switch (name) {
        case "lt": return '<';
        case "gt": return '>';
        case "amp": return '&';
        case "apos": return '\'';
        case "quot": return '"';
        default: return 0;
        }
    }

    /** Scans a character reference at "&#"; returns its code point. */
    private int scanCharacterReference() {
        fPosition += 2;
        int radix = 10;
        if (at(fPosition) == 'x') {
            radix = 16;
            fPosition++;
        }
        int start = fPosition;
        int value = 0;
        while (fPosition < fEnd && fBuffer[fPosition] != ';' && value <= 0x10FFFF) {
            int digit = Character.digit(fBuffer[fPosition++], radix);
            if (digit < 0) {
                error(INVALID_CHARACTER_REFERENCE);
            }
            value = value * radix + digit;
        }
        if (fPosition == start || value == 0 || value > 0x10FFFF
            || (value >= 0xD800 && value <= 0xDFFF)) {
            error(INVALID_CHARACTER_REFERENCE);
        }
        expect(';');
        return value;
    }

    private void scanCDATA() {
        fPosition += 9;
        int end = find("]]>");
        if (fLexicalHandler != null) {
            fLexicalHandler.startCDATA();
        }
        if (end > fPosition) {
            fText.setValues(fBuffer, fPosition, end);
            fHandler.characters(fText);
        }
        if (fLexicalHandler != null) {
            fLexicalHandler.endCDATA();
        }
        fPosition = end + 3;
    }

    private void scanComment() {
        fPosition += 4;
        int end = find("--");
        if (at(end + 2) != '>') {
            error(HYPHENS_IN_COMMENT);
        }
        if (fLexicalHandler != null) {
            fText.setValues(fBuffer, fPosition, end);
            fLexicalHandler.comment(fText);
        }
        fPosition = end + 3;
    }

    private void scanPI() {
        fPosition += 2;
        XMLName target = new XMLName();
        int start = fPosition;
        scanNameRange();
        target.setValues(fBuffer, start, fPosition);
        if (fPosition - start == 3 && target.toString().equalsIgnoreCase("xml")) {
            error(RESERVED_PI_TARGET, target.toString());
        }
        if (!startsWith("?>") && !skipSpaces()) {
            error(EXPECTED, "White space");
        }
        int end = find("?>");
        fText.setValues(fBuffer, fPosition, end);
        fPosition = end + 2;
        fHandler.processingInstruction(target, fText);
    }

    /** Passes over the text declaration at the start of an external entity. */
    private void scanTextDecl() {
        if (startsWith("<?xml") && isSpace(at(fPosition + 5))) {
            fPosition = find("?>") + 2;
            fHandler.textDeclEvent();
        }
    }

    //
    // DTD
    //

    private void scanDoctype() {
        fPosition += 9;
        requireSpace();
        QName root = new QName();
        scanName(root);
        String publicId = null;
        String systemId = null;
        if (skipSpaces() && (startsWith("SYSTEM") || startsWith("PUBLIC"))) {
            scanExternalID(false);
            publicId = fPublicId;
            systemId = fLiteralSystemId;
            skipSpaces();
        }
        boolean internalSubset = at(fPosition) == '[';
        grammar = fDeclarationGrammar = new DTDGrammar();
        externalSubsetPublicId = publicId;
        externalSubsetSystemId = systemId != null ? expandSystemId(systemId) : null;
        fExternalDeclarations = systemId != null;
        if (fLexicalHandler != null) {
            fLexicalHandler.doctype(root, xmlString(publicId), xmlString(systemId),
                                    internalSubset);
        }
        if (internalSubset) {
            fPosition++;
            scanDeclarations("]");
            skipSpaces();
        }
        expect('>');
        fEntityHandler.scanExternalSubset();
    }

    /**
     * Scans markup declarations, up to close ("]" ending the internal subset, "]]>" an included
     * section) or, when close is null, to the end of an entity.
     */
    private void scanDeclarations(String close) {
        while (true) {
            skipSpaces();
            if (fPosition >= fEnd) {
                if (close != null) {
                    error(EXPECTED, "'" + close + "'");
                }
                return;
            }
            if (close != null && startsWith(close)) {
                fPosition += close.length();
                return;
            }
            if (fBuffer[fPosition] == '%') {
                scanParameterEntityReference();
            }
            else if (startsWith("<!--")) {
                scanComment();
            }
            else if (startsWith("<?")) {
                scanPI();
            }
            else if (fExternalEntity && startsWith("<![")) {
                scanConditionalSection();
            }
            else {
                ExternalEntityState outer = fExternalEntity && startsWith("<!")
                                            ? expandDeclaration() : null;
                if (startsWith("<!ELEMENT")) {
                    scanElementDecl();
                }
                else if (startsWith("<!ATTLIST")) {
                    scanAttlistDecl();
                }
                else if (startsWith("<!ENTITY")) {
                    scanEntityDecl();
                }
                else if (startsWith("<!NOTATION")) {
                    scanNotationDecl();
                }
                else {
                    error(EXPECTED, "A markup declaration");
                }
                if (outer != null) {
                    restore(outer);
                }
            }
        }
    }

    /**
     * When the declaration at the position holds parameter entity references, reads it from a
     * copy with each replaced by its text; returns the state to restore after it, or null.
     */
    private ExternalEntityState expandDeclaration() {
        int start = fPosition;
        fValueLength = 0;
        if (!appendDeclaration('>')) {
            fPosition = start;
            return null;
        }
        if (fPosition < fEnd) {
            appendValue(fBuffer[fPosition++]);
        }
        ExternalEntityState outer = save();
        fBuffer = Arrays.copyOf(fValue, fValueLength);
        fPosition = 0;
        fEnd = fValueLength;
        return outer;
    }

    /**
     * Appends the text up to stop to fValue: literals as they stand, each parameter entity
     * reference replaced by its text with a space on either side. Returns whether there was one.
     */
    private boolean appendDeclaration(char stop) {
        boolean replaced = false;
        while (fPosition < fEnd && fBuffer[fPosition] != stop) {
            char c = fBuffer[fPosition];
            if (c == '"' || c == '\'') {
                int start = fPosition++;
                fPosition = find(String.valueOf(c)) + 1;
                for (int i = start; i < fPosition; i++) {
                    appendValue(fBuffer[i]);
                }
            }
            else if (c == '%' && isNameStart(at(fPosition + 1))) {
                fPosition++;
                String name = scanNameString();
                expect(';');
                DTDGrammar.Entity entity = declaredEntity(name, true);
                char[] text = entity != null ? entity.value : null;
                if (entity != null && text == null && fScanExternalParameterEntities) {
                    ParsedEntity parsed = openExternalEntity(entity.publicId, entity.systemId);
                    ExternalEntityState saved = save();
                    load(parsed);
                    scanTextDecl();
                    text = Arrays.copyOfRange(fBuffer, fPosition, fEnd);
                    restore(saved);
                    parsed.release();
                }
                appendValue(' ');
                if (text != null) {
                    ExternalEntityState saved = enter("%" + name, text);
                    appendDeclaration(stop);
                    leave(saved);
                }
                appendValue(' ');
                replaced = true;
            }
            else {
                appendValue(c);
                fPosition++;
            }
        }
        return replaced;
    }

    /** Scans a conditional section at "<![", read or passed over as its keyword says. */
    private void scanConditionalSection() {
        fPosition += 3;
        fValueLength = 0;
        appendDeclaration('[');
        String keyword = new String(fValue, 0, fValueLength).trim();
        expect('[');
        if (keyword.equals("INCLUDE")) {
            scanDeclarations("]]>");
        }
        else if (keyword.equals("IGNORE")) {
            for (int depth = 1; depth > 0; fPosition++) {
                if (fPosition >= fEnd) {
                    error(EXPECTED, "']]>'");
                }
                if (startsWith("<![")) {
                    depth++;
                    fPosition += 2;
                }
                else if (startsWith("]]>")) {
                    depth--;
                    fPosition += 2;
                }
            }
        }
        else {
            error(EXPECTED, "INCLUDE or IGNORE");
        }
    }

    /** Scans a parameter entity reference between declarations. */
    private void scanParameterEntityReference() {
        fPosition++;
        String name = scanNameString();
        expect(';');
        fExternalDeclarations = true;
        DTDGrammar.Entity entity = declaredEntity(name, true);
        if (entity == null) {
            return;
        }
        if (entity.value != null) {
            ExternalEntityState saved = enter("%" + name, entity.value);
            scanDeclarations(null);
            leave(saved);
        }
        else if (fScanExternalParameterEntities) {
            if (fOpenEntities.contains("%" + name)) {
                error(RECURSIVE_ENTITY, "%" + name);
            }
            fOpenEntities.add("%" + name);
            scanExternalDeclarations(openExternalEntity(entity.publicId, entity.systemId));
            fOpenEntities.remove(fOpenEntities.size() - 1);
        }
    }

    /** Scans the declarations of an external entity. */
    private void scanExternalDeclarations(ParsedEntity entity) {
        ExternalEntityState saved = save();
        boolean external = fExternalEntity;
        load(entity);
        scanTextDecl();
        fExternalEntity = true;
        scanDeclarations(null);
        fExternalEntity = external;
        restore(saved);
        entity.release();
    }

    private void scanElementDecl() {
        fPosition += 9;
        requireSpace();
        XMLName name = new XMLName();
        scanName(name);
        requireSpace();
        int end = find(">");
        StringBuilder model = new StringBuilder();
        for (int i = fPosition; i < end; i++) {
            if (!isSpace(fBuffer[i])) {
                model.append(fBuffer[i]);
            }
        }
        fPosition = end + 1;
        String contentModel = model.toString();
        if (!contentModel.equals("EMPTY") && !contentModel.equals("ANY")
            && !contentModel.startsWith("(")) {
            error(EXPECTED, "A content model");
        }
        dtdHandler.elementDecl(fDeclarationGrammar, name, contentModel);
    }

    private void scanAttlistDecl() {
        fPosition += 9;
        requireSpace();
        String elementName = scanNameString();
        while (true) {
            boolean spaced = skipSpaces();
            if (at(fPosition) == '>') {
                fPosition++;
                return;
            }
            if (!spaced) {
                error(EXPECTED, "White space");
            }
            String attributeName = scanNameString();
            requireSpace();
            String type;
            if (at(fPosition) == '(') {
                type = scanGroup();
            }
            else {
                type = scanNameString();
                if (type.equals("NOTATION")) {
                    requireSpace();
                    type = "NOTATION " + scanGroup();
                }
            }
            requireSpace();
            String mode = null;
            String value = null;
            if (startsWith("#REQUIRED") || startsWith("#IMPLIED")) {
                mode = startsWith("#REQUIRED") ? "#REQUIRED" : "#IMPLIED";
                fPosition += mode.length();
            }
            else {
                if (startsWith("#FIXED")) {
                    mode = "#FIXED";
                    fPosition += 6;
                    requireSpace();
                }
                char quote = at(fPosition);
                if (quote != '"' && quote != '\'') {
                    error(EXPECTED, "A quote");
                }
                fPosition++;
                fValueLength = 0;
                appendAttributeValue(quote);
                value = new String(fValue, 0, fValueLength);
            }
            dtdHandler.attributeDecl(fDeclarationGrammar, elementName, attributeName,
                                     type, mode, value);
        }
    }

    /** Scans a parenthesized group of names, returned without white space. */
    private String scanGroup() {
        int end = find(")");
        StringBuilder group = new StringBuilder();
        for (int i = fPosition; i <= end; i++) {
            if (!isSpace(fBuffer[i])) {
                group.append(fBuffer[i]);
            }
        }
        fPosition = end + 1;
        return group.toString();
    }

    private void scanEntityDecl() {
        fPosition += 8;
        requireSpace();
        boolean parameter = at(fPosition) == '%';
        if (parameter) {
            fPosition++;
            requireSpace();
        }
        String name = scanNameString();
        requireSpace();
        char quote = at(fPosition);
        if (quote == '"' || quote == '\'') {
            fPosition++;
            String value = scanEntityValue(quote);
            skipSpaces();
            expect('>');
            dtdHandler.internalEntityDecl(fDeclarationGrammar, name, parameter, value);
            return;
        }
        scanExternalID(false);
        String notation = null;
        if (skipSpaces() && !parameter && startsWith("NDATA")) {
            fPosition += 5;
            requireSpace();
            notation = scanNameString();
            skipSpaces();
        }
        expect('>');
        dtdHandler.externalEntityDecl(fDeclarationGrammar, name, parameter, fPublicId,
                                      expandSystemId(fLiteralSystemId), notation);
    }

    /** Scans an entity's literal value: character and parameter entity references expanded. */
    private String scanEntityValue(char quote) {
        fValueLength = 0;
        while (true) {
            if (fPosition >= fEnd) {
                error(EXPECTED, "A closing quote");
            }
            char c = fBuffer[fPosition];
            if (c == quote) {
                fPosition++;
                return new String(fValue, 0, fValueLength);
            }
            if (c == '&' && at(fPosition + 1) == '#') {
                appendCodePoint(scanCharacterReference());
            }
            else if (c == '%') {
                fPosition++;
                String name = scanNameString();
                expect(';');
                DTDGrammar.Entity entity = grammar.getEntity(name, true);
                if (entity == null || entity.value == null) {
                    error(UNDECLARED_ENTITY, "%" + name);
                }
                for (char v : entity.value) {
                    appendValue(v);
                }
            }
            else {
                appendValue(c);
                fPosition++;
            }
        }
    }

    private void scanNotationDecl() {
        fPosition += 10;
        requireSpace();
        String name = scanNameString();
        requireSpace();
        scanExternalID(true);
        skipSpaces();
        expect('>');
        dtdHandler.notationDecl(fDeclarationGrammar, name, fPublicId,
                                fLiteralSystemId != null ? expandSystemId(fLiteralSystemId)
                                                         : null);
    }

    /**
     * Scans SYSTEM and a literal, or PUBLIC and two literals (the second optional in a
     * notation), into fPublicId and fLiteralSystemId.
     */
    private void scanExternalID(boolean notation) {
        fPublicId = fLiteralSystemId = null;
        boolean isPublic = startsWith("PUBLIC");
        if (!isPublic && !startsWith("SYSTEM")) {
            error(EXPECTED, "SYSTEM or PUBLIC");
        }
        fPosition += 6;
        requireSpace();
        if (isPublic) {
            fPublicId = scanLiteral().trim().replaceAll("\\s+", " ");
            int afterLiteral = fPosition;
            boolean spaced = skipSpaces();
            if (notation && (!spaced || (at(fPosition) != '"' && at(fPosition) != '\''))) {
                fPosition = afterLiteral;
                return;
            }
            if (!spaced) {
                error(EXPECTED, "White space");
            }
        }
        fLiteralSystemId = scanLiteral();
    }

    private String scanLiteral() {
        char quote = at(fPosition);
        if (quote != '"' && quote != '\'') {
            error(EXPECTED, "A quote");
        }
        int start = ++fPosition;
        fPosition = find(String.valueOf(quote)) + 1;
        return new String(fBuffer, start, fPosition - 1 - start);
    }

    //
    // Entities
    //

    /** Reads an entity's content; returns true when it was read from bytes (external). */
    private boolean load(ParsedEntity entity) {
        entity.getContent(fContent);
        if (entity.getSystemId() != null) {
            fSystemId = entity.getSystemId();
        }
        if (fContent.bytes == null) {
            fBuffer = fContent.chars;
            fPosition = fContent.offset;
            fEnd = fContent.endOffset;
            return false;
        }
        char[][] chars = new char[][] { new char[fContent.endOffset - fContent.offset + 1] };
        int[] length = new int[1];
        fContent.getChars(chars, length);
        fBuffer = chars[0];
        // line ends: "\r\n" and '\r' become '\n'
        int end = 0;
        for (int i = 0; i < length[0]; i++) {
            char c = fBuffer[i];
            if (c == '\r') {
                c = '\n';
                if (i + 1 < length[0] && fBuffer[i + 1] == '\n') {
                    i++;
                }
            }
            fBuffer[end++] = c;
        }
        fEnd = end;
        fPosition = end > 0 && fBuffer[0] == '\uFEFF' ? 1 : 0;
        return true;
    }

    private ExternalEntityState save() {
        ExternalEntityState state = new ExternalEntityState();
        state.buffer = fBuffer;
        state.position = fPosition;
        state.end = fEnd;
        state.systemId = fSystemId;
        return state;
    }

    private void restore(ExternalEntityState state) {
        fBuffer = state.buffer;
        fPosition = state.position;
        fEnd = state.end;
        fSystemId = state.systemId;
    }

    /** Starts reading an internal entity's text in place. */
    private ExternalEntityState enter(String name, char[] value) {
        if (fOpenEntities.contains(name)) {
            error(RECURSIVE_ENTITY, name);
        }
        fOpenEntities.add(name);
        ExternalEntityState saved = save();
        fBuffer = value;
        fPosition = 0;
        fEnd = value.length;
        return saved;
    }

    private void leave(ExternalEntityState saved) {
        restore(saved);
        fOpenEntities.remove(fOpenEntities.size() - 1);
    }

    /** Resolves and reads an external entity; a fatal error when it can't be had. */
    private ParsedEntity openExternalEntity(String publicId, String systemId) {
        EntityInputSource source = new EntityInputSource();
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        fEntityHandler.resolveExternalEntity(source);
        ParsedEntity entity = fEntityFactory.createParsedEntity(source, true);
        if (entity == null) {
            error(ENTITY_NOT_READ, source.getSystemId());
        }
        return entity;
    }

    /** Makes a system id absolute against the entity being read. */
    private String expandSystemId(String systemId) {
        try {
            URI uri = new URI(systemId);
            if (uri.getScheme() != null && uri.getScheme().length() > 1) {
                return systemId;
            }
            return toURI(fSystemId).resolve(uri).toString();
        }
        catch (URISyntaxException e) {
            return systemId;
        }
    }

    private static URI toURI(String systemId) {
        if (systemId != null) {
            try {
                URI uri = new URI(systemId);
                if (uri.getScheme() != null && uri.getScheme().length() > 1) {
                    return uri;
                }
            }
            catch (URISyntaxException e) {
            }
        }
        return new File(systemId != null ? systemId : "").getAbsoluteFile().toURI();
    }

    //
    // Lexical helpers
    //

    /** Scans a name into an XMLName and interns it. */
    private void scanName(XMLName name) {
        int start = fPosition;
        scanNameRange();
        name.setValues(fBuffer, start, fPosition);
        fSymbolTable.addSymbol(name);
    }

    private String scanNameString() {
        int start = fPosition;
        scanNameRange();
        return new String(fBuffer, start, fPosition - start);
    }

    private void scanNameRange() {
        if (!isNameStart(at(fPosition))) {
            error(EXPECTED, "A name");
        }
        while (fPosition < fEnd && isNameChar(fBuffer[fPosition])) {
            fPosition++;
        }
    }

    private static boolean isNameStart(char c) {
        // Any char at or above 0x80 counts as a name start here, and so as a name char too. This
        // is looser than the XML name productions that a conforming processor applies.
        return Character.isLetter(c) || c == '_' || c == ':' || c >= 0x80;
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.';
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /** Skips white space; returns whether there was any. */
    private boolean skipSpaces() {
        int start = fPosition;
        while (fPosition < fEnd && isSpace(fBuffer[fPosition])) {
            fPosition++;
        }
        return fPosition > start;
    }

    private void requireSpace() {
        if (!skipSpaces()) {
            error(EXPECTED, "White space");
        }
    }

    private char at(int position) {
        return position < fEnd ? fBuffer[position] : 0;
    }

    private boolean startsWith(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (at(fPosition + i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Returns the position of s at or after the current one. */
    private int find(String s) {
        for (int p = fPosition; p < fEnd; p++) {
            int i = 0;
            while (i < s.length() && at(p + i) == s.charAt(i)) {
                i++;
            }
            if (i == s.length()) {
                return p;
            }
        }
        error(EXPECTED, "\"" + s + "\"");
        return -1;
    }

    private void expect(char c) {
        if (at(fPosition) != c) {
            error(EXPECTED, "'" + c + "'");
        }
        fPosition++;
    }

    private void appendValue(char c) {
        if (fValueLength == fValue.length) {
            fValue = Arrays.copyOf(fValue, fValueLength << 1);
        }
        fValue[fValueLength++] = c;
    }

    private void appendCodePoint(int c) {
        if (c < 0x10000) {
            appendValue((char)c);
        }
        else {
            appendValue(Character.highSurrogate(c));
            appendValue(Character.lowSurrogate(c));
        }
    }

    private static XMLString xmlString(String s) {
        if (s == null) {
            return null;
        }
        XMLString string = new XMLString();
        string.setValues(s.toCharArray(), 0, s.length());
        return string;
    }

    /** Reports a fatal error and stops the scan. */
    private void error(int code, Object... args) {
        if (fErrorReporter != null) {
            fErrorReporter.reportFatalError(DOMAIN, code, args);
        }
        else {
            System.err.println("[Fatal Error] " + MessageProviderRegistry
                               .getMessageProvider(DOMAIN).createMessage(null, code, args));
        }
        throw new FatalError();
    }

} // class DocumentScanner
