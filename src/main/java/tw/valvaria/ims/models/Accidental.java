/*
 * Fixed set of three accidentals, each holding the symbol text shown beside a note letter;
 * getEntries exposes them as a Kotlin enum-entries list.
 */
package tw.valvaria.ims.models;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/**
 * 升降記號。
 */
public enum Accidental {

    NATURAL(""),
    SHARP("#"),
    FLAT("b");

    private static final EnumEntries<Accidental> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String symbol;

    Accidental(String symbol) {
        this.symbol = symbol;
    }

    public static EnumEntries<Accidental> getEntries() {
        return ENTRIES;
    }

    @NonNull
    public final String getSymbol() {
        return symbol;
    }
}
