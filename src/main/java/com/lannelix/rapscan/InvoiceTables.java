/*
 * Supplies the label vocabulary for reading invoice text: one array per invoice field, payment
 * channel or table column, each holding the phrases that can head that value in Swedish,
 * Norwegian, Danish, English, German, French, Spanish, Italian, Dutch and Finnish. Nothing here
 * reads or compares text; every array is a package-private static final built once when the class
 * loads and shared by every caller in the package. Phrases keep single spaces between words and
 * carry no punctuation except a percent sign in some column headers, as in DATE D EMISSION or P O
 * NUMBER. Many phrases recur across arrays or sit inside a longer phrase of another array, so one
 * hit alone does not settle which field a line names.
 */
package com.lannelix.rapscan;

/**
 * Static keyword/header-label tables used for invoice field extraction.
 *
 * <p>Pure data — no detection logic, no behaviour. Package-private; labels
 * are upper-case and written without diacritics.</p>
 */
final class InvoiceTables {

    /**
     * Private, so no instance can be created from outside the class; callers reach the arrays
     * through the class name, as in InvoiceTables.OCR.
     */
    private InvoiceTables() {}

    /**
     * Phrases that head an invoice number, grouped by language. One label often appears in three
     * spellings side by side: joined (FAKTURANUMMER), shortened (FAKTURANR) and spaced (FAKTURA
     * NR), so text written any of those ways has a matching entry. Several French, Spanish and
     * Italian entries use a lone N as a word, as in N FACTURE, and TAX INVOICE NO contains the
     * shorter INVOICE NO, so a line can match two entries of this array at once.
     */
    static final String[] INVOICE_NO = new String[] {
        // Swedish
        "FAKTURANUMMER", "FAKTURANR", "FAKTURA NR", "FAKTURA NUMMER",
        "FAKTURANO", "FAKT NR",
        // Nordic / English
        "FAKTURA NO", "FAKTURA NUMBER",
        "INVOICE NO", "INVOICE NUMBER", "INVOICE NR", "INVOICE NUM",
        "INVOICE ID", "INV NO", "INV NUMBER",
        "INVOICE REF", "TAX INVOICE NO", "TAX INVOICE NUMBER",
        // German
        "RECHNUNGSNUMMER", "RECHNUNGSNR", "RECHNUNGS NR",
        "RECHNUNG NR", "RECHNUNG NUMMER", "BELEGNUMMER",
        "RECHNUNGS NUMMER",
        // French
        "NUMERO DE FACTURE", "NUMERO FACTURE", "N FACTURE",
        "FACTURE NO", "FACTURE N", "NO DE FACTURE", "NO FACTURE",
        "NUM FACTURE",
        // Spanish
        "N DE FACTURA", "NUMERO DE FACTURA", "NUM FACTURA",
        "FACTURA NO", "FACTURA NUM", "FACTURA N",
        "NO FACTURA", "NUMERO FACTURA",
        // Italian
        "NUMERO FATTURA", "FATTURA N", "N FATTURA", "FATTURA NUMERO",
        "NUM FATTURA", "FATTURA NR",
        // Dutch
        "FACTUURNUMMER", "FACTUURNR", "FACTUUR NR", "FACTUUR NUMMER",
        "FACTUUR NO",
        // Finnish
        "LASKUN NUMERO", "LASKUNUMERO", "LASKU NRO", "LASKUNRO",
        "LASKUN NRO", "LASKU NUMERO",
    };

    /**
     * Strong phrases for the issue date. Many of them embed a word from INVOICE_DATE_WEAK: INVOICE
     * DATE contains DATE and FAKTURADATUM ends in DATUM, so a line carrying one of these phrases
     * also carries a weak date word. Not every entry does; AUSGESTELLT AM and EMISE LE contain
     * none, which is why both arrays are kept as separate lists.
     */
    static final String[] INVOICE_DATE = new String[] {
        // Swedish
        "FAKTURADATUM", "FAKT DATUM", "FAKTURA DATUM", "FAKTURADATO",
        "FAKTURA DATO", "FAKTURERINGSDATO", "UTSTALLNINGSDATUM",
        // English
        "INVOICE DATE", "DATE OF ISSUE", "ISSUE DATE",
        "DATE OF INVOICE", "INV DATE",
        "DATE ISSUED", "TAX POINT DATE",
        // German
        "RECHNUNGSDATUM", "RECHNUNGS DATUM",
        "BELEGDATUM", "AUSSTELLUNGSDATUM",
        "AUSGESTELLT AM",
        // French
        "DATE DE FACTURE", "DATE FACTURE", "DATE D EMISSION",
        "DATE DE FACTURATION", "EMISE LE",
        // Spanish
        "FECHA DE FACTURA", "FECHA FACTURA", "FECHA DE EMISION",
        "FECHA EMISION", "FECHA DE EXPEDICION",
        // Italian
        "DATA FATTURA", "DATA DI FATTURA", "DATA EMISSIONE",
        "DATA DOCUMENTO", "DATA DI EMISSIONE",
        // Dutch
        "FACTUURDATUM", "FACTUUR DATUM",
        "UITGIFTEDATUM",
        // Finnish
        "LASKUN PAIVAMAARA", "LASKUPAIVA", "LASKUN PVM",
        "LASKUPVM", "LASKUPAIVAMAARA", "LASKUN PAIVA",
    };

    /** Short, ambiguous date words */
    static final String[] INVOICE_DATE_WEAK = new String[] {
        "DATUM", "DATE", "DATO", "FECHA", "DATA", "PVM", "PAIVAMAARA", "DATE"
    };

    /**
     * Phrases that head the payment due date, from compound nouns (FORFALLODATUM) to short verb
     * phrases (PAY BY, DUE ON, FALLIG). PAYMENT DUE also belongs to TERMS, and FORFALLODATUM,
     * FORFALLODAG and DUE DATE also belong to TABLE_STOP, so one line can hit this array and
     * another at once. FALLIG is a prefix of FALLIGKEIT and FALLIGKEITSDATUM here, and PAY BY is
     * shorter than PAYABLE BY, so a line can match more than one entry here too.
     */
    static final String[] DUE_DATE = new String[] {
        // Swedish
        "FORFALLODATUM", "FORFALLODAG", "FORFALLODATO", "FORFALLSDATO", "FORFALLSDATUM",
        "FORFALLER", "FORFALLER TILL BETALNING",
        "SISTA BETALNINGSDAG", "SISTA BETALNINGSDATUM", "BETALAS SENAST", "BETALNING SENAST",
        "SENAST BETALNINGSDAG", "ATT BETALA SENAST",
        "FORFALL", "BETALNINGSDAG", "BETALDAG",
        // English
        "DUE DATE", "PAYMENT DUE", "PAYMENT DUE DATE", "PAYABLE BY", "PAY BY",
        "DUE ON", "DUE BY", "DATE DUE", "PAYMENT DATE", "PAY UNTIL",
        // German
        "FALLIGKEITSDATUM", "FALLIGKEIT", "FALLIG AM", "FALLIG",
        "ZAHLBAR BIS", "ZAHLUNGSFRIST", "ZAHLUNG BIS", "ZAHLBAR SPATESTENS",
        // French
        "DATE D ECHEANCE", "ECHEANCE", "DATE LIMITE DE PAIEMENT",
        "A PAYER AVANT LE", "ECHEANCE DE PAIEMENT", "PAYABLE LE",
        // Spanish
        "FECHA DE VENCIMIENTO", "FECHA VENCIMIENTO", "VENCIMIENTO",
        "VTO", "FECHA DE PAGO", "VENCE EL",
        // Italian
        "SCADENZA", "DATA SCADENZA", "DATA DI SCADENZA",
        "SCADENZA PAGAMENTO", "SCADE IL",
        // Dutch
        "VERVALDATUM", "VERVALDAG", "VERVAL DATUM",
        "BETALEN VOOR", "UITERSTE BETAALDATUM", "BETAALDATUM",
        "VERVALT OP",
        // Norwegian / Danish
        "FORFALD", "FORFALDSDATO", "FORFALDSDAG", "BETALINGSFRIST",
        "BETALES SENEST",
        // Finnish
        "ERAPAIVA", "ERAPVM", "ERAPAIVAMAARA", "MAKSUPAIVA", "VIIMEINEN MAKSUPAIVA",
    };

