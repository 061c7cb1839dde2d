/*
 * Turns the OCR text of a business card, line by line with word boxes, into the fields of FIELDS,
 * and marks the uncertain values as guesses. segments cuts each line into positioned pieces and
 * sorts them into rows. parse then runs emails, urls, orgNumber, address, phones and text over
 * that shared list, in that order. Each pass deletes what it took from a segment's text or sets
 * its used flag, so later passes only see what earlier ones left; text also depends on the mail
 * and web fields already being filled. Whatever no pass claims, plus extra values collected as
 * orphans, is joined into "other", and static helpers normalise values given by hand and split
 * full names.
 */
package com.lannelix.rapscan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Heuristic business-card parser.
 *
 *  It reads the OCR result - every line with its words and their pixel
 *  positions - and sorts the pieces into the fields of {@link #FIELDS}.
 */
final class CardParse {

    /** Fixed field order. */
    static final String[] FIELDS = {
            "full_name", "first_name", "last_name", "title", "company",
            "department", "mobile", "phone", "fax", "email", "email2",
            "website", "street", "postcode", "city", "country", "org_number",
            "linkedin", "other"};

    /**
     * No instances: every member is static, and the parse state lives in local lists and the
     * Result.
     */
    private CardParse() {}

    // ---- a parsed line: text + position on the card -----------------------

    private static final class Seg {
        /**
         * Extractors overwrite this with what remains after they remove the value they took, so
         * the text shrinks as parse runs.
         */
        String text;
        /**
         * The box is fixed at creation; row grouping, logo merging and label proximity all read
         * it.
         */
        final float left, top, right, bottom;
        /**
         * Once set, later passes skip the segment and parse leaves it out of "other".
         */
        boolean used;

        Seg(String t, float l, float tp, float r, float b) {
            text = t; left = l; top = tp; right = r; bottom = b;
        }

        /**
         * Never below 1, so the ratios and divisions by height elsewhere never divide by zero; a
         * box with top 10 and bottom 10 counts as 1 high.
         */
        float h() { return Math.max(1f, bottom - top); }
        float cy() { return (top + bottom) * 0.5f; }

        /**
         * Punctuation-only leftovers such as ": -" count as empty.
         */
        boolean empty() { return !hasAlnum(text); }
    }

    /**
     * The result.  Values plus which of them are only guesses (the fields
     * in {@code check}).
     */
    static final class Result {
        /**
         * The constructor maps every field of FIELDS to "", in FIELDS order, so iteration order is
         * stable and a known field is never missing.
         */
        final LinkedHashMap<String, String> v = new LinkedHashMap<>();
        /**
         * Holds only fields that have a non-empty value; put keeps it in step with v.
         */
        final HashSet<String> check = new HashSet<>();

        Result() {
            for (String f : FIELDS) v.put(f, "");
        }

        /**
         * An unknown field name reads as "" rather than null.
         */
        String get(String field) {
            String value = v.get(field);
            return value == null ? "" : value;
        }

        boolean has(String field) {
            return get(field).length() > 0;
        }

        /**
         * True only for a filled field that is not flagged as a guess.
         */
        boolean ok(String field) {
            return has(field) && !check.contains(field);
        }

        /**
         * A null value is stored as "". The doubt flag is kept only for a non-empty value, and any
         * sure or empty put clears an earlier flag for that field.
         */
        void put(String field, String value, boolean doubt) {
            if (value == null) value = "";
            v.put(field, value);
            if (doubt && value.length() > 0) check.add(field);
            else check.remove(field);
        }

        /** Non-blank given values win over any guess. */
        void overrideWith(Map<String, String> sticky) {
            // A null map changes nothing, and a blank given value leaves the parsed one in place;
            // every applied value is trimmed and marked sure.
            if (sticky == null) return;
            for (String f : FIELDS) {
                String value = sticky.get(f);
                if (value != null && value.trim().length() > 0) put(f, value.trim(), false);
            }
        }

        /**
         * A weighted tally of how complete the card looks. Example: a sure full name 4, an email
         * 4, mobile plus phone 2 + 2, a company 2 and a title 1 give 15; the same card with a
         * doubtful name gives 14.
         */
        int score() {
            int s = 0;
            if (has("full_name")) s += ok("full_name") ? 4 : 3;
            if (has("email")) s += 4;
            if (has("email2")) s += 1;
            int p = (has("mobile") ? 1 : 0) + (has("phone") ? 1 : 0)
                    + (has("fax") ? 1 : 0);
            // Any phone counts 2, plus one per filled phone field, so one number adds 3 and all
            // three add 5.
            if (p > 0) s += 2 + p;
            if (has("company")) s += 2;
            if (has("title")) s += 1;
            if (has("website")) s += 1;
            if (has("postcode")) s += 1;
            if (has("street")) s += 1;
            return s;
        }

        /**
         * Counts every non-empty field, "other" included.
         */
        int filled() {
            int n = 0;
            for (String f : FIELDS) if (has(f)) n++;
            return n;
        }
    }

    // ---- bundled knowledge ------------------------------------------------

    private static final String FIRST_NAMES =
            "anna eva maria karin kristina lena sara emma johanna linda elin "
            + "ida hanna julia sofia sofie lisa helena ulrika annika monica "
            + "camilla malin frida jenny petra susanne marie ingrid birgitta "
            + "gunilla cecilia cecilie charlotte josefin matilda amanda "
            + "therese rebecka rebecca erik lars karl anders johan per nils "
            + "mikael peter jan hans bengt gustav olof fredrik jonas thomas "
            + "martin daniel david andreas stefan henrik magnus mattias "
            + "markus marcus oscar oskar emil robert patrik joakim niklas "
            + "christian christer kenneth ulf tomas bjorn sven leif hakan "
            + "roger lennart john james william george charles robert michael "
            + "david richard joseph paul mark donald steven kevin brian "
            + "edward ronald anthony kenneth jason matthew gary timothy "
            + "jose larry jeffrey frank scott eric stephen andrew raymond "
            + "gregory joshua jerry dennis walter patrick peter harold douglas "
            + "henry carl arthur ryan roger joe juan jack albert jonathan "
            + "justin terry gerald keith samuel willie ralph lawrence nicholas "
            + "roy benjamin bruce brandon adam mary patricia jennifer linda "
            + "elizabeth barbara susan jessica sarah karen nancy lisa betty "
            + "margaret sandra ashley kimberly emily donna michelle dorothy "
            + "carol amanda melissa deborah stephanie rebecca sharon laura "
            + "cynthia kathleen amy shirley angela helen anna brenda pamela "
            + "nicole samantha katherine emma ruth christine catherine debra "
            + "rachel carolyn janet virginia maria heather diane julie joyce "
            + "victoria kelly christina lauren joan evelyn olivia judith megan "
            + "cheryl martha andrea frances hannah jacqueline ann gloria jean "
            + "kathryn alice teresa sara janice doris madison julia grace "
            + "judy abigail wolfgang klaus jurgen dieter stefan thomas michael "
            + "andreas christian frank uwe jorg ralf markus matthias sebastian "
            + "tobias florian lukas jan felix petra sabine monika susanne "
            + "claudia birgit andrea ute gabriele heike martina katrin nicole "
            + "julia sandra stefanie lena laura jean pierre michel philippe "
            + "alain jacques bernard marc francois nicolas laurent eric "
            + "christophe sylvie nathalie isabelle catherine sophie camille "
            + "antonio manuel jose francisco david juan javier carlos miguel "
            + "rafael pedro angel luis alejandro fernando pablo sergio jorge "
            + "alberto ramon carmen laura marta ana lucia elena isabel "
            + "cristina patricia raquel pilar dolores teresa rosa jan pieter "
            + "johannes willem hendrik kees dirk bas ruud sander joost thijs "
            + "maarten wouter lars sanne femke anke marieke lieke ole lars "
            + "bjorn anders morten henrik soren kasper mads rasmus jesper "
            + "peter jens niels kristian thomas mikko juha timo matti antti "
            + "jari kari tuomas jukka petri markku pekka heikki ville magnus "
            + "linus viktor victor alexander alex simon filip fredrik gustaf "
            + "axel hugo albin elias isak jakob jacob giuseppe giovanni marco "
            + "luca paolo andrea stefano roberto francesco alessandro "
            + "lorenzo matteo davide maja elsa alice ebba wilma saga astrid "
            + "agnes clara klara alva selma ella nora linnea hedvig lovisa "
            + "stina kajsa gunnel inger tina mia nina anette annelie carina "
            + "maria marianne pia ewa agneta bodil ann-christin lotta";

    /** Labels in front of organisation and VAT numbers. */
    private static final String ORG_LABELS =
            "org\\.?\\s*-?\\s*(?:nr|no|nummer|number)\\.?|orgnr|org\\.nr"
            + "|organisationsnummer|organisation\\s+number"
            + "|company\\s+(?:reg(?:istration)?\\.?\\s*)?(?:no|nr|number)\\.?"
            + "|reg\\.?\\s*(?:no|nr|number)\\.?"
            + "|vat(?:\\s*(?:no|nr|number|id|reg\\.?\\s*no))?\\.?"
            + "|moms(?:\\s*nr|reg\\.?\\s*nr)?\\.?|momsnr"
            + "|ust-?\\s*id(?:\\.?-?\\s*nr)?\\.?|mwst\\.?(?:-?nr\\.?)?"
            + "|tva|btw(?:-?nr\\.?)?|nif|cif|iva|cvr(?:-?\\s*nr\\.?)?"
            + "|kvk(?:-?\\s*nr)?|y-tunnus|ytunnus|siren|siret";

    /**
     * Street words in many languages.  Nordic and German ones are compounds,
     * so the word may be the tail of a longer name (Kungsgatan).
     */
    private static final String STREET_WORD =
            "(?i)(?<![\\p{L}])(?:"
            + "\\p{L}*(?:gatan|gata|v\u00e4gen|v\u00e4g|gr\u00e4nd|stigen|all\u00e9n|all\u00e9"
            + "|torget|vej|gade|gate|katu|tie|kuja|polku|stra\u00dfe|strasse|platz|weg|allee"
            + "|laan|straat|plein|gracht|kade|steeg|ring|torg|tori|backen|str\u00e5ket)|"
            + "street|road|avenue|boulevard|lane|drive|rue|chemin|place|calle|avenida|paseo|plaza"
            + "|carrer|via|viale|piazza|corso|str\\.|rd\\.?|ave\\.?|blvd\\.?|st\\.?|c/|av\\.?"
            + "|bd\\.?)(?![\\p{L}])";

    /**
     * Case-insensitive. The letter lookarounds keep "st" or "via" from matching inside longer
     * words, while the leading letter run lets a compound name such as "Kungsgatan" match through
     * its tail.
     */
    private static final Pattern STREET_WORD_P = Pattern.compile(STREET_WORD);

    /** A post box line - "Box 62", "PO Box 1234", "Postfach 123". */
    private static final Pattern POBOX = Pattern.compile(
            "(?i)^(?:p\\.?\\s?o\\.?\\s*box|box|postbox|postfach|postboks"
            + "|apartado|bp|b\\.p\\.)\\s*\\d+");

    /** A street like "Goethestra\u00dfe 5" - name + number on ONE line. */
    private static final Pattern STREET_NAME_NUM = Pattern.compile(
            "^\\p{Lu}[\\p{L}.'\u2019\\- ]{1,40}\\s\\d{1,4}\\s?[A-Za-z]?(?:[-/]\\d{1,4}[A-Za-z]?)?"
            + "(?:[,\\s].{0,24})?$");

    /** A street whose number comes first - "162 Castle Street". */
    private static final Pattern STREET_NUM_FIRST = Pattern.compile(
            "^\\d{1,5}[A-Za-z]?[,\\s]+\\p{L}.{2,40}$");

    // ---- postcodes: by their shape + country ------------------------------

    /** A place name after a postcode: capitalised, up to five words. */
    private static final String CITY =
            "(\\p{Lu}[\\p{L}'\u2019.\\-]*(?:\\s+[\\p{L}'\u2019.\\-]+){0,4})";

    // NL 9999AA followed by the place
    private static final Pattern PC_NL = Pattern.compile(
            "(?<![\\d])(\\d{4}\\s?[A-Z]{2})\\b[\\s,]*" + CITY);

    // UK postcode inline
    private static final Pattern PC_UK = Pattern.compile(
            "(?<![\\p{L}\\d])([A-Z]{1,2}\\d[A-Z\\d]?\\s?\\d[A-Z]{2})"
            + "(?![\\p{L}\\d])");

    // US: city, state and zip "Los Angeles, CA 90210"
    private static final Pattern PC_US = Pattern.compile(
            "(\\p{Lu}[\\p{L}.\\- ]+?),?\\s+([A-Z]{2})\\s+(\\d{5}(?:-\\d{4})?)(?!\\d)");

    // "SE-123 45", "123 45 City"
    private static final Pattern PC_SE = Pattern.compile(
            "(?<![\\d+])(?:([A-Z]{1,2})[- ])?(\\d{3} \\d{2})(?!\\d)[\\s,]*" + CITY);

    // 5 digits + place, optionally with an ISO prefix
    private static final Pattern PC_5 = Pattern.compile(
            "(?<![\\d+])(?:([A-Z]{1,2})[- ])?(\\d{5})(?!\\d)[\\s,]*" + CITY);

    // 4 digits + place, optionally with an ISO prefix
    private static final Pattern PC_4 = Pattern.compile(
            "(?<![\\d+])(?:([A-Z]{1,2})[- ])?(\\d{4})(?!\\d)[\\s,]*" + CITY);

    // a postcode alone on its line
    private static final Pattern PC_ALONE = Pattern.compile(
            "^(?:([A-Z]{1,2})[- ])?(\\d{3} \\d{2}|\\d{4,5})$");

    // ---- country names (many languages), ISO codes -------------------------

    private static final HashMap<String, String> COUNTRY = new HashMap<>();
    /**
     * Maps the two-letter ISO prefix seen before a postcode, such as "SE-", to the canonical
     * English country name.
     */
    private static final HashMap<String, String> ISO = new HashMap<>();

    static {
        // canonical English name + common spellings in other languages
        String[][] names = {
                {"Sweden",      "sweden sverige schweden suede suecia zweden ruotsi svezia"},
                {"Norway",      "norway norge noreg norwegen norvege noruega noorwegen norja norvegia"},
                {"Denmark",     "denmark danmark danemark dinamarca denemarken tanska danimarca"},
                {"Finland",     "finland suomi finnland finlande finlandia"},
                {"Germany",     "germany deutschland allemagne alemania duitsland saksa tyskland germania"},
                {"Netherlands", "netherlands the netherlands nederland holland pays bas paises bajos niederlande alankomaat nederlanderna olanda paesi bassi"},
                {"France",      "france frankrike frankreich francia frankrijk ranska frankrig"},
                {"Spain",       "spain spanien espana espagne spanje espanja spagna"},
                {"Italy",       "italy italien italia italie italie"},
                {"United Kingdom", "united kingdom great britain england scotland wales storbritannien vereinigtes konigreich royaume uni reino unido verenigd koninkrijk regno unito"},
                {"United States",  "united states united states of america usa america forenta staterna etats unis estados unidos vereinigte staaten verenigde staten"},
                {"Switzerland", "switzerland schweiz suisse svizzera suiza zwitserland sveits"},
                {"Austria",     "austria osterreich autriche osterrike oostenrijk"},
                {"Belgium",     "belgium belgien belgique belgie belgica belgio"},
                {"Poland",      "poland polen polska pologne polonia"},
                {"Estonia",     "estonia eesti"},
                {"Latvia",      "latvia latvija lettland"},
                {"Lithuania",   "lithuania lietuva litauen"},
                {"Ireland",     "ireland irland"},
                {"Portugal",    "portugal"},
                {"Canada",      "canada kanada"},
                {"China",       "china kina"},
                {"India",       "india indien"},
                {"Japan",       "japan"},
                {"Australia",   "australia australien"},
                {"Luxembourg",  "luxembourg luxemburg"},
                {"Iceland",     "iceland island"},
                {"Czech Republic", "czech republic czechia tjeckien"},
                {"Hungary",     "hungary ungern"},
                {"Greece",      "greece grekland"},
                {"Turkey",      "turkey turkiye turkiet"},
                {"United Arab Emirates", "united arab emirates"},
                {"Singapore",   "singapore"},
                {"Brazil",      "brazil brasil"}
        };

        // multi-word aliases map to the canonical name as a whole
        String[] multi = {"the netherlands", "pays bas", "paises bajos", "paesi bassi",
                "united kingdom", "great britain", "vereinigtes konigreich", "royaume uni",
                "reino unido", "verenigd koninkrijk", "regno unito",
                "united states of america", "united states", "forenta staterna",
                "etats unis", "estados unidos", "vereinigte staaten", "verenigde staten",
                "czech republic", "united arab emirates", "hong kong"};
        // Builds COUNTRY from the lowercase aliases, every key pointing to the canonical name in
        // the first column.
        for (String[] row : names) {
            // multi-word first, single words after
            String joined = row[1];
            // Multi-word aliases are stored whole and then cut out of the alias string, so their
            // words do not also become single-word keys; String.replace removes every occurrence.
            for (String m : multi) {
                if (joined.contains(m)) {
                    // Example: in the United Kingdom row "united kingdom" and "great britain"
                    // become keys, while "england" is later stored as a single word.
                    COUNTRY.put(m, row[0]);
                    joined = joined.replace(m, " ");
                }
            }
            // What remains is split on whitespace; empty pieces left by the cuts are skipped.
            for (String w : joined.trim().split("\\s+")) {
                if (w.length() > 0) COUNTRY.put(w, row[0]);
            }
        }

        // A flat list of code and name pairs.
        String[] iso = {"SE", "Sweden", "NO", "Norway", "DK", "Denmark",
                "FI", "Finland", "DE", "Germany", "NL", "Netherlands",
                "FR", "France", "ES", "Spain", "IT", "Italy", "GB",
                "United Kingdom", "CH", "Switzerland", "AT", "Austria",
                "BE", "Belgium", "PL", "Poland", "US", "United States",
                "IE", "Ireland", "PT", "Portugal", "EE", "Estonia",
                "LV", "Latvia", "LT", "Lithuania", "LU", "Luxembourg",
                "IS", "Iceland", "CZ", "Czech Republic"};
        // Steps two at a time; the i + 1 bound keeps a trailing unpaired entry out.
        for (int i = 0; i + 1 < iso.length; i += 2) ISO.put(iso[i], iso[i + 1]);
    }

    /**
     * Compared in the form alnum produces, so "Dipl.-Ing." is looked up as "dipling".
     */
    private static final HashSet<String> HONORIFIC = set(
            "dr prof ing dipl dipling mr mrs ms miss herr frau fru hr mag "
            + "dott ir drs mgr mme mlle sra sig med rer nat jur techn hc");

    /**
     * Compared without dots, so "Ph.D." matches "phd".
     */
    private static final HashSet<String> SUFFIX = set(
            "phd mba msc bsc jr sr ii iii md cpa ba ma bcom llm mph");

    /**
     * Lowercase connecting words that nameOf accepts inside a name and splitName attaches to the
     * last name.
     */
    private static final HashSet<String> PARTICLE = set(
            "van von der den de del della di da du dos das la le af av ten "
            + "ter zu el al bin ibn y");

    /**
     * Label words that make nameOf reject a line as a name.
     */
    private static final HashSet<String> LABEL_STOP = set(
            "tel fax mob mobil mobile phone email mail web www tfn tlf cell "
            + "office direct direkt adress address");

    /**
     * Free-mail stems that domainStems ignores, so a private address gives no company hint.
     */
    private static final HashSet<String> GENERIC_DOMAIN = set(
            "gmail hotmail outlook yahoo icloud live telia comhem me msn "
            + "proton protonmail aol gmx webde tonline bredband spray "
            + "googlemail yandex mail zoho tele2 bahnhof online hotmail "
            + "telenor tdc kpn ziggo orange wanadoo free sfr laposte "
            + "libero tiscali");

    /**
     * Mailbox names that belong to a role, not a person; emailEvidence gives them no weight.
     */
    private static final HashSet<String> EMAIL_ROLE = set(
            "info office sales contact kontakt post order orders support "
            + "hello mail admin service kundtjanst salg vendas ventas");

    /**
     * First names in lookup form, filled from FIRST_NAMES; repeated names in the list collapse in
     * the set.
     */
    private static final HashSet<String> FIRST = new HashSet<>();
    static {
        for (String n : FIRST_NAMES.split("\\s+")) FIRST.add(n);
    }

    /**
     * Splits at a vertical bar or a bullet symbol, with any surrounding spaces, and at a middle
     * dot only when spaces stand on both sides, so a dot inside a word stays.
     */
    private static final Pattern SPLIT =
            Pattern.compile("\\s*[|\u2022\u25cf\u25aa\u25a0\u25c6]\\s*|\\s+\u00b7\\s+");

    /** Free mail providers - their domains say nothing about a company. */
    private static final HashSet<String> FREE_MAIL = new HashSet<>(Arrays.asList(new String[]{
            "gmail", "googlemail", "hotmail", "outlook", "live", "msn",
            "yahoo", "ymail", "icloud", "me", "mac", "aol", "telia", "comhem", "bredband", "tele2", "telenor",
            "tre", "spray", "swipnet", "passagen", "home", "protonmail", "proton", "pm", "gmx", "web", "mail",
            "zoho", "yandex", "bahnhof", "glocalnet", "online", "hotmail", "qq", "163", "126", "orange", "wanadoo",
            "free", "libero", "t-online", "freenet", "bluewin", "sapo", "mac", "fastmail", "hey", "tutanota",
            "tuta"}));

    /**
     * Splits a space-separated word list into a set; empty pieces from extra spaces are skipped.
     */
    private static HashSet<String> set(String list) {
        HashSet<String> s = new HashSet<>();
        for (String w : list.split("\\s+")) if (w.length() > 0) s.add(w);
        return s;
    }

    // ---- basic text helpers -----------------------------------------------

    /** Lookup key: lowercase, accents stripped, ligatures unwrapped. */
    static String key(String s) {
        // Null becomes "", so callers can chain calls without checks.
        if (s == null) return "";
        // Letters that do not decompose under NFD are mapped by hand first; for example "Straße"
        // becomes "strasse" and "Søren" becomes "soren".
        String t = s.toLowerCase(Locale.ROOT)
                .replace("\u00df", "ss").replace("\u00e6", "ae")
                .replace("\u00f8", "o").replace("\u0153", "oe")
                .replace("\u0142", "l").replace("\u0111", "d")
                .replace("\u00fe", "th");
        // NFD splits an accented letter into its base letter plus a combining mark; dropping the
        // marks turns "Björn" into "bjorn".
        String d = Normalizer.normalize(t, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(d.length());
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) sb.append(c);
        }
        return sb.toString();
    }

    /** Letters and digits only - for comparing "Sky Line" with "SkyLine Group". */
    static String alnum(String s) {
        // Built on key, so case and accents are already gone; "Sky Line" and "sky-line" both
        // become "skyline".
        String k = key(s);
        StringBuilder sb = new StringBuilder(k.length());
        for (int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    private static boolean hasAlnum(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) return true;
        }
        return false;
    }

    private static int countLetters(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) n++;
        }
        return n;
    }

    private static boolean hasDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) return true;
        }
        return false;
    }

    private static int countDigits(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) n++;
        }
        return n;
    }

    /** A field-separator is never part of what it surrounds. */
    private static boolean isSep(char c) {
        // Commas, semicolons, colons, bars, hyphens, slashes, bullets, dots and whitespace count
        // as separators; tidy exempts the dot.
        return c == ',' || c == ';' || c == ':' || c == '|' || c == '-'
                || c == '/' || c == '\u2022' || c == '\u00b7' || c == '.'
                || Character.isWhitespace(c);
    }

    /** Strip separators sitting at the edges - never inside; dots stay. */
    static String tidy(String s) {
        if (s == null) return "";
        // Non-breaking and other special spaces and tabs become plain spaces, then runs collapse
        // to one.
        String t = s.replaceAll("[\\u00A0\\u2007\\u202F\\u200B\\t]", " ")
                .replaceAll("\\s+", " ").trim();
        // Only the ends are trimmed, and a dot stops the trimming, so "Inc." and "St." keep their
        // dot. Example: ": - Anna Berg, " becomes "Anna Berg".
        int a = 0, b = t.length();
        while (a < b && isSep(t.charAt(a)) && t.charAt(a) != '.') a++;
        while (b > a && isSep(t.charAt(b - 1)) && t.charAt(b - 1) != '.') b--;
        return t.substring(a, b).trim();
    }

    /** OCR cannot tell the hyphen family apart - all map to '-'. */
    private static String normalizeDashes(String s) {
        // Maps the en dash, em dash, non-breaking hyphen, minus sign and hyphen character to ASCII
        // '-', so every pattern only has to handle one dash.
        return s.replace('\u2013', '-').replace('\u2014', '-')
                .replace('\u2011', '-').replace('\u2212', '-')
                .replace('\u2010', '-');
    }

    /** "JOHN SMITH" -> "John Smith": a letter after a space, hyphen,
     *  apostrophe or dot starts a new word. */
    private static String titleCase(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Starts true so the first letter is capitalised.
        boolean upNext = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                sb.append(upNext ? Character.toUpperCase(c)
                                 : Character.toLowerCase(c));
            } else {
                sb.append(c); // digits and separators pass through
                // A letter after one of these characters starts a new word, so "O'NEIL-SMITH"
                // becomes "O'Neil-Smith"; after a digit it does not, so "3RD" becomes "3rd".
                upNext = (c == ' ' || c == '-' || c == '\'' || c == '\u2019'
                          || c == '.');
                continue;
            }
            upNext = false;
        }
        return sb.toString();
    }

    /** True for capital letters only - at least two of them, no lowercase. */
    private static boolean allUpper(String s) {
        // Non-letters are ignored. "AB" and "IBM 2" count as all upper, but a single "A" does not,
        // since at least two letters are needed.
        int letters = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (!Character.isUpperCase(c)) return false;
            }
        }
        return letters >= 2;
    }

    // ---- words on the card ------------------------------------------------

    /**
     * Every OCR line becomes segments.  A line is split at separator
     * characters and, with per-word boxes, where the horizontal gap between
     * two words is wider than 2.2 line heights.
     */
    private static ArrayList<Seg> segments(List<OcrLine> lines) {
        // Segments are built line by line, then sorted over the whole card.
        ArrayList<Seg> out = new ArrayList<>();
        // A null list gives no segments, and parse then returns an all-empty Result.
        if (lines == null) return out;

        for (OcrLine line : lines) {
            if (line == null || line.text == null) continue;
            // The difference of b and t serves as the line height for the gap test; a non-positive
            // value falls back to 10.
            float h = line.b - line.t;
            if (h <= 0) h = 10f;

            ArrayList<String> pieces = new ArrayList<>();
            ArrayList<float[]> boxes = new ArrayList<>();
            List<OcrLine> words = line.words;
            boolean gap = false;
            // Gap splitting needs at least two word boxes; with fewer, the whole line is one
            // piece.
            if (words != null && words.size() >= 2) {
                StringBuilder cur = new StringBuilder(words.get(0).text);
                float l = words.get(0).l, r = words.get(0).r;
                for (int i = 1; i < words.size(); i++) {
                    OcrLine w = words.get(i);
                    // Example: with a height of 20 the limit is 44, so a distance of 50 from one
                    // word's r to the next word's l starts a new piece.
                    if (w.l - words.get(i - 1).r > 2.2f * h) {
                        pieces.add(cur.toString());
                        boxes.add(new float[]{l, r});
                        cur = new StringBuilder(w.text);
                        l = w.l;
                        gap = true;
                    } else cur.append(' ').append(w.text);
                    // The right edge moves on in both branches, so each piece's box ends at its
                    // last word.
                    r = w.r;
                }
                pieces.add(cur.toString());
                boxes.add(new float[]{l, r});
            }
            // Without any wide gap, the word texts are dropped and the line's own text is used,
            // with the line's l and r as the piece's edges.
            if (!gap) {
                pieces.clear(); boxes.clear();
                pieces.add(line.text);
                boxes.add(new float[]{line.l, line.r});
            }

            for (int p = 0; p < pieces.size(); p++) {
                // dashes first, then split at separators; each part gets
                // its share of the piece's width
                String piece = normalizeDashes(pieces.get(p));
                String[] parts = SPLIT.split(piece);
                float pl = boxes.get(p)[0], pr = boxes.get(p)[1];
                // At least 1, so the proportional positions below never divide by zero.
                int total = Math.max(1, piece.length());
                int off = 0;
                for (String part : parts) {
                    String t = tidy(part);
                    // Each part's horizontal extent is its share of the piece's characters,
                    // counting one separator character between parts. Example: "Tel 1 | Fax 2" (13
                    // characters) over 0 to 140 gives "Tel 1" about 0 to 65 and "Fax 2" about 65
                    // to 129; with spaces around the separator the positions are approximate.
                    float x0 = pl + off * (pr - pl) / total;
                    off += part.length() + 1;
                    float x1 = pl + (pr - pl) * Math.min(off, total) / total;
                    // Parts without a letter or digit, such as a lone dash, are dropped.
                    if (t.length() > 0 && hasAlnum(t)) {
                        out.add(new Seg(t, x0, line.t, x1, line.b));
                    }
                }
            }
        }
        // reading order: rows first, columns left to right
        Collections.sort(out, new Comparator<Seg>() {
            @Override
            public int compare(Seg a, Seg b) {
                // Orders by vertical centre only; the row pass below then sets left-to-right order
                // within each row.
                return Float.compare(a.cy(), b.cy());
            }
        });
        // A segment whose centre is less than half the smaller height from the centre of its
        // row's first segment joins that row, and each row is ordered by left edge. Example:
        // heights 20 and 30 with centres 8 apart form one row.
        for (int start = 0, i = 1; i <= out.size(); i++) {
            // The loop runs up to i == size, so the last row is also sorted; on an empty list its
            // body never runs.
            Seg first = out.get(start);
            if (i < out.size() && Math.abs(first.cy() - out.get(i).cy())
                    < Math.min(first.h(), out.get(i).h()) * 0.5f) {
                // The current row is still growing; its sort waits until a segment falls outside
                // it.
                continue;
            }
            // subList is a view, so this sorts that row in place inside out.
            Collections.sort(out.subList(start, i), new Comparator<Seg>() {
                @Override
                public int compare(Seg a, Seg b) {
                    return Float.compare(a.left, b.left);
                }
            });
            start = i;
        }
        return out;
    }

    // ---- the parse -----------------------------------------------------

    /** Parse the OCR lines of a card. */
    static Result parse(List<OcrLine> lines) {
        // Every field starts as "".
        Result r = new Result();
        ArrayList<Seg> segs = segments(lines);
        // No usable text: the empty Result goes back unchanged, "other" included.
        if (segs.isEmpty()) return r;

        // values found but without a field of their own
        ArrayList<String> orphans = new ArrayList<>();

        // Order matters. Emails and URLs run first, so their text is gone before other passes, and
        // text needs the mail and website fields to score names and companies. orgNumber runs
        // before phones, because a number such as 556677-8899 has ten digits and PHONE would match
        // it too.
        emails(segs, r, orphans);
        urls(segs, r, orphans);
        orgNumber(segs, r, orphans);
        // address runs before phones; postcode itself passes over digits that follow a phone
        // label.
        address(segs, r);
        phones(segs, r, orphans);
        text(segs, r, orphans);

        // leftover: what remains goes into "other"
        StringBuilder other = new StringBuilder();
        for (Seg s : segs) {
            if (s.used) continue;
            // Label words are stripped, so a leftover "Tel:" adds nothing.
            String t = cleanLabels(s.text);
            // Single-character remains are left out.
            if (t.length() > 1 && hasAlnum(t)) {
                if (other.length() > 0) other.append(" | ");
                other.append(t);
            }
        }
        // Orphans come after the leftover lines, joined with the same separator.
        for (String o : orphans) {
            if (other.length() > 0) other.append(" | ");
            other.append(o);
        }
        // Stored as sure; the value is an empty string when nothing is left over.
        r.put("other", other.toString(), false);
        return r;
    }

    // ---- emails ------------------------------------------------------------

    private static final Pattern EMAIL = Pattern.compile(
            "[\\p{L}0-9._%+\\-]+@[A-Za-z0-9\\-]+(?:\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");

    /**
     * Scans every segment, since none is used yet at this point, and removes each address from its
     * text.
     */
    private static void emails(ArrayList<Seg> segs, Result r,
                               ArrayList<String> orphans) {
        // Keeps first-seen order without duplicates; the first two become email and email2.
        ArrayList<String> found = new ArrayList<>();
        for (Seg s : segs) {
            // one line may hold several addresses, or one fused to its label
            Matcher m = EMAIL.matcher(s.text);
            StringBuilder rest = new StringBuilder();
            int last = 0;
            boolean hit = false;
            while (m.find()) {
                hit = true;
                // Stored lowercase, so the same address in different case counts once.
                String e = m.group().toLowerCase(Locale.ROOT);
                for (String label : new String[]{"e-mail.", "email.", "mail."}) {
                    if (e.startsWith(label) && e.length() > label.length() + 3) {
                        e = e.substring(label.length());
                    }
                }
                if (!found.contains(e)) found.add(e);
                // The text between matches is kept, and each match is replaced by a space.
                rest.append(s.text, last, m.start()).append(' ');
                last = m.end();
            }
            if (hit) {
                rest.append(s.text.substring(last));
                s.text = tidy(rest.toString());
                // fully consumed, including a label before the address
                if (s.empty() || cleanLabels(s.text).length() == 0) s.used = true;
            }
        }
        if (found.size() > 0) r.put("email", found.get(0), false);
        if (found.size() > 1) r.put("email2", found.get(1), false);
        // A third address and any later ones go to "other" through orphans.
        for (int i = 2; i < found.size(); i++) orphans.add(found.get(i));
    }

    // ---- urls / linkedin ------------------------------------------------

    private static final Pattern LINKEDIN_URL = Pattern.compile(
            "(?i)(?:https?://)?(?:[a-z]{2,3}\\.)?linkedin\\.com/[^\\s,;|]+");

    /**
     * The handle needs at least three characters and may start with "in/" or "@".
     */
    private static final Pattern LINKEDIN_LABEL = Pattern.compile(
            "(?i)linked\\s?in\\s*[:\\-]?\\s*((?:in/|@)?[A-Za-z0-9][A-Za-z0-9\\-_.%]{2,60})");

    /** Unlabelled "in/name". */
    private static final Pattern LINKEDIN_BARE = Pattern.compile(
            "(?i)(?<![\\p{L}\\d/])in/([A-Za-z0-9\\-_%]{3,60})");

    private static final Pattern URL_FULL = Pattern.compile(
            "(?i)(?<![\\p{L}\\d@.])(?:https?://|www\\.)[^\\s,;|]+");

    /**
     * A bare domain needs one of the listed top-level domains, with no letter, digit or @ right
     * after it; the lookbehind also rules out a hyphen in front.
     */
    private static final Pattern URL_BARE = Pattern.compile(
            "(?i)(?<![\\p{L}\\d@.\\-])(?:[a-z0-9][a-z0-9\\-]*\\.)+"
            + "(?:com|se|no|dk|fi|de|nl|fr|es|it|eu|net|org|io|co|uk|ch|at|be"
            + "|pl|us|ai|dev|app|biz|info|nu|ie|pt|cz|lt|lv|ee|is|ca|au|nz"
            + "|jp|cn|tech|online|shop|store|group|global|nordic|cloud)"
            + "(?![\\p{L}\\d@])(?:/[^\\s,;|]*)?");

    /**
     * LinkedIn is looked for first in each segment, so its URL is never taken as the website.
     */
    private static void urls(ArrayList<Seg> segs, Result r,
                             ArrayList<String> orphans) {
        ArrayList<String> found = new ArrayList<>();
        // Only the first LinkedIn value found is kept; later ones are still removed from the text.
        String linkedin = "";
        for (Seg s : segs) {
            if (s.used) continue;
            String t = s.text;
            Matcher m = LINKEDIN_URL.matcher(t);
            if (m.find()) {
                String u = trimUrl(m.group());
                if (linkedin.length() == 0) linkedin = u;
                t = t.substring(0, m.start()) + " " + t.substring(m.end());
            } else {
                // "LinkedIn: handle" - only taken when the handle looks like
                // one (in/, @, a hyphen or a digit)
                Matcher ml = LINKEDIN_LABEL.matcher(t);
                if (ml.find()) {
                    String id = ml.group(1);
                    // Example: "LinkedIn: anna-berg" passes through its hyphen and becomes
                    // "linkedin.com/in/anna-berg"; "LinkedIn: Annaberg" has no marker and stays in
                    // the text.
                    if (id.startsWith("in/") || id.startsWith("@")
                            || id.indexOf('-') >= 0 || hasDigit(id)) {
                        // An "@handle" is rewritten as "in/handle".
                        if (id.startsWith("@")) id = "in/" + id.substring(1);
                        else if (!id.startsWith("in/")) id = "in/" + id;
                        if (linkedin.length() == 0) {
                            linkedin = "linkedin.com/" + trimUrl(id);
                        }
                        t = t.substring(0, ml.start()) + " " + t.substring(ml.end());
                    }
                } else {
                    // Tried only when neither a LinkedIn URL nor a label was found; the lookbehind
                    // excludes a slash, so the "in/" of a full URL never matches here.
                    Matcher mb = LINKEDIN_BARE.matcher(t);
                    if (mb.find()) {
                        if (linkedin.length() == 0) {
                            linkedin = "linkedin.com/in/" + trimUrl(mb.group(1));
                        }
                        t = t.substring(0, mb.start()) + " " + t.substring(mb.end());
                    }
                }
            }
            // Full URLs go first and are removed, so URL_BARE cannot pick up the same address a
            // second time.
            for (Pattern p : new Pattern[]{URL_FULL, URL_BARE}) {
                Matcher um = p.matcher(t);
                // collect every match, remove it from the text
                StringBuilder rest = new StringBuilder();
                int lastEnd = 0;
                while (um.find()) {
                    String u = trimUrl(um.group());
                    // A match under four characters is skipped without moving lastEnd, so it stays
                    // in the text.
                    if (u.length() < 4) continue;
                    // A LinkedIn address seen here fills linkedin if that is still empty, and
                    // never becomes the website.
                    if (u.toLowerCase(Locale.ROOT).contains("linkedin.com")) {
                        if (linkedin.length() == 0) linkedin = u;
                    } else if (!found.contains(u)) {
                        found.add(u);
                    }
                    rest.append(t, lastEnd, um.start()).append(' ');
                    lastEnd = um.end();
                }
                // The text after the last match is appended; with no match, t is unchanged.
                t = rest.append(t.substring(lastEnd)).toString();
            }
            s.text = tidy(t);
            // The segment counts as consumed when only label words remain.
            if (s.empty() || cleanLabels(s.text).length() == 0) s.used = true;
        }
        if (linkedin.length() > 0) r.put("linkedin", linkedin, false);
        // The first website wins; any further ones go to orphans.
        if (found.size() > 0) r.put("website", found.get(0), false);
        for (int i = 1; i < found.size(); i++) orphans.add(found.get(i));
    }

    private static String trimUrl(String u) {
        // strip trailing punctuation that belongs to the sentence
        u = u.trim();
        while (u.length() > 0 && ".,;:)]}'\"".indexOf(u.charAt(u.length() - 1)) >= 0) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    // ---- org number --------------------------------------------------------

    private static final Pattern ORG_LABELLED = Pattern.compile(
            "(?i)(?<![\\p{L}])(" + ORG_LABELS + ")[\\s:.#\\-]*"
            + "([A-Za-z]{0,2}\\s?\\d[\\d .\\-/]{4,18}\\d[A-Za-z0-9]{0,2})");

    /**
     * Tells whether the matched label names a VAT number rather than an organisation number; it
     * searches anywhere in the label.
     */
    private static final Pattern VAT_WORD = Pattern.compile(
            "(?i)vat|moms|ust|mwst|tva|btw|nif|cif|iva");

    // Swedish organisation number 999999-9999
    private static final Pattern ORG_SE = Pattern.compile(
            "(?<![\\d\\-])[1-9]\\d{5}-\\d{4}(?![\\d\\-])");

    // SE 9999999999 01 : the organisation number plus 01
    private static final Pattern VAT_SE = Pattern.compile(
            "(?<![\\p{L}\\d])SE\\s?\\d{10}\\s?01(?!\\d)");

    /**
     * Collects at most one organisation number and one VAT number across the whole card, removing
     * every recognised number from its segment.
     */
    private static void orgNumber(ArrayList<Seg> segs, Result r,
                                  ArrayList<String> orphans) {
        // Only the first of each kind is kept; later ones are removed from the text and dropped.
        String org = "";
        String vat = "";
        for (Seg s : segs) {
            if (s.used) continue;
            String t = s.text;

            // labelled org/vat numbers
            Matcher m = ORG_LABELLED.matcher(t);
            StringBuilder rest = new StringBuilder();
            boolean hit = false;
            int last = 0;
            while (m.find()) {
                // Separators at the edges are stripped and inner whitespace runs collapse to one
                // space.
                String num = tidy(m.group(2)).replaceAll("\\s+", " ");
                boolean isVat = VAT_WORD.matcher(m.group(1)).find();
                if (isVat) {
                    // VAT numbers are uppercased so a country prefix reads the same, e.g.
                    // "se556677889901" becomes "SE556677889901".
                    if (vat.length() == 0) vat = num.toUpperCase(Locale.ROOT);
                } else if (org.length() == 0) org = num;
                hit = true;
                rest.append(t, last, m.start()).append(' ');
                last = m.end();
            }
            // Labelled numbers are cut out before the shape tests, so one number is not found
            // twice.
            if (hit) t = rest.append(t.substring(last)).toString();

            // no label: Swedish VAT and organisation numbers have their own shape
            Matcher v = VAT_SE.matcher(t);
            if (v.find()) {
                // Spaces are removed: "SE 5566778899 01" is stored as "SE556677889901".
                if (vat.length() == 0) vat = v.group().replaceAll("\\s+", "");
                t = t.substring(0, v.start()) + " " + t.substring(v.end());
            }
            Matcher se = ORG_SE.matcher(t);
            // The lookarounds reject a longer digit run or one joined by more hyphens, so only the
            // exact six-hyphen-four shape with a nonzero first digit matches.
            if (se.find()) {
                if (org.length() == 0) org = se.group();
                t = t.substring(0, se.start()) + " " + t.substring(se.end());
            }
            s.text = tidy(t);
            if (s.empty() || cleanLabels(s.text).length() == 0) s.used = true;
        }
        // When both numbers were found, the organisation number takes the field.
        if (org.length() > 0) {
            r.put("org_number", org, false);
            // a second number does not disappear - it becomes "other"
            if (vat.length() > 0) orphans.add("VAT " + vat);
        } else if (vat.length() > 0) {
            // With only a VAT number found, it fills org_number.
            r.put("org_number", vat, false);
        }
    }

    // ---- address: street / postcode / city / country -----------------------

    private static String countryOf(String piece) {
        // Null gives null.
        if (piece == null) return null;
        String raw = piece.trim();
        // These abbreviations are matched exactly as printed, before lowercasing, so a lowercase
        // "us" in running text is not taken as a country.
        if (raw.equals("UK")) return "United Kingdom";
        if (raw.equals("US") || raw.equals("U.S.") || raw.equals("U.S.A.")) {
            return "United States";
        }
        if (raw.equals("UAE")) return "United Arab Emirates";
        // Dots are dropped and hyphens become spaces, so "U.S.A" gives "usa" and "Pays-Bas" gives
        // "pays bas".
        String k = key(raw).replace(".", "").replace("-", " ").replaceAll("\\s+", " ").trim();
        // shorter keys would match common words ("no")
        if (k.length() < 3) return null;
        if (COUNTRY.containsKey(k)) return COUNTRY.get(k);
        return null;
    }

    /**
     * Returns the country as written on the card, not the canonical name, so "Sverige" stays
     * "Sverige"; an all-capital name longer than three characters is title-cased, so "SWEDEN"
     * becomes "Sweden" while "USA" stays.
     */
    private static String countryPrinted(String piece) {
        String country = countryOf(piece);
        if (country == null) return null;
        String t = tidy(piece);
        return allUpper(t) && t.length() > 3 ? titleCase(t) : t;
    }

    /**
     * Pull a known country out of the tail of a line - "Stockholm Sweden".
     * Returns {rest, country} where country is the printed name or null.
     */
    private static String[] splitCityCountry(String t) {
        // The head keeps a trailing comma at first; the final tidy of the head strips it, so
        // "Stockholm, Sweden" gives "Stockholm".
        t = tidy(t);
        String[] w = t.split(" ");
        // the longest tail (up to four words) is tried first
        for (int n = Math.min(4, w.length - 1); n >= 1; n--) {
            StringBuilder tail = new StringBuilder();
            for (int i = w.length - n; i < w.length; i++) {
                if (tail.length() > 0) tail.append(' ');
                tail.append(w[i]);
            }
            String printed = countryPrinted(tail.toString());
            if (printed != null) {
                StringBuilder head = new StringBuilder();
                for (int i = 0; i < w.length - n; i++) {
                    if (head.length() > 0) head.append(' ');
                    head.append(w[i]);
                }
                return new String[]{tidy(head.toString()), printed};
            }
        }
        // No country found: the whole tidied text, paired with null.
        return new String[]{t, null};
    }

    /**
     * Does this line read like a street address on its own?  A post box,
     * or a number together with a street word, no legal form and at most
     * 60 characters.
     */
    private static boolean looksLikeStreet(String s) {
        s = tidy(s);
        // A post box counts even without the other tests.
        if (POBOX.matcher(s).find()) return true;
        if (!hasDigit(s)) return false;
        // A company line, or one over 60 characters, is not a street even with a number and a
        // street word.
        if (LEGAL.matcher(s).find() || s.length() > 60) return false;
        return STREET_WORD_P.matcher(s).find();
    }

    /**
     * Fills postcode, city, street and country from unused segments through a fixed order of
     * rules, each rule reading what the earlier ones left.
     */
    private static void address(ArrayList<Seg> segs, Result r) {
        // index of the segment that held the postcode
        int pcIdx = -1;

        // Stops at the first segment that yields a postcode; pcIdx remembers where that was.
        for (int i = 0; i < segs.size() && !r.has("postcode"); i++) {
            Seg s = segs.get(i);
            if (s.used || s.empty()) continue;
            // A company line without digits cannot hold a postcode, since every postcode pattern
            // needs a digit.
            if (LEGAL.matcher(s.text).find() && !hasDigit(s.text)) continue;
            // On success postcode also fills city, and maybe street and country, and rewrites or
            // consumes the segment.
            if (postcode(s, r)) pcIdx = i;
        }

        // a postcode alone on its line: needs a street above it or a
        // line without digits below it
        if (!r.has("postcode")) {
            for (int i = 0; i < segs.size(); i++) {
                Seg s = segs.get(i);
                if (s.used) continue;
                Matcher m = PC_ALONE.matcher(s.text);
                // The whole segment must be the code; the first segment is skipped because nothing
                // stands above it.
                if (!m.find() || i == 0) continue;
                // Kept when the line above reads like a street, or when a following line exists
                // without digits, as a city line would. Example: "Storgatan 5" above "123 45" is
                // accepted.
                if (!looksLikeStreet(segs.get(i - 1).text)
                        && (i + 1 >= segs.size() || hasDigit(segs.get(i + 1).text))) {
                    continue;
                }
                String ctry = m.group(1);
                // Stored as a guess; the optional ISO prefix is only used for formatting here.
                r.put("postcode", fmtPostcode(m.group(2), ctry), true);
                s.used = true;
                pcIdx = i;
                break;
            }
        }

        // the first line that reads like a street
        if (!r.has("street")) {
            for (Seg s : segs) {
                // The first unused street-like line in reading order wins and is stored as sure.
                if (s.used || s.empty() || !looksLikeStreet(s.text)) continue;
                r.put("street", streetTidy(s.text), false);
                s.used = true;
                break;
            }
        }

        // the line directly above the postcode, "Name 12"
        if (!r.has("street") && pcIdx > 0) {
            Seg s = segs.get(pcIdx - 1);
            String t = tidy(s.text);
            if (!s.used
                    && STREET_NAME_NUM.matcher(t).find()
                    && !LEGAL.matcher(t).find()
                    && !JOB.matcher(t).find()
                    && !EMAIL.matcher(t).find()) {
                // Marked as a guess, since only its shape and position support it.
                r.put("street", streetTidy(t), true);
                s.used = true;
            }
        }

        // country on a line of its own
        for (Seg s : segs) {
            if (s.used || s.empty()) continue;
            // Labels are stripped, then the whole remainder must be a known country; only the
            // first match fills the field, and later ones stay unused.
            String plain = cleanLabels(s.text);
            String c = countryPrinted(plain);
            if (c != null && !r.has("country")) {
                r.put("country", c, false);
                s.used = true;
            }
        }

        // "City, Country" without a postcode
        if (!r.has("city")) {
            for (Seg s : segs) {
                if (s.used || s.empty()) continue;
                // Only lines with a comma and no digits are read as "City, Country".
                if (hasDigit(s.text) || s.text.indexOf(',') < 0) continue;
                String[] halves = splitCityCountry(s.text);
                // Needs a country at the end and more than one character before it.
                if (halves[1] == null || halves[0].length() <= 1) continue;
                // a real place needs an opening capital
                if (halves[0].split(" ").length > 3
                        || !Character.isUpperCase(halves[0].charAt(0))) continue;
                // The city is a guess, while the country printed on the card is sure; a country
                // found earlier is kept.
                r.put("city", halves[0], true);
                if (!r.has("country")) r.put("country", halves[1], false);
                s.used = true;
                // The first such line ends address.
                return;
            }
        }
    }

    private static String streetTidy(String s) {
        // label remnants must not stay in the street
        return tidy(cleanLabels(s));
    }

    /**
     * Look for a postcode with its city in one segment.  What stands before
     * the postcode may become the street.
     */
    private static boolean postcode(Seg seg, Result r) {
        String t = seg.text;
        // Tried first; read by PC_4 instead, "1234 AB Amsterdam" would give the city "AB
        // Amsterdam".
        Matcher nl = PC_NL.matcher(t);
        // Skipped when a phone label stands right before the digits.
        if (nl.find() && !PHONE_LABEL_END.matcher(t.substring(0, nl.start())).find()) {
            String pc = nl.group(1).replaceAll("\\s", "");
            // Any space is removed and one put back after the digits, so "1234AB" becomes "1234
            // AB".
            pc = pc.substring(0, 4) + " " + pc.substring(4);
            String[] cc = splitCityCountry(nl.group(2));
            return accept(seg, r, t.substring(0, nl.start()), pc, cc[0], cc[1],
                    null, t.substring(nl.end()), false);
        }

        // Here the zip comes after the city, which the digit-first patterns below cannot read.
        // Example: "Los Angeles, CA 90210" gives the city "Los Angeles, CA" and the postcode
        // "90210".
        Matcher us = PC_US.matcher(t);
        if (us.find()) {
            String city = tidy(us.group(1)) + ", " + us.group(2);
            return accept(seg, r, t.substring(0, us.start()), us.group(3),
                    city, null, null, t.substring(us.end()), false);
        }

        Matcher uk = PC_UK.matcher(t);
        // real UK codes are 5-7 characters without spaces
        if (uk.find() && ukPostcodeLength(uk.group(1))) {
            String pc = uk.group(1).replaceAll("\\s", "");
            // The last three characters form the inward part, so "SW1A1AA" becomes "SW1A 1AA".
            pc = pc.substring(0, pc.length() - 3) + " " + pc.substring(pc.length() - 3);
            // "street, city POSTCODE" or "city POSTCODE" before the code
            String left = tidy(t.substring(0, uk.start()));
            String street;
            String city = "";
            // Example: "10 Main Street, London SW1A 1AA" gives the street "10 Main Street" and the
            // city "London".
            int c = left.lastIndexOf(',');
            if (c >= 0) {
                city = tidy(left.substring(c + 1));
                street = tidy(left.substring(0, c));
            } else if (left.length() > 0 && !hasDigit(left) && !looksLikeStreet(left)) {
                street = "";
                city = left;
            } else {
                // Text with digits or a street word before the code is kept as the street, and the
                // city stays empty.
                street = left;
            }
            String[] cc = splitCityCountry(city);
            // Passed as sure, so accept takes the postcode even without a city.
            return accept(seg, r, street, pc, cc[0], cc[1], null,
                    t.substring(uk.end()), true);
        }

        // continental and Nordic forms
        Pattern[] pats = {PC_SE, PC_5, PC_4};
        for (int pi = 0; pi < pats.length; pi++) {
            Matcher pm = pats[pi].matcher(t);
            // Every match of each pattern is tried until one is accepted; a rejected match falls
            // through to the next match and then to the next pattern.
            while (pm.find()) {
                // digits after a phone label are not a postcode
                String head = t.substring(0, pm.start());
                if (PHONE_LABEL_END.matcher(head).find()) continue;
                String iso = pm.group(1);
                // A prefix that is not a known ISO code rejects the match.
                if (iso != null && !ISO.containsKey(iso)) continue;
                String digits = pm.group(2);
                // four digits are the weakest reading: they need an ISO
                // prefix, a line start, a comma or a house number before them
                if (pi == 2) {
                    String ctx = head.trim();
                    // Text ending in a word, as in "Acme 1234 Oslo", gives no label, while
                    // "Storgatan 5 1234 Oslo" is labelled through its house number.
                    boolean labelled = iso != null
                            || ctx.length() == 0 || ctx.endsWith(",")
                            || Character.isDigit(ctx.charAt(ctx.length() - 1))
                            || ctx.matches(".*\\d\\s*[A-Za-z]?$");
                    // Four digits always fit an int.
                    int year = Integer.parseInt(digits);
                    // a bare year at the start of a line is no postcode
                    if (!labelled || iso == null && year >= 1900 && year <= 2100
                            && ctx.length() == 0) {
                        continue;
                    }
                }
                // The city may end with a country: "12345 Berlin Germany" splits off "Germany".
                String[] cc = splitCityCountry(pm.group(3));
                // fmtPostcode gives a five-digit code its space when the prefix is SE.
                if (accept(seg, r, head, fmtPostcode(digits, iso), cc[0], cc[1], iso,
                        t.substring(pm.end()), false)) return true;
            }
        }
        return false;
    }

    /** Plausible UK postcode length ("B203AD", "SA18 3RR"). */
    private static boolean ukPostcodeLength(String pc) {
        String s = pc.replaceAll("\\s", "");
        return s.length() >= 5 && s.length() <= 7;
    }

    /**
     * Writes postcode and city, then decides on the country and on what happens to the text before
     * the postcode.
     */
    private static boolean accept(Seg seg, Result r, String streetPart,
                                  String pc, String city, String ctry,
                                  String iso, String after, boolean sure) {
        city = tidy(city == null ? "" : city);
        // A non-UK match needs a city; returning false lets the caller try the next match.
        if (city.length() == 0 && !sure) return false;

        // Postcode and city are written as sure, replacing any earlier value.
        r.put("postcode", pc, false);
        r.put("city", city, false);

        // a country word right after the place
        if (ctry == null) {
            String tail = tidy(after);
            if (tail.length() > 0) {
                String printed = countryPrinted(tail);
                if (printed != null) ctry = printed;
            }
        }
        // a country taken only from the ISO prefix is a guess
        boolean guess;
        // Example: "SE-123 45 Stockholm" gives Sweden as a guess, while a country printed on the
        // card is stored as sure.
        if (ctry == null && iso != null && ISO.containsKey(iso)) {
            ctry = ISO.get(iso);
            guess = true;
        } else {
            guess = false;
        }
        // An earlier country is never replaced.
        if (ctry != null && !r.has("country")) r.put("country", ctry, guess);

        String st = tidy(streetPart);
        if (st.length() > 0) {
            // This happens when a street is already known, or when the text has neither a digit
            // nor a street word. Example: "Storgatan 5, 123 45 Stockholm" instead fills street
            // with "Storgatan 5".
            if (r.has("street") || !hasDigit(st) && !looksLikeStreet(st)) {
                // the part before the postcode stays for the other rules
                seg.text = st;
                return true;
            }
            r.put("street", streetTidy(st), false);
        }
        // The whole segment is consumed.
        seg.text = "";
        seg.used = true;
        return true;
    }

    /** Swedish postcodes are written "123 45". */
    private static String fmtPostcode(String digits, String iso) {
        // Example: "12345" with the prefix "SE" becomes "123 45"; with no prefix or another one it
        // stays "12345".
        String d = digits.trim();
        if (d.matches("\\d{3} \\d{2}")) return d;
        if (d.matches("\\d{5}") && "SE".equals(iso)) {
            return d.substring(0, 3) + " " + d.substring(3);
        }
        return d;
    }

    // ---- phones -------------------------------------------------------------

    private static final int K_NONE = 0, K_PHONE = 1, K_MOBILE = 2,
            K_FAX = 3, K_TELFAX = 4;

    /**
     * A number may start with + or 00 and an opening parenthesis, then runs 6 to 28 characters of
     * digits, spaces, dots, hyphens, slashes and parentheses, beginning and ending with a digit;
     * the digit count is checked later.
     */
    private static final Pattern PHONE = Pattern.compile(
            "(?<![\\p{L}\\d])(?:\\+\\s?|00)?\\(?\\d[\\d\\s().\\-/]{4,26}\\d(?![\\p{L}\\d])");

    // phone kinds by the label at the end of the text before the number
    private static final Pattern FAX_TAIL =
            Pattern.compile("(?:^|[^a-z])(?:fax|telefax|faksi|fx|f)$");
    /**
     * All tail patterns are matched against key output, so they are lowercase and accent-free; the
     * (?:^|[^a-z]) start keeps "m" or "f" from matching the end of a longer word.
     */
    private static final Pattern MOB_TAIL = Pattern.compile(
            "(?:^|[^a-z])(?:mobile|mobil|mob|cell|cellular|handy|gsm|movil"
            + "|mobiel|portable|matkapuhelin|kannykka|mb|m)$");
    // single letters = abbreviations printed on cards
    private static final Pattern TEL_TAIL = Pattern.compile(
            "(?:^|[^a-z])(?:tel|tele|telefon|telefono|telephone|telephon"
            + "|telefoon|telefone|phone|ph|direct|direkt|direktnr|vaxel|vaxelnr"
            + "|switchboard|office|work|arbets|tlf|tlfn|tfn|puh|puhelin"
            + "|standard|central|reception|kontor|dir|t|d|w|p|o)$");
    /**
     * Matches a combined "tel/fax" label, which FAX_TAIL would otherwise claim.
     */
    private static final Pattern TELFAX_TAIL =
            Pattern.compile("(?:tel|telefon|phone|tlf|telephone)\\s*[/&+]"
                    + "\\s*(?:fax|telefax)$");

    private static int kindOf(String before) {
        // Lowercased and accent-stripped, so "Växel" matches "vaxel".
        String k = key(before).trim();
        // Trailing colons, dots, hyphens, spaces and hashes are stripped, so only the label word
        // is tested.
        while (k.length() > 0 && (k.endsWith(":") || k.endsWith(".")
                || k.endsWith("-") || k.endsWith(" ") || k.endsWith("#"))) {
            k = k.substring(0, k.length() - 1);
        }
        // No text before the number: unlabelled.
        if (k.length() == 0) return K_NONE;
        // Only the last 24 characters count, since the label that belongs to the number touches
        // it.
        if (k.length() > 24) k = k.substring(k.length() - 24);
        // Order matters: "tel/fax" ends in "fax", so the combined test goes first, and fax comes
        // before mobile and phone. Example: "Mob.:" gives "mob" and K_MOBILE.
        if (TELFAX_TAIL.matcher(k).find()) return K_TELFAX;
        if (FAX_TAIL.matcher(k).find()) return K_FAX;
        if (MOB_TAIL.matcher(k).find()) return K_MOBILE;
        if (TEL_TAIL.matcher(k).find()) return K_PHONE;
        return K_NONE;
    }

    /**
     * Date and four-digit range shapes that PHONE would otherwise accept as numbers.
     */
    private static final Pattern DATE_LIKE = Pattern.compile(
            "^\\d{4}-\\d{1,2}-\\d{1,2}$|^\\d{1,2}[./]\\d{1,2}[./]\\d{2,4}$"
            + "|^\\d{4}\\s*-\\s*\\d{4}$");

    // a phone label at the end of a text
    private static final Pattern PHONE_LABEL_END =
            Pattern.compile("(?i)(?:tel|telefon|phone|mobil|mobile|fax|cell"
                    + "|mob|tlf|handy|direkt|direct|vaxel|v\u00e4xel)"
                    + "\\s*[:.]?\\s*$");

    /** Format a phone number: international ones with spaces only. */
    static String tidyPhone(String s) {
        // A "(0)" trunk marker is removed: "+46 (0)8-123 45 67" ends as "+46 8 123 45 67".
        String t = s.trim().replaceAll("\\(\\s*0\\s*\\)", " ");
        boolean intl;
        if (t.startsWith("+")) {
            intl = true;
        } else if (t.startsWith("00") && t.length() > 6) {
            t = "+" + t.substring(2);
            intl = true;
        } else {
            intl = false;
        }
        if (intl) {
            // International numbers keep only digits and single spaces after the plus.
            return "+" + t.substring(1).replaceAll("[\\-.()/]", " ").replaceAll("\\s+", " ").trim();
        }
        // National numbers keep hyphens tight and parentheses spaced: "08 - 123 45" becomes
        // "08-123 45", and "(08)123" becomes "(08) 123".
        String p = t.replaceAll("\\s+", " ").replaceAll("\\s*-\\s*", "-")
                .replaceAll("\\s*\\)\\s*", ") ").replaceAll("\\(\\s*", "(").trim();
        // Dangling separators at either end are removed; a leading parenthesis stays.
        while (p.length() > 0 && (p.endsWith("-") || p.endsWith(".")
                || p.endsWith("/") || p.endsWith("("))) {
            p = p.substring(0, p.length() - 1).trim();
        }
        while (p.length() > 0 && (p.startsWith("-") || p.startsWith(".") || p.startsWith("/"))) {
            p = p.substring(1).trim();
        }
        return p;
    }

    /** Mobile number by its prefix, per country code or national form. */
    static boolean isMobileNumber(String s) {
        // Prefix tests run on the digits only; the plus sign is read from the original string.
        String d = s.replaceAll("\\D", "");
        // An international number is judged by the digits after its country calling code. For
        // example "+46 70 123 45 67" leaves "701234567", which starts with 7 and counts as mobile;
        // any calling code not listed gives false.
        if (s.startsWith("+")) {
            if (d.startsWith("46")) return d.substring(2).startsWith("7");
            if (d.startsWith("44")) return d.substring(2).startsWith("7");
            if (d.startsWith("49")) {
                String n = d.substring(2);
                return n.startsWith("15") || n.startsWith("16") || n.startsWith("17");
            }
            if (d.startsWith("31")) return d.substring(2).startsWith("6");
            if (d.startsWith("33")) {
                String n = d.substring(2);
                return n.startsWith("6") || n.startsWith("7");
            }
            if (d.startsWith("34")) {
                String n = d.substring(2);
                return n.startsWith("6") || n.startsWith("7");
            }
            if (d.startsWith("39")) return d.substring(2).startsWith("3");
            if (d.startsWith("358")) {
                String n = d.substring(3);
                return n.startsWith("4") || n.startsWith("50");
            }
            if (d.startsWith("47")) {
                String n = d.substring(2);
                return n.startsWith("4") || n.startsWith("9");
            }
            if (d.startsWith("41")) {
                String n = d.substring(2);
                return n.startsWith("76") || n.startsWith("77") || n.startsWith("78") || n.startsWith("79");
            }
            if (d.startsWith("43")) return d.substring(2).startsWith("6");
            if (d.startsWith("32")) return d.substring(2).startsWith("4");
            return false;
        }
        // National forms: a leading "07", a ten-digit "06", "015", "016" or "017" with at least
        // ten digits, or nine digits starting with 6 or 7 and no hyphen.
        if (d.startsWith("07")) return true;
        if (d.length() == 10 && d.startsWith("06")) return true;
        if (d.startsWith("015") || d.startsWith("016") || d.startsWith("017")) {
            return d.length() >= 10;
        }
        return d.length() == 9 && (d.startsWith("6") || d.startsWith("7")) && !s.contains("-");
    }

    /** A short segment that is only a phone label. */
    private static boolean labelOnly(String t) {
        t = tidy(t);
        // Up to 14 characters and ending in a recognised label, so "Mobile:" standing alone
        // qualifies.
        return t.length() != 0 && t.length() <= 14
                && kindOf(t) != K_NONE;
    }

    /**
     * Finds every phone number in the unused segments, types it by its label or its shape, and
     * removes it from the text.
     */
    private static void phones(ArrayList<Seg> segs, Result r,
                               ArrayList<String> orphans) {
        // Counts unlabelled numbers over the whole card, not per segment.
        int plain = 0;
        for (int si = 0; si < segs.size(); si++) {
            Seg s = segs.get(si);
            if (s.used) continue;
            // a slash between two numbers is a separator
            String t2 = s.text.replaceAll("(?<=\\d)\\s+/\\s+(?=[\\d+(])", " ; ");
            // a line can carry several phones
            Matcher m = PHONE.matcher(t2);
            StringBuilder rest = new StringBuilder();
            boolean hit = false;
            int last = 0;
            while (m.find()) {
                String raw = m.group().trim();
                // "(0)" is not counted; 7 to 15 digits are accepted. A match outside that range,
                // or shaped like a date, is skipped without moving last, so it stays in the text.
                int digits = countDigits(raw.replaceAll("\\(\\s*0\\s*\\)", ""));
                if (digits < 7 || digits > 15) continue;
                if (DATE_LIKE.matcher(raw).find()) continue;

                // Only the text since the previous number counts as its label, so "Tel 08-123 45
                // 67 Fax 08-765 43 21" types each number by its own label.
                String before = t2.substring(last, m.start());
                int kind = kindOf(before);
                // With no label in front, up to two earlier segments are checked for a label
                // standing alone.
                if (kind == K_NONE && tidy(before).length() == 0) {
                    // the label may stand as its own segment just before
                    for (int up = 1; up <= 2; up++) {
                        if (si - up < 0) break;
                        Seg prev = segs.get(si - up);
                        // Example: two rows 20 high allow centres up to 24 + 10 = 34 apart, so a
                        // label on the same row or on the row just above qualifies.
                        if (!prev.used && labelOnly(prev.text)
                                && Math.abs(prev.cy() - s.cy())
                                < Math.max(prev.h(), s.h()) * 1.2f
                                    + s.h() * 0.5f) {
                            kind = kindOf(prev.text);
                            // The label segment is consumed so it does not reach "other".
                            prev.used = true;
                            break;
                        }
                    }
                }
                String num = tidyPhone(raw);
                boolean sure;
                if (kind == K_NONE) {
                    // no label: kind by the number; only the first plain
                    // number or a mobile is taken as sure
                    plain++;
                    if (isMobileNumber(num)) kind = K_MOBILE;
                    else kind = K_PHONE;
                    sure = plain == 1 || kind == K_MOBILE;
                } else {
                    sure = true;
                    // A combined tel/fax number is stored as phone.
                    if (kind == K_TELFAX) kind = K_PHONE;
                }
                // field already taken: the number goes to "other"
                if (!assign(r, kind, num, sure, orphans)) orphans.add(num);

                // The number is cut out, and the text around it is kept.
                rest.append(t2, last, m.start()).append(' ');
                last = m.end();
                hit = true;
            }
            // A segment without a number is left untouched.
            if (!hit) continue;
            s.text = tidy(rest.append(t2.substring(last)).toString());
            if (s.empty() || cleanLabels(s.text).length() == 0) s.used = true;
        }
    }

    private static boolean assign(Result r, int kind, String num,
                                  boolean sure, ArrayList<String> orphans) {
        // Mobile and fax have their own fields; phone, tel/fax and unlabelled landlines share
        // "phone".
        String f = kind == K_MOBILE ? "mobile" : kind == K_FAX ? "fax" : "phone";
        // A free field takes the number; a number that is not sure is flagged as a guess.
        if (!r.has(f)) {
            r.put(f, num, !sure);
            return true;
        }
        // second plain number: taken as mobile if it is one
        if (kind == K_PHONE && !r.has("mobile") && isMobileNumber(num)) {
            r.put("mobile", num, true);
            return true;
        }
        return false;
    }

    // ---- labels -------------------------------------------------------------

    // field labels in many languages
    private static final Pattern LABELS_ALL = Pattern.compile(
            "(?i)(?<![\\p{L}])(?:e-?mail|e-?post|epost|mail"
            + "|web(?:site|b|bsite|page)?|www|url|internet|hemsida"
            + "|adress|address|adr|bes\u00f6ksadress|besoksadress"
            + "|postadress|visiting address|postal address"
            + "|bes\u00f8ksadresse|postadresse|anschrift"
            + "|adresse|direcci\u00f3n|direccion|domicilio"
            + "|tel|telefon|telefono|telephone|phone|mobile|mobil|mob"
            + "|cell|handy|fax|telefax|v\u00e4xel|vaxel|direkt|direct"
            + "|office|linkedin|org\\.?\\s?nr|vat)"
            + "(?![\\p{L}])\\s*[:.]?");

    // a single capital letter used as a label: "T:", "M."
    private static final Pattern LABEL_LETTER = Pattern.compile(
            "(?<![\\p{L}\\d])[TMFDEWPAO]\\s*[:.](?![\\p{L}\\d])");

    private static String cleanLabels(String s) {
        // Label words are removed wherever they stand, with a following colon or dot, and not only
        // at the start: "Office Manager" leaves "Manager".
        String t = LABELS_ALL.matcher(s).replaceAll(" ");
        // A single capital letter followed by a colon or dot, as in "T: 123", is removed too.
        t = LABEL_LETTER.matcher(t).replaceAll(" ");
        String cleaned = tidy(t);
        // a single letter or digit left is nothing
        if (countLetters(cleaned) + countDigits(cleaned) <= 1) return "";
        return cleaned;
    }

    // ---- names, titles, companies ----------------------------------------

    private static final Pattern DEPT = Pattern.compile(
            "(?i)(?<![\\p{L}])(department|dept\\.?|avdelning|avd\\.?"
            + "|abteilung|abt\\.|d\u00e9partement|departement"
            + "|departamento|afdeling|osasto|division"
            + "|divisjon|avdeling)(?![\\p{L}])");

    /**
     * Case-sensitive, so only forms written as listed count; the boundaries on letters and digits
     * keep "AB" from matching inside "LAB".
     */
    private static final Pattern LEGAL = Pattern.compile(
            "(?<![\\p{L}\\d])(?:AB|HB|KB|AS|ASA|A/S|A/B|ApS|Oy|Oyj|Ab|GmbH|GMBH|AG|KG|UG|OHG"
            + "|Ltd\\.?|LTD\\.?|Limited|LIMITED|LLC|LLP|Inc\\.?|INC\\.?|Incorporated|Corp\\.?"
            + "|Corporation|B\\.V\\.?|BV|N\\.V\\.?|NV|SA|S\\.A\\.?|SAS|SARL|S\\.L\\.?|SL"
            + "|S\\.r\\.l\\.?|Srl|SRL|S\\.p\\.A\\.?|SpA|Pty|PLC|Plc|Aktiebolag|e\\.V\\."
            + "|Sp\\. z o\\.o\\.)(?![\\p{L}\\d])");

    // job words in many languages
    private static final String[] JOB_WORDS = {
            "CEO", "CTO", "CFO", "COO", "CMO", "CIO", "CSO", "VD",
            "VP", "Manager", "Chef", "Director", "Direktör", "Direktor",
            "Direktør", "Sales", "Säljare", "Försäljning", "Engineer",
            "Ingenjör", "Developer", "Utvecklare", "Consultant", "Konsult",
            "Konsulent", "Key Account", "Head of", "Partner", "Owner",
            "Ägare", "Founder", "Co-founder", "Cofounder", "Grundare",
            "Purchaser", "Inköpare", "Inköp", "Project", "Projektledare",
            "Technician", "Tekniker", "Support", "Marketing", "Marknad",
            "Marknadsföring", "Account", "Specialist", "Advisor", "Adviser",
            "Rådgivare", "Rådgiver", "President", "Vice", "Assistant",
            "Assistent", "Coordinator", "Samordnare", "Lead", "Officer",
            "Geschäftsführer", "Geschäftsleitung", "Vertrieb", "Verkaufsleiter",
            "Leiter", "Inhaber", "Berater", "Vorstand", "Directeur",
            "Directrice", "Responsable", "Gérant", "Gerant", "Président",
            "Ingénieur", "Gerente", "Jefe", "Ejecutivo", "Ventas", "Técnico",
            "Ingeniero", "Director General", "Administrator", "Controller",
            "Ekonomichef", "Arkitekt", "Architect", "Designer", "Analyst",
            "Supervisor", "Representative", "Representant", "Executive",
            "Secretary", "Sekreterare", "Chairman", "Ordförande",
            "Managing", "Principal", "Kundansvarig", "Ansvarig", "Handläggare",
            "Platschef", "Bestuurder", "Eigenaar", "Verkoper", "Medewerker",
            "Adviseur", "Daglig leder", "Salgssjef", "Johtaja",
            "Toimitusjohtaja", "Myyntipäällikkö", "Päällikkö", "Asiantuntija",
            "Business Development"
    };

    /**
     * Built once from JOB_WORDS as a case-insensitive alternation with letter boundaries; each
     * space inside a phrase becomes \s+, so "Head  of" still matches.
     */
    private static final Pattern JOB;
    static {
        StringBuilder jp = new StringBuilder(
                "(?i)(?<![\\p{L}])(?:");
        for (int i = 0; i < JOB_WORDS.length; i++) {
            if (i > 0) jp.append('|');
            jp.append(JOB_WORDS[i].replace(" ", "\\s+"));
        }
        jp.append(")(?![\\p{L}])");
        JOB = Pattern.compile(jp.toString());
    }

    // compound job words ending in a job noun - Projektchef, Vertriebsleiter
    private static final Pattern JOB_SUFFIX = Pattern.compile(
            "(?i)(?<![\\p{L}])\\p{L}{2,}(?:chef|ledare|ansvarig|ingenjör|konsult"
            + "|säljare|utvecklare|tekniker|direktör|samordnare|sekreterare"
            + "|handläggare|arkitekt|assistent|specialist|rådgivare|koordinator"
            + "|förman|leiter|berater|manager|ingenieur|sjef|päällikkö|johtaja)"
            + "(?![\\p{L}])");

    // words that mark a company rather than a person
    private static final Pattern CORP_WORDS = Pattern.compile(
            "(?i)(?<![\\p{L}])(nordic|group|gruppen|systems?|solutions?|technolog(?:y|ies)|teknik"
            + "|services?|service|consulting|industries|industri|international|partners|holding"
            + "|trading|design|studio|logistics|logistik|electronics|components|software|media"
            + "|energy|energi|bygg|fastigheter|f\u00f6rvaltning|handel|verkstad|invest|bank|hotel"
            + "|hotell|restaurant|caf\u00e9|cafe|clinic|klinik|shop|store|center|centre|labs?"
            + "|engineering|production|produktion|agency|byr\u00e5|supply|distribution|security"
            + "|sverige|sweden|europe|global|worldwide|company|corporation|enterprise|enterprises"
            + "|associates|network|networks|digital|data|systems|machines|tools|products)"
            + "(?![\\p{L}])");

    /**
     * Fills department, title, company and the name fields from the unused segments, using the
     * mail address and domains found earlier as evidence.
     */
    private static void text(ArrayList<Seg> segs, Result r,
                             ArrayList<String> orphans) {
        // Empty when the card has only free-mail addresses or none at all, which switches off
        // every domain-based rule below.
        HashSet<String> domainParts = domainStems(r);
        // Only the first email is used as name evidence.
        ArrayList<String> emailLocal = localTokens(r.get("email"));

        ArrayList<Cand> cand = new ArrayList<>();
        // The tallest candidate's height, used to scale the name scores; it starts at 1.
        float maxH = 1f;
        for (Seg s : segs) {
            if (s.used) continue;
            String t = cleanLabels(s.text);
            // Text under two characters after label removal is consumed, so it does not reach
            // "other".
            if (t.length() < 2) { s.used = true; continue; }

            // a department line without a job word
            if (DEPT.matcher(t).find() && !r.has("department")
                    && !JOB.matcher(t).find() && (words(t) <= 6)) {
                // Example: "Department: Logistics" keeps "Logistics".
                int colon = t.indexOf(':');
                if (colon >= 0 && colon + 1 < t.length()) {
                    t = tidy(t.substring(colon + 1));
                } else {
                    // no colon: drop the department word itself
                    String stripped = tidy(t.replaceAll(
                            "(?i)(department|dept\\.?|avdelning|avd\\.?"
                            + "|abteilung|abt\\.|d\u00e9partement|departement"
                            + "|departamento|afdeling|osasto|division|divisjon|avdeling)"
                            + "\\s*:?", " "));
                    // Example: "IT Department" becomes "IT"; a bare "Department" strips to nothing
                    // and is kept as printed.
                    if (stripped.length() >= 2) t = stripped;
                }
                r.put("department", t, false);
                s.used = true;
                continue;
            }
            // "Title at Company" / "Title, Company" in one line
            if (JOB.matcher(t).find() && LEGAL.matcher(t).find()) {
                // Cuts at the last ", ", " - " or " at ", whichever comes latest.
                int cut = Math.max(t.lastIndexOf(", "),
                        Math.max(t.lastIndexOf(" - "),
                                 t.toLowerCase(Locale.ROOT).lastIndexOf(" at ")));
                if (cut > 0) {
                    boolean atWord = t.toLowerCase(Locale.ROOT).startsWith(" at ", cut);
                    String a = tidy(t.substring(0, cut));
                    // Skips the separator itself: four characters for " at ", three for " - " and
                    // two for ", ". Example: "Sales Manager at Acme AB" gives the title "Sales
                    // Manager" and the company "Acme AB".
                    String b = tidy(t.substring(Math.min(t.length(),
                            cut + (atWord ? 4 : (t.startsWith(" - ", cut) ? 3 : 2)))));
                    // which side holds the job word?
                    if (JOB.matcher(a).find() && LEGAL.matcher(b).find()
                            && !r.has("title") && !r.has("company")) {
                        r.put("title", a, false);
                        r.put("company", b, false);
                        s.used = true;
                        continue;
                    }
                    // The reverse order, "Acme AB, Sales Manager", fills the same fields; either
                    // way, only when neither title nor company is set yet.
                    if (LEGAL.matcher(a).find() && JOB.matcher(b).find()
                            && !r.has("title") && !r.has("company")) {
                        r.put("company", a, false);
                        r.put("title", b, false);
                        s.used = true;
                        continue;
                    }
                }
            }

            Cand c = new Cand();
            c.seg = s;
            c.text = t;
            c.height = s.h();
            // A line with both a legal form and a digit, such as a company together with its
            // address, is not treated as a company line.
            c.legal = LEGAL.matcher(t).find() && !hasDigit(t);
            // Job lines are limited to 70 characters without digits.
            c.job = (JOB.matcher(t).find() || JOB_SUFFIX.matcher(t).find())
                    && !hasDigit(t) && t.length() <= 70;
            c.dept = false;
            cand.add(c);
            if (c.height > maxH) maxH = c.height;
        }

        // name candidates
        ArrayList<NameScore> names = new ArrayList<>();
        // Scores every possible name line; a higher score means the line is more likely the
        // person's name.
        for (Cand c : cand) {
            // a job line without a legal form is no name
            if (c.job && !c.legal) continue;
            NameInfo info = nameOf(c.text);
            // A company line never scores as a name.
            if (info == null || c.legal) continue;
            NameScore ns = new NameScore();
            ns.cand = c;
            ns.info = info;
            ns.evidence = emailEvidence(info.core, emailLocal);
            ns.dict = dictHit(info);
            // A single word needs mail evidence to count as a name at all.
            if (info.core.size() == 1 && ns.evidence < 10) continue;
            int sc = 0;
            // Two or three words give 10, one word 6 and four words 4.
            sc += info.core.size() == 1 ? 6 : (info.core.size() > 3 ? 4 : 10);
            sc += ns.evidence;
            if (ns.dict) sc += 8;
            // Up to 8 for size: the tallest line gets 8, and one half as tall gets 4.
            sc += Math.round(8f * c.height / maxH);
            // Company words cost 14.
            if (CORP_WORDS.matcher(c.text).find()) sc -= 14;
            // a line matching the mail domain is more likely the company
            if (matchesDomain(c.text, domainParts)) {
                if (ns.evidence < 20) sc -= 8;
            }
            ns.score = sc;
            names.add(ns);
        }

        // company: a line with a legal form; one matching the domain wins,
        // else the taller one
        Cand company = null;
        // Among lines with a legal form, one matching a domain stem beats one that does not; when
        // both match or both do not, the taller wins, and on a tie the earlier line stays.
        for (Cand c : cand) {
            if (c.legal && (!c.job || LEGAL.matcher(c.text).find())
                    && (company == null
                        || (matchesDomain(c.text, domainParts)
                                && !matchesDomain(company.text, domainParts))
                        || (matchesDomain(c.text, domainParts)
                                == matchesDomain(company.text, domainParts)
                                && c.height > company.height))) {
                company = c;
            }
        }
        boolean companySure = company != null;
        // no legal form: the tallest line matching the mail domain that is
        // not a name
        if (company == null && !domainParts.isEmpty()) {
            for (Cand c : cand) {
                if (c.job || hasDigit(c.text) || words(c.text) > 5
                        || !matchesDomain(c.text, domainParts)) continue;
                NameInfo info = nameOf(c.text);
                if (info != null && (emailEvidence(info.core, emailLocal) >= 10 || dictHit(info))) continue;
                // Only a strictly taller line replaces the current pick.
                if (company != null && !(c.height > company.height)) continue;
                company = c;
            }
            companySure = company != null;
        }
        // a company name printed over two lines
        Cand logo = mergeLogo(company, cand, names, domainParts, null, null);
        if (logo != null) {
            company = logo;
            companySure = true;
        }

        // full name
        Cand nameCand = null;
        NameScore best = null;
        NameScore second = null;
        // Strict comparisons keep the earlier candidate on a tie.
        for (NameScore ns : names) {
            if (company != null && ns.cand == company) continue;
            if (best == null || ns.score > best.score) {
                second = best; best = ns;
            } else if (second == null || ns.score > second.score) {
                second = ns;
            }
        }
        // The first ranking only shows that a candidate exists; the job bonus can change the
        // order, so the ranking is redone.
        if (best != null) {
            // a name next to a job line gets a bonus
            for (NameScore ns : names) {
                if (company != null && ns.cand == company) continue;
                for (Cand c : cand) {
                    // Plus 5, at most once per name, for a job line without a legal form directly
                    // above or below it.
                    if (c.job && !c.legal && nextTo(ns.cand.seg, c.seg)) {
                        ns.score += 5;
                        break;
                    }
                }
            }
            best = null;
            second = null;
            for (NameScore ns : names) {
                if (company != null && ns.cand == company) continue;
                if (best == null || ns.score > best.score) {
                    second = best; best = ns;
                } else if (second == null || ns.score > second.score) {
                    second = ns;
                }
            }
        }
        // A best score under 11 gives no name.
        if (best != null && best.score >= 11) {
            nameCand = best.cand;
            NameInfo info = best.info;
            // a guess without mail or dictionary evidence and a close
            // runner-up, a swapped name, four parts or a single word
            boolean guess = best.evidence < 10 && !best.dict
                    && (second == null
                        ? best.score < 14 : best.score - second.score < 6
                          || best.score < 16)
                    || info.swapped || info.core.size() == 4
                    || info.core.size() == 1;
            // full includes honorifics but not suffixes, which go to "other".
            String full = info.full();
            r.put("full_name", full, guess);
            // splitName parses the full name again, so honorifics stay out of the first and last
            // name.
            String[] fl = splitName(full);
            // A name without a last part is also flagged.
            r.put("first_name", fl[0], guess || fl[1].length() == 0);
            r.put("last_name", fl[1], guess || fl[1].length() == 0);
            nameCand.seg.used = true;
            for (String sfx : info.suffix) orphans.add(sfx);
        }

        // title: the job line closest to the name, else the topmost
        Cand jobCand = null;
        float jobScore = Float.MAX_VALUE;
        for (Cand c : cand) {
            if (!c.job) continue;
            // The name line and the company line are never the title.
            if (c == nameCand || c.legal && c == company) continue;
            // dist favours the nearest row and, more weakly, the same column; without a name the
            // smallest centre, the topmost line, wins.
            float score = nameCand != null
                    ? dist(nameCand.seg, c.seg) : c.seg.cy();
            if (score < jobScore) { jobScore = score; jobCand = c; }
        }
        if (jobCand != null) {
            r.put("title", jobCand.text, false);
            jobCand.seg.used = true;
        }

        // company
        Cand compGuess;
        if (company != null) {
            r.put("company", company.text, !companySure);
            company.seg.used = true;
            compGuess = company;
        } else {
            // the tallest line left without digits or job words
            Cand guessed = null;
            for (Cand c : cand) {
                if (c != nameCand && c != jobCand && !c.seg.used
                        && !c.job && !hasDigit(c.text) && words(c.text) <= 6
                        && countLetters(c.text) >= 3) {
                    // A line must be more than half a unit taller to replace the pick, so near
                    // ties keep the earlier line.
                    if (guessed == null || c.height > guessed.height + 0.5f) {
                        guessed = c;
                    }
                }
            }
            // Accepted when there is no name, when it is at least 80% of the name's height, or
            // when it has company words.
            if (guessed != null
                    && (nameCand == null
                        || guessed.height >= nameCand.height * 0.8f
                        || CORP_WORDS.matcher(guessed.text).find())) {
                // A guess when a name was found or when there were more than two candidates.
                r.put("company", guessed.text,
                        nameCand != null || cand.size() > 2);
                guessed.seg.used = true;
                compGuess = guessed;
            } else {
                compGuess = company;
            }
        }

        // a company found on one line may continue on the next
        if (compGuess != null && !compGuess.merged && r.has("company")) {
            Cand joined = mergeLogo(compGuess, cand, names, domainParts,
                    nameCand, jobCand);
            if (joined != null) {
                r.put("company", joined.text, true);
            }
        }

        // no job word: the line next to the name is guessed as title
        if (!r.has("title") && nameCand != null && r.has("company")) {
            Cand near = null;
            float nearScore = Float.MAX_VALUE;
            for (Cand c : cand) {
                // The nearest unused short line without digits directly above or below the name.
                if (c.seg.used || c == nameCand
                        || hasDigit(c.text) || words(c.text) > 6
                        || countLetters(c.text) < 3
                        || !nextTo(nameCand.seg, c.seg)) continue;
                float score = dist(nameCand.seg, c.seg);
                if (score < nearScore) { nearScore = score; near = c; }
            }
            if (near != null) {
                r.put("title", near.text, true);
                near.seg.used = true;
            }
        }

        // job lines left over go to "other"
        for (Cand c : cand) {
            if (!c.seg.used && c.job) {
                orphans.add(c.text);
                c.seg.used = true;
            }
        }
    }

    // ---- company logo -----------------------------------------------------

    /**
     * Could two lines be one company name printed over two rows?  Close
     * vertically, similar or main font size, and aligned or overlapping.
     */
    private static boolean logoGeom(Seg head, Seg part, float maxH) {
        Seg up = head.cy() <= part.cy() ? head : part;
        Seg down = up == head ? part : head;
        float h = Math.max(head.h(), part.h());
        // The vertical gap between the two boxes; it is negative when they overlap.
        float gap = down.top - up.bottom;
        // Example: heights 20 and 18 allow a gap of up to 20 and an overlap of up to 6.
        if (gap > h * 1.0f || gap < -0.3f * h) return false;
        float ratio = part.h() / head.h();
        // Similar size means the part is 0.6 to 1.6 times the head's height; otherwise both must
        // be at least 80% of the tallest candidate.
        boolean sameFont = ratio >= 0.6f && ratio <= 1.6f;
        boolean mainFont = head.h() >= maxH * 0.8f
                && part.h() >= maxH * 0.8f;
        if (!sameFont && !mainFont) return false;
        // overlapping, left-aligned or centred on each other
        float inter = Math.min(head.right, part.right)
                - Math.max(head.left, part.left);
        float span = Math.max(1, Math.min(head.right - head.left,
                part.right - part.left));
        // Example: a line spanning 0 to 100 and one spanning 20 to 90 overlap by 70, which is more
        // than 30% of the narrower width of 70, so they align.
        return inter > span * 0.3f || Math.abs(head.left - part.left) < h
                || Math.abs((head.left + head.right) * 0.5f
                    - (part.left + part.right) * 0.5f) < h;
    }

    /** May this line be a part of a company name? */
    private static boolean logoPartOk(Cand c, ArrayList<NameScore> names,
                                      Cand nameCand, Cand jobCand) {
        // Excludes the name, title, used, job and department lines, and any line with digits, mail
        // or web text, more than three words or fewer than two letters.
        if (c == nameCand || c == jobCand || c.seg.used
                || c.job || c.dept || hasDigit(c.text)
                || c.text.indexOf('@') >= 0
                || c.text.toLowerCase(Locale.ROOT).contains("http")
                || c.text.toLowerCase(Locale.ROOT).contains("www")
                || words(c.text) > 3
                || countLetters(c.text) < 2) return false;
        // a line with real name evidence stays a name
        for (NameScore ns : names) {
            if (ns.cand == c && (ns.evidence >= 10 || ns.dict)) return false;
        }
        return true;
    }

    private static boolean personLike(Cand c) {
        // Two or more name words and no company word.
        NameInfo info = nameOf(c.text);
        return info != null && info.core.size() >= 2
                && !CORP_WORDS.matcher(c.text).find();
    }

    /** Does the joined text cover a domain stem that the first alone does not? */
    private static boolean joinedCoversStem(String joined, String first,
                                            String second, HashSet<String> domainStems) {
        String j = alnum(joined);
        String a = alnum(first);
        String b = alnum(stripLegal(second));
        for (String d : domainStems) {
            // Example: with the stem "skyline", a head "SKY" and another line "LINE", the joined
            // text contains the stem, "sky" alone does not, and "line" lies inside the stem, so
            // the result is true. Stems under five characters are ignored.
            if (d.length() >= 5 && j.contains(d) && !a.contains(d)
                    && b.length() >= 2 && d.contains(b)) return true;
        }
        return false;
    }

    private static String stripLegal(String s) {
        // Legal forms are removed, so "Line AB" is compared as "line".
        return tidy(LEGAL.matcher(s).replaceAll(" "));
    }

    /** Two candidates joined into one; both source lines become used. */
    private static Cand mergedCand(Cand upper, Cand lower, boolean legal) {
        // The joined candidate gets a new segment spanning both boxes, with the upper text first;
        // that segment is not added to the segment list, so both source segments are marked used
        // instead.
        Cand m = new Cand();
        m.text = tidy(upper.text + " " + lower.text);
        m.seg = new Seg(m.text, Math.min(upper.seg.left, lower.seg.left),
                Math.min(upper.seg.top, lower.seg.top),
                Math.max(upper.seg.right, lower.seg.right),
                Math.max(upper.seg.bottom, lower.seg.bottom));
        m.height = Math.max(upper.height, lower.height);
        m.legal = legal;
        // merged keeps text from trying to extend this candidate again.
        m.merged = true;
        upper.seg.used = true;
        lower.seg.used = true;
        return m;
    }

    private static void dropNames(ArrayList<NameScore> names, Cand a, Cand b) {
        // Walks backwards, so removing an entry does not skip the next one.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).cand == a || names.get(i).cand == b) {
                names.remove(i);
            }
        }
    }

    /**
     * A company name printed over two lines.  Without a company line, two
     * lines that together spell a domain stem; with one, the nearest line
     * above or below that completes it.  Returns the joined candidate or null.
     */
    private static Cand mergeLogo(Cand head, ArrayList<Cand> cand,
                                  ArrayList<NameScore> names, HashSet<String> domainParts,
                                  Cand nameCand, Cand jobCand) {
        float maxH = 1f;
        // maxH over all candidates, for the main-font test in logoGeom.
        for (Cand c : cand) maxH = Math.max(maxH, c.height);
        if (head == null) {
            // With no stems there is nothing to spell.
            if (domainParts.isEmpty()) return null;
            for (Cand h : cand) {
                if (!logoPartOk(h, names, nameCand, jobCand)) continue;
                for (Cand c : cand) {
                    // h is always the upper line of the pair.
                    if (h == c || h.seg.cy() >= c.seg.cy()) continue;
                    if (!logoPartOk(c, names, nameCand, jobCand)
                            || !logoGeom(h.seg, c.seg, maxH)) continue;
                    String clean = alnum(tidy(h.text + " " + c.text));
                    for (String d : domainParts) {
                        // Both lines must lie inside a stem of at least five letters that the
                        // joined text contains, as with "SKY" over "LINE" and the stem "skyline".
                        if (d.length() >= 5 && clean.contains(d)
                                && d.contains(alnum(h.text))
                                && d.contains(alnum(c.text))) {
                            // The two lines no longer count as name candidates.
                            dropNames(names, h, c);
                            return mergedCand(h, c, false);
                        }
                    }
                }
            }
            return null;
        }
        // A job line without a legal form is not extended.
        if (head.job && !head.legal) return null;
        Cand nearestCand = null;
        float nearest = Float.MAX_VALUE;
        for (Cand c : cand) {
            // The other line must have no legal form of its own, must be allowed as a logo part
            // and must sit next to the head.
            if (c == head || c.legal
                    || !logoPartOk(c, names, nameCand, jobCand)
                    || !logoGeom(head.seg, c.seg, maxH)) continue;
            boolean above = c.seg.cy() < head.seg.cy();
            Cand a = above ? c : head;
            Cand b = above ? head : c;
            boolean joined = joinedCoversStem(tidy(a.text + " " + b.text),
                    head.text, c.text, domainParts);
            // a single word next to a legal or corporate line, unless it
            // reads as a name
            if (!joined && (head.legal
                    || CORP_WORDS.matcher(head.text).find())
                    && words(c.text) == 1 && !personLike(c)) {
                NameInfo ni = nameOf(c.text);
                // A one-word name reading is enough, because dictHit never confirms a single word.
                joined = ni == null
                        || (ni.core.size() == 1 && !dictHit(ni));
                if (joined) {
                    for (NameScore ns : names) {
                        // A line that already scores as a name, 11 or more, is never joined.
                        if (ns.cand == c && ns.score >= 11) joined = false;
                    }
                }
            }
            // two all-capital lines in the main font with no rival of
            // similar size
            if (!joined && !personLike(c) && !personLike(head)
                    && c.text.equals(c.text.toUpperCase(Locale.ROOT))
                    && head.text.equals(head.text.toUpperCase(Locale.ROOT))) {
                // Both lines must be at least 80% of the tallest candidate.
                if (head.height >= maxH * 0.8f && c.height >= maxH * 0.8f) {
                    boolean rival = false;
                    // Any third candidate taller than 75% of the smaller of the two counts as a
                    // rival and blocks the join.
                    for (Cand x : cand) {
                        if (x != c && x != head
                                && x.height > Math.min(c.height,
                                        head.height) * 0.75f) {
                            rival = true;
                        }
                    }
                    joined = !rival;
                }
            }
            if (!joined) continue;
            // The distance between facing edges; the closest qualifying line wins.
            float gap = above ? head.seg.top - c.seg.bottom
                              : c.seg.top - head.seg.bottom;
            if (gap < nearest) { nearest = gap; nearestCand = c; }
        }
        if (nearestCand == null) return null;
        // The upper line's text always comes first in the merged name.
        boolean above = nearestCand.seg.cy() < head.seg.cy();
        dropNames(names, head, nearestCand);
        // The result keeps the head's legal flag.
        boolean legal = head.legal;
        return above ? mergedCand(nearestCand, head, legal) : mergedCand(head, nearestCand, legal);
    }

    /** A line directly above or below another, in the same column. */
    private static boolean nextTo(Seg a, Seg b) {
        if (a == b) return false;
        // Example: with h 20, centres 30 apart qualify, while centres 70 apart (over 64) or 5
        // apart (under 8, the same row) do not.
        float h = Math.max(a.h(), b.h());
        float dy = Math.abs(a.cy() - b.cy());
        if (dy > h * 3.2f || dy < h * 0.4f) return false;
        // The same column means left edges within three heights of each other, or boxes that
        // overlap horizontally.
        return Math.abs(a.left - b.left) < h * 3 || (a.left < b.right && b.left < a.right);
    }

    /** Distance in line heights, the horizontal part weighted less. */
    private static float dist(Seg a, Seg b) {
        float h = Math.max(a.h(), b.h());
        float dy = Math.abs(a.cy() - b.cy());
        float dx = Math.abs(a.left - b.left);
        // Example: h 20, rows 40 apart and left edges 100 apart give 2 + 5 * 0.3 = 3.5; the
        // horizontal part is capped at 20 heights, so it adds at most 6.
        return dy / h + Math.min(dx / h, 20f) * 0.3f;
    }

    // ---- domains -----------------------------------------------------------

    /** The main part of the mail and web domains, free mail excluded. */
    private static HashSet<String> domainStems(Result r) {
        HashSet<String> out = new HashSet<>();
        // Both addresses and the website are used.
        String[] mails = {r.get("email"), r.get("email2"), r.get("website")};
        for (String e : mails) {
            if (e == null || e.length() == 0) continue;
            String d = e.toLowerCase(Locale.ROOT);
            int at = d.indexOf('@');
            if (at >= 0) d = d.substring(at + 1);
            d = d.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
            int slash = d.indexOf('/');
            if (slash >= 0) d = d.substring(0, slash);
            // the label before the top-level domain, or before "co.uk" etc.
            String[] parts = d.split("\\.");
            if (parts.length < 2) continue;
            // Example: "mail.firm.co.uk" splits into four labels; the second-last is "co", so the
            // stem is "firm".
            int si = parts.length - 2;
            if (parts.length >= 3
                    && (parts[si].equals("co") || parts[si].equals("com")
                            || parts[si].equals("org") || parts[si].equals("net")
                            || parts[si].equals("ac"))) si = parts.length - 3;
            String stem = alnum(parts[si]);
            // Stems under three characters and free-mail stems are dropped.
            if (stem.length() >= 3 && !GENERIC_DOMAIN.contains(stem)) out.add(stem);
        }
        return out;
    }

    /** The company domains of mail and website, free mail providers left out. */
    static ArrayList<String> memoryDomains(Result r) {
        ArrayList<String> out = new ArrayList<>();
        String[] mails = {r.get("email"), r.get("email2"), r.get("website")};
        for (String e : mails) {
            if (e == null || e.length() == 0) continue;
            String d = e.toLowerCase(Locale.ROOT).trim();
            int at = d.indexOf('@');
            if (at >= 0) d = d.substring(at + 1);
            d = d.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
            int slash = d.indexOf('/');
            if (slash >= 0) d = d.substring(0, slash);
            String[] parts = d.split("\\.");
            // Skips hosts without a dot, or whose second-last label has only one character.
            if (parts.length < 2 || parts[parts.length - 2].length() < 2) continue;
            // Free mail is checked on the second-last and the third-last label, so "yahoo.co.uk"
            // is skipped through "yahoo".
            if (FREE_MAIL.contains(parts[parts.length - 2])
                    || (parts.length >= 3
                        && FREE_MAIL.contains(parts[parts.length - 3]))) continue;
            if (!out.contains(d)) out.add(d);
        }
        return out;
    }

    private static boolean matchesDomain(String text, HashSet<String> stems) {
        String a = alnum(text);
        if (a.length() < 3) return false;
        for (String s : stems) {
            // True when the text contains a stem, or when text of four or more characters lies
            // inside one: "Acme Nordic AB" matches "acme", and "Acme" matches "acmegroup".
            if (a.contains(s) || (a.length() >= 4 && s.contains(a))) return true;
        }
        return false;
    }

    private static int words(String s) {
        s = tidy(s);
        // Tidied first, so separators and spaces at the edges do not count as words.
        return s.length() == 0 ? 0 : s.split(" ").length;
    }

    // ---- name parsing ---------------------------------------------------

    private static final class NameInfo {
        /**
         * Honorifics in front of the name, joined by spaces.
         */
        String prefix = "";
        /**
         * The one to four name words.
         */
        ArrayList<String> core = new ArrayList<>();
        ArrayList<String> suffix = new ArrayList<>();
        /**
         * Set when the parsed text was all capitals, in which case the core words are title-cased.
         */
        boolean caps;
        /**
         * Set when the line was read as "Last, First".
         */
        boolean swapped;

        /**
         * Suffixes are left out.
         */
        String full() {
            StringBuilder sb = new StringBuilder();
            if (prefix.length() > 0) sb.append(prefix);
            for (String w : core) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(w);
            }
            return sb.toString();
        }
    }

    /** Is the first word of a name of two or more words a known first name? */
    private static boolean dictHit(NameInfo info) {
        // A one-word name never counts.
        if (info.core.isEmpty() || info.core.size() < 2) return false;
        String k = key(info.core.get(0)).replace(".", "");
        if (FIRST.contains(k)) return true;
        // Hyphenated first names are checked part by part, so "Anna-Karin" hits through "anna";
        // parts under three letters are ignored.
        for (String p : k.split("-")) {
            if (p.length() >= 3 && FIRST.contains(p)) return true;
        }
        return false;
    }

    private static boolean isHonorific(String w) {
        String k = alnum(w);
        // Must be listed and either end in a dot, start with a capital or have at most four
        // letters; "Dipl.-Ing." passes as "dipling" through its dot.
        return HONORIFIC.contains(k)
                && (w.endsWith(".") || Character.isUpperCase(w.charAt(0))
                    || k.length() <= 4);
    }

    private static boolean isSuffix(String w) {
        return SUFFIX.contains(alnum(w)) && alnum(w).length() >= 2;
    }

    /**
     * Parse a line as a person's name: honorifics, one to four name words,
     * suffixes; "Last, First" is swapped.  Returns null when the line cannot
     * be a name.
     */
    static NameInfo nameOf(String s) {
        String t = tidy(s);
        // Rejects text under 3 or over 46 characters, and anything with a digit, '@', '/' or '&'.
        if (t.length() < 3 || t.length() > 46 || hasDigit(t) || t.indexOf('@') >= 0
                || t.indexOf('/') >= 0 || t.indexOf('&') >= 0) {
            return null;
        }
        NameInfo info = new NameInfo();
        int comma = t.indexOf(',');
        if (comma >= 0) {
            String before = tidy(t.substring(0, comma));
            String after = tidy(t.substring(comma + 1));
            // More than one comma, or an empty side, is not a name.
            if (t.indexOf(',', comma + 1) >= 0 || before.length() == 0 || after.length() == 0) {
                return null;
            }
            String[] tail = after.split(" ");
            boolean allSuffix = true;
            for (String w : tail) {
                if (!isSuffix(w)) allSuffix = false;
            }
            // Example: "Anna Berg, PhD" keeps "Anna Berg" and stores "PhD" as a suffix.
            if (allSuffix) {
                // "Name, PhD"
                for (String w : tail) info.suffix.add(w);
                t = before;
            } else {
                // "Last, First"
                if (before.split(" ").length != 1 || after.split(" ").length > 2
                        || !Character.isUpperCase(before.charAt(0))
                        || !Character.isUpperCase(after.charAt(0))) {
                    return null;
                }
                // Example: "Berg, Anna" becomes "Anna Berg"; the last name must be one word and
                // the first at most two, both capitalised.
                t = after + " " + before;
                info.swapped = true;
            }
        }
        String[] w = t.split(" ");
        StringBuilder prefix = new StringBuilder();
        int end = w.length;
        int start;
        // Leading honorifics move to prefix, always leaving at least one word.
        for (start = 0; start < end - 1 && isHonorific(w[start]); start++) {
            if (prefix.length() > 0) prefix.append(' ');
            prefix.append(w[start]);
        }
        int lastIdx;
        // Trailing suffixes are peeled off while a word remains after the honorifics; lastIdx ends
        // on the last core word.
        while (true) {
            lastIdx = end - 1;
            if (lastIdx <= start || !isSuffix(w[lastIdx])) break;
            info.suffix.add(0, w[lastIdx]);
            end--;
        }
        info.prefix = prefix.toString();
        // Tested on the whole text, prefix and suffixes included.
        info.caps = allUpper(t);
        for (int i = start; i < end; i++) {
            String p = w[i];
            // A label word anywhere in the name rejects the line.
            if (p.length() == 0 || LABEL_STOP.contains(alnum(p))) return null;
            // lowercase only for particles inside the name
            if (!Character.isUpperCase(p.charAt(0))
                    && (!PARTICLE.contains(alnum(p)) || i == start || i == lastIdx)) {
                return null;
            }
            // Only letters, apostrophes, dots and hyphens are allowed.
            if (!p.matches("[\\p{L}'\u2019.\\-]+")) return null;
            if (countLetters(p) == 0) return null;
            info.core.add(p);
        }
        if (info.core.size() < 1 || info.core.size() > 4) return null;
        // Example: "JAN VAN DEN BERG" becomes "Jan van den Berg"; a particle in first place keeps
        // its capital.
        if (info.caps) {
            for (int i = 0; i < info.core.size(); i++) {
                String p = titleCase(info.core.get(i));
                if (PARTICLE.contains(alnum(p)) && i > 0) p = p.toLowerCase(Locale.ROOT);
                info.core.set(i, p);
            }
        }
        return info;
    }

    /** Words of the mail address before the '@', digits removed. */
    private static ArrayList<String> localTokens(String email) {
        ArrayList<String> out = new ArrayList<>();
        if (email == null) return out;
        int at = email.indexOf('@');
        String[] parts = (at >= 0 ? email.substring(0, at) : email).split("[._\\-+]");
        for (String p : parts) {
            String k = alnum(p).replaceAll("\\d", "");
            if (k.length() > 0) out.add(k);
        }
        return out;
    }

    /** How well the mail address confirms a name: 0, 10, 20 or 24. */
    private static int emailEvidence(ArrayList<String> core, ArrayList<String> local) {
        if (local.isEmpty() || core.isEmpty()) return 0;
        // Particles are dropped, so "van" in the name need not appear in the address.
        ArrayList<String> parts = new ArrayList<>();
        for (String w : core) {
            String k = alnum(w);
            if (k.length() > 0 && !PARTICLE.contains(k)) parts.add(k);
        }
        if (parts.isEmpty()) return 0;
        String firstPart = parts.get(0);
        String lastPart = parts.get(parts.size() - 1);
        if (local.size() >= 2) {
            // "first.last", "f.last", "first.l"
            String localFirst = local.get(0);
            String localLast = local.get(local.size() - 1);
            boolean hasFirst = parts.contains(localFirst);
            boolean hasLast = parts.contains(localLast);
            boolean initialFirst = localFirst.length() == 1 && firstPart.startsWith(localFirst);
            boolean initialLast = localLast.length() == 1 && lastPart.startsWith(localLast);
            // Example with "Anna Berg": "anna.berg", "anna.b" and "a.berg" all give 24.
            if (hasFirst && hasLast || hasFirst && initialLast || initialFirst && hasLast) {
                return 24;
            }
            // When no token or initial touches the name, the result is 0.
            if (!hasFirst && !hasLast && !initialFirst && !initialLast) {
                if (parts.contains(localLast) && parts.contains(localFirst)) return 24;
                return 0;
            }
            // Only one side matches, e.g. "anna.sales" gives 10.
            return 10;
        }
        String single = local.get(0);
        // Role mailboxes such as "info" give nothing.
        if (EMAIL_ROLE.contains(single)) return 0;
        StringBuilder all = new StringBuilder();
        for (String p : parts) all.append(p);
        // The joined name in either order, "annaberg" or "berganna", gives 24.
        if (single.equals(all.toString()) || single.equals(firstPart + lastPart)
                || single.equals(lastPart + firstPart)) {
            return 24;
        }
        // "flast"
        if (single.length() >= 3 && single.equals(firstPart.charAt(0) + lastPart)) return 20;
        // A lone first or last name of three or more letters gives 10.
        if (parts.contains(single) && single.length() >= 3) return 10;
        return 0;
    }

    /**
     * Split a full name into {first, last}.  Lowercase particles before the
     * last word belong to the last name ("Jan van den Berg").
     */
    static String[] splitName(String full) {
        // Parsed again, so honorifics and suffixes are removed before splitting.
        NameInfo info = nameOf(full);
        if (info == null) {
            String plain = tidy(full);
            if (plain.length() == 0) return new String[]{"", ""};
            info = new NameInfo();
            for (String p : plain.split(" ")) {
                // Honorifics are skipped only before the first kept word.
                if (!isHonorific(p) || !info.core.isEmpty()) info.core.add(p);
            }
        }
        ArrayList<String> core = info.core;
        if (core.isEmpty()) return new String[]{"", ""};
        // A single word is all first name.
        if (core.size() == 1) return new String[]{core.get(0), ""};

        int last = core.size() - 1;
        // Example: "Jan van den Berg" moves the split back past "den" and "van", giving first
        // "Jan" and last "van den Berg".
        while (last > 0 && PARTICLE.contains(alnum(core.get(last - 1)))
                && !Character.isUpperCase(core.get(last - 1).charAt(0))) {
            last--;
        }
        // When every earlier word is a particle, the last word alone becomes the last name.
        if (last == 0) last = core.size() - 1;

        StringBuilder first = new StringBuilder();
        StringBuilder family = new StringBuilder();
        for (int i = 0; i < core.size(); i++) {
            StringBuilder target = i < last ? first : family;
            if (target.length() > 0) target.append(' ');
            target.append(core.get(i));
        }
        return new String[]{first.toString(), family.toString()};
    }

    // ---- values picked or typed by hand -------------------------------------

    /** Normalise a value given for a field; null when it is not usable. */
    static String normalizePick(String field, String value) {
        // Dashes are unified and the edges tidied first; an empty result gives null.
        String v = value == null ? "" : tidy(normalizeDashes(value));
        if (v.length() == 0) return null;
        if (field.equals("email") || field.equals("email2")) {
            // Spaces inside an address are removed before matching, and the first address found is
            // lowercased.
            Matcher m = EMAIL.matcher(v.replace(" ", ""));
            return m.find() ? m.group().toLowerCase(Locale.ROOT) : null;
        }
        if (field.equals("mobile") || field.equals("phone") || field.equals("fax")) {
            Matcher m = PHONE.matcher(v);
            // The first number with at least six digits, "(0)" not counted, is formatted; failing
            // that, the whole value stripped to digits and phone punctuation is used if it has six
            // digits.
            while (m.find()) {
                if (countDigits(m.group().replaceAll("\\(\\s*0\\s*\\)", "")) >= 6) {
                    return tidyPhone(m.group());
                }
            }
            return countDigits(v) >= 6 ? tidyPhone(v.replaceAll("[^\\d+()\\-./ ]", "")) : null;
        }
        if (field.equals("website") || field.equals("linkedin")) {
            String u = trimUrl(v.replace(" ", ""));
            // Needs a dot or a slash after the first character.
            return u.indexOf('.') > 0 || u.indexOf('/') > 0 ? u : null;
        }
        if (field.equals("postcode")) {
            // A postcode needs a digit and at most 12 characters.
            return !hasDigit(v) || v.length() > 12 ? null : v;
        }
        if (field.equals("org_number")) {
            // A labelled number is taken from its match, otherwise the text with label words
            // removed; either way it needs five digits.
            String n = tidy(cleanLabels(v));
            Matcher m = ORG_LABELLED.matcher(v);
            if (m.find()) n = tidy(m.group(2));
            return countDigits(n) >= 5 ? n : null;
        }
        if (field.equals("country")) {
            // A known country is stored as printed, with all-capital names title-cased; an unknown
            // one is kept as given.
            String printed = countryPrinted(v);
            if (printed != null) v = printed;
        }
        return v;
    }

    static String tidyText(String s) {
        // Null-safe form of tidy for callers outside this class.
        return tidy(s == null ? "" : s);
    }

    static boolean isNamePart(String field) {
        return field.equals("first_name") || field.equals("last_name");
    }

    /**
     * Returns a fresh list, so callers may change it without touching FIELDS.
     */
    static List<String> fieldList() {
        ArrayList<String> out = new ArrayList<>();
        for (String f : FIELDS) out.add(f);
        return out;
    }

    // ---- candidates -------------------------------------------------------

    private static final class NameScore {
        Cand cand;
        NameInfo info;
        /**
         * 0, 10, 20 or 24, as returned by emailEvidence.
         */
        int evidence;
        boolean dict;
        /**
         * Set in text and raised by 5 for a job line directly above or below.
         */
        int score;
    }

    private static final class Cand {
        /**
         * For a merged candidate, a new segment covering both lines.
         */
        Seg seg;
        String text;
        /**
         * A copy of the segment height, compared across candidates.
         */
        float height;
        boolean legal;
        boolean dept;
        /**
         * Set only by mergedCand; stops a second merge.
         */
        boolean merged;
        boolean domain;
        boolean job;
    }
}
