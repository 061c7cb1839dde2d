package com.lannelix.rapscan;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Identity document field names, the order they are shown in, and their display labels.
 */
final class IdFields {

  /** Display order; the finished map is emitted in it, not in insertion order. */
  static final String[] ORDER = {
      "document_type", "issuing_country",
      "surname", "given_names", "birth_date", "birth_place", "sex", "nationality",
      "document_number", "personal_number", "issue_date", "expiry_date", "expired", "authority",
      "categories",
      "address", "street", "city", "state", "postal_code", "height",
      "mrz",
      "source",
  };

  /** Values for {@code document_type}. */
  static final String[] TYPES = {"passport", "id_card", "visa", "driving_licence"};

  private IdFields() {
  }

  /** The label drawn over the field. */
  static String caption(final String key) {
    // key must be non-null; unknown keys are returned as their own label.
    if (key.equals("document_type")) {
      return "Document";
    }
    if (key.equals("issuing_country")) {
      return "Issued by (country)";
    }
    if (key.equals("surname")) {
      return "Surname";
    }
    if (key.equals("given_names")) {
      return "Given names";
    }
    if (key.equals("birth_date")) {
      return "Date of birth";
    }
    if (key.equals("birth_place")) {
      return "Place of birth";
    }
    if (key.equals("sex")) {
      return "Sex";
    }
    if (key.equals("nationality")) {
      return "Nationality";
    }
    if (key.equals("document_number")) {
      return "Document number";
    }
    if (key.equals("personal_number")) {
      return "Personal number";
    }
    if (key.equals("issue_date")) {
      return "Issued";
    }
    if (key.equals("expiry_date")) {
      return "Expires";
    }
    if (key.equals("expired")) {
      return "Expired";
    }
    if (key.equals("authority")) {
      return "Issuing authority";
    }
    if (key.equals("categories")) {
      return "Vehicle categories";
    }
    if (key.equals("address")) {
      return "Address";
    }
    if (key.equals("street")) {
      return "Street";
    }
    if (key.equals("city")) {
      return "City";
    }
    if (key.equals("state")) {
      return "State";
    }
    if (key.equals("postal_code")) {
      return "Postal code";
    }
    if (key.equals("height")) {
      return "Height";
    }
    if (key.equals("mrz")) {
      return "Machine lines";
    }
    if (key.equals("source")) {
      return "Read from";
    }
    return key;
  }

  /** The worded value, where a raw token would read like a code. */
  static String friendly(final String key, final String value) {
    // value must be non-null; unknown types and sources are returned unchanged.
    if (key.equals("document_type")) {
      if (value.equals("passport")) {
        return "Passport";
      }
      if (value.equals("id_card")) {
        return "ID card";
      }
      if (value.equals("visa")) {
        return "Visa";
      }
      if (value.equals("driving_licence")) {
        return "Driving licence";
      }
      return value;
    }
    if (key.equals("source")) {
      if (value.equals("mrz")) {
        return "machine lines";
      }
      if (value.equals("pdf417")) {
        return "barcode";
      }
      if (value.equals("ocr")) {
        return "printed text";
      }
      return value;
    }
    if (key.equals("expired")) {
      // Any value other than "true", including an empty one, reads as "No".
      return value.equals("true") ? "Yes" : "No";
    }
    return value;
  }

  /** The non-empty fields the machine lines carry, with the document type worded and the source set. */
  static LinkedHashMap<String, String> fromMrz(final Mrz.Parsed parsed) {
    final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    final String mrzType = parsed.fields.get("document_type");
    // The type is chosen by first letter: P gives passport, V gives visa, and anything else or a
    // missing code gives id_card. It is put first so that it leads the insertion order.
    fields.put("document_type", mrzType != null && mrzType.startsWith("P")
        ? "passport" : mrzType != null && mrzType.startsWith("V") ? "visa" : "id_card");
    for (final Map.Entry<String, String> entry : parsed.fields.entrySet()) {
      // The raw document code is skipped so that it cannot replace the worded type, and empty
      // values are dropped.
      if (!entry.getKey().equals("document_type")
          && entry.getValue() != null && entry.getValue().length() != 0) {
        fields.put(entry.getKey(), entry.getValue());
      }
    }
    // Put last, so it replaces any source carried in the parsed fields.
    fields.put("source", "mrz");
    return fields;
  }

  /**
   * Sets the source, derives {@code expired} from a full expiry date against {@code today},
   * and returns the non-empty known fields in display order.
   */
  static LinkedHashMap<String, String> finish(final Map<String, String> raw, final String source,
      final String today) {
    // A copy, so that raw is never modified.
    final LinkedHashMap<String, String> fields = new LinkedHashMap<>(raw);
    if (source != null) {
      fields.put("source", source);
    }
    final String expiry = fields.get("expiry_date");
    // Only a 10-character date derives the flag; otherwise any expired value already in raw is
    // kept.
    if (expiry != null && expiry.length() == 10) {
      fields.put("expired", IdUtil.expired(expiry, today));
    }
    final LinkedHashMap<String, String> out = new LinkedHashMap<>();
    // Keys missing from ORDER are dropped, and the rest follow ORDER whatever their insertion
    // order.
    for (final String key : ORDER) {
      final String value = fields.get(key);
      if (value != null && value.length() > 0) {
        out.put(key, value);
      }
    }
    return out;
  }

  /** Whether the field is allowed; a null or empty allowlist allows everything. */
  static boolean allowed(final Set<String> allowlist, final String key) {
    return allowlist == null || allowlist.isEmpty() || allowlist.contains(key);
  }
}
