/*
 * Holds the keyword tables a receipt parser matches against, written in upper-case ASCII with
 * accents removed, plus the helpers that bring scanned text into the same form. fold upper-cases
 * and strips accents, canon then keeps only letters and digits and swaps digits that resemble
 * letters, words splits a line and canonicalises each token, and compile runs a table of phrases
 * through words. A keyword and a line therefore end up in one shape and can be compared word by
 * word. The month-name map is filled once when the class loads and is read through month;
 * everything is static and there are no instances.
 */
package com.lannelix.rapscan;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

// keyword tables + shared canon/word helpers
final class ReceiptTables {
    /**
     * Private so the class serves only as a static holder.
     */
    private ReceiptTables() {}

    // total keyword groups, strongest first
    static final String[][] TOTAL_GROUPS = {
        {"ATT BETALA", "TOTALT ATT BETALA", "SUMMA ATT BETALA", "BELOPP ATT BETALA",
            "TOTAL TO PAY", "AMOUNT DUE", "BALANCE DUE", "GRAND TOTAL", "AMOUNT TO PAY", "TOTAL DUE",
            "TOTALT INKL MOMS", "TOTAL INKL MOMS", "TOTAL INCL VAT", "TOTAL INCLUDING VAT", "TOTAL INKL MVA",
            "TIL BETALING", "AT BETALE", "ZU ZAHLEN", "MAKSETTAVA",
            "A PAGAR", "TOTAL A PAGAR", "IMPORTE A PAGAR", "VALOR A PAGAR", "A COBRAR", "TOTAL A COBRAR", "IMPORTE A COBRAR",
            "A PAYER", "TOTAL A PAYER", "NET A PAYER", "MONTANT DU", "TOTAL TTC",
            "DA PAGARE", "TOTALE DA PAGARE", "TE BETALEN", "TOTAAL TE BETALEN",
            "ZAHLBETRAG", "ENDSUMME", "ENDBETRAG"},
        {"TOTALT", "TOTAL", "SUMMA", "SUM", "I ALT", "IALT", "YHTEENSA",
            "GESAMT", "SUMME", "GESAMTBETRAG", "TOTALSUMMA", "TOTALBELOPP", "TOTALSUM",
            "IMPORTE TOTAL", "TOTAL FACTURA", "TOTAL GENERAL", "VALOR TOTAL",
            "TOTALE", "TOTALE EURO", "TOTAAL", "GESAMTSUMME",
            "MONTANT TOTAL", "TOTAL EURO", "TOTAL EUROS", "TOTAL EUR"},
        {"BELOPP", "BETRAG", "AMOUNT", "BELOP", "IMPORTE", "IMPORTO", "MONTANT", "BEDRAG"} };
    /**
     * Tip and gratuity labels in several languages, each a single word with no spaces.
     */
    static final String[] TIP_WORDS = {"PROPINA", "TIP", "TIPS", "DRICKS", "POURBOIRE", "TRINKGELD",
        "MANCIA", "GRATUITY", "GORJETA", "FOURBOIRE", "SERVICEAVGIFT", "TIPPI", "DRIKKEPENGE", "FOOI"};
    /**
     * Every phrase here opens with TOTAL, TOTALE or TOTAAL, which also appear alone in the second
     * group of TOTAL_GROUPS, yet names a tax amount or a taxable base rather than the sum paid;
     * TOTAL IVA, for instance, starts with the TOTAL keyword.
     */
    static final String[] TAX_TOTAL_NOT = {"TOTAL IVA", "TOTAL TVA", "TOTAL MWST", "TOTAL BTW", "TOTAL UST",
        "TOTALE IVA", "TOTAL CUOTA", "TOTAL BASE", "TOTAL BASE IMPONIBLE", "TOTAL IMPONIBLE", "TOTALE IMPONIBILE",
        "TOTAL HT", "TOTAL IMPUESTO", "TOTAL IMPUESTOS", "TOTAL IMPOSTA", "TOTAL SIN IVA", "TOTAL SANS TVA",
        "TOTAL OHNE MWST", "TOTALE SENZA IVA", "TOTAAL EXCL", "TOTAL NET", "TOTAL BRUTO"};
    // labels that are never the payable total (subtotals, vat lines, discounts, change, card receipts)
    static final String[] TOTAL_NOT = {"SUBTOTAL", "SUB TOTAL", "SUBTOTALT", "SUBSUM", "DELSUMMA", "DELSUM",
        "ZWISCHENSUMME", "TOTAL MOMS", "TOTALT MOMS", "SUMMA MOMS", "MOMS TOTALT",
        "TOTAL VAT", "TOTAL TAX", "TOTAL MVA", "TOTAL ALV",
        "TOTALT RABATT", "TOTAL RABATT", "SUMMA RABATT", "TOTAL DISCOUNT",
        "TOTAL SAVINGS", "TOTAL SAVED", "TOTAL BESPARING", "TOTALT SPARAT", "SPARAT",
        "DU SPARADE", "TOTAL ANTAL", "TOTALT ANTAL", "TOTAL ITEMS", "TOTAL QTY", "TOTAL VAROR", "ANTAL ARTIKLAR", "ANTAL VAROR",
        "TILLBAKA", "CHANGE", "VAXEL", "VAXELPENGAR",
        "KONTANT", "CASH", "TENDERED", "AVRUNDNING", "ORESAVRUNDNING", "ROUNDING", "GIVET", "ERHALTEN",
        "RUCKGELD", "WECHSELGELD",
        "TOTAL EXKL MOMS", "TOTALT EXKL MOMS", "EXKL MOMS", "EXCL VAT", "EX VAT",
        "NETTO", "NET TOTAL", "TOTAL NETTO", "TOTAL EXCL",
        "BONUS", "TOTAL BONUS",
        "CAMBIO", "ENTREGADO", "EFECTIVO", "RENDU", "MONNAIE", "ESPECES",
        "RESTGELD", "RESTO", "TROCO", "CONTANTI", "TERUG", "WISSELGELD"};
    // card-slip wording: a bare amount under these is an approved payment, not the basket total
    static final String[] CARD_SLIP = {"KOP", "KORTKOP", "KORTBETALNING", "KORT", "PURCHASE", "SALE", "CARD PAYMENT",
        "DEBIT", "BANKKORT", "BETALKORT", "VISA", "MASTERCARD", "KREDIT", "CREDIT", "KORTTRANSAKTION", "BETALNING"};
    /**
     * Bare tax words; the longer labels for the summed tax line sit in VAT_TOTAL, and several of
     * these words are also in TAXID_WEAK and LABEL_TAX.
     */
    static final String[] VAT_WORDS = {"MOMS", "MOMSEN", "VAT", "MVA", "MWST", "ALV", "TAX", "IVA",
        "CUOTA", "IMPUESTO", "IMPUESTOS", "IMPOSTA", "TVA", "UST", "BTW"};
    /**
     * Multi-word labels of the summed tax, often in both word orders (TOTAL MOMS and MOMS TOTAL
     * both appear).
     */
    static final String[] VAT_TOTAL = {"TOTAL MOMS", "TOTALT MOMS", "MOMS TOTALT", "MOMS TOTAL", "TOTAL VAT",
        "VAT TOTAL", "TOTAL TAX", "TAX TOTAL", "VARAV MOMS", "SUMMA MOMS", "MOMS SUMMA",
        "TOTAL MVA", "TOTAL ALV", "DAVON MWST", "ENTHALTENE MWST", "MWST TOTAL",
        "TOTAL IVA", "TOTAL TVA", "TOTAL CUOTA", "TOTAL IMPUESTOS", "IVA TOTAL",
        "TVA TOTAL", "MONTANT TVA", "VALOR IVA", "DI CUI IVA", "DONT TVA",
        "DAVON UST", "ENTHALTEN MWST", "TOTAAL BTW", "BTW TOTAAL", "WAARVAN BTW", "TOTALE IVA"};
    // "incl/excl ..." = a per-line price note, not the vat total
    static final String[] VAT_PREFIX_NOT = {"INKL", "EXKL", "INCL", "EXCL", "INCLUDING", "EXCLUDING",
        "INC", "EX", "INKLUSIVE", "EXKLUSIVE", "INGAR"};
    /**
     * Column headings for the net side of a tax breakdown table; TABLE_GROSS and TABLE_TOTALISH
     * give the gross and total sides.
     */
    static final String[] TABLE_NET = {"NETTO", "NET", "NETTOBELOPP", "BASE", "IMPONIBLE", "IMPONIBILE"};
    static final String[] TABLE_GROSS = {"BRUTTO", "GROSS", "BRUTTOBELOPP", "TTC", "BRUTO"};
    static final String[] TABLE_TOTALISH = {"TOTALT", "TOTAL", "SUMMA"};
    // wording that marks a "base + tax(+total)" breakdown
    static final String[] LABEL_NET = {"BASE", "IMPONIBLE", "IMPONIBILE", "NETTO", "NET", "HT",
        "BASIS", "EXCL", "EXKL", "NETTOBELOPP"};
    /**
     * Tax-amount wording in a base + tax breakdown; it holds the same words as VAT_WORDS except
     * MOMSEN, which only VAT_WORDS has.
     */
    static final String[] LABEL_TAX = {"CUOTA", "IMPOSTA", "IMPUESTO", "IMPUESTOS", "IVA", "TVA",
        "MWST", "UST", "BTW", "MOMS", "VAT", "TAX", "MVA", "ALV"};
    /**
     * Same words as TABLE_GROSS except BRUTTOBELOPP, which only the table list has.
     */
    static final String[] LABEL_GROSS = {"BRUTTO", "BRUTO", "GROSS", "TTC"};
    // common vat rates in percent, ascending
    static final double[] RATES = {0, 2.1, 4, 5, 5.5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 25, 25.5, 27};
    /**
     * TID and TIME are also in TIME_WORDS, so a label such as TID can introduce either a date or a
     * time.
     */
    static final String[] DATE_WORDS = {"DATUM", "DATE", "KOPDATUM", "DATO", "PVM", "PAIVAMAARA",
        "TID", "TIME", "TIDPUNKT", "TIDSPUNKT"};
    static final String[] TIME_WORDS = {"TID", "TIME", "KL", "KLOCKAN", "KLOKKEN", "KELLO", "UHR", "UHRZEIT"};
    // body-copy labels that own a date but are never the purchase date: return-by / valid-until /
    // expiry / best-before
    static final String[] DATE_NOT = {"OPPET KOP", "RETURN BY", "RETURN UNTIL", "RETURN BEFORE",
        "GILTIG TILL", "GILTIGT TILL", "GILTIG TOM", "BYTESRATT", "BYTESRATTEN", "BYTE TILL",
        "BYTE SENAST", "RETUR SENAST", "RETURNS UNTIL", "VALID UNTIL", "VALID THROUGH", "VALID TO",
        "EXPIRES", "EXPIRY", "EXPIRATION", "EXPIRE", "BEST FORE", "BAST FORE", "UTGAR",
        "SISTA ANVANDNINGSDAG", "SISTA DAG", "EXCHANGE BY", "REFUND BY", "BYT SENAST", "SENAST",
        "ANVANDS FORE"};
    // opening-hours labels (their ":" reads as a time)
    static final String[] TIME_NOT = {"OPPET", "OPEN", "OPPETTIDER", "OPPNINGSTIDER",
        "OPENING HOURS", "HOURS", "MANFRE", "MON FRI", "MONFRI", "MAN FRE", "MANTOR", "MONSAT",
        "MANLOR", "MANSON", "VARDAGAR", "HELGER", "LORDAG", "SONDAG"};

