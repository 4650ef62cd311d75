/*
 * Replacement for the scanner library's symbol table, written from this project's calls: interns
 * names and numbers them, so that a name can travel as an int handle.
 */
package com.ibm.xml.b2b.util;

import java.util.ArrayList;
import java.util.HashMap;

public class SymbolTable {

    private final HashMap<String, Integer> fHandles = new HashMap<String, Integer>();
    private final ArrayList<String> fSymbols = new ArrayList<String>();

    /** Sets the name's str to its interned text and its handle to the text's number. */
    public void addSymbol(XMLName name) {
        String text = name.toString();
        Integer handle = fHandles.get(text);
        if (handle == null) {
            text = text.intern();
            handle = fSymbols.size();
            fSymbols.add(text);
            fHandles.put(text, handle);
        }
        name.str = fSymbols.get(handle);
        name.handle = handle;
    }

    /** Returns the interned text of a handle. */
    public String toString(int handle) {
        return fSymbols.get(handle);
    }

} // class SymbolTable
