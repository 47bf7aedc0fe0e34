/*
 * Collects every form on an HTML page through SAX callbacks. The page instance gathers the forms,
 * and each form is a separate FormParser instance holding its own attributes and fields. Once the
 * whole page is parsed, parse picks one form: by name or id when formName is given, otherwise the
 * first form having both a user name and a password field. It returns null when the parse fails or
 * no form matches.
 */
package app.net;

import app.log.AppLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an HTML page and keeps one form of it: the form named formName when given, otherwise the
 * first form holding both a user name field and a password field. Each field is a map of its
 * attributes (name, value, type, ...).
 */
public class FormParser extends DefaultHandler
{
    /**
     * Set only on form instances; the page instance leaves both fields null.
     */
    public Map<String, String> attributes;
    public List<Map<String, String>> fields;

    private final List<FormParser> forms = new ArrayList<FormParser>();
    /**
     * The form now open; inputs outside any form are ignored.
     */
    private FormParser current;

    public static FormParser parse(InputStream is, String formName, String[] userFields, String[] passwordFields)
    {
        FormParser page = new FormParser();
        try {
            Parser parser = new Parser();
            parser.setContentHandler(page);
            parser.parse(new InputSource(is));
        } catch (Exception e) {
            AppLogger.fine(e);
            return null;
        }
        for (FormParser form : page.forms) {
            if (formName != null) {
                // A form matches formName by its name or its id attribute.
                if (formName.equals(form.getFormAttribute("name")) || formName.equals(form.getFormAttribute("id"))) {
                    return form;
                }
            } else if (form.hasField(userFields) && form.hasField(passwordFields)) {
                return form;
            }
        }
        return null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
        // Lowercased so that FORM and Form match too.
        String tag = localName.toLowerCase(Locale.ENGLISH);
        if ("form".equals(tag)) {
            // A form opened inside another replaces current, and the closing inner tag ends
            // collection for both forms.
            current = new FormParser();
            current.attributes = toMap(atts);
            current.fields = new ArrayList<Map<String, String>>();
            forms.add(current);
        } else if (current != null && ("input".equals(tag) || "select".equals(tag) || "textarea".equals(tag))) {
            current.fields.add(toMap(atts));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if ("form".equalsIgnoreCase(localName)) {
            current = null;
        }
    }

    private static Map<String, String> toMap(Attributes atts)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < atts.getLength(); i++) {
            // Keys are lowercased so lookups use "name", "value" and so on; values are kept as
            // written.
            map.put(atts.getLocalName(i).toLowerCase(Locale.ENGLISH), atts.getValue(i));
        }
        return map;
    }

    public String getFormAttribute(String name)
    {
        return attributes == null ? null : attributes.get(name);
    }

    public String getFieldValue(Map<String, String> field, String name)
    {
        return field.get(name);
    }

    /** The first of the given names that a field of the form carries, or null. */
    public String findField(String[] names)
    {
        if (names != null && fields != null) {
            for (String name : names) {
                for (Map<String, String> field : fields) {
                    // Names are matched ignoring case, and the order of names wins. With names
                    // {"user","login"} and fields login then user, the result is "user", spelled
                    // as the field spells it.
                    if (name.equalsIgnoreCase(field.get("name"))) {
                        return field.get("name");
                    }
                }
            }
        }
        return null;
    }

    public boolean hasField(String[] names)
    {
        return findField(names) != null;
    }

    /** Logs the form's attributes and fields. */
    public void analyze()
    {
        AppLogger.fine("form %s", attributes);
        // Meant for a form instance; on the page instance, fields is null.
        for (Map<String, String> field : fields) {
            AppLogger.fine("  field %s", field);
        }
    }
}