    // month names/abbreviations -> 1..12
    private static final HashMap<String, Integer> MONTHS = new HashMap<>();
    static {
        // Each row lists the spellings of one month, January first, across several languages;
        // short forms such as MAR and SEP sit beside full names.
        String[][] m = {
            {"JAN", "JANUARI", "JANUARY", "JANUAR", "JANVIER", "ENERO", "GENNAIO", "TAMMIKUU"},
            {"FEB", "FEBRUARI", "FEBRUARY", "FEBRUAR", "FEVRIER", "FEBRERO", "FEBBRAIO", "HELMIKUU"},
            {"MAR", "MARS", "MARCH", "MARZ", "MRZ", "MARTS", "MARZO", "MAART", "MAALISKUU"},
            {"APR", "APRIL", "AVRIL", "ABRIL", "APRILE", "HUHTIKUU"},
            {"MAJ", "MAY", "MAI", "MAYO", "MAGGIO", "MEI", "TOUKOKUU"},
            {"JUN", "JUNI", "JUNE", "JUIN", "JUNIO", "GIUGNO", "KESAKUU"},
            {"JUL", "JULI", "JULY", "JUILLET", "JULIO", "LUGLIO", "HEINAKUU"},
            {"AUG", "AUGUSTI", "AUGUST", "AOUT", "AGOSTO", "AUGUSTUS", "ELOKUU"},
            {"SEP", "SEPT", "SEPTEMBER", "SEPTEMBRE", "SEPTIEMBRE", "SETIEMBRE",
                "SETTEMBRE", "SYYSKUU"},
            {"OKT", "OCT", "OKTOBER", "OCTOBER", "OCTOBRE", "OCTUBRE", "OTTOBRE", "LOKAKUU"},
            {"NOV", "NOVEMBER", "NOVEMBRE", "NOVIEMBRE", "MARRASKUU"},
            {"DEC", "DEZ", "DECEMBER", "DEZEMBER", "DESEMBER", "DECEMBRE", "DICIEMBRE", "DICEMBRE",
                "JOULUKUU"} };
        // Row index i maps to month i + 1, so every spelling in the fourth row (APR, AVRIL, ABRIL,
        // ...) gives 4.
        for (int i = 0; i < m.length; i++) for (String s : m[i]) MONTHS.put(s, i + 1);
    }