    /**
     * Phrases for the delivery or service date, including period labels such as LEISTUNGSZEITRAUM.
     * Some entries are bare nouns that also start address labels in BUYER: LEVERANS is the start
     * of LEVERANSADRESS and TOIMITUS the start of TOIMITUSOSOITE, so text for a delivery address
     * contains a phrase from this array.
     */
    static final String[] DELIVERY_DATE = new String[] {
        // Swedish
        "LEVERANSDATUM", "LEVERANSDAG", "LEVERERAD", "LEVERERT",
        "LEVERINGSDATO", "LEVERINGSDATUM", "LEVERANS", "LEVERANSTID",
        // English
        "DELIVERY DATE", "SHIPPING DATE", "SHIP DATE", "DELIVERED",
        "DATE OF DELIVERY", "DATE OF SUPPLY", "SERVICE DATE", "DISPATCH DATE",
        // German
        "LIEFERDATUM", "LEISTUNGSDATUM", "LIEFERUNG", "LEISTUNGSZEITRAUM",
        "LIEFERTERMIN",
        // French
        "DATE DE LIVRAISON", "LIVRAISON", "DATE DE LA PRESTATION",
        // Spanish
        "FECHA DE ENTREGA", "FECHA ENTREGA", "FECHA DE SERVICIO",
        // Italian
        "DATA CONSEGNA", "DATA DI CONSEGNA", "CONSEGNA",
        // Dutch
        "LEVERDATUM", "LEVERING", "AFLEVERDATUM",
        // Finnish
        "TOIMITUSPAIVA", "TOIMITUSPVM", "TOIMITUS",
    };

    /**
     * Dates that are none of the issue, due or delivery dates: order dates, reminders, validity,
     * quote and contract dates, billing periods, statements, earlier payments, and the page word
     * SIDAN. Several contain a weak date word, e.g. ORDER DATE holds DATE and ORDERDATUM holds
     * DATUM from INVOICE_DATE_WEAK, so a line such as ORDER DATE 2 holds phrases from both arrays.
     * PERIOD lies inside BILLING PERIOD and FAKTURAPERIOD.
     */
    static final String[] OTHER_DATE = new String[] {
        // Order dates
        "ORDERDATUM", "ORDER DATE", "BESTELLDATUM", "AUFTRAGSDATUM",
        "DATE DE COMMANDE", "FECHA DE PEDIDO", "DATA ORDINE", "BESTELDATUM",
        // Reminders
        "TILLSTAND", "PAMINNELSE",
        "REMINDER", "MAHNUNG",
        "RELANCE",
        // Validity, quote and contract dates
        "GILTIG TILL", "VALID UNTIL",
        "OFFERTDATUM", "QUOTE DATE",
        "DATUM FOR", "KONTRAKTSDATUM",
        // Billing periods, statements and payments
        "PERIOD", "BILLING PERIOD", "ABRECHNUNGSZEITRAUM", "FAKTURAPERIOD",
        "PERIODE", "SIDAN", "STATEMENT DATE", "SENASTE BETALNING",
        "LAST PAYMENT", "DELBETALNING",
        // Order date
        "ORDER DATUM",
    };

    /**
     * Payment-terms labels, from bare TERMS to phrases naming a period, such as PAYABLE WITHIN or
     * ZAHLBAR INNERT. TERMS lies inside PAYMENT TERMS and TERMS OF PAYMENT, and PAYMENT DUE lies
     * inside PAYMENT DUE WITHIN. PAYMENT DUE also belongs to DUE_DATE, and PAYMENT TERMS and
     * BETALNINGSVILLKOR also belong to TABLE_STOP.
     */
    static final String[] TERMS = new String[] {
        // Swedish
        "BETALNINGSVILLKOR", "BETALNINGSVILLKOR", "BETVILLKOR", "BETALNINGSTID",
        "BETVILKOR", "BETALNINGSVILKAR",
        // Danish / Norwegian
        "BETALINGSBETINGELSER",
        // Dutch / Norwegian
        "BETALINGSVOORWAARDEN", "BETALINGSVILKAR",
        // English
        "PAYMENT TERMS", "TERMS OF PAYMENT", "TERMS", "PAYMENT CONDITIONS",
        // German
        "ZAHLUNGSBEDINGUNGEN", "ZAHLUNGSKONDITIONEN", "ZAHLUNGSZIEL", "ZAHLUNGSBEDINGUNG",
        // French
        "CONDITIONS DE PAIEMENT", "CONDITIONS DE REGLEMENT",
        // Spanish
        "CONDICIONES DE PAGO", "FORMA DE PAGO",
        // Italian
        "CONDIZIONI DI PAGAMENTO", "TERMINI DI PAGAMENTO",
        // Finnish
        "MAKSUEHTO", "MAKSUEHDOT",
        // German / Swiss
        "ZAHLBAR INNERT", "ZAHLBAR INNERHALB", "ZAHLBAR NETTO",
        "PAYABLE WITHIN", "PAYMENT DUE WITHIN", "DUE WITHIN",
        "PAYMENT DUE",
        "A PAYER SOUS",
        // Spanish
        "PAGABLE A",
        "BETALES INDEN", "BETALES INNEN",
        "BETALBAR",
    };

    /**
     * Labels for the buyer's customer number at the seller. ACCOUNT NO and ACCOUNT NUMBER also
     * belong to OTHER_ACCOUNT, and many entries start with a word from BUYER or BUYER_ID:
     * KUNDNUMMER begins with KUND, CUSTOMER NO with CUSTOMER, and KUNDEN NR with KUNDEN. A
     * customer-number line can therefore also hit those arrays.
     */
    static final String[] CUSTOMER_NO = new String[] {
        // Swedish
        "KUNDNUMMER", "KUNDNR", "KUND NR", "KUND NUMMER",
        "KUNDNO", "KUNDID", "KUND ID",
        // English
        "CUSTOMER NO", "CUSTOMER NUMBER", "CUSTOMER ID", "CUSTOMER NR",
        "CUSTOMER ACCOUNT", "ACCOUNT NO", "ACCOUNT NUMBER",
        "CLIENT NO", "CLIENT NUMBER",
        // German
        "KUNDENNUMMER", "KUNDEN NR", "KUNDENNR", "KUNDEN NUMMER", "KUNDEN NO",
        // French
        "NUMERO CLIENT", "N CLIENT", "CODE CLIENT", "NO CLIENT",
        // Spanish
        "N DE CLIENTE", "NUMERO DE CLIENTE", "NUM CLIENTE",
        "CODIGO CLIENTE", "CLIENTE N", "NO CLIENTE",
        // Italian
        "CODICE CLIENTE", "N CLIENTE", "NUMERO CLIENTE",
        // Dutch
        "KLANTNUMMER", "KLANTNR", "KLANT NR", "KLANT NUMMER",
        "DEBITEURNUMMER",
        // Norwegian / Danish
        "KUNDENUMMER", "KUNDENR", "KUNDE NR", "KUNDE NUMMER",
        // Finnish
        "ASIAKASNUMERO", "ASIAKASNRO", "ASIAKAS NRO", "ASIAKAS NUMERO", "ASIAKASTUNNUS",
    };

