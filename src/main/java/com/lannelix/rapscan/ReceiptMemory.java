package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * On-device memory of how each supplier's receipts are laid out, learned when the user
 * fixes a scan. Stores are keyed by company number, then org number, else name, so the
 * next receipt from a known store can reuse its rules.
 */
final class ReceiptMemory {

    static final int VERSION = 1;
    static final int MAX_NAME_PICKS = 20;
    static final int MAX_LAYOUTS = 40;

    static final class Rule {
        String field = "";
        String label = "";
        boolean above;
        int fromRight;
        double relY;
        boolean taxBlock;
        int lineIdx = -1;
        boolean aboveTaxId;
        int words;

        Rule copy() {
            Rule r = new Rule();
            r.field = field; r.label = label; r.above = above;
            r.fromRight = fromRight; r.relY = relY; r.taxBlock = taxBlock;
            r.lineIdx = lineIdx; r.aboveTaxId = aboveTaxId; r.words = words;
            return r;
        }
    }

    // Position of the line picked as the supplier name.
    static final class NamePos {
        String name = "";
        int idx;
        double relY;
        double hRatio;
        int hRank;
        boolean centred;
        boolean aboveTaxId;
        boolean aboveAddress;
        long lastUsed;
        int uses;

        NamePos copy() {
            NamePos p = new NamePos();
            p.name = name; p.idx = idx; p.relY = relY; p.hRatio = hRatio; p.hRank = hRank;
            p.centred = centred; p.aboveTaxId = aboveTaxId;
            p.aboveAddress = aboveAddress; p.lastUsed = lastUsed; p.uses = uses;
            return p;
        }
    }

    static final class Entry {
        String key = "";
        String name = "";
        String taxId = "";
        String org = "";
        long lastUsed;
        int uses;
        final LinkedHashMap<String, Rule> rules = new LinkedHashMap<>();
        NamePos pos;

        int learnedCount() {
            int n = rules.size();
            if (name.length() > 0 && !rules.containsKey("store")) {
                n++;
            }
            return n;
        }
    }

    final ArrayList<Entry> entries = new ArrayList<>();
    final ArrayList<NamePos> namePicks = new ArrayList<>();
    final LinkedHashMap<String, NamePos> layouts = new LinkedHashMap<>();