    // known chains: display name, then the canonical forms it is matched by
    static final String[][] CHAINS = {
        {"ICA", "ICA"}, {"Coop", "COOP"}, {"Willys", "WILLYS"}, {"Hemköp", "HEMKOP"}, {"Lidl", "LIDL"},
        {"City Gross", "CITY GROSS", "CITYGROSS"}, {"Systembolaget", "SYSTEMBOLAGET"}, {"Biltema", "BILTEMA"},
        {"Jula", "JULA"}, {"Clas Ohlson", "CLAS OHLSON"}, {"Elgiganten", "ELGIGANTEN"}, {"IKEA", "IKEA"},
        {"Bauhaus", "BAUHAUS"}, {"Byggmax", "BYGGMAX"}, {"Circle K", "CIRCLE K"}, {"OKQ8", "OKQ8"},
        {"Preem", "PREEM"}, {"St1", "ST1"}, {"Pressbyrån", "PRESSBYRAN"}, {"7-Eleven", "7 ELEVEN", "7ELEVEN"},
        {"Apotek Hjärtat", "APOTEK HJARTAT", "APOTEKHJARTAT"}, {"Apoteket", "APOTEKET"},
        {"Kronans Apotek", "KRONANS APOTEK"}, {"H&M", "H M", "HM", "HENNES MAURITZ"},
        {"Max", "MAX HAMBURGERRESTAURANGER", "MAX HAMBURGER", "=MAX"}, {"McDonald's", "MCDONALDS", "MC DONALDS"},
        {"Espresso House", "ESPRESSO HOUSE"}, {"Mekonomen", "MEKONOMEN"}, {"Rusta", "RUSTA"}, {"Dollarstore", "DOLLARSTORE", "DOLLAR STORE"},
        {"ÖoB", "OOB"}, {"Stadium", "STADIUM"}, {"XXL", "XXL"}, {"Kjell & Company", "KJELL COMPANY", "KJELL CO"},
        {"NetOnNet", "NETONNET", "NET ON NET"}, {"MediaMarkt", "MEDIAMARKT", "MEDIA MARKT"}, {"Shell", "SHELL"}, {"Burger King", "BURGER KING"},
        {"Starbucks", "STARBUCKS"}, {"Åhléns", "AHLENS"} };