    /**
     * Order and purchase-order number labels. Bare nouns (PO, BESTALLNING, BESTELLUNG, PEDIDO,
     * ORDINE, TILAUS, BESTILLING) stand beside their numbered forms, and PO is only two letters
     * long. ERT ORDERNR in YOUR_REF contains ORDERNR from this array, and VS ORDINE there contains
     * ORDINE, so a buyer-reference line can hit this array too.
     */
    static final String[] ORDER_NO = new String[] {
        // Swedish
        "ORDERNUMMER", "ORDERNR", "ORDER NR", "ORDER NUMMER",
        "ORDERNO", "ORDER NO",
        // English
        "ORDER NUMBER", "ORDER ID", "ORDER REF", "ORDERREFERENS",
        // Swedish procurement terms
        "BESTALLNINGSNUMMER", "BESTALLNINGSNR", "BESTALLNING NR", "BESTALLNING",
        "INKOPSORDER", "INKOPSORDERNUMMER", "INKOPSNR",
        // Purchase orders
        "PO", "PO NO", "PO NUMBER", "PO NR", "P O NUMBER", "P O NO",
        "PURCHASE ORDER", "PURCHASE ORDER NO", "PURCHASE ORDER NUMBER",
        "YOUR ORDER", "CUSTOMER PO",
        // German
        "BESTELLNUMMER", "BESTELLNR", "BESTELL NR", "BESTELLUNG",
        "AUFTRAGSNUMMER", "AUFTRAGSNR",
        "IHRE BESTELLUNG", "IHRE BESTELLNUMMER", "BESTELLUNG NR",
        // French
        "NUMERO DE COMMANDE", "NUMERO COMMANDE", "N COMMANDE", "COMMANDE N",
        "VOTRE COMMANDE", "BON DE COMMANDE", "NO COMMANDE",
        // Spanish
        "N DE PEDIDO", "NUMERO DE PEDIDO", "PEDIDO N", "PEDIDO",
        "SU PEDIDO", "ORDEN DE COMPRA", "NO PEDIDO", "NUM PEDIDO",
        // Italian
        "ORDINE", "NUMERO ORDINE", "N ORDINE", "VOSTRO ORDINE",
        "ORDINE DI ACQUISTO", "NUM ORDINE",
        // Dutch
        "ORDERNUMMER", "BESTELLING", "UW ORDER", "UW BESTELLING",
        "INKOOPORDER", "ORDERNUMMER",
        "BESTELNUMMER", "INKOOPNUMMER",
        // Norwegian / Danish
        "ORDRENUMMER", "ORDRENR", "ORDRE NR", "ORDRE NUMMER",
        "DERES BESTILLING", "BESTILLINGSNUMMER", "BESTILLING NR", "BESTILLING",
        // Finnish
        "TILAUSNUMERO", "TILAUSNRO", "TILAUS NRO", "TILAUS", "OSTOTILAUS",
    };

    /**
     * Labels for the buyer's own reference or contact person, including ATTENTION and ATTN. Most
     * begin with a possessive found in BUYER_ID: ER REFERENS with ER, YOUR REF with YOUR, IHR
     * ZEICHEN with IHR, VOTRE REF with VOTRE, SU REF with SU, UW REF with UW, DERES REF with DERES
     * and JERES REF with JERES. Many end in a word from REF_WEAK, such as YOUR REFERENCE ending in
     * REFERENCE.
     */
    static final String[] YOUR_REF = new String[] {
        // Swedish
        "ER REFERENS", "ERT REF", "ER REF", "ERT REFERENS",
        "ERA REFERENS", "ERT ORDERNR",
        // English
        "YOUR REF", "YOUR REFERENCE", "YOUR REF NO",
        "CUSTOMER REFERENCE", "CUSTOMER REF",
        "YOUR CONTACT", "ATTENTION", "ATTN",
        // German
        "IHR ZEICHEN", "IHRE REFERENZ", "IHRE ZEICHEN", "IHRE REFERENZNUMMER",
        "IHR ANSPRECHPARTNER", "KUNDENREFERENZ",
        // French
        "VOTRE REFERENCE", "VOTRE REF", "VOS REFERENCES", "VOTRE CONTACT",
        // Spanish
        "SU REFERENCIA", "SU REF", "VUESTRA REFERENCIA", "REFERENCIA CLIENTE",
        // Italian
        "VS RIFERIMENTO", "VOSTRO RIFERIMENTO", "VS RIF", "VOSTRO RIF",
        "VS ORDINE",
        // Dutch
        "UW REFERENTIE", "UW REF", "UW KENMERK", "UW REFERENTIENUMMER",
        // Norwegian / Danish
        "DERES REF", "DERES REFERANSE", "DERES REFERENCE",
        "JERES REF", "JERES REFERENCE", "ERES REF",
        "DIN REFERANSE",
        // Finnish
        "VIITTEENNE", "TEIDAN VIITTEENNE", "VIITTEENI", "TEIDAN VIITE",
        "OSTAJAN VIITE",
    };

    /**
     * Labels for the seller's reference or salesperson, the counterpart of YOUR_REF. Paired labels
     * often differ in the possessive only: ER REF against VAR REF, YOUR REF against OUR REF, VS
     * RIF against NS RIF. Several end in a REF_WEAK word, so OUR REFERENCE contains REFERENCE just
     * as YOUR REFERENCE does, while SALJARE and SALES REP carry no reference word at all.
     */
    static final String[] OUR_REF = new String[] {
        // Swedish
        "VAR REFERENS", "VAR REF", "VARA REFERENS", "VART REF",
        "VAR KONTAKT", "SALJARE", "VAR SALJARE",
        // English
        "OUR REF", "OUR REFERENCE", "OUR CONTACT",
        "SALES PERSON", "SALESPERSON", "SALES REP",
        // German
        "UNSER ZEICHEN", "UNSERE REFERENZ", "UNSERE ZEICHEN",
        "UNSER ANSPRECHPARTNER", "SACHBEARBEITER", "BEARBEITER",
        // French
        "NOTRE REFERENCE", "NOTRE REF", "NOS REFERENCES", "NOTRE CONTACT",
        // Spanish
        "NUESTRA REFERENCIA", "NUESTRA REF", "NS REFERENCIA", "NUESTRO CONTACTO",
        // Italian
        "NS RIFERIMENTO", "NOSTRO RIFERIMENTO", "NS RIF", "NOSTRO RIF",
        // Dutch
        "ONZE REFERENTIE", "ONZE REF", "ONS KENMERK", "ONZE REFERENTIENUMMER",
        "ONS REFERENTIENUMMER",
        // Norwegian / Danish
        "VAR REFERANSE", "VARE REF", "VORES REF", "VORES REFERENCE",
        "VORES KONTAKT",
        // Finnish
        "VIITTEEMME", "MEIDAN VIITTEEMME", "VIITTEEMME", "MEIDAN VIITE",
    };

    // Weak single-word reference labels
    static final String[] REF_WEAK = new String[] {
        "REFERENS", "REFERENCE", "REFERENZ", "REFERENCIA",
        "RIFERIMENTO", "REFERENTIE", "REFERANSE", "VIITE", "REF",
    };

