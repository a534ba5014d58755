package com.talnolio.javarebel;

import java.util.ArrayList;

/**
 * Holds a list of entries together with the source they came from.
 */
public class ReloadTargetInfo {

    private ArrayList<EmitOp> entries = new ArrayList<EmitOp>();
    private String source;
    private MemberInfo sourceType;

    public void addEntry(EmitOp emitOp) {
        entries.add(emitOp);
    }

    public ArrayList<EmitOp> getEntries() {
        return entries;
    }

    /**
     * Clears only the entries. The source and its details stay as last set.
     */
    void clearEntries() {
        entries.clear();
    }

    /**
     * Gets the source of the entries.
     */
    public String getSource() {
        return source;
    }

    /**
     * Gets details about source.
     */
    public MemberInfo getSourceType() {
        return sourceType;
    }

    /**
     * Sets the source of the entries and its details.
     */
    public void setSource(String source, MemberInfo sourceType) {
        // Source and details are always replaced together, so one cannot be left from an earlier
        // call.
        this.source = source;
        this.sourceType = sourceType;
    }

    public int getEntryCount() {
        return entries.size();
    }
}