    /**
     * Single header words that mark receipt boilerplate rather than a shop name: receipt titles,
     * greetings, contact and org-number labels, till and staff words.
     */
    static final String[] STORE_NOT = {"KVITTO", "KASSAKVITTO", "KOPKVITTO", "KVITTOKOPIA", "KOPIA", "RECEIPT", "COPY",
        "VALKOMMEN", "WELCOME", "TACK", "THANK", "THANKS",
        "TEL", "TELEFON", "PHONE", "TFN", "ORG", "ORGNR", "ORGANISATIONSNUMMER", "WWW", "HTTP", "HTTPS",
        "OPPET", "OPEN", "KASSA", "KASSOR", "BUTIK", "ORDER", "TERMINAL", "REF",
        "KVITTONR", "NUMMER", "DATUM", "DATE", "TID", "MOMSREG", "VATNO",
        "SALJARE", "CASHIER", "SERVERAD", "BORD", "TABLE",
        "TLF", "TELF", "TELEFONO", "TELEPHONE", "FAX", "MOVIL", "MOBIL", "TELEFONE", "TELEFONNUMMER" };
    // extra non-store noise words
    static final String[] STORE_SOFT_NOT = {"TERRAZA", "MESA", "CAMARERO", "ATENDIDO", "CAJERO", "VENDEDOR", "MOZO", "CLIENTE",
        "OP", "NUM", "NUMERO", "FECHA", "HORA", "SALA", "KELLNER", "BEDIENUNG", "SERVEUR", "CAMERIERE", "TAVOLO", "TISCH" };
    // receipt/document words: common high-frequency words that can never be the store's own name
    static final String[] DOC_WORDS = {"FACTURA", "PROFORMA", "SIMPLIFICADA", "TICKET", "KVITTO", "RECEIPT", "PENDIENTE",
        "PAGO", "RECHNUNG", "FACTURE", "FATTURA", "SCONTRINO", "RICEVUTA", "FACTUUR", "KASSABON", "BON",
        "BELEG", "INVOICE", "TAX", "DUPLICADO", "COPIA", "COPY", "DOCUMENTO", "NOTA", "ALBARAN",
        "PRESUPUESTO", "CUENTA", "COMANDA", "PEDIDO", "ORDER", "QUITTUNG", "BILL", "RECIBO",
        "PAGAR", "PAGADO", "PAID", "TAKEAWAY", "FATURA", "KASSAKVITTO", "KOPIA", "ORIGINAL" };
    // corporate legal-form tokens
    static final String[] LEGAL_FORMS = {"SL", "SA", "SLU", "SAU", "SLL", "CB", "AB", "HB", "KB",
        "AS", "ASA", "APS", "OY", "OYJ", "GMBH", "AG", "KG", "UG", "EK",
        "LTD", "LIMITED", "LLC", "INC", "PLC", "SARL", "SAS", "EURL", "SRL", "SPA", "LDA",
        "BV", "NV", "GBR", "OHG", "SNC", "SASU", "KY", "SCA" };
    // business-type words a name often contains ("Restaurante Casa Pepe" -> "Casa Pepe")
    static final String[] BUSINESS_WORDS = {"RESTAURANTE", "PIZZERIA", "RESTAURANT", "CAFE", "CAFETERIA", "BAR", "HOTEL",
        "SUPERMERCADO", "FARMACIA", "APOTEK", "APOTHEKE", "BUTIK", "BODEGA", "BAKERY", "PANADERIA",
        "TIENDA", "KIOSK", "GRILL", "BISTRO", "TRATTORIA", "RISTORANTE", "OSTERIA", "BOULANGERIE",
        "BRASSERIE", "TAPAS", "CERVECERIA", "HOSTAL", "PENSION", "GASOLINERA", "ESTANCO",
        "PELUQUERIA", "LIBRERIA", "FRISOR", "PIZZA", "SUSHI", "KEBAB", "HELADERIA",
        "MARKET", "MINIMARKET", "SUPERMARKT", "BAECKEREI", "BACKEREI", "METZGEREI", "GASTHAUS",
        "SHOP", "STORE", "KONDITORI", "BAGERI", "KROG", "MATHALL", "PIZZERIAS", "MARISQUERIA",
        "ASADOR", "TABERNA", "CHIRINGUITO", "BOUTIQUE", "PHARMACIE", "TABAC", "CAFFE", "BAKKERIJ",
        "SLAGERIJ", "APOTHEEK", "SUPERMERCATO", "FARMACIE", "PANIFICIO", "PASTICCERIA" };
    // labels that introduce a tax id or organisation number
    static final String[] TAXID_STRONG = {"NIF", "CIF", "NIE", "ORG", "ORGNR", "ORGNO", "ORGANISATIONSNUMMER",
        "SIRET", "SIREN", "USTIDNR", "USTID", "STEUERNR", "STEUERNUMMER", "PIVA",
        "NIPC", "KVK", "CVR", "YTUNNUS", "VATNO", "VATREG", "MOMSREG", "NIFCIF",
        "CNPJ", "ABN", "KVKNUMMER", "BTWNR", "BTWNUMMER", "USTNR", "MWSTNR", "VATNR", "TVANR", "NUMEROTVA"};
    /**
     * Every word here also appears in VAT_WORDS, so unlike TAXID_STRONG these can label a tax
     * amount as well as a tax id.
     */
    static final String[] TAXID_WEAK = {"VAT", "TVA", "BTW", "IVA", "MOMS", "MVA", "UST"};