    /**
     * Markers that open the buyer block. Billing labels (BILL TO, FAKTURERAS TILL) sit beside
     * delivery-address labels (SHIP TO, LEVERANSADRESS, TOIMITUSOSOITE) and bare party nouns
     * (KUND, CUSTOMER, CLIENTE, KLANT). KUND is four letters and starts KUNDEN here and KUNDNUMMER
     * in CUSTOMER_NO; CUSTOMER also appears in BUYER_ID. SPETT and SPETT LE both appear, the
     * shorter one inside the longer.
     */
    static final String[] BUYER = new String[] {
        // Swedish
        "FAKTURERAS TILL", "FAKTURAS TILL", "FAKTURAADRESS", "FAKTURERAS",
        "FAKTURAMOTTAGARE", "KUND", "KUNDEN",
        "KOPARE", "KOPARENS", "MOTTAGARE",
        "LEVERANSADRESS", "KUNDUPPGIFTER", "KUNDINFORMATION",
        "FAKTURAMOTTAGARE", "FAKTURERING TILL",
        // English
        "BILL TO", "INVOICE TO", "INVOICED TO", "SOLD TO", "BILLED TO",
        "CUSTOMER", "CLIENT",
        "BILLING ADDRESS", "INVOICE ADDRESS",
        "SHIP TO", "DELIVER TO",
        "BUYER", "RECIPIENT",
        // German
        "RECHNUNGSEMPFANGER", "RECHNUNGSANSCHRIFT", "RECHNUNGSADRESSE",
        "KUNDE", "KUNDENANSCHRIFT", "AUFTRAGGEBER", "EMPFANGER",
        "LIEFERANSCHRIFT",
        // French
        "FACTURE A", "FACTURER A", "FACTURE ADRESSEE A",
        "ADRESSE DE FACTURATION", "DESTINATAIRE",
        "ADRESSE DE LIVRAISON",
        // Spanish
        "FACTURAR A", "FACTURA A", "CLIENTE",
        "DIRECCION DE FACTURACION", "DESTINATARIO",
        "COMPRADOR",
        // Italian
        "FATTURARE A", "FATTURA A", "INTESTATARIO", "SPETT LE", "SPETT",
        "DESTINATARIO FATTURA",
        // Dutch
        "FACTUUR AAN", "KLANT", "FACTUURADRES",
        // Norwegian / Danish
        "FAKTURERES TIL", "FAKTURERET TIL", "FAKTURAMOTTAKER",
        "FAKTURAADRESSE", "KJOPER", "KOBER",
        // Finnish
        "LASKUTETAAN", "ASIAKAS", "LASKUOSOITE", "TOIMITUSOSOITE",
        "OSTAJA", "VASTAANOTTAJA",
    };

    /** Words that qualify a BUYER marker to indicate buyer-specific identifiers */
    static final String[] BUYER_ID = new String[] {
        "KUNDENS", "KOPARENS", "ER", "ERT", "YOUR", "CUSTOMER", "CLIENT", "BUYER",
        "IHRE", "IHR", "KUNDEN", "VOTRE", "VOS", "SU", "SUS", "UW", "DERES", "JERES",
        "VIITTEENNE", "ASIAKKAAN",
    };

    /**
     * Org-label phrases that precede the org number, as in "Org nr: ...".
     */
    static final String[] ORG_LABEL = new String[] {
        // Swedish / Norwegian / Danish / Finnish org-number
        "ORG NR", "ORGNR", "ORG NUMMER", "ORGANISATIONSNUMMER",
        "ORGANISATION NUMBER", "ORG NO", "ORG NUMBER", "ORG",
        "ORGANISASJONSNUMMER", "ORG NR",
        // Company registration number
        "REG NR", "REGISTRERINGSNUMMER", "REGISTRATION NUMBER",
        "REG NO",
        "COMPANY NUMBER", "COMPANY REG", "COMPANY NO",
        "COMPANY REGISTRATION",
        "REGISTERNUMMER", "HANDELSREGISTER", "HRB", "AMTSGERICHT",
        // French / Spanish / Dutch
        "SIRET", "SIREN", "RCS",
        "CIF", "NIF", "KVK",
        // Danish specifics
        "CVR", "CVR NR", "CVR NUMMER",
        // Finnish
        "Y TUNNUS", "YTUNNUS",
        // Alternative readings
        "ORGANISATIONSNR", "FORETAGSNUMMER", "BOLAGSNUMMER", "ORGNO",
    };

    /**
     * VAT-label phrases that precede the VAT value, as in "VAT NO: ...".
     */
    static final String[] VAT_LABEL = new String[] {
        // Swedish
        "MOMSNR", "MOMS NR", "MOMSREGNR", "MOMSREG NR", "MOMS REG NR",
        "MOMSREGISTRERINGSNUMMER", "MOMSREG",
        "MOMS REG",
        // English / generic
        "VAT NR", "VATNR", "VAT NO", "VAT NUMBER",
        "VAT REG NO", "VAT REG",
        "VAT REGISTRATION",
        "VAT ID", "VATID", "VAT",
        // German
        "USTIDNR", "UST IDNR", "UST ID", "UST ID NR",
        "USTID",
        "UMSATZSTEUER IDNR", "UMSATZSTEUER ID", "UMSATZSTEUERIDENTIFIKATIONSNUMMER",
        "STEUERNUMMER", "STEUER NR",
        "MWST NR", "MWST NUMMER",
        // French / Spanish / Italian / Dutch
        "N TVA", "NUMERO DE TVA", "NUMERO TVA", "TVA INTRACOMMUNAUTAIRE", "TVA",
        "NO TVA",
        "NIF IVA", "NUMERO IVA", "N IVA", "IVA", "P IVA", "PARTITA IVA", "PIVA", "IVA N",
        "BTW NR", "BTW NUMMER", "BTWNR", "BTW",
        "BTW ID", "BTW NUMBER", "BTWNUMMER",
        // Mixed variants / Finnish
        "VATNUMMER", "VAT NUMMER", "ALVNUMERO", "ALV NUMERO",
        // Norwegian / Danish
        "MVA NR", "MVA", "ORG NR MVA",
        "MOMS NUMMER",
        "SE NR",
        "MOMSNUMMER", "MOMS",
        // Finnish
        "ALV TUNNUS", "ALVTUNNUS", "ALV NRO", "ALV",
    };

    /**
     * Seller-identity hints: phrases that indicate an org number belongs to
     * the seller rather than to the buyer.
     */
    static final String[] SELLER_HINT = {
        // Swedish F-tax variants
        "F SKATT", "FSKATT", "GODKAND FOR F SKATT",
        // Swedish säte (registered office)
        "SATE", "SAETE", "STYRELSENS SATE",
        // English registered-office phrases
        "REGISTERED OFFICE", "REGISTERED IN", "REGISTERED IN ENGLAND",
        // German
        "SITZ", "GESCHAFTSFUHRER", "HANDELSREGISTER", "AMTSGERICHT",
        // French / Spanish / Italian
        "CAPITAL SOCIAL", "SIEGE SOCIAL", "CAPITAL",
        "INSCRITA", "REGISTRO MERCANTIL",
        "KAPITALE SOCIALE", "SEDE LEGALE",
        // Dutch / Norwegian
        "STATUTAIRE ZETEL", "VESTIGINGSPLAATS", "HOVEDKONTOR",
        // Danish / Finnish registered office
        "SIGTET PA", "KOTIPAIKKA",
        // English
        "COMPANY REGISTRATION",
    };

