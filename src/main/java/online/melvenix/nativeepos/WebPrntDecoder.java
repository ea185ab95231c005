/*
 * Turns a WebPRNT-style XML fragment into an ordered flat list of ReceiptOperations. Input is
 * size-checked and screened for DOCTYPE and ENTITY text. It is then wrapped in a synthetic root,
 * so a run of sibling elements parses as one document, and parsed with DOM after the factory is
 * hardened as far as the parser allows. visit walks the tree depth first, mapping four known tags
 * and descending into any other element.
 */
package online.melvenix.nativeepos;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class WebPrntDecoder {
    /**
     * Limit counted in Java chars, as String.length reports.
     */
    private static final int MAX_COMMAND_LENGTH = 1_000_000;

    List<ReceiptOperation> decode(String webPrntCommands) throws Exception {
        if (webPrntCommands == null) {
            throw new IllegalArgumentException("Printer commands are missing.");
        }

        if (webPrntCommands.length() > MAX_COMMAND_LENGTH) {
            throw new IllegalArgumentException("Printer commands are too large.");
        }

        // Locale.ROOT keeps the case folding independent of device locale, so "<!doctype" is
        // caught too; the match also rejects those strings inside text content.
        String uppercase = webPrntCommands.toUpperCase(Locale.ROOT);
        if (uppercase.contains("<!DOCTYPE") || uppercase.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsafe printer commands were rejected.");
        }

        // Each feature and property below is requested, but any the platform parser rejects is
        // skipped silently, leaving the string check above as the fixed guard.
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(false);
        builderFactory.setExpandEntityReferences(false);

        try {
            builderFactory.setXIncludeAware(false);
        } catch (UnsupportedOperationException
                | AbstractMethodError ignored) {
            // Not every XML parser implementation supports XInclude.
            // Secure processing and the DOCTYPE rejection above still apply.
        }

        setFeatureIfSupported(
                builderFactory,
                "http://javax.xml.XMLConstants/feature/secure-processing",
                true);
        setFeatureIfSupported(
                builderFactory,
                "http://apache.org/xml/features/disallow-doctype-decl",
                true);
        setFeatureIfSupported(
                builderFactory,
                "http://xml.org/sax/features/external-general-entities",
                false);
        setFeatureIfSupported(
                builderFactory,
                "http://xml.org/sax/features/external-parameter-entities",
                false);
        setAttributeIfSupported(
                builderFactory,
                "http://javax.xml.XMLConstants/property/accessExternalDTD",
                "");
        setAttributeIfSupported(
                builderFactory,
                "http://javax.xml.XMLConstants/property/accessExternalSchema",
                "");

        // For example, "<text>A</text><cutpaper/>" parses as one root with two children; without
        // the wrapper, two top-level elements would be a parse error. Malformed XML throws to the
        // caller.
        Document document = builderFactory
                .newDocumentBuilder()
                .parse(new InputSource(new StringReader(
                        "<root>" + webPrntCommands + "</root>")));

        List<ReceiptOperation> operations = new ArrayList<>();
        visit(document.getDocumentElement().getChildNodes(), operations);
        return operations;
    }

    private void setFeatureIfSupported(
            DocumentBuilderFactory factory,
            String feature,
            boolean enabled) {
        try {
            factory.setFeature(feature, enabled);
        } catch (Exception | LinkageError ignored) {
            // Not every XML parser supports every hardening feature.
        }
    }

    private void setAttributeIfSupported(
            DocumentBuilderFactory factory,
            String name,
            String value) {
        try {
            factory.setAttribute(name, value);
        } catch (IllegalArgumentException | LinkageError ignored) {
            // Not every XML parser supports these JAXP properties.
        }
    }

    /**
     * Tag names are lower-cased, so <Text> and <TEXT> both match. Children of recognised tags are
     * not visited, and non-element nodes such as loose text are skipped.
     */
    private void visit(NodeList nodes, List<ReceiptOperation> operations) {
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);
            if (!(node instanceof Element element)) continue;

            switch (element.getTagName().toLowerCase(Locale.ROOT)) {
                // Text content includes all descendant text; emphasis counts only when it is
                // exactly "true".
                case "text" -> operations.add(ReceiptOperation.text(
                        element.getTextContent(),
                        "true".equals(element.getAttribute("emphasis")),
                        number(element.getAttribute("width")),
                        number(element.getAttribute("height"))));
                case "alignment" -> operations.add(ReceiptOperation.alignment(
                        element.getAttribute("position")));
                case "cutpaper" -> operations.add(ReceiptOperation.cut());
                case "peripheral" -> operations.add(ReceiptOperation.drawer());
                default -> visit(element.getChildNodes(), operations);
            }
        }
    }

    /**
     * Returns at least 1: "4" gives 4, while "0", "-3", a missing attribute or non-numeric text
     * give 1. No upper bound is applied here.
     */
    private int number(String value) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (Exception ignored) {
            return 1;
        }
    }
}