    /**
     * Looks the folded input up in MONTHS and returns 1..12, or 0 when no spelling matches; "Dez"
     * folds to DEZ and gives 12, and "Août" folds to AOUT and gives 8.
     */
    static int month(String canon) { Integer i = MONTHS.get(fold(canon)); return i == null ? 0 : i; }

    // upper-case and strip accents (Ø, Æ and ß spelled out first)
    static String fold(String s) {
        // Null yields an empty string, so canon and month get text to work on instead of an
        // exception.
        if (s == null) return "";
        // Upper-casing comes first so only the capital forms need replacing; Ø and Æ have no
        // Unicode decomposition, so NFD alone would leave them in place.
        String u = s.toUpperCase(Locale.ROOT).replace("Ø", "O").replace("Æ", "AE").replace("ß", "SS");
        // NFD splits composed letters into a base letter plus combining marks, e.g. Å becomes A
        // followed by a combining ring.
        String n = Normalizer.normalize(u, Normalizer.Form.NFD);
        StringBuilder o = new StringBuilder(n.length());
        // Dropping the non-spacing marks leaves only base letters, so HEMKÖP becomes HEMKOP, the
        // form the CHAINS table uses.
        for (int i = 0; i < n.length(); i++)
            if (Character.getType(n.charAt(i)) != Character.NON_SPACING_MARK) o.append(n.charAt(i));
        return o.toString();
    }