    /**
     * Total labels in three groups: amount payable or credited, gross totals
     * including VAT, and bare total words.
     */
    static final String[][] TOTAL_GROUPS = new String[][] {
        {
            "ATT BETALA", "SUMMA ATT BETALA", "TOTALT ATT BETALA", "BELOPP ATT BETALA",
            "ATT BETALA TOTALT", "ATT BETALA SEK", "TOTAL ATT BETALA", "AMOUNT DUE", "TOTAL DUE", "BALANCE DUE",
            "TOTAL AMOUNT DUE", "TOTAL TO PAY", "AMOUNT TO PAY", "AMOUNT PAYABLE", "TOTAL PAYABLE", "PLEASE PAY",
            "BALANCE TO PAY", "TOTAL BALANCE DUE", "AMOUNT OWING", "PAY THIS AMOUNT", "ZU ZAHLEN", "ZAHLBETRAG",
            "ZU ZAHLENDER BETRAG", "RECHNUNGSBETRAG", "ENDBETRAG", "ZAHLUNGSBETRAG", "OFFENER BETRAG",
            "GESAMTBETRAG ZU ZAHLEN", "NET A PAYER", "TOTAL A PAYER", "MONTANT A PAYER", "A PAYER", "NET A PAYER TTC",
            "SOLDE A PAYER", "MONTANT DU", "TOTAL A PAGAR", "IMPORTE A PAGAR", "A PAGAR", "TOTAL FACTURA",
            "IMPORTE TOTAL A PAGAR", "TOTAL A COBRAR", "IMPORTE A COBRAR", "TOTALE DA PAGARE", "DA PAGARE",
            "IMPORTO DA PAGARE", "TOTALE FATTURA", "IMPORTO DOVUTO", "TE BETALEN", "TOTAAL TE BETALEN",
            "TOTAAL TE VOLDOEN", "OPENSTAAND BEDRAG", "TE VOLDOEN", "A BETALE", "AT BETALE", "TIL BETALING",
            "SKYLDIG BELOP", "BELOP AT BETALE", "TOTAL AT BETALE", "SAMLET BELOP", "TOTALT A BETALE", "MAKSETTAVA",
            "MAKSETTAVA YHTEENSA", "MAKSETTAVAA", "LASKUN LOPPUSUMMA", "LOPPUSUMMA", "YHTEENSA MAKSETTAVA",
            "MAKSETTAVA SUMMA", "ATT ERHALLA", "ATT ATERBETALA", "ATT KREDITERA", "KREDITERAT BELOPP", "KREDITBELOPP",
            "TOTAL CREDIT", "CREDIT TOTAL", "CREDIT AMOUNT", "AMOUNT CREDITED", "TOTAL CREDITED", "CREDIT DUE",
            "GUTSCHRIFTSBETRAG", "AVOIR TOTAL", "MONTANT AVOIR", "IMPORTE ABONO", "TOTAL ABONO", "TOTAAL CREDIT",
        },
        {
            "TOTALT INKL MOMS", "SUMMA INKL MOMS", "TOTAL INKL MOMS", "TOTALBELOPP INKL MOMS", "BELOPP INKL MOMS",
            "TOTAL INCL VAT", "TOTAL INC VAT", "TOTAL INCLUDING VAT", "TOTAL INCL TAX", "GRAND TOTAL", "INVOICE TOTAL",
            "TOTAL INVOICE", "TOTAL AMOUNT", "GESAMTBETRAG", "GESAMTBETRAG BRUTTO", "BRUTTOBETRAG", "BRUTTO",
            "TOTAL TTC", "MONTANT TTC", "TOTAL TOUTES TAXES COMPRISES", "TOTAAL INCL BTW", "TOTAAL INCLUSIEF BTW",
            "TOTAL CON IVA", "TOTAL IVA INCLUIDO", "TOTALE IVA INCLUSA", "TOTALE COMPLESSIVO", "TOTALE DOCUMENTO",
            "TOTAL INKL MVA", "TOTALT INKL MVA", "TOTAL INKL MOMS", "TOTAL INKL MOMS", "SUM INKL MVA", "YHTEENSA ALV",
            "YHTEENSA SISALTAEN ALV", "YHTEENSA SIS ALV", "TOTALSUMMA", "TOTALBELOPP", "TOTALSUM", "SLUTSUMMA",
            "SLUTBELOPP", "FAKTURABELOPP", "FAKTURAVARDE", "TOTAL AMOUNT INCL VAT",
        },
        {
            "TOTALT", "TOTAL", "SUMMA", "SUM", "I ALT", "IALT", "YHTEENSA", "GESAMT", "SUMME", "TOTALE", "TOTAAL",
            "IMPORTE TOTAL", "TOTAL EUR", "TOTAL EURO", "TOTAL SEK", "TOTAL GBP", "TOTAL USD", "TOTAL NOK", "TOTAL DKK",
            "TOTAL CHF",
        },
    };

    /** Net (excluding VAT) total labels */
    static final String[] NET = new String[] {
        "TOTALT EXKL MOMS", "SUMMA EXKL MOMS", "BELOPP EXKL MOMS", "TOTAL EXKL MOMS",
        "TOTALBELOPP EXKL MOMS", "EXKL MOMS", "NETTOBELOPP", "NETTO", "NETTOSUMMA", "NETTOPRIS", "BELOPP FORE MOMS",
        "SUMMA FORE MOMS", "TOTAL FORE MOMS", "BELOPP UTAN MOMS", "SUMMA UTAN MOMS", "MOMSGRUNDANDE BELOPP",
        "UNDERLAG FOR MOMS", "MOMSPLIKTIGT BELOPP", "TOTAL NETTO", "NETTO TOTALT", "NETTO TOTAL", "SUBTOTAL",
        "SUB TOTAL", "SUBTOTALT", "DELSUMMA", "SUMMA NETTO", "NET AMOUNT", "NET TOTAL", "TOTAL EXCL VAT",
        "TOTAL EXCLUDING VAT", "TOTAL EX VAT", "SUBTOTAL EXCL VAT", "AMOUNT EXCL VAT", "TOTAL BEFORE VAT", "NET",
        "SUBTOTAL EXCLUDING VAT", "AMOUNT EXCLUDING VAT", "TOTAL NET", "TOTAL BEFORE TAX", "TOTAL EX TAX",
        "SUBTOTAL EX VAT", "SUMME NETTO", "GESAMT NETTO", "NETTO GESAMT", "ZWISCHENSUMME", "NETTOBETRAG",
        "SUMME OHNE MWST", "GESAMTBETRAG NETTO", "NETTOSUMME", "BETRAG NETTO", "GESAMTSUMME NETTO", "TOTAL HT",
        "MONTANT HT", "TOTAL H T", "SOUS TOTAL", "SOUS TOTAL HT", "TOTAL NET HT", "BASE HT", "MONTANT NET HT",
        "NET HT", "TOTAL HORS TAXE", "HT", "BASE IMPONIBLE", "TOTAL SIN IVA", "SUBTOTAL SIN IVA",
        "TOTAL BASE IMPONIBLE", "IMPORTE NETO", "TOTAL NETO", "BASE", "TOTAL BASE", "IMPONIBILE",
        "TOTALE IMPONIBILE", "TOTALE SENZA IVA", "TOTALE NETTO", "IMPONIBILE TOTALE", "TOTALE ESCLUSO IVA",
        "TOTAAL EXCL BTW", "SUBTOTAAL", "TOTAAL EXCLUSIEF BTW", "NETTO BEDRAG", "BEDRAG EXCL BTW",
        "SUBTOTAAL EXCL BTW", "BEDRAG EXCLUSIEF BTW", "EKS MVA", "EKSKL MOMS", "TOTAL EKSKL MOMS", "TOTAL EKS MVA",
        "SUM EKS MVA", "SUM EKSKL MVA", "NETTOBELOP", "BELOP EKSKL MOMS", "BELOP EKS MVA", "TOTAL EKSKL MVA",
        "TOTAL UDEN MOMS", "TOTAL EKS MOMS", "SUBTOTAL EKSKL MOMS", "BELOB EKSKL MOMS", "VEROTON", "VEROTON HINTA",
        "ILMAN ALV", "ALV 0 VEROTON", "YHTEENSA VEROTON", "VEROTON YHTEENSA", "ILMAN VEROA", "ALVITON",
        "VEROTON SUMMA", "ALVITON HINTA", "ALVITON YHTEENSA",
    };

