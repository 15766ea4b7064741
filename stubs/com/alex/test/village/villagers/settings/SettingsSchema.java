// Stand-in for the host villages mod: SettingsSchema (the rows of one profession's settings panel).
package com.alex.test.village.villagers.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class SettingsSchema {
    /** One settings row: its id, whether it is a switch (else a number), and its default. */
    public record Row(String id, boolean isBool, int defaultValue) {}

    private final String id;
    private final List<Row> rows = new ArrayList<>();

    public SettingsSchema(String id) { this.id = id; }

    public String id() { return id; }

    public SettingsSchema bool(String rowId, boolean def) { rows.add(new Row(rowId, true, def ? 1 : 0)); return this; }

    public SettingsSchema integer(String rowId, int def) { rows.add(new Row(rowId, false, def)); return this; }

    public List<Row> rows() { return Collections.unmodifiableList(rows); }

    public Optional<Row> findRow(String rowId) {
        for (Row r : rows) if (r.id().equals(rowId)) return Optional.of(r);
        return Optional.empty();
    }
}