    static String normName(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder o = new StringBuilder();
        String l = s.toLowerCase(Locale.ROOT);
        boolean sp = true;
        for (int i = 0; i < l.length(); i++) {
            char c = l.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                o.append(c);
                sp = false;
            } else if (!sp) {
                o.append(' ');
                sp = true;
            }
        }
        return o.toString().trim();
    }

    static String normId(String s) {
        return s != null ? s.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT) : "";
    }

    /** Company number, then org number, else name. */
    static String keyOf(String taxId, String org, String name) {
        String t = normId(taxId);
        if (t.length() > 0) {
            return "tax:" + t;
        }
        String o = normId(org);
        if (o.length() > 0) {
            return "org:" + o;
        }
        return "name:" + normName(name);
    }

    /** Fuzzy name match; names shorter than six characters never match. */
    static boolean sameName(String a, String b) {
        String x = normName(a);
        String y = normName(b);
        if (x.length() < 6 || y.length() < 6) {
            return false;
        }
        return x.equals(y) || ReceiptText.lev(x, y) <= 2;
    }

    Entry find(String taxId, String org, List<String> extraNames) {
        String t = normId(taxId);
        String o = normId(org);
        if (t.length() > 0) {
            for (Entry e : entries) {
                if (e.taxId.length() > 0 && e.taxId.equals(t)) {
                    return e;
                }
            }
        }
        if (o.length() > 0) {
            for (Entry e : entries) {
                if (e.org.length() > 0 && e.org.equals(o)) {
                    return e;
                }
            }
        }
        Entry best = null;
        int bd = 99;
        if (extraNames != null) {
            for (String nm : extraNames) {
                String sn = normName(nm);
                if (sn.length() < 6) {
                    continue;
                }
                for (Entry e : entries) {
                    String en = normName(e.name);
                    if (en.length() < 6) {
                        continue;
                    }
                    if (t.length() > 0 && e.taxId.length() > 0 && !e.taxId.equals(t)) {
                        continue;
                    }
                    if (o.length() > 0 && e.org.length() > 0 && !e.org.equals(o)) {
                        continue;
                    }
                    int d = sn.equals(en) ? 0 : ReceiptText.lev(sn, en);
                    if (d <= 2 && d < bd) {
                        bd = d;
                        best = e;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Remember a store's rules after a fix. Returns the entry, or null if there is
     * nothing to learn (no name and no identity number was supplied or read).
     * `rules` maps field -> Rule; null rules are skipped.
     */
    Entry teach(String taxId, String org, String name, Map<String, Rule> rules,
                long now) {
        String nm = name != null ? name.trim() : "";
        List<String> names = new ArrayList<>();
        names.add(nm);
        Entry e = find(taxId, org, names);
        if (e == null && nm.length() == 0 && normId(taxId).length() == 0
                && normId(org).length() == 0) {
            return null;
        }
        if (e == null) {
            e = new Entry();
            entries.add(e);
        }
        String t = normId(taxId);
        String o = normId(org);
        if (t.length() > 0) {
            e.taxId = t;   // newest read wins
        }
        if (o.length() > 0) {
            e.org = o;
        }
        if (nm.length() > 0) {
            e.name = nm;
        }
        e.key = keyOf(e.taxId, e.org, e.name);
        e.lastUsed = now;
        e.uses++;
        if (rules != null) {
            for (Map.Entry<String, Rule> p : rules.entrySet()) {
                if (p.getValue() == null) {
                    continue;
                }
                Rule r = p.getValue().copy();
                r.field = p.getKey();
                e.rules.put(p.getKey(), r);
            }
        }
        return e;
    }

    void remove(Entry e) {
        entries.remove(e);
    }

    void clear() {
        entries.clear();
        namePicks.clear();
        layouts.clear();
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    boolean hasNameMemory() {
        return !namePicks.isEmpty() || !layouts.isEmpty();
    }

    /** Remember the line the user picked as the supplier name. */
    void teachName(NamePos pos, String layoutKey, Entry entry, long now) {
        if (pos == null) {
            return;
        }
        NamePos item = pos.copy();
        item.lastUsed = now;
        item.uses = 1;
        namePicks.add(item);
        while (namePicks.size() > MAX_NAME_PICKS) {
            namePicks.remove(0);
        }
        if (layoutKey != null && layoutKey.length() > 0 && item.name.length() > 0) {
            NamePos old = layouts.get(layoutKey);
            if (old != null) {
                item.uses = old.uses + 1;
            }
            layouts.remove(layoutKey);
            layouts.put(layoutKey, item.copy());
            while (layouts.size() > MAX_LAYOUTS) {
                layouts.remove(layouts.keySet().iterator().next());
            }
        }
        if (entry != null) {
            entry.pos = item.copy();
        }
    }

    /** Typo-tolerant name match: short names must be equal, longer ones may differ by a
     *  small edit distance. */
    static boolean looseName(String a, String b) {
        String x = normName(a);
        String y = normName(b);
        if (x.length() < 4 || y.length() < 4) {
            return x.length() > 0 && x.equals(y);
        }
        int d = ReceiptText.lev(x, y);
        int max = Math.max(2, Math.min(x.length(), y.length()) / 4);
        return d <= max;
    }

    /**
     * Find (field,label) patterns that are shared across stores: a non-above rule with the
     * same field and label, allowed by ReceiptLearn.globalAllowed, learned for at least two
     * distinct stores.
     *
     * Returns field -> set of promotable labels.
     */
    Map<String, Set<String>> globals() {
        // (field\u0001label) -> distinct store keys
        Map<String, Set<String>> stores = new HashMap<>();
        for (Entry e : entries) {
            for (Rule r : e.rules.values()) {
                if (r.above || r.label.length() == 0) {
                    continue;
                }
                if (!ReceiptLearn.globalAllowed(r.field, r.label)) {
                    continue;
                }
                String pk = r.field + "\u0001" + r.label;
                Set<String> sset = stores.get(pk);
                if (sset == null) {
                    sset = new HashSet<>();
                    stores.put(pk, sset);
                }
                sset.add(e.key);
            }
        }
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> p : stores.entrySet()) {
            if (p.getValue().size() < 2) {
                continue;
            }
            int s = p.getKey().indexOf('\u0001');
            String f = p.getKey().substring(0, s);
            String l = p.getKey().substring(s + 1);
            Set<String> set = out.get(f);
            if (set == null) {
                set = new LinkedHashSet<>();
                out.put(f, set);
            }
            set.add(l);
        }
        return out;
    }

    // ---------- persistence (format version 1) ----------

    String toJson() {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        root.put("version", (double) VERSION);
        ArrayList<Object> stores = new ArrayList<>();
        for (Entry e : entries) {
            LinkedHashMap<String, Object> s = new LinkedHashMap<>();
            s.put("key", e.key);
            s.put("name", e.name);
            s.put("tax_id", e.taxId);
            s.put("org", e.org);
            s.put("last_used", (double) e.lastUsed);
            s.put("uses", (double) e.uses);
            ArrayList<Object> rs = new ArrayList<>();
            for (Rule r : e.rules.values()) {
                LinkedHashMap<String, Object> j = new LinkedHashMap<>();
                j.put("field", r.field);
                j.put("label", r.label);
                j.put("above", r.above);
                j.put("from_right", (double) r.fromRight);
                j.put("rel_y", r.relY);
                j.put("tax_block", r.taxBlock);
                j.put("line", (double) r.lineIdx);
                j.put("above_tax_id", r.aboveTaxId);
                j.put("words", (double) r.words);
                rs.add(j);
            }
            s.put("rules", rs);
            if (e.pos != null) {
                s.put("pos", posToJson(e.pos));
            }
            stores.add(s);
        }
        root.put("stores", stores);
        ArrayList<Object> np = new ArrayList<>();
        for (NamePos p : namePicks) {
            np.add(posToJson(p));
        }
        root.put("name_picks", np);
        ArrayList<Object> layoutsJson = new ArrayList<>();
        for (Map.Entry<String, NamePos> p : layouts.entrySet()) {
            LinkedHashMap<String, Object> j = posToJson(p.getValue());
            j.put("key", p.getKey());
            layoutsJson.add(j);
        }
        root.put("layouts", layoutsJson);
        return MiniJson.write(root);
    }

    private static LinkedHashMap<String, Object> posToJson(NamePos p) {
        LinkedHashMap<String, Object> j = new LinkedHashMap<>();
        j.put("name", p.name);
        j.put("idx", (double) p.idx);
        j.put("rel_y", p.relY);
        j.put("h_ratio", p.hRatio);
        j.put("h_rank", (double) p.hRank);
        j.put("centred", p.centred);
        j.put("above_tax_id", p.aboveTaxId);
        j.put("above_address", p.aboveAddress);
        j.put("last_used", (double) p.lastUsed);
        j.put("uses", (double) p.uses);
        return j;
    }

    private static NamePos posFromJson(Object obj) {
        Map<String, Object> j = MiniJson.obj(obj);
        if (j == null) {
            return null;
        }
        NamePos p = new NamePos();
        p.name = MiniJson.str(j, "name", "");
        p.idx = (int) MiniJson.num(j, "idx", 0);
        p.relY = MiniJson.num(j, "rel_y", 0);
        p.hRatio = MiniJson.num(j, "h_ratio", 0);
        p.hRank = (int) MiniJson.num(j, "h_rank", 0);
        p.centred = MiniJson.bool(j, "centred", false);
        p.aboveTaxId = MiniJson.bool(j, "above_tax_id", false);
        p.aboveAddress = MiniJson.bool(j, "above_address", false);
        p.lastUsed = (long) MiniJson.num(j, "last_used", 0);
        p.uses = (int) MiniJson.num(j, "uses", 0);
        return p;
    }

    /** Lenient load: unknown versions and malformed entries are dropped, not fatal. */
    static ReceiptMemory fromJson(String json) {
        ReceiptMemory mem = new ReceiptMemory();
        try {
            Object parsed = MiniJson.parse(json);
            Map<String, Object> root = MiniJson.obj(parsed);
            if (root == null || MiniJson.num(root, "version", 0) != VERSION) {
                return mem;
            }
            List<Object> stores = MiniJson.arr(root.get("stores"));
            if (stores == null) {
                return mem;
            }
            for (Object so : stores) {
                Map<String, Object> s = MiniJson.obj(so);
                if (s == null) {
                    continue;
                }
                Entry e = new Entry();
                e.name = MiniJson.str(s, "name", "");
                e.taxId = normId(MiniJson.str(s, "tax_id", ""));
                e.org = normId(MiniJson.str(s, "org", ""));
                e.key = keyOf(e.taxId, e.org, e.name);
                e.lastUsed = (long) MiniJson.num(s, "last_used", 0);
                e.uses = (int) MiniJson.num(s, "uses", 0);
                List<Object> rs = MiniJson.arr(s.get("rules"));
                if (rs != null) {
                    for (Object ro : rs) {
                        Map<String, Object> j = MiniJson.obj(ro);
                        if (j == null) {
                            continue;
                        }
                        Rule r = new Rule();
                        r.field = MiniJson.str(j, "field", "");
                        if (!isRuleField(r.field)) {
                            continue;
                        }
                        r.label = MiniJson.str(j, "label", "");
                        r.above = MiniJson.bool(j, "above", false);
                        r.fromRight = (int) MiniJson.num(j, "from_right", 0);
                        r.relY = MiniJson.num(j, "rel_y", 0);
                        r.taxBlock = MiniJson.bool(j, "tax_block", false);
                        r.lineIdx = (int) MiniJson.num(j, "line", -1);
                        r.aboveTaxId = MiniJson.bool(j, "above_tax_id", false);
                        r.words = (int) MiniJson.num(j, "words", 0);
                        e.rules.put(r.field, r);
                    }
                }
                if (e.key.equals("name:")) {
                    continue; // not keyable
                }
                e.pos = s.get("pos") != null ? posFromJson(s.get("pos")) : null;
                mem.entries.add(e);
            }
            List<Object> np = MiniJson.arr(root.get("name_picks"));
            if (np != null) {
                for (Object p : np) {
                    NamePos pos = posFromJson(p);
                    if (pos != null && mem.namePicks.size() < MAX_NAME_PICKS) {
                        mem.namePicks.add(pos);
                    }
                }
            }
            List<Object> lay = MiniJson.arr(root.get("layouts"));
            if (lay != null) {
                for (Object o : lay) {
                    NamePos p = posFromJson(o);
                    String key = MiniJson.str(
                            MiniJson.obj(o) != null ? MiniJson.obj(o) : new LinkedHashMap<>(),
                            "key", "");
                    if (p != null && key.length() > 0 && mem.layouts.size() < MAX_LAYOUTS) {
                        mem.layouts.put(key, p);
                    }
                }
            }
        } catch (RuntimeException ex) {
            mem.entries.clear(); // corrupt data: start fresh
            mem.namePicks.clear();
            mem.layouts.clear();
        }
        return mem;
    }

    static final String[] RULE_FIELDS = {
            "store", "date", "time", "total", "vat", "supplier", "invoice_number",
            "invoice_date", "due_date", "customer_number", "order_number",
            "reference", "net", "rounding", "supplier_org_number",
            "supplier_vat_number"};

    static boolean isRuleField(String f) {
        for (String k : RULE_FIELDS) {
            if (k.equals(f)) {
                return true;
            }
        }
        return false;
    }
}