    /** VAT total labels */
    static final String[] VAT_TOTAL = new String[] {
        "MOMS TOTALT", "TOTAL MOMS", "TOTALT MOMS", "SUMMA MOMS", "VARAV MOMS",
        "MOMSBELOPP", "MOMS BELOPP", "MOMS SUMMA", "SUMMA MOMS TOTALT", "MOMS", "MOMS SEK", "TOTAL VAT",
        "VAT TOTAL", "TOTAL VAT AMOUNT", "VAT AMOUNT", "TOTAL TAX", "SALES TAX", "TAX AMOUNT", "VAT", "MWST TOTAL",
        "GESAMT MWST", "SUMME MWST", "MWST BETRAG", "MWST", "UMSATZSTEUER", "SUMME UMSATZSTEUER", "UST",
        "SUMME UST", "MEHRWERTSTEUER", "TOTAL TVA", "MONTANT TVA", "TVA TOTALE", "TVA", "TOTAL TVA", "TOTAL IVA",
        "IVA TOTAL", "IMPORTE IVA", "CUOTA IVA", "IVA", "TOTAL CUOTA", "IMPOSTA", "TOTALE IVA", "IMPORTO IVA",
        "IMPOSTA IVA", "TOTAAL BTW", "BTW BEDRAG", "BTW TOTAAL", "BTW", "BEDRAG BTW", "TOTAAL BEDRAG BTW",
        "MVA TOTALT", "TOTAL MVA", "MVA BELOP", "MVA", "SUM MVA", "MOMS TOTAL", "BELOB MOMS", "TOTAL MOMS",
        "MOMSBELOB", "BELOP MOMS", "ALV YHTEENSA", "ALV", "ALV SUMMA", "ALV MAARA", "VEROA YHTEENSA", "ALV EUR",
        "VERON MAARA",
    };

    /** Rounding labels */
    static final String[] ROUNDING = new String[] {
        "ORESAVRUNDNING", "ORES AVRUNDNING", "ORESUTJAMNING", "AVRUNDNING", "UTJAMNING",
        "AVRUNDET", "AVRUNDINGSBELOPP", "AVRUNDINGSDIFFERENS", "ROUNDING", "ROUNDING ADJUSTMENT", "ROUND OFF",
        "ROUNDED", "ROUNDING DIFFERENCE", "RUNDUNG", "RUNDUNGSDIFFERENZ", "RUNDUNGSBETRAG", "AUFRUNDUNG",
        "ABRUNDUNG", "ARRONDI", "ARRONDISSEMENT", "REDONDEO", "ARROTONDAMENTO", "ARROTONDAMENTI", "AFRONDING",
        "AFRONDINGSVERSCHIL", "ORESAVRUNDING", "AFRUNDING", "AFRUNDINGSBELOB", "AVRUNDING", "ORESAVRUNDING",
        "PYORISTYS", "PYORISTYSERO", "PYORISTETTY",
    };

    /** Labels that end an article table */
    static final String[] TABLE_STOP = new String[] {
        // Swedish totals
        "SUMMA", "TOTALT", "TOTAL", "SUBTOTAL", "DELSUMMA",
        "NETTO", "ATT BETALA",
        "MOMS", "EXKL MOMS", "INKL MOMS", "ORESAVRUNDNING", "AVRUNDNING", "MOMSPLIKTIGT",
        // English totals
        "AMOUNT DUE", "TOTAL DUE", "VAT", "NET", "SUBTOTAL", "BALANCE",
        // German
        "ZWISCHENSUMME", "GESAMT", "GESAMTBETRAG", "SUMME", "ZU ZAHLEN",
        "MWST", "UST", "NETTOBETRAG",
        // French
        "TOTAL HT", "TOTAL TTC", "TVA", "NET A PAYER", "SOUS TOTAL",
        // Spanish
        "TOTAL A PAGAR", "IMPORTE", "BASE IMPONIBLE", "IVA",
        // Italian
        "TOTALE", "IMPONIBILE", "DA PAGARE",
        // Dutch
        "TOTAAL", "BTW", "TE BETALEN", "SUBTOTAAL",
        // Finnish / Nordic
        "I ALT", "MVA", "A BETALE", "AT BETALE", "YHTEENSA", "ALV", "MAKSETTAVA",
        // Payment section labels
        "BANKGIRO", "PLUSGIRO", "OCR", "IBAN",
        "FORFALLODATUM", "FORFALLODAG",
        "DUE DATE", "PAYMENT TERMS", "BETALNINGSVILLKOR",
        // Other stop words
        "DROJSMALSRANTA", "FAKTURAAVGIFT",
        // Seller registration markers
        "REGISTERED", "SATE", "ORG NR",
    };

    /** Rows that should be skipped (not treated as articles) */
    static final String[] TABLE_SKIP = new String[] {
        // Carried-forward / continuation rows
        "TRANSPORT", "OVERFORING", "OVERFORT",
        "CARRIED FORWARD", "BROUGHT FORWARD", "BROUGHT FWD", "C F",
        "UBERTRAG",
        "REPORT", "FORTSATTNING",
        "CONTINUED", "FORTSATTER", "FORTSATTNING FRAN",
        // Page markers
        "SIDA",
        "PAGE",
        "SEITE",
        "SIVU",
        "SIDE",
        "PAGINA",
        "PAGINA",
        // Carried-forward rows
        "VIDEREFORT",
        "REPORT A NOUVEAU",
        "SUMA ANTERIOR", "RIPORTO",
    };

    /**
     * Bankgiro labels. Every entry here contains the letters BG or the word BANKGIRO, with BG only
     * two letters long. BANKGIRO is also a TABLE_STOP label, and the OCR entry GIRO lies inside
     * every spelling of BANKGIRO here.
     */
    static final String[] BANKGIRO = new String[] {
        "BANKGIRO", "BANKGIRONR", "BANKGIRO NR", "BANKGIRONUMMER",
        "BANKGIRO NUMMER", "BANKGIROT", "BG", "BG NR", "BGNR", "BG NUMMER",
        "BANKGIRO NO", "BANKGIROKONTO",
    };

    /**
     * Plusgiro labels, with POSTGIRO listed among them. As with BANKGIRO, the two-letter PG stands
     * beside the full word, PLUSGIRO is also a TABLE_STOP label, and the OCR entry GIRO lies
     * inside PLUSGIRO and POSTGIRO.
     */
    static final String[] PLUSGIRO = new String[] {
        "PLUSGIRO", "PLUSGIRONR", "PLUSGIRO NR", "PLUSGIRONUMMER",
        "PLUSGIRO NUMMER", "PLUSGIROT", "PG", "PG NR", "PGNR", "PG NUMMER",
        "POSTGIRO", "PLUSGIRO NO", "PLUSGIROKONTO",
    };

    /**
     * Payment-reference labels across the supported languages, besides OCR itself. Some overlap
     * other arrays: VIITE is also in REF_WEAK, KENMERK lies inside UW KENMERK (YOUR_REF) and ONS
     * KENMERK (OUR_REF), and GIRO lies inside the BANKGIRO and PLUSGIRO labels. OCR is also a
     * TABLE_STOP label.
     */
    static final String[] OCR = new String[] {
        "OCR", "OCR NR", "OCRNR", "OCR NUMMER", "OCR NUMBER", "OCRNUMMER",
        "OCR REFERENS", "OCR REF", "OCR NO",
        "BETALNINGSREFERENS", "BETALNINGS REFERENS",
        "PAYMENT REFERENCE", "PAYMENT REF",
        "BETALNINGSREF", "REFERENSNUMMER", "REFERENSNR", "REFERENS NR",
        "REF NR", "REFNR", "REF NUMMER", "BETALINGSREFERENCE",
        "BETALINGSREFERANSE", "BETALINGSKENMERK", "KENMERK",
        "VERWENDUNGSZWECK", "ZAHLUNGSREFERENZ",
        "REFERENCE DE PAIEMENT",
        "REFERENCIA DE PAGO",
        "CAUSALE", "CAUSALE DI PAGAMENTO",
        "VIITENUMERO", "VIITE", "VIITENRO", "KID", "KID NUMMER", "KIDNR", "KID NR",
        "KID NUMBER", "KIDNUMMER", "REFERANSENUMMER", "FIK", "GIRO",
    };