    /**
     * Builds the matching form of a token: fold it, keep only A-Z and 0-9, and, if any letter
     * survives, rewrite digits that resemble letters. For example "T0TAL:" loses the colon, then 0
     * becomes O and L becomes I, giving TOTAI; the clean word TOTAL also gives TOTAI, so raw table
     * text only compares equal to a line once both have passed through canon.
     */
    static String canon(String s) {
        String u = fold(s);
        StringBuilder o = new StringBuilder(u.length());
        // Set once any letter A-Z is kept; it decides between the two outcomes below.
        boolean alpha = false;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c >= 'A' && c <= 'Z') alpha = true;
            // Spaces, punctuation and any letters outside A-Z that fold left behind are discarded
            // here, so "Org.nr:" becomes ORGNR.
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') o.append(c);
        }
        // For example "12-34" becomes 1234 with its digits untouched.
        if (!alpha) return o.toString();   // pure-numeric codes (org numbers...) keep their digits
        for (int i = 0; i < o.length(); i++) {  // letterish tokens: digit glyphs -> letters
            char c = o.charAt(i);
            if (c == '0') o.setCharAt(i, 'O');
            else if (c == '1' || c == 'L') o.setCharAt(i, 'I');
            else if (c == '5') o.setCharAt(i, 'S');
            else if (c == '8') o.setCharAt(i, 'B');
        }
        return o.toString();
    }
    // canonical word list of a line
    static String[] words(String line) {
        // Splits on runs of spaces only, after trimming; a tab stays inside its token and is then
        // removed by canon, gluing the two words together. A token of pure punctuation becomes an
        // empty word, and a blank line gives one empty word rather than none.
        String[] t = line.trim().split(" +");
        for (int i = 0; i < t.length; i++) t[i] = canon(t[i]);
        return t;
    }
    /**
     * Turns each keyword phrase into its canonical word array, in input order; "ATT BETALA"
     * becomes {ATT, BETAIA} because L maps to I, the same array that words returns for a line with
     * that wording.
     */
    static String[][] compile(String[] kws) {
        String[][] c = new String[kws.length][];
        for (int i = 0; i < kws.length; i++) c[i] = words(kws[i]);
        return c;
    }
}