    /**
     * IBAN labels; each of the seven entries begins with IBAN, so any line matching a longer one
     * also contains the bare word. IBAN KONTO also holds KONTO from OTHER_ACCOUNT, and IBAN is a
     * TABLE_STOP label.
     */
    static final String[] IBAN = new String[] {
        "IBAN", "IBAN NR", "IBAN NO", "IBAN NUMBER", "IBAN NUMMER",
        "IBAN KONTO", "IBAN CODE",
    };

    /**
     * BIC and SWIFT labels, with the two words in either order (BIC SWIFT, SWIFT BIC) and a
     * spaced-letter form S W I F T written one letter per word.
     */
    static final String[] BIC = new String[] {
        "BIC", "SWIFT", "BIC SWIFT", "SWIFT BIC", "SWIFT CODE",
        "BIC CODE", "BIC NR", "SWIFT ADRESS", "SWIFT ADDRESS",
        "S W I F T", "BIC KOD",
    };

    /**
     * Swish labels; each of the eight entries begins with SWISH, joined (SWISHNUMMER) or spaced
     * (SWISH NR).
     */
    static final String[] SWISH = new String[] {
        "SWISH", "SWISHNUMMER", "SWISH NR", "SWISH NUMMER",
        "SWISHA", "SWISHNR", "SWISH NUMBER", "SWISH FORETAG",
    };

    /**
     * General bank-account labels not tied to one payment channel. KONTO lies inside BANKKONTO and
     * KONTONUMMER here and inside BANKGIROKONTO, PLUSGIROKONTO and IBAN KONTO elsewhere. ACCOUNT
     * NO and ACCOUNT NUMBER also belong to CUSTOMER_NO. REGNR differs from the ORG_LABEL entry REG
     * NR only by a space, and REG NR KONTO begins with that ORG_LABEL entry.
     */
    static final String[] OTHER_ACCOUNT = new String[] {
        // Standard bank identifiers
        "BANKKONTO", "KONTO", "KONTONUMMER", "KONTONR", "ACCOUNT",
        "ACCOUNT NO", "ACCOUNT NUMBER", "KONTO NR", "CLEARING",
        "CLEARINGNUMMER", "BANK ACCOUNT", "SORT CODE", "ROUTING", "ABA",
        // German / Austrian
        "BANKLEITZAHL", "BLZ", "BANKVERBINDUNG",
        // French
        "RIB",
        // Bank registration numbers
        "REGNR", "REG NR KONTO",
    };

    // ── Table column headers (multi-language) ─────────────────────────────

    static final String[] COL_ARTICLE = new String[] {
        // Swedish / Nordic
        "ARTIKEL", "ARTIKELNR", "ARTIKELNUMMER", "ART NR", "ARTNR", "ART",
        "ARTIKELNUMMER", "PRODUKTNR", "PRODUKT NR", "VARUNR", "VARUNUMMER",
        "KOD", "NR", "POS", "ARTIKELKOD",
        // English
        "ITEM", "ITEM NO", "ITEM CODE", "PART NO", "PART NUMBER",
        "SKU", "PRODUCT CODE", "PRODUCT NO", "CODE", "REF", "PRODUCT",
        // German
        "ARTIKELNUMMER", "ARTIKEL NR", "ARTIKEL NUMMER", "ARTIKELNR",
        "POSITION", "REFERENCE",
        // French
        "ARTICLE", "CODE ARTICLE", "REF ARTICLE", "N ARTICLE",
        // Spanish
        "REFERENCIA", "CODIGO", "ARTICULO", "COD", "COD ARTICULO",
        // Italian
        "ARTIKEL", "CODICE", "ARTICOLO", "COD ARTICOLO",
        // Dutch
        "ARTIKELNUMMER", "ARTIKELNR", "ARTIKELCODE", "ARTNR",
        // Norwegian / Danish
        "VARENUMMER", "VARENR", "VARENR",
        // Finnish
        "TUOTENRO", "TUOTEKOODI", "NIMIKE", "TUOTE NRO", "TUOTENUMERO",
    };

    /**
     * Headers of the description column. PRODUCT, ARTICULO and NIMIKE also belong to COL_ARTICLE,
     * and DESC also belongs to COL_DISCOUNT, so a header word alone can point to two columns.
     * Generic words such as TEXT, DETAILS and SERVICES are included as well.
     */
    static final String[] COL_DESC = new String[] {
        // Swedish / Nordic
        "BENAMNING", "BESKRIVNING", "BENAMNING", "TEXT", "ARTIKELNAMN",
        "PRODUKT", "VARA", "SPECIFIKATION", "TJANST", "ARTIKELBESKRIVNING",
        "ARTIKELTEXT",
        // German / English
        "BEZEICHNUNG", "DESCRIPTION", "DESC", "DETAILS",
        // English
        "ITEM DESCRIPTION", "PRODUCT", "PRODUCT DESCRIPTION",
        "DESCRIPTION OF GOODS", "SERVICES", "GOODS",
        // German (continued)
        "BEZEICHNUNG", "BESCHREIBUNG", "LEISTUNG", "ARTIKELBEZEICHNUNG",
        "ARTIKEL BEZEICHNUNG", "LEISTUNGSBESCHREIBUNG",
        "TEXT", "WARE",
        // French
        "DESIGNATION", "LIBELLE",
        "DESCRIPTION DE L ARTICLE", "DESIGNATION DES ARTICLES", "PRODUIT",
        // Spanish
        "DESCRIPCION", "CONCEPTO", "DETALLE", "DENOMINACION",
        "ARTICULO", "PRODUCTO",
        // Italian
        "DESCRIZIONE", "DESCRIZIONE ARTICOLO", "DESCRIZIONE MERCE", "PRODOTTO",
        "DENOMINAZIONE",
        // Dutch
        "OMSCHRIJVING", "BESCHRIJVING",
        "PRODUCTOMSCHRIJVING", "ARTIKELOMSCHRIJVING", "ARTIKEL OMSCHRIJVING",
        "DIENST",
        // Norwegian / Danish
        "BESKRIVELSE", "VAREBESKRIVELSE", "VARE",
        "TEKST", "BENEVNELSE", "VARENAVN", "VARETEKST",
        // Finnish
        "KUVAUS", "TUOTEKUVAUS", "SELITE",
        "NIMIKE", "TUOTE", "SELOSTE",
    };

    /**
     * Headers of the quantity column, including short forms such as ST, ANT, KPL and UDS. Some
     * combine two columns in one header: ANTAL ENHET and MENGE EINHEIT contain the COL_UNIT words
     * ENHET and EINHEIT, and AMOUNT OF contains the COL_AMOUNT word AMOUNT.
     */
    static final String[] COL_QTY = new String[] {
        // Swedish / Nordic
        "ANTAL", "ANT", "KVANTITET", "MANGD", "ANTAL ENHET", "ST", "KVANT",
        // English
        "QTY", "QUANTITY", "QUANT", "QNTY", "AMOUNT OF", "UNITS", "PCS",
        "NO OF UNITS",
        // German
        "MENGE", "ANZAHL", "STUCK", "MNG", "ANZ", "MENGE EINHEIT",
        // French
        "QUANTITE", "QTE", "QTE", "NBRE", "NOMBRE",
        // Spanish
        "CANTIDAD", "CANT", "UNIDADES", "UDS", "UNID",
        // Italian
        "QUANTITA", "QTA", "Q TA", "QUANT", "PEZZI",
        // Dutch
        "AANTAL", "HOEVEELHEID", "AANT", "STUKS",
        // Nordic (Norwegian)
        "ANTALL", "MENGDE", "ANTAL", "ANT",
        // Finnish
        "MAARA", "KPL", "KAPPALETTA", "MAARA KPL", "MAARA",
    };

    /**
     * Headers of the unit column, several only two or three letters (EH, UN, ME, ENH, YKS). ENHET
     * lies inside the COL_PRICE headers ENHETSPRIS and PRIS PER ENHET, and UNIT lies inside UNIT
     * PRICE and the COL_QTY header UNITS.
     */
    static final String[] COL_UNIT = new String[] {
        // Swedish / Nordic
        "ENHET", "ENH",
        // English
        "UNIT", "UOM",
        // German
        "EINHEIT", "EH",
        // French
        "UNITE", "UN",
        // Spanish
        "UNIDAD",
        // Italian
        "UNITA",
        // Dutch / Danish / Finnish
        "EENHEID", "ENHED", "YKSIKKO", "YKS",
        // Finnish
        "MAATT", "ME",
    };

    /**
     * Headers of the unit-price column. PRIS lies inside APRIS and STYCKPRIS, and EP and PU are
     * two letters long. NETTOPRIS also belongs to NET, A PRIS EXKL MOMS contains EXKL MOMS from
     * NET and TABLE_STOP, and UNIT PRICE contains UNIT from COL_UNIT.
     */
    static final String[] COL_PRICE = new String[] {
        // Swedish / Nordic
        "APRIS", "A PRIS", "A PRIS", "PRIS", "STYCKPRIS", "ENHETSPRIS",
        "PRIS PER ENHET", "PRIS ST", "A PRIS EXKL MOMS", "ST PRIS",
        "NETTOPRIS", "APRIS SEK",
        // English
        "UNIT PRICE", "PRICE", "PRICE EACH", "RATE", "UNIT COST",
        "PRICE PER UNIT", "UNIT PRICE EXCL VAT", "NET PRICE",
        "EACH", "COST", "PRICE EXCL VAT",
        // German
        "EINZELPREIS", "PREIS", "STUCKPREIS", "E PREIS", "PREIS PRO EINHEIT",
        "NETTOPREIS", "EP", "PREIS EUR", "EINZELPREIS EUR", "EINHEITSPREIS",
        // French
        "PRIX UNITAIRE", "PRIX", "P U", "PU", "PU HT", "PRIX U",
        "PRIX UNIT", "PRIX UNITAIRE HT",
        // Spanish
        "PRECIO", "PRECIO UNITARIO", "PRECIO UNIT", "P UNITARIO",
        "PRECIO UNI", "P UNIT",
        // Italian
        "PREZZO", "PREZZO UNITARIO", "PREZZO UNIT", "PR UNIT", "PREZZO UNI",
        // Dutch / Danish
        "PRIJS", "PRIJS PER STUK", "STUKPRIJS", "EENHEIDSPRIJS", "PRIJS PER EENHEID",
        "A PRIJS", "PRIJS EXCL BTW", "ENHEDSPRIS",
        // Nordic extras
        "STYKPRIS", "ENHETSPRIS", "A PRIS", "STK PRIS",
        // Finnish
        "YKSIKKOHINTA", "HINTA", "A HINTA", "KPL HINTA", "YKS HINTA", "A HINTA",
    };

    /**
     * Headers of the discount column. Some carry a percent sign after a space (RABATT %), the only
     * punctuation besides COL_VAT in these tables. DESC also belongs to COL_DESC, SC is two
     * letters, and SKONTO names a discount term rather than a line rebate.
     */
    static final String[] COL_DISCOUNT = new String[] {
        // Swedish / Nordic
        "RABATT", "RAB", "RABATT %", "RAB %", "RABATTSATS",
        // English
        "DISCOUNT", "DISC", "DISCOUNT %", "DISC %", "REBATE",
        // German / French
        "RABATT", "RABATT", "NACHLASS", "SKONTO", "REMISE",
        "REM", "REMISE %",
        // Spanish
        "DESCUENTO", "DTO", "DTO %", "DESC",
        // Italian
        "SCONTO", "SC", "SCONTO %",
        // Dutch
        "KORTING", "KORT",
        // Danish / Finnish
        "RABAT", "ALENNUS", "ALE", "ALENNUS %", "ALE %",
    };

    /**
     * Headers of the VAT-rate column. The bare tax words MOMS, VAT, MWST, UST, TVA, IVA, BTW, MVA
     * and ALV are also VAT_TOTAL entries and TABLE_STOP labels, so a header row naming this column
     * also holds a stop label. Generic rate words TAUX, TIPO and TARIEF stand alone here.
     */
    static final String[] COL_VAT = new String[] {
        // Swedish / Nordic
        "MOMS", "MOMS %", "MOMSSATS", "MOMS%", "MOMSKOD", "MOMSPROCENT",
        // English
        "VAT", "VAT %", "VAT RATE", "TAX", "TAX %", "TAX RATE", "VAT%",
        // German
        "MWST", "MWST %", "MWSTSATZ", "UST", "UST %", "MWSt",
        "STEUER", "STEUERSATZ", "MWST SATZ",
        // French
        "TVA", "TVA %", "TAUX TVA", "TAUX", "TX TVA",
        // Spanish / Italian
        "IVA", "IVA %", "TIPO IVA", "TIPO", "ALIQUOTA", "ALIQ IVA", "ALIQ",
        "ALIQUOTA IVA",
        // Dutch
        "BTW", "BTW %", "BTW TARIEF", "TARIEF", "BTW PERC",
        // Norwegian / Danish
        "MVA", "MVA %", "MOMS SATS",
        // Finnish
        "ALV", "ALV %", "ALV KANTA", "VEROKANTA", "ALV PROSENTTI",
    };

    /**
     * Headers of the line-amount column. TOTAL, SUMMA, NETTO, SUBTOTAL, GESAMT, SUMME, TOTALE,
     * TOTAAL, YHTEENSA and IMPONIBILE are also TABLE_STOP labels, and TOTAL and SUMMA also sit in
     * the third group of TOTAL_GROUPS. A header such as ARTIKEL BENAMNING ANTAL BELOPP TOTALT
     * therefore holds a stop label besides its column words.
     */
    static final String[] COL_AMOUNT = new String[] {
        // Swedish / Nordic
        "BELOPP", "SUMMA", "RADSUMMA", "NETTOBELOPP", "RAD SUMMA",
        "BELOPP SEK", "SUMMA SEK", "BELOPP EXKL MOMS", "TOTALT", "TOTAL",
        "NETTO", "SUMMA EXKL MOMS",
        // English
        "AMOUNT", "TOTAL", "LINE TOTAL", "NET AMOUNT", "TOTAL PRICE",
        "EXTENDED", "AMOUNT EXCL VAT", "LINE AMOUNT", "NET", "VALUE",
        "TOTAL EXCL VAT", "SUBTOTAL", "EXT PRICE", "EXTENSION", "LINE VALUE",
        // German
        "BETRAG", "GESAMTPREIS", "GESAMT", "SUMME", "NETTOBETRAG",
        "WERT", "BETRAG EUR", "GESAMTBETRAG", "ZEILENSUMME",
        "G PREIS", "GESAMT EUR", "NETTO",
        // French
        "MONTANT", "TOTAL HT", "MONTANT HT", "TOTAL", "SOMME",
        "MONTANT TOTAL", "TOTAL LIGNE",
        // Spanish
        "IMPORTE", "TOTAL", "IMPORTE TOTAL", "SUBTOTAL", "IMPORTE NETO",
        "VALOR",
        // Italian
        "IMPORTO", "TOTALE", "TOTALE RIGA", "IMPORTO NETTO",
        "VALORE", "IMPONIBILE",
        // Dutch
        "BEDRAG", "TOTAAL", "BEDRAG EXCL BTW", "REGELTOTAAL",
        "TOTAAL EXCL BTW", "NETTO BEDRAG", "SUBTOTAAL",
        // Norwegian / Danish / Finnish
        "BELOP", "SUM", "TOTAL", "BELOB", "NETTOBELOP", "LINJESUM",
        "SUMMA", "YHTEENSA", "RIVIN SUMMA", "SUMMA EUR",
        // Finnish
        "VEROTON", "VEROTON SUMMA", "SUMMA VEROTON", "SUMMA ALV 0",
    };
}
